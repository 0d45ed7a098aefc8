/*
 * Runs Audit in database mode from start to finish. It loads the shipped schema into an H2
 * in-memory database, initializes Audit with it, sends two audit entries, one error and one dead
 * letter, waits for the four rows and prints every table.
 */
package example;

import akka.actor.ActorSystem;

import audit.Audit;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Plays the caller of Audit in database mode: its own actor system and an H2 in-memory database
 * with the tables of the shipped schema. Run it with: mvn -q test-compile exec:java
 */
public class AuditExample {

    private static final String[] TABLES = {"audit", "audit_errors", "audit_dead_letters"};

    public static void main(String[] args) throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
        Connection connection = dataSource.getConnection();
        Statement statement = connection.createStatement();
        // One connection and one statement stay open for the whole run and are reused for the
        // counts and the final dump.
        statement.execute("RUNSCRIPT FROM 'classpath:/audit-schema.sql'");

        ActorSystem system = ActorSystem.create("example");
        Audit.initializeWithDatabase(system, dataSource);
        Audit.audit("user-1", "login", "from the web");
        Audit.audit("user-1", "order", "3 books");
        Audit.error(new IllegalStateException("out of stock"), "order of 3 books", "account-7");
        // No actor exists at /user/nobody, so this letter becomes the dead-letter row.
        system.actorFor("/user/nobody").tell("a letter to nobody", null);

        // wait up to ten seconds for the writers
        for (int i = 0; i < 100 && count(statement, "audit") + count(statement, "audit_errors")
            + count(statement, "audit_dead_letters") < 4; i++) {
            // The three counts are re-run before each sleep. The loop ends at the four expected
            // rows or after 100 rounds, and printing goes ahead either way.
            Thread.sleep(100);
        }
        for (String table : TABLES) {
            System.out.println(table + ":");
            ResultSet result = statement.executeQuery("SELECT * FROM " + table);
            int columns = result.getMetaData().getColumnCount();
            while (result.next()) {
                StringBuilder row = new StringBuilder();
                for (int column = 1; column <= columns; column++) {
                    // Joins the columns as "  a | b | c": two leading spaces before the first
                    // column and " | " between the rest.
                    row.append(column > 1 ? " | " : "  ").append(result.getString(column));
                }
                System.out.println(row);
            }
        }
        connection.close();
        system.shutdown();
        // Waits for the actors to stop, so main does not return while the writers are still
        // running.
        system.awaitTermination();
    }

    private static int count(Statement statement, String table) throws Exception {
        ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM " + table);
        result.next();
        return result.getInt(1);
    }
}
