/*
 * Checked exception that carries an integer code along with the message or cause. Constructors
 * that take no code set it to -1, which marks a missing code.
 */
package app.error;

public class CodedException extends Exception{
    private int code;
    public CodedException(String message) { super(message);code = -1; }
    public CodedException(String message, int code) {
        super(message);
        this.code = code;
    }

    public CodedException(String message, Throwable cause) { super(message, cause);code = -1; }
    public CodedException(String message, Throwable cause, int code) {super(message, cause); this.code = code; }
    public CodedException(Throwable cause) { super(cause);code = -1;}}
