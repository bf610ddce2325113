package kd.bos.entity;

/** Stand-in for the platform's EntityMetadataCache; holds only what this module calls. */
public class EntityMetadataCache {
}
