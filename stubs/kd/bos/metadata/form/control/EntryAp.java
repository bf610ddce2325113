package kd.bos.metadata.form.control;

/** Stand-in for the platform's EntryAp; holds only what this module calls. */
public class EntryAp {
}
