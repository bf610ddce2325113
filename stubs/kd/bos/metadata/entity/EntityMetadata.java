package kd.bos.metadata.entity;

/** Stand-in for the platform's EntityMetadata; holds only what this module calls. */
public class EntityMetadata {
}
