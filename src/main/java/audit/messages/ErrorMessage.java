package audit.messages;

import org.joda.time.DateTime;

/**
 * An error: its reason, the message that caused it and the account it belongs to,
 * made at the time of its creation.
 */
public final class ErrorMessage {

    private final Throwable reason;
    private final Object message;
    private final String accountId;
    /**
     * This is set when the object is built, not when the reason was thrown. DatabaseModeTest
     * expects today's date in event_when.
     */
    private final DateTime when = DateTime.now();

    public ErrorMessage(Throwable reason, Object message, String accountId) {
        this.reason = reason;
        this.message = message;
        this.accountId = accountId;
    }

    /**
     * Leaves message and accountId null, which are then logged and stored as null.
     */
    public ErrorMessage(Throwable reason) {
        this(reason, null, null);
    }

    public Throwable getReason() {
        return reason;
    }

    public Object getMessage() {
        return message;
    }

    public String getAccountId() {
        return accountId;
    }

    public DateTime getWhen() {
        return when;
    }

    @Override
    public String toString() {
        return "ErrorMessage [reason=" + reason + ", message=" + message + ", accountId=" + accountId
            + ", when=" + when + "]";
    }
}
