/*
 * Checked exception that carries a numeric error code, also used as its message; message-only
 * instances use code zero.
 */
package unnamed;

public final class CodecException extends Exception {
	private int errorCode;
	public CodecException(int errorCode) {
		super(String.valueOf(errorCode));
		this.errorCode = errorCode;
	}
	
	public CodecException(String message) {
		super(message);	
		this.errorCode = 0;	
	}
	
}
