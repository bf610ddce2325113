package kd.bos.dataentity.resource;

/** Stand-in for the platform's ResManager; holds only what this module calls. */
public class ResManager {
}
