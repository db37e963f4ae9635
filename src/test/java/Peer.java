import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import unnamed.Codec;
import unnamed.KeyValueTable;
import unnamed.PayloadBuilder;
import unnamed.Session;
import unnamed.YmsgConnection;

/**
 * A second user for the tests, signed in to the stand-in server over the app's own framing.
 */
public class Peer {
    private final YmsgConnection connection;
    private final LinkedBlockingQueue<KeyValueTable> inbox = new LinkedBlockingQueue<KeyValueTable>();

    public Peer(int port, String id, String password) throws IOException {
        connection = new YmsgConnection("127.0.0.1", String.valueOf(port));
        connection.connect();
        send(0x57, "1", id);
        byte[] key = Session.solveChallenge(connection.receive().get("94"));
        send(0x54, "0", id, "6", Session.response(Codec.encodeBase64(Codec.hashString(password)), key),
            "96", Session.response(Codec.encodeBase64(Codec.hash(Codec.encode(password, "$1$_2S43d5f$"))), key));
        new Thread(() -> {
            try {
                // The reader ends when receive returns null or throws; after that expect can only
                // time out.
                for (KeyValueTable packet; (packet = connection.receive()) != null; ) {
                    inbox.add(packet);
                }
            } catch (IOException e) {
            }
        }).start();
    }

    public void send(int service, String... fields) throws IOException {
        PayloadBuilder payload = new PayloadBuilder();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < fields.length; i += 2) {
            payload.addField(fields[i], fields[i + 1]);
        }
        connection.sendPacket(payload, service, 0, 0);
    }

    /** The next packet of this service, skipping others. */
    public KeyValueTable expect(int service) throws Exception {
        // Packets of other services are taken off the queue and lost, and each poll waits up to
        // eight seconds, so a failure comes eight seconds after the last packet.
        for (KeyValueTable packet; (packet = inbox.poll(8, TimeUnit.SECONDS)) != null; ) {
            if (packet.service == service) {
                return packet;
            }
        }
        fail("no packet " + service);
        return null;
    }

    public void close() throws IOException {
        connection.disconnect();
    }
}
