package audit;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.slf4j.LoggerFactory;

/**
 * Records what the loggers write, so that a test can wait for a line.
 */
class LogRecorder {

    private final ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();

    LogRecorder() {
        // Attached to the root logger, so it sees every logger's events. The cast needs logback as
        // the SLF4J binding, and the appender is never removed.
        appender.start();
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).addAppender(appender);
    }

    /** Waits up to ten seconds for a line of the given logger that contains all the texts. */
    ILoggingEvent waitFor(Class<?> loggerClass, String... texts) throws InterruptedException {
        // 100 tries, 100 ms apart, give ten seconds at most.
        for (int i = 0; i < 100; i++) {
            // doAppend is synchronized on the appender, so holding its lock keeps the list from
            // growing during the loop.
            synchronized (appender) {
                for (ILoggingEvent event : appender.list) {
                    if (event.getLoggerName().equals(loggerClass.getName()) && containsAll(event, texts)) {
                        return event;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no line of " + loggerClass.getSimpleName() + " with " + java.util.Arrays.toString(texts));
    }

    private static boolean containsAll(ILoggingEvent event, String[] texts) {
        // Matches the message with its arguments filled in, plus the top-level exception message.
        // Causes and the stack trace are not searched.
        String line = event.getFormattedMessage()
            + (event.getThrowableProxy() != null ? event.getThrowableProxy().getMessage() : "");
        for (String text : texts) {
            if (!line.contains(text)) {
                return false;
            }
        }
        return true;
    }
}
