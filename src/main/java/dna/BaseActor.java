/*
 * Reports an actor's failures by publishing an ErrorMessage on the actor system's event stream,
 * both before a restart and when an unhandled Status.Failure arrives.
 */
package dna;

import akka.actor.Status;
import akka.actor.UntypedActor;

import audit.messages.ErrorMessage;

import scala.Option;

public abstract class BaseActor extends UntypedActor {

    @Override
    public void preRestart(Throwable reason, Option<Object> message) {
        // The default Akka preRestart runs first, stopping child actors and calling postStop.
        super.preRestart(reason, message);

        ErrorMessage errorMessage;
        if (message.isDefined()) {
            errorMessage = new ErrorMessage(reason, message.get(),null);
        } else {
            errorMessage = new ErrorMessage(reason);
        }
        getContext().system().eventStream().publish(errorMessage);
    }

    @Override
    public void unhandled(Object message) {
        if (message instanceof Status.Failure) {
            Status.Failure failureMessage = (Status.Failure) message;
            ErrorMessage errorMessage = new ErrorMessage(failureMessage.cause());
            getContext().system().eventStream().publish(errorMessage);
        } else {
            // Other unhandled messages keep Akka's default handling.
            super.unhandled(message);
        }
    }
}
