/*
 * Records each DeadLetter it receives as one row of the audit_dead_letters table, holding the
 * names of the sender and the recipient and the text of the undelivered message. Like the other
 * database writers, the actor owns one JDBC connection, which is opened in preStart and
 * postRestart, closed in preRestart and postStop, and reopened by onReceive when none is held.
 * Audit starts ten of these behind a round-robin router named by
 * RouterNames.WRITE_TO_DEAD_DB_ROUTER.
 */
package audit;

import akka.actor.ActorRef;
import akka.actor.DeadLetter;
import akka.actor.UntypedActor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

public class DeadLetterReceiverDatabaseActor extends UntypedActor {

    public static final String ACTOR_NAME = "dead-letter-receiver-database-actor";

    private static final Logger logger = LoggerFactory.getLogger(DeadLetterReceiverDatabaseActor.class);

    private static final String insertString = "INSERT INTO audit_dead_letters (sender_name, receiver_name, message) VALUES (?, ?, ?)";

    private Connection connection = null;
    private DataSource dataSource = null;

    public DeadLetterReceiverDatabaseActor(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void onReceive(Object message) throws Exception {
        if (message instanceof DeadLetter) {
            logger.info("Received DeadLetter message: {}", message);
            final DeadLetter deadMessage = (DeadLetter) message;

            // No connection yet when the data source refused it at start or restart
            if (connection == null) {
                // If this throws, the exception leaves onReceive, and the router's default
                // supervisor strategy restarts the actor, which tries to reconnect in postRestart.
                connection = dataSource.getConnection();
                connection.setAutoCommit(true);
            }
            PreparedStatement statement = connection.prepareStatement(insertString);
            try {
                // Either side of a dead letter may be absent, so a null reference is stored as an
                // empty name instead of failing on path().
                ActorRef sender = deadMessage.sender();
                ActorRef receiver = deadMessage.recipient();

                // Only the last path element is kept, so an actor at /user/worker is stored as
                // worker, and actors with the same name under different parents cannot be told
                // apart.
                String senderName = sender != null ? sender.path().name() : "";
                String receiverName =  receiver != null? receiver.path().name(): "";

                statement.setString(1, senderName);
                statement.setString(2, receiverName);
                // Only the message's toString is saved, so its class and fields appear only as far
                // as toString shows them.
                statement.setString(3, deadMessage.message().toString());

                statement.executeUpdate();
            } finally {
                // Closing in finally releases the statement even when executeUpdate throws.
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
        closeDbConnection();
    }

    @Override
    public void postRestart(Throwable reason) {
        logger.info("postRestart()");
        initializeDBConnection();
    }
}
