package kd.bos.entity.datamodel.events;

/** Stand-in for the platform's PackageDataEvent; holds only what this module calls. */
public class PackageDataEvent {
}
