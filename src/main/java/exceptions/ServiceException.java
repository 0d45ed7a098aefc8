package exceptions;

/**
 * Thrown by the services of this library when they are used wrongly,
 * e.g. Audit before its initialization.
 */
public class ServiceException extends RuntimeException {

    /**
     * Unchecked. GuardsTest compares the message text exactly.
     */
    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
