package kd.bos.form;

/** Stand-in for the platform's FormShowParameter; holds only what this module calls. */
public class FormShowParameter {
}
