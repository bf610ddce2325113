package kd.bos.form;

/** Stand-in for the platform's IFormView; holds only what this module calls. */
public interface IFormView {
}
