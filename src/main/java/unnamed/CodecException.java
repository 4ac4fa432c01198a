package unnamed;

public final class CodecException extends Exception {
	private int errorCode;
	public CodecException(int args1) {
		super(String.valueOf(args1));
		this.errorCode = args1;
	}
	
	public CodecException(String args1) {
		super(args1);	
		this.errorCode = 0;	
	}
	
}
