/*
 * Tests Audit's static guards: calls made before initialization and null actor systems throw
 * ServiceException with fixed messages, and a second initialize() only logs a warning while the
 * first system stays in use.
 */
package audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import akka.actor.ActorSystem;

import exceptions.ServiceException;

import org.junit.Test;

/**
 * Audit refuses to work before its initialization and keeps the first actor system it is given.
 */
public class GuardsTest {

    @Test
    public void guardsInitialization() throws Exception {
        // Created first so that it already captures Audit's "already initialized" line.
        LogRecorder log = new LogRecorder();
        // Audit's state is static, so these refusals only hold if no other test in the same JVM
        // has initialized Audit earlier.
        assertRefused("Audit has not been initialized correctly", () -> Audit.audit("user-1", "login", ""));
        assertRefused("Audit has not been initialized correctly", () -> Audit.error(new Exception(), "", ""));
        assertRefused("actorSystem is null", () -> Audit.initialize(null));
        assertRefused("actorSystem is null", () -> Audit.initializeWithDatabase(null, null));

        ActorSystem first = ActorSystem.create("first");
        ActorSystem second = ActorSystem.create("second");
        Audit.initialize(first);
        Audit.initialize(second);
        log.waitFor(Audit.class, "already initialized");
        Audit.audit("user-1", "login", "after the second initialization");
        String thread = log.waitFor(AuditReceiverActor.class, "after the second initialization").getThreadName();
        // Akka names dispatcher threads after their actor system, so a "first-" prefix shows the
        // entry was handled in the first system.
        assertTrue(thread, thread.startsWith("first-"));
        first.shutdown();
        second.shutdown();
    }

    private static void assertRefused(String expected, Runnable call) {
        try {
            call.run();
            fail("not refused: " + expected);
        } catch (ServiceException e) {
            assertEquals(expected, e.getMessage());
        }
    }
}
