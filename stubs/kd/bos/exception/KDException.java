// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.exception;

/** Stand-in for the platform's KDException. */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(String.format(code.getMessage(), args), cause);
    }
}
