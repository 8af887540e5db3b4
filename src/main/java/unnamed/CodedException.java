package unnamed;

public class CodedException extends Exception {

  /**
   * Stays false unless a constructor takes isFatal or copies it from a CodedException cause.
   */
  private boolean fatal = false;
  /**
   * Kept here instead of passed to super, so getCause() stays null; the cause is only reachable
   * through getNestedCause().
   */
  private Throwable cause = null;

  

  /**
   * Constructs an <code>CodedException</code> whose message is looked up from the specified coded exception type.
   * @param code - message key for a message category index 
   */
  public CodedException(int code) {
    super(Messages.get(code));
  }

  /**
   * Constructs an <code>CodedException</code> with the specified detail message and with the specified coded exception type.
   * @param code - message key for a message category index. 
   * @param message - the detail message.
   */
  public CodedException(int code, String message) {
    // The code's text, a space, then the detail; a null detail still concatenates, as in "Text
    // null".
    super(Messages.get(code)+" "+message);
  }

  /**
   * Constructs an <code>CodedException</code> with no detail message and with the specified
   * coded exception type.
   * @param code - message key for a message category index. 
   * @param cause the cause of this exception
   */
  public CodedException(int code, Throwable cause) {
    super(Messages.get(code));
    this.cause=cause;
  }

  /**
   * Constructs an <code>CodedException</code> with the specified detail message, cause and
   * coded exception type. If the cause is an instance of <code>CodedException</code> the
   * fatal state is taken from the cause.
   * @param code - message key for a message category index. 
   * @param message - the detail message.
   * @param cause the cause of this exception
   */
  public CodedException(int code, String message, Throwable cause) {
    super(Messages.get(code)+" "+message);
    this.cause=cause;
    // Only this constructor copies fatal from a CodedException cause; the (code, cause) form
    // leaves it false.
    if(cause instanceof CodedException){
      fatal=((CodedException)cause).isFatal();
    }
  }

  

  /**
   * Constructs an <code>CodedException</code> with no detail message and with the specified coded exception type.
   * @param code - message key for a message category index.
   * @param isFatal true if this exception was fatal
   */
  public CodedException(int code, boolean isFatal) {
    super(Messages.get(code));
    this.fatal=isFatal;
  }

  /**
   * Constructs an <code>CodedException</code> with the specified detail message and with the specified coded exception type.
   * @param code - message key for a message category index.
   * @param message - the detail message.
   * @param isFatal true if this exception was fatal
   */
  public CodedException(int code, String message, boolean isFatal) {
    super(Messages.get(code)+" "+message);
    this.fatal=isFatal;
  }

  /**
   * Constructs an <code>CodedException</code> with no detail message and with the specified
   * coded exception type.
   * @param code - message key for a message category index. 
   * @param cause the cause of this exception
   * @param isFatal true if this exception was fatal
   */
  public CodedException(int code, Throwable cause, boolean isFatal) {
    super(Messages.get(code));
    this.fatal=isFatal;
    this.cause=cause;
  }

  /**
   * Constructs an <code>CodedException</code> with the specified detail message and with the specified
   * coded exception type.
   * @param code - message key for a message category index. 
   * @param message - the detail message.
   * @param cause the cause of this exception
   * @param isFatal true if this exception was fatal
   */
  public CodedException(int code, String message, Throwable cause, boolean isFatal) {
    super(Messages.get(code)+" "+message);
    // An explicit isFatal wins here; the cause's fatal state is not consulted.
    this.fatal=isFatal;
    this.cause=cause;
  }


  /** Where apporopriate this will return the nested cause to this exception.
		*/
	public Throwable getNestedCause () {
    return cause;
  }


  /**
   * Returns a string of this execption with the format:
   * "ExceptionsMessage NestedCause"
   * where if a nested cause is pressent it calls toString on the cause.
   */
  public String toString() {
      // The class name is left out, unlike Throwable.toString(). Message "A" with a cause printing
      // "B" gives "A B".
      String exception=getMessage();
      if(exception==null){
        // incase the message is null only print the getNestedCause:
				exception="";
			}
			// If the message was null the result starts with a space, as in " B".
			if(getNestedCause()!=null){
       exception+=" "+getNestedCause().toString();
      }
      return exception;
  }

  /**
   * Tells whether this exception was fatal
   * @return true if this exception was fatal
   */
  public boolean isFatal(){
    return fatal;
  }
  
}
