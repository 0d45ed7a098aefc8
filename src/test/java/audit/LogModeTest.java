/*
 * Starts one actor system with Audit in log mode and uses LogRecorder to check that audit entries,
 * errors, dead letters and failures inside a BaseActor each appear as a line of the matching
 * receiver actor. The recorder is attached before the system starts, and all tests share that
 * system.
 */
package audit;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.Status;

import dna.BaseActor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Log mode: what reaches Audit after initialize() is logged by its receiver actors.
 */
public class LogModeTest {

    private static ActorSystem system;
    private static LogRecorder log;

    /** An actor of the caller's that cannot handle strings. */
    public static class FailingActor extends BaseActor {
        public void onReceive(Object message) {
            if (message instanceof String) {
                throw new IllegalArgumentException("cannot handle " + message);
            }
            unhandled(message);
        }
    }

    @BeforeClass
    public static void initialize() {
        log = new LogRecorder();
        system = ActorSystem.create("log-mode");
        Audit.initialize(system);
    }

    @AfterClass
    public static void shutdown() {
        system.shutdown();
    }

    @Test
    public void auditEntryIsLogged() throws Exception {
        Audit.audit("user-1", "login", "from the web");
        log.waitFor(AuditReceiverActor.class, "user-1", "login", "from the web");
    }

    @Test
    public void errorIsLoggedWithItsStackTrace() throws Exception {
        Audit.error(new IllegalStateException("broken"), "the order", "account-7");
        // "broken" is not in the formatted line. The error receiver passes the reason as a
        // trailing Throwable, SLF4J logs it as the exception, and LogRecorder matches that
        // exception's message.
        log.waitFor(ErrorMessageReceiverActor.class, "the order", "account-7", "broken");
    }

    @Test
    public void deadLetterIsLogged() throws Exception {
        system.actorFor("/user/nobody").tell("lost letter", null);
        log.waitFor(DeadLetterReceiverActor.class, "nobody", "lost letter");
    }

    @Test
    public void failingBaseActorPublishesErrors() throws Exception {
        ActorRef actor = system.actorOf(new Props(FailingActor.class), "failing");
        actor.tell("bad order", null);
        log.waitFor(ErrorMessageReceiverActor.class, "bad order", "cannot handle bad order");
        // The test expects a Status.Failure sent to the actor to be logged as an error that
        // carries its cause's message.
        actor.tell(new Status.Failure(new RuntimeException("remote call failed")), null);
        log.waitFor(ErrorMessageReceiverActor.class, "remote call failed");
    }
}
