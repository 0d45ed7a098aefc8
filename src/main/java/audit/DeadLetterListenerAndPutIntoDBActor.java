package audit;

import akka.actor.ActorRef;
import akka.actor.DeadLetter;
import akka.actor.UntypedActor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for dead letters and passes them on to the router of the dead letter database writers.
 */
public class DeadLetterListenerAndPutIntoDBActor extends UntypedActor {

    private static final Logger logger = LoggerFactory.getLogger(DeadLetterListenerAndPutIntoDBActor.class);

    public void onReceive(Object message) throws Exception {
        if (message instanceof DeadLetter) {
            logger.info("Received DeadLetter message: {}", message);
            // The router is looked up by path on every dead letter. It must run as a top-level
            // actor named after WRITE_TO_DEAD_DB_ROUTER, or the letter never reaches a writer.
            ActorRef routerWriteToDb = getContext().system().actorFor("/user/" + RouterNames.WRITE_TO_DEAD_DB_ROUTER.name());
            // The whole DeadLetter is passed on, so the writer still gets its sender, recipient
            // and message.
            routerWriteToDb.tell(message, getSelf());
        } else {
            unhandled(message);
        }
    }
}
