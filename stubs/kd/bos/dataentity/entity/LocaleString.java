package kd.bos.dataentity.entity;

/** Stand-in for the platform's LocaleString; holds only what this module calls. */
public class LocaleString {
}
