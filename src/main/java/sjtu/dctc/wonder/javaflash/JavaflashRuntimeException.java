/*
 * Unchecked exception: it extends RuntimeException, so callers need not declare or catch it, and
 * its four constructors forward message and cause unchanged.
 */
package sjtu.dctc.wonder.javaflash;

/**
 * Java flash threw runtime exceptions.
 */
public class JavaflashRuntimeException extends RuntimeException {
    
    public JavaflashRuntimeException() {
        super();
    }

    public JavaflashRuntimeException(String message) {
        super(message);
    }

    public JavaflashRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public JavaflashRuntimeException(Throwable cause) {
        super(cause);
    }
}
