package kd.bos.metadata.form.control;

/** Stand-in for the platform's EntryFieldAp; holds only what this module calls. */
public class EntryFieldAp {
}
