/*
 * Checked exception whose four constructors only pass an optional message and cause through to
 * Exception.
 */
package sjtu.dctc.wonder.javaflash;

/**
 * Java flash threw exceptions.
 */
public class JavaflashException extends Exception {
	
	public JavaflashException() {
		super();
	}

	public JavaflashException(String message, Throwable cause) {
		super(message, cause);
	}

	public JavaflashException(String message) {
		super(message);
	}

	public JavaflashException(Throwable cause) {
		super(cause);
	}
}
