package kd.bos.dataentity.serialization;

/** Stand-in for the platform's SerializationUtils; holds only what this module calls. */
public class SerializationUtils {
}
