/*
 * Stores each ErrorMessage it receives as a row of the audit_errors table, holding the exception's
 * message, the text of the message that failed, the day of the event and the account id. The actor
 * owns one JDBC connection for its whole incarnation. That connection is opened in preStart and
 * postRestart, closed in preRestart and postStop, and opened on demand in onReceive if none is
 * held. Audit runs ten of these under one round-robin router.
 */
package audit;

import akka.actor.UntypedActor;

import audit.messages.ErrorMessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

public class ErrorMessageReceiverDatabaseActor extends UntypedActor {
    public static final String ACTOR_NAME = "error-message-receiver-database-actor";

    private static final Logger logger = LoggerFactory.getLogger(ErrorMessageReceiverDatabaseActor.class);

    private static final String insertString = "INSERT INTO audit_errors (reason, message, event_when, account_id)"
        + " VALUES (?, ?, ?, ?)";

    private Connection connection = null;
    private DataSource dataSource = null;

    public ErrorMessageReceiverDatabaseActor(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void onReceive(Object message) throws Exception {
        if (message instanceof ErrorMessage) {
            logger.info("Received ErrorMessage message: {}", message);
            final ErrorMessage errorMessage = (ErrorMessage) message;

            // No connection yet when the data source refused it at start or restart
            if (connection == null) {
                // A failure to connect propagates out of onReceive, so the supervisor restarts the
                // actor and the message is not written.
                connection = dataSource.getConnection();
                connection.setAutoCommit(true);
            }
            PreparedStatement statement = connection.prepareStatement(insertString);
            try {
                // Only the throwable's own message text is stored, not its type or stack trace,
                // and a throwable without a message stores SQL NULL.
                statement.setString(1, errorMessage.getReason().getMessage());
                // A null offending message is bound as SQL NULL rather than calling toString on
                // it.
                statement.setString(2, errorMessage.getMessage() != null ? errorMessage.getMessage().toString() : null);
                // The time of day is dropped, and only year, month and day are kept as ISO text.
                String when = errorMessage.getWhen().toLocalDate().toString();
                statement.setString(3, when);
                statement.setString(4, errorMessage.getAccountId());

                statement.executeUpdate();
            } finally {
                statement.close();
            }

        } else {
            unhandled(message);
        }
    }

    public void initializeDBConnection() {
        logger.info("initializeDBConnection() : initialize connection to DB");

        try {
            connection = dataSource.getConnection();
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            logger.error("Error initialize DB", e);
        }
    }

    public void closeDbConnection() {
        logger.info("closeDbConnection() : close DB connection");
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            logger.error("Error close DB connection", e);
        }
    }

    @Override
    public void preStart() {
        logger.info("preStart()");

        initializeDBConnection();
    }

    @Override
    public void postStop() {
        logger.info("postStop()");
        closeDbConnection();
    }

    @Override
    public void preRestart(Throwable reason, Option<Object> message) {
        logger.info("preRestart()");

        // Closing before the restart keeps the failed incarnation's connection from leaking, and
        // postRestart then opens a fresh one.
        closeDbConnection();
    }

    @Override
    public void postRestart(Throwable reason) {
        logger.info("postRestart()");
        initializeDBConnection();
    }
}
