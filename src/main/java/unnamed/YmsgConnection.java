/*
 * Carries framed packets over a plain socket. connect opens the stream pair, sendPacket frames a
 * PayloadBuilder body, and receive reads one frame back into a KeyValueTable. Each frame is a
 * 20-byte big-endian header (4-byte magic, 4-byte version, 16-bit body length, 16-bit service,
 * 32-bit status, 32-bit session id) followed by strings, each ended by 0xC0 0x80. connect must run
 * before sendPacket or receive, because both use the streams it creates.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class YmsgConnection implements ProtocolHeaders
{
    private String host;
    private String port;
    private SocketConnection connection = null;
    private DataOutputStream output = null;
    private DataInputStream input = null;

    // Default server.
    public YmsgConnection()
    {
        this.host = "cs43.msg.dcn.yahoo.com";
        this.port = "5050";
    }

    public YmsgConnection(String host, String port)
    {
        this.host = host;
        this.port = port;
    }

    // Opens the socket and its data streams.
    public final void connect() throws IOException, ConnectionNotFoundException
    {
        connection = (SocketConnection) Connector.open("socket://" + host + ":" + port);
        // If open returns null, the streams stay null and sendPacket then throws
        // NullPointerException at its synchronized block.
        if (connection != null) {
            output = ((OutputConnection) connection).openDataOutputStream();
            input = ((InputConnection) connection).openDataInputStream();
        }
    }

    public final void disconnect() throws IOException
    {
        // Output, input and socket are closed in that order and each reference is nulled, so a
        // second call closes nothing and connect can run again.
        if (output != null) {
            output.close();
        }
        output = null;
        if (input != null) {
            input.close();
        }
        input = null;
        if (connection != null) {
            ((Connection) connection).close();
        }
        connection = null;
    }

    public final void sendPacket(PayloadBuilder fields, int service, long status, long sessionId) throws IOException
    {
        byte[] out = fields.toBytes();

        // Locking on the output stream keeps the header and body of concurrent sends from
        // interleaving.
        synchronized (output) {
            output.write(magic, 0, 4);
            output.write(versionHeader, 0, 4);
            // Length and service are cut to 16 bits and status and session id to 32 bits, matching
            // the header field widths.
            output.writeShort(out.length & 0xffff);
            output.writeShort(service & 0xffff);
            output.writeInt((int) status);
            output.writeInt((int) sessionId);
            output.write(out, 0, out.length);
            output.flush();
        }
    }

    public final KeyValueTable receive() throws IOException
    {
        return parsePacket();
    }

    private KeyValueTable parsePacket() throws IOException
    {
        byte[] bytes;
        KeyValueTable packet;
        String data;
        
        packet = new KeyValueTable();
        bytes = new byte[20];
        // A failed or ended read of the header yields null instead of a packet.
        if (readFully(bytes) <= 0) {
            return null;
        }
        packet.magic = "" + (char)bytes[0] + (char)bytes[1] + (char)bytes[2] + (char)bytes[3];
        
        // getting packet data length
        packet.length = (toUnsigned(bytes[8]) << 8) + toUnsigned(bytes[9]);
        // Like the length, each field is read big-endian; e.g. bytes 0x00 0x4C at offsets 10 and
        // 11 give service 76.
        packet.service = (toUnsigned(bytes[10]) << 8) + toUnsigned(bytes[11]);
        packet.status = (toUnsigned(bytes[12]) << 24) + (toUnsigned(bytes[13]) << 16) + (toUnsigned(bytes[14]) << 8) + toUnsigned(bytes[15]);
        packet.sessionId = (toUnsigned(bytes[16]) << 24) + (toUnsigned(bytes[17]) << 16) + (toUnsigned(bytes[18]) << 8) + toUnsigned(bytes[19]);
        // The magic is checked only after all header fields are decoded, and a mismatch throws
        // instead of returning null.
        if (!packet.magic.equals("YMSG")) {
            throw new IOException("Bad YMSG9 header");
        }
        
        // reading packet data
        Vector vector = new Vector();
        byte[] payload = new byte[packet.length];

        // A length of 0 gives an empty body and a packet with no pairs.
        if (readFully(payload) != payload.length) {
            return null;
        }
        int startOffset = 0;
        // Each 0xC0 0x80 pair ends one string, and bytes after the last separator are dropped.
        // Example: '1' C0 80 'abc' C0 80 yields pairs {"1", "abc"}.
        for (int j = 0; j < payload.length - 1; j++) {
            if (toUnsigned(payload[j]) == 192 && toUnsigned(payload[j+1]) == 128) {
                // The bytes are first decoded with the platform default encoding. The UTF-8
                // re-decode below runs only when that result contains a char above 0x7F.
                data = new String(payload, startOffset, j - startOffset);

                // non-ASCII values are decoded again as UTF-8 and stripped of trailing NULs
                if (containsNonAscii(data)) {
                    data = new String(payload, startOffset, j - startOffset, "UTF-8");
                    int lastRealChar;
                    for (lastRealChar = data.length() - 1; lastRealChar >= 0 && data.charAt(lastRealChar) == '\0'; --lastRealChar)
                    ;
                    data = data.substring(0, lastRealChar + 1);
                }
                vector.addElement(data);
                
                // Skips the 0x80 byte so the next string starts just after the separator.
                j++;
                startOffset = j + 1;
            }
        }

        packet.pairs = new String[vector.size()];
        for (int k = 0; k < vector.size(); k++) {
            packet.pairs[k] = (String)vector.elementAt(k);
        }

        return packet;
    }

    private static boolean containsNonAscii(String s) 
    {
        int i = 0;
        while(i < s.length()) {
            if (s.charAt(i) > 0x7f) {
                return true;
            }
            i++;
        }
        return false;
    }

    private static int toUnsigned(byte value)
    {
        return value & 0xff;
    }

    // Returns the bytes read, -(read + 1) at end of stream, or 0 on error.
    private int readFully(byte[] buffer)
            throws IOException
    {
        int i = 0;
        while (i < buffer.length) {
            try {
                int j = input.read(buffer, i, buffer.length - i);
                if (j < 0) {
                    return (i + 1) * -1;
                }
                i += j;
            } catch (Exception e) {
                System.gc();
                return 0;
            }
        }
        return i;
    }
}
