package kd.bos.context;

/** Stand-in for the platform's RequestContext; holds only what this module calls. */
public class RequestContext {
}
