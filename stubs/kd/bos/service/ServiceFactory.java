package kd.bos.service;

/** Stand-in for the platform's ServiceFactory; holds only what this module calls. */
public class ServiceFactory {
}
