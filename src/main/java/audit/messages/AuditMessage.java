/*
 * Immutable carrier of one audit entry. All four fields are set once in the constructor and
 * afterwards only read through the getters, so an instance can be passed between actors as it is.
 */
package audit.messages;

import org.joda.time.DateTime;

/**
 * An audit entry: who or what (uniqueId), the type of event, when it happened and its description.
 */
public final class AuditMessage {

    private final String uniqueId;
    private final String type;
    private final DateTime when;
    private final String description;

    public AuditMessage(String uniqueId, String type, DateTime when, String description) {
        this.uniqueId = uniqueId;
        this.type = type;
        // No field is checked for null; a null stays null and prints as "null" in toString().
        this.when = when;
        this.description = description;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getType() {
        return type;
    }

    public DateTime getWhen() {
        return when;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "AuditMessage [uniqueId=" + uniqueId + ", type=" + type + ", when=" + when
            + ", description=" + description + "]";
    }
}
