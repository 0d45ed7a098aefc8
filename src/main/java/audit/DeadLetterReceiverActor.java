/*
 * Writes one info line for each DeadLetter it receives, naming its sender, its recipient and the
 * undelivered payload, and passes any other message to unhandled().
 */
package audit;

import akka.actor.DeadLetter;
import akka.actor.UntypedActor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the dead letters of the actor system when Audit runs without a database.
 */
public class DeadLetterReceiverActor extends UntypedActor {

    private static final Logger logger = LoggerFactory.getLogger(DeadLetterReceiverActor.class);

    public void onReceive(Object message) throws Exception {
        if (message instanceof DeadLetter) {
            final DeadLetter deadMessage = (DeadLetter) message;
            // deadMessage.message() is the payload that could not be delivered, not the DeadLetter
            // wrapper itself.
            logger.info("DeadLetter: sender {}, recipient {}, message {}", deadMessage.sender(),
                deadMessage.recipient(), deadMessage.message());
        } else {
            unhandled(message);
        }
    }
}
