// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.exception;

/** Stand-in for the platform's BosErrorCode. */
public class BosErrorCode {

    public static final ErrorCode sQL = new ErrorCode("sQL", "SQL error: %s");
}
