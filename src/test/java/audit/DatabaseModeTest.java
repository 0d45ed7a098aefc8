/*
 * Runs Audit in database mode against an H2 in-memory database loaded with the shipped schema.
 * Audit gets a proxy DataSource that throws on its first 30 calls and passes later calls to the
 * real H2 source, so the writers must survive failed connections. Each test then triggers one
 * event and polls the real source until a matching row appears.
 */
package audit;

import static org.junit.Assert.assertEquals;

import akka.actor.ActorSystem;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.joda.time.LocalDate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Database mode: what reaches Audit after initializeWithDatabase() ends as rows in the shipped tables.
 */
public class DatabaseModeTest {

    private static ActorSystem system;
    private static JdbcDataSource dataSource;
    /**
     * Shared by the proxy and the wait loop in initialize(). It keeps decrementing below zero, so
     * only the first 30 proxy calls are refused.
     */
    private static final AtomicInteger refusals = new AtomicInteger(30);

    /** Audit gets a data source that refuses the first connection of each of the 3 x 10 writers, as a database still starting does. */
    @BeforeClass
    public static void initialize() throws Exception {
        dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the schema connection closes,
        // so the writers and waitForRow see the same tables.
        dataSource.setURL("jdbc:h2:mem:audit;DB_CLOSE_DELAY=-1");
        try (Connection connection = dataSource.getConnection()) {
            connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/audit-schema.sql'");
        }
        system = ActorSystem.create("database-mode");
        Audit.initializeWithDatabase(system, (DataSource) Proxy.newProxyInstance(DataSource.class.getClassLoader(),
            new Class<?>[] {DataSource.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Any method called on the DataSource counts against the 30 refusals, not only
                    // getConnection().
                    if (refusals.getAndDecrement() > 0) {
                        throw new SQLException("database is starting");
                    }
                    return method.invoke(dataSource, args);
                }
            }));
        // Blocks until 30 calls have reached the proxy, so the tests start only after every
        // refusal has happened; if fewer calls ever arrive, this loop does not end.
        while (refusals.get() > 0) {
            Thread.sleep(10);
        }
    }

    @AfterClass
    public static void shutdown() {
        system.shutdown();
    }

    @Test
    public void auditEntryIsWritten() throws Exception {
        Audit.audit("user-1", "login", "from the web");
        assertEquals(Arrays.asList("user-1", "login", LocalDate.now().toString(), "from the web"),
            waitForRow("SELECT unique_id, event_type, event_when, description FROM audit WHERE unique_id = 'user-1'"));
    }

    @Test
    public void errorIsWritten() throws Exception {
        Audit.error(new IllegalStateException("broken"), "the order", "account-7");
        assertEquals(Arrays.asList("broken", "the order", LocalDate.now().toString(), "account-7"),
            waitForRow("SELECT reason, message, event_when, account_id FROM audit_errors WHERE account_id = 'account-7'"));
        Audit.error(new IllegalStateException("no order"), null, "account-8");
        // A null message is stored as SQL NULL and comes back from getString() as null.
        assertEquals(Arrays.asList("no order", null, LocalDate.now().toString(), "account-8"),
            waitForRow("SELECT reason, message, event_when, account_id FROM audit_errors WHERE account_id = 'account-8'"));
    }

    @Test
    public void deadLetterIsWritten() throws Exception {
        // No actor lives at /user/nobody, so the string becomes a dead letter. Akka records a null
        // sender as its deadLetters actor, which is why the expected sender_name is "deadLetters".
        system.actorFor("/user/nobody").tell("lost letter", null);
        assertEquals(Arrays.asList("deadLetters", "nobody", "lost letter"),
            waitForRow("SELECT sender_name, receiver_name, message FROM audit_dead_letters WHERE receiver_name = 'nobody'"));
    }

    /** Waits up to ten seconds for the first row of the query, as strings. */
    private static List<String> waitForRow(String query) throws Exception {
        for (int i = 0; i < 100; i++) {
            // The query runs on the real data source, not the proxy, so the refusal counter never
            // affects polling.
            try (Connection connection = dataSource.getConnection();
                 ResultSet result = connection.createStatement().executeQuery(query)) {
                if (result.next()) {
                    List<String> row = new ArrayList<String>();
                    for (int column = 1; column <= result.getMetaData().getColumnCount(); column++) {
                        row.add(result.getString(column));
                    }
                    return row;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no row for " + query);
    }
}
