/*
 * Turns each AuditMessage it receives into one info line with its four fields, and hands any other
 * message back to Akka as unhandled.
 */
package audit;

import akka.actor.UntypedActor;

import audit.messages.AuditMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the audit messages published on the event stream when Audit runs without a database.
 */
public class AuditReceiverActor extends UntypedActor {

    private static final Logger logger = LoggerFactory.getLogger(AuditReceiverActor.class);

    public void onReceive(Object message) throws Exception {
        if (message instanceof AuditMessage) {
            final AuditMessage auditMessage = (AuditMessage) message;
            logger.info("Audit: uniqueId {}, type {}, when {}, description {}", auditMessage.getUniqueId(),
                auditMessage.getType(), auditMessage.getWhen(), auditMessage.getDescription());
        } else {
            // Akka's unhandled() publishes the message as an UnhandledMessage on the event stream
            // instead of dropping it silently.
            unhandled(message);
        }
    }
}
