package kd.bos.form;

/** Stand-in for the platform's IClientViewProxy; holds only what this module calls. */
public interface IClientViewProxy {
}
