/*
 * Holds one message's recipient, sender, body and send time, plus an optional list of
 * MessageRecord comments that addComment fills.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

public class Message extends SourceObject {
    public String to = null;
    public String from = null;
    public String body = null;
    public Date timestamp;
    public Vector comments = null;

    public Message(Object sourceObject) {
        super(sourceObject);
    }

    public Message(Object sourceObject, String theTo, String theFrom) {
        this(sourceObject);
        this.to = theTo;
        this.from = theFrom;
    }

    public Message(Object sourceObject, String theTo, String theFrom, String theMessage) {
        this(sourceObject, theTo, theFrom);
        this.body = theMessage;
    }

    public Message(Object sourceObject, String theTo, String theFrom, String theMessage, String theTimestamp) {
        this(sourceObject, theTo, theFrom, theMessage);
        try {
            // The string is read as seconds since the epoch and scaled to milliseconds; a
            // non-numeric or null value leaves timestamp null, since Long.parseLong throws
            // NumberFormatException for both.
            timestamp = new Date(Long.parseLong(theTimestamp) * 1000L);
        } catch (NumberFormatException e) {
            timestamp = null;
        }
    }

    public final void addComment(String sender, String senderName, String message, String timestamp) {
        MessageRecord messageRecord = new MessageRecord();
        messageRecord.sender = senderName;
        messageRecord.body = message;
        try {
            // Same seconds-to-milliseconds rule; a bad value stores a null sentAt.
            messageRecord.sentAt = new Date(Long.parseLong(timestamp) * 1000L);
        } catch (NumberFormatException e) {
            messageRecord.sentAt = null;
        }
        // The list is made lazily, so comments stays null until the first addComment.
        if (comments == null)
            comments = new Vector();
        comments.addElement(messageRecord);
    }

    public String getFrom() {
        return from;
    }

    public String toString() {
        return "to:" + to + " from:" + from + " message:" + body + " timestamp:" + timestamp;
    }
}
