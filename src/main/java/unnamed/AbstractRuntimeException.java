/*
 * Base unchecked exception whose only constructor needs a message, which it passes on to
 * RuntimeException.
 */
package unnamed;

public abstract class AbstractRuntimeException extends RuntimeException {
    public AbstractRuntimeException(String message) {
        super(message);
    }
}
