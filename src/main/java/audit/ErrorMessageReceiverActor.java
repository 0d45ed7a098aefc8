package audit;

import akka.actor.UntypedActor;

import audit.messages.ErrorMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the error messages published on the event stream, with the stack trace of their reason.
 */
public class ErrorMessageReceiverActor extends UntypedActor {

    private static final Logger logger = LoggerFactory.getLogger(ErrorMessageReceiverActor.class);

    public void onReceive(Object message) throws Exception {
        if (message instanceof ErrorMessage) {
            final ErrorMessage errorMessage = (ErrorMessage) message;
            // There are three placeholders for four arguments. SLF4J takes the trailing Throwable,
            // the reason, as the exception and logs its stack trace after the line.
            logger.error("Error: message {}, accountId {}, when {}", errorMessage.getMessage(),
                errorMessage.getAccountId(), errorMessage.getWhen(), errorMessage.getReason());
        } else {
            unhandled(message);
        }
    }
}
