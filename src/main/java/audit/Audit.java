package audit;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.DeadLetter;
import akka.actor.Props;
import akka.actor.SupervisorStrategy;
import akka.actor.UntypedActorFactory;
import akka.routing.RoundRobinRouter;

import audit.messages.AuditMessage;
import audit.messages.ErrorMessage;

import exceptions.ServiceException;

import javax.sql.DataSource;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The central class for audit and error handling.
 * It has to be initialized by the calling application with an actor system. After
 * initialization it offers static methods to write audit entries and error messages.
 * For how to initialize refer to the initialize() method.
 * 
 */

public class Audit {
	private static final Logger logger = LoggerFactory.getLogger(Audit.class);
	
	private static ActorSystem system;

    // Start 10 audit DB writers -
    private static final int NUMBER_OF_DB_WRITERS = 10;

    /**
     * Set only by initializeWithDatabase. While false, audit() and error() publish to the event
     * stream instead of telling the database routers.
     */
    private static boolean isDatabaseAuditEnabled = false;
	
	/**
	 * This method provides another way for initialization of the Audit service.
     * If the database is provided Audit will write all messages into the database.
     * Uses akka router to start a pool of writers
	 * 
	 * @param actorSystem - actor system
     * @param dataSource - data source to persist data to
	 * 
	 */
	public static void initializeWithDatabase(ActorSystem actorSystem, final DataSource dataSource) {
        if (actorSystem == null) {
            throw new ServiceException("actorSystem is null", null);
        }
        // The first successful call of either initialize method wins. Any later call, even with
        // another system or through the other method, only logs, so database mode cannot be
        // switched on after initialize().
        if (system == null) {
            logger.info("Audit : initialize with actor system");
            system = actorSystem;

            // Database:AuditMessage
            system.actorOf(new Props(
                            new UntypedActorFactory() {
                                @Override
                                public Actor create() throws Exception {
                                    // Called once per routee, so each of the ten writers is a
                                    // separate actor that opens its own connection from
                                    // dataSource.
                                    return new AuditReceiverDatabaseActor(dataSource);
                                }
                            }
                    )
            .withRouter(new RoundRobinRouter(NUMBER_OF_DB_WRITERS)
                    .withSupervisorStrategy(SupervisorStrategy.defaultStrategy())),
                    RouterNames.WRITE_TO_AUDIT_DB_ROUTER.name());

            // Database:ErrorMessage
            system.actorOf(new Props(
                            new UntypedActorFactory() {
                                @Override
                                public Actor create() throws Exception {
                                    return new ErrorMessageReceiverDatabaseActor(dataSource);
                                }
                            }
            )
            .withRouter(new RoundRobinRouter(NUMBER_OF_DB_WRITERS)
                    .withSupervisorStrategy(SupervisorStrategy.defaultStrategy())),
                    RouterNames.WRITE_TO_ERROR_DB_ROUTER.name());

            // Database:DeadLetter

            system.actorOf(new Props(
                            new UntypedActorFactory() {
                                @Override
                                public Actor create() throws Exception {
                                    return new DeadLetterReceiverDatabaseActor(dataSource);
                                }
                            }
            )
            .withRouter(new RoundRobinRouter(NUMBER_OF_DB_WRITERS)
                    .withSupervisorStrategy(SupervisorStrategy.defaultStrategy())),
                    RouterNames.WRITE_TO_DEAD_DB_ROUTER.name());

            // Listen for dead letters and pass them on to the database writers
            ActorRef deadLetterReceiver = system.actorOf(new Props(DeadLetterListenerAndPutIntoDBActor.class), "dead-letter-listener-and-put-into-db-actor");
            // The subscription is by class, so every DeadLetter in the system reaches this
            // listener, not only those from audit traffic.
            system.eventStream().subscribe(deadLetterReceiver, DeadLetter.class);
            // Enable database audit
            isDatabaseAuditEnabled = true;

        } else {
            logger.info("Audit : already initialized");
        }
	}
	
	/**
	 * This method provides a way for initialization of the Audit service.
	 * The passed argument actorSystem has to be an existing and running actor system for akka
	 * because audit lifecycle will be managed by it.
	 * 
	 * @param actorSystem - actor system
	 * 
	 */
	public static void initialize(ActorSystem actorSystem) {
        if (actorSystem == null) {
            throw new ServiceException("actorSystem is null", null);
        }
        
		if (system == null) {
			logger.info("Audit : initialize with actor system");
			system = actorSystem;
		
			// Actor names must be unique under /user, so creating these twice would throw; the
			// null check on system keeps this to a single run.
			ActorRef auditReceiver = system.actorOf(new Props(AuditReceiverActor.class), "audit-receiver-actor");
	        // Subscribing by class is what lets audit() reach this actor with a plain publish.
	        system.eventStream().subscribe(auditReceiver, AuditMessage.class);

	        ActorRef deadLetterReceiver = system.actorOf(new Props(DeadLetterReceiverActor.class), "dead-letter-receiver-actor");
	        system.eventStream().subscribe(deadLetterReceiver, DeadLetter.class);

	        ActorRef errorMessageReceiver = system.actorOf(new Props(ErrorMessageReceiverActor.class), "error-message-receiver-actor");
	        system.eventStream().subscribe(errorMessageReceiver, ErrorMessage.class);
		} else {
            logger.info("Audit : already initialized");
        }
	}
	
	/**
	 * isInitialized - throws a ServiceException if Audit is not correctly initialized.
	 * This method is used by the other public methods of Audit.
	 * 
	 */
	private static void isInitialized() {
		// Only the system reference is checked, so either initialize method counts as initialized.
		if (system == null) {
			throw new ServiceException("Audit has not been initialized correctly", null);
		}
	}
	
	/**
	 * audit - used to publish an audit message to the actor system
	 * 
	 * @param uniqueId - unique identifier for the audit message
	 * @param type - type of audit message, e.g. the method audited
	 * @param description - description of audit message, e.g. the parameters of the audited method
	 * 
	 */
	public static void audit(String uniqueId, String type, String description) {		
		isInitialized();

        // The timestamp is taken here at call time, not when a writer stores it.
        AuditMessage message = new AuditMessage(uniqueId, type, DateTime.now(), description);

        if (isDatabaseAuditEnabled) {
            // The routers were created at top level by system.actorOf under the enum name, hence
            // the /user/ prefix. Both sides must use the same name().
            ActorRef routerWriteToDb = system.actorFor("/user/" + RouterNames.WRITE_TO_AUDIT_DB_ROUTER.name());
            // No reply is expected, so no sender is given. The call returns at once, and a failed
            // insert is never reported to the caller.
            routerWriteToDb.tell(message, null);
        } else {
            system.eventStream().publish(message);
        }
	}

	/**
	 * error - used to publish an error message to the actor system
	 * 
	 * @param reason - reason of the error, e.g. the exceptionType and stacktrace
	 * @param message - message which contains the information that caused an error
	 * @param accountId - id of the account the error belongs to
	 */
	public static void error(Throwable reason, Object message, String accountId) {
		isInitialized();
		
		ErrorMessage errorMessage = new ErrorMessage(reason, message, accountId);

        // Same routing as audit(): to the database writers when enabled, otherwise to the event
        // stream subscriber set up by initialize().
        if (isDatabaseAuditEnabled) {
            ActorRef routerWriteToDb = system.actorFor("/user/" + RouterNames.WRITE_TO_ERROR_DB_ROUTER.name());
            routerWriteToDb.tell(errorMessage, null);
        } else {
            system.eventStream().publish(errorMessage);
        }

	}

}
