package kd.bos.form;

/** Stand-in for the platform's CloseCallBack; holds only what this module calls. */
public class CloseCallBack {
}
