/*
 * Plain holder for one message's sender, body and send time.
 */
package unnamed;

import java.util.Date;

public final class MessageRecord {

    public String sender = null;
    public String body = null;
    public Date sentAt;

}
