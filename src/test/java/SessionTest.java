/*
 * Checks that a challenge the client cannot solve leaves Session.login in state 1, the state
 * SignInTest waits for after a refused password. A thread on a free port reads 29 bytes of the
 * first request, answers with one framed 0x57 packet carrying the challenge in field 94, and holds
 * the socket open for two seconds.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import unnamed.Session;

public class SessionTest {
    /** A server whose challenge needs the key transform tables that this source lacks. */
    @Test
    public void aChallengeNeedingTheTransformTablesFailsLikeARefusal() throws Exception {
        try (ServerSocket listener = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket client = listener.accept()) {
                    new DataInputStream(client.getInputStream()).readFully(new byte[20 + 9]);
                    byte[] payload = "94\u00c0\u0080(qzec2tb3um1olpar8whx4dfgij)\u00c0\u0080".getBytes("ISO-8859-1");
                    DataOutputStream out = new DataOutputStream(client.getOutputStream());
                    // Eight bytes of magic and version, the two-byte length and service, then
                    // eight zero bytes for status and session id make the 20-byte header
                    // ChatServer reads.
                    out.write("YMSG\n\0\0\0".getBytes("ISO-8859-1"));
                    out.writeShort(payload.length);
                    out.writeShort(0x57);
                    out.writeLong(0);
                    out.write(payload);
                    Thread.sleep(2000);
                } catch (Exception e) {
                }
            }).start();
            Session session = new Session("127.0.0.1", String.valueOf(listener.getLocalPort()));
            session.login("alice", "alice123");
            assertEquals(1, session.state);
        }
    }
}
