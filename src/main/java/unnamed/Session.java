/*
 * Runs one sign-in to the chat server and the traffic that follows it. login connects, answers the
 * challenge in key 94 with two hashed responses, and reads packets on the calling thread until one
 * sets state; then it starts this object as a reader thread whose run loop hands each later packet
 * to dispatch. Outgoing requests go through send, which refuses once open is false and passes the
 * current status and session id with each packet. Groups hold AccountInfo objects taken from the
 * buddies registry, so list, presence and add/remove packets all update the same objects.
 */
package unnamed;

import java.io.IOException;

import BradaNix.MobileChatMain;

/**
 * One sign-in to the chat server: sends the client's requests through YmsgConnection and turns
 * each received packet into a callback on MobileChatMain. Buddies are shared AccountInfo objects,
 * one per id, kept in groups.
 */
public final class Session implements Runnable {
    /**
     * Replaced by a new empty array on each list packet and copied one slot larger by addGroup, so
     * code holding an older array does not see later groups.
     */
    public ItemGroup[] groups = new ItemGroup[0];
    public String username;
    /**
     * Passed with every packet send writes; 99 marks a custom message.
     */
    public long statusCode;
    public String statusMessage;
    /** 2 signed in, 1 refused by the server. */
    public int state = 0;

    /**
     * solveChallenge gives each letter its index shifted left three bits, and each operator
     * supplies its index as a byte's low three bits.
     */
    private static final String CHALLENGE_LETTERS = "qzec2tb3um1olpar8whx4dfgijknsvy5";
    private static final String CHALLENGE_OPERATORS = "+|&%/*^-";
    /**
     * response picks one character from RESPONSE_FIRST by bits 11-15 of each 16-bit value and two
     * from RESPONSE_NEXT by bits 6-10 and 1-5.
     */
    private static final String RESPONSE_FIRST = "FBZDWAGHrJTLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._";
    private static final String RESPONSE_NEXT = "F0E1D2C3B4A59687abcdefghijklmnop";
    /**
     * Status given to each buddy named in a 0x02 packet.
     */
    static final long OFFLINE = 1515563606L;

    private YmsgConnection connection;
    private MobileChatMain listener;
    /**
     * Hands out one AccountInfo per id, so the same object sits in every group that lists it and
     * in each presence update.
     */
    private NameRegistry buddies = new NameRegistry();
    /**
     * Copied from each packet read through receive and passed back with later packets.
     */
    private long sessionId = 0;
    /**
     * Set before the first send, which throws while it is false; close clears it so the reader
     * thread's end is not reported.
     */
    private boolean open = false;

    public Session(String host, String port) {
        connection = new YmsgConnection(host, port);
    }

    public void setListener(MobileChatMain listener) {
        this.listener = listener;
    }

    /**
     * Before sign-in only records the status that the login packet carries.
     */
    public void setStatus(long code) throws IOException {
        statusCode = code;
        if (state == 2) {
            // A zero code goes as service 0x03, any other code as 0x04.
            send(code == 0 ? 0x03 : 0x04, new String[] {"10", String.valueOf(code)});
        }
    }

    public void setCustomStatus(String message, boolean idle) throws IOException {
        statusCode = 99;
        statusMessage = message;
        send(0x04, new String[] {"10", "99", "19", message, "47", idle ? "2" : "0"});
    }

    public void sendIdle() throws IOException {
        send(0x04, new String[] {"10", "999"});
    }

    public void sendIdleMessage(String message) throws IOException {
        setCustomStatus(message, true);
    }

    /**
     * Blocks until the server has signed the user in (state 2) or refused the sign-in (state 1);
     * then a reader thread delivers the following packets.
     */
    public void login(String user, String password) throws IOException {
        username = user;
        connection.connect();
        open = true;
        // 0x57 and 0x54 are the services that send writes without a leading user field, since they
        // carry the id under their own keys.
        send(0x57, new String[] {"1", user});
        byte[] key = solveChallenge(receive().get("94"));
        if (key == null) {
            state = 1;
            close();
            return;
        }
        // Two Base64-encoded hashes of the password serve as the keys of the two responses over
        // the solved challenge bytes.
        String passwordHash = Codec.encodeBase64(Codec.hashString(password));
        String cryptHash = Codec.encodeBase64(Codec.hash(Codec.encode(password, "$1$_2S43d5f$")));
        send(0x54, new String[] {"0", user, "6", response(passwordHash, key), "96",
            response(cryptHash, key), "1", user, "135", "1.0"});
        // Packets that arrive before the sign-in result are dispatched here, so early list and
        // presence data is not lost; a 0x54 reply means refusal, and a 0x01 packet means success
        // and is still dispatched as presence.
        while (state == 0) {
            KeyValueTable packet = receive();
            if (packet.service == 0x54) {
                state = 1;
                close();
                return;
            }
            if (packet.service == 0x01) {
                state = 2;
            }
            dispatch(packet);
        }
        // Reached only with state 2; the new thread runs run and does all later reading.
        new Thread(this).start();
    }

    public void logout() throws IOException {
        send(0x02, new String[] {});
    }

    /**
     * Ends the connection without reporting it through connectionClosed.
     */
    public void close() throws IOException {
        // Cleared first so the reader thread, which ends when the connection drops, skips
        // connectionClosed.
        open = false;
        connection.disconnect();
    }

    public void sendMessage(String to, String text) throws IOException {
        send(0x06, new String[] {"5", to, "14", text});
    }

    public void sendBuzz(String to) throws IOException {
        // A buzz travels as a normal message whose whole text is <ding>, which readMessage
        // recognises on arrival.
        sendMessage(to, "<ding>");
    }

    public void addFriend(String id, String group) throws IOException {
        send(0x83, new String[] {"7", id, "65", group});
    }

    public void removeFriend(String id, String group) throws IOException {
        send(0x84, new String[] {"7", id, "65", group});
    }

    public void renameGroup(String oldName, String newName) throws IOException {
        send(0x13, new String[] {"65", oldName, "67", newName});
    }

    public void rejectContact(String id, String message) throws IOException {
        send(0x86, new String[] {"7", id, "14", message});
    }

    public void run() {
        try {
            KeyValueTable packet;
            // The loop ends when receive returns null or throws; either way connectionClosed fires
            // only if close was not called.
            while ((packet = connection.receive()) != null) {
                dispatch(packet);
            }
        } catch (IOException e) {
        }
        if (open) {
            listener.connectionClosed(new Message(this));
        }
    }

    private void send(int service, String[] fields) throws IOException {
        if (!open) {
            throw new IOException("Not connected");
        }
        PayloadBuilder payload = new PayloadBuilder();
        if (service != 0x57 && service != 0x54) {
            payload.addField("1", username);
        }
        // fields alternates keys and values, and each pair is added in order after the user field.
        for (int i = 0; i < fields.length; i += 2) {
            payload.addField(fields[i], fields[i + 1]);
        }
        connection.sendPacket(payload, service, statusCode, sessionId);
    }

    private KeyValueTable receive() throws IOException {
        KeyValueTable packet = connection.receive();
        if (packet == null) {
            throw new IOException("Connection closed");
        }
        sessionId = packet.sessionId;
        return packet;
    }

    private void dispatch(KeyValueTable packet) {
        switch (packet.service) {
            case 0x55:
                // A 0x55 packet replaces the whole group list from key 87.
                readList(packet.get("87"));
                listener.listReceived(new Message(this, username, null));
                break;
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
                readPresence(packet);
                break;
            case 0x06:
                readMessage(packet);
                break;
            case 0x0F:
                // Status 7 marks a rejection; key 3 holds the other user's id, and missing text
                // becomes empty.
                String text = packet.get("14") == null ? "" : packet.get("14");
                if (packet.status == 7) {
                    listener.contactRejectionReceived(new Message(this, null, packet.get("3"), text));
                } else {
                    listener.contactRequestReceived(new Message(this, username, packet.get("3"), text));
                }
                break;
            case 0x83:
            case 0x84:
                // The buddy is fetched or created even on removal, and the callback receives it.
                AccountInfo buddy = buddies.getOrCreate(packet.get("7"));
                String groupName = packet.get("65");
                ItemGroup group = findGroup(groupName);
                int index = group == null ? -1 : group.indexOfItem(buddy.name);
                if (packet.service == 0x84) {
                    if (index >= 0) {
                        group.removeItem(index);
                    }
                    listener.friendRemovedReceived(new ContactRequest(this, buddy, groupName));
                    break;
                }
                // Adding creates a missing group and appends the buddy only when the group lacks
                // that name, so a repeated add leaves a single row.
                if (group == null) {
                    group = addGroup(groupName);
                }
                if (index < 0) {
                    group.addItem(buddy);
                }
                listener.friendAddedReceived(new ContactRequest(this, buddy, groupName));
                break;
            case 0x13:
                // A rename changes the matching ItemGroup in place; the callback reports both
                // names even when no group matched.
                group = findGroup(packet.get("65"));
                if (group != null) {
                    group.name = packet.get("67");
                }
                listener.groupRenameReceived(new ObjectWrapper(this, packet.get("65"), packet.get("67")));
                break;
        }
    }

    /**
     * "Group:id1,id2" lines, one per group.
     */
    private void readList(String list) {
        // A line such as Friends:bobby,carol becomes a group named Friends holding the registry's
        // objects for bobby and carol; existing AccountInfo objects keep their statuses.
        groups = new ItemGroup[0];
        Tokenizer lines = new Tokenizer(list == null ? "" : list, "\n");
        while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            int colon = line.indexOf(':');
            ItemGroup group = addGroup(line.substring(0, colon));
            Tokenizer ids = new Tokenizer(line.substring(colon + 1), ",");
            while (ids.hasMoreTokens()) {
                group.addItem(buddies.getOrCreate(ids.nextToken()));
            }
        }
    }

    private ItemGroup findGroup(String name) {
        for (int i = 0; i < groups.length; i++) {
            if (groups[i].name.equals(name)) {
                return groups[i];
            }
        }
        return null;
    }

    private ItemGroup addGroup(String name) {
        ItemGroup[] grown = new ItemGroup[groups.length + 1];
        System.arraycopy(groups, 0, grown, 0, groups.length);
        grown[groups.length] = new ItemGroup(name);
        groups = grown;
        return grown[groups.length - 1];
    }

    /**
     * Each buddy starts at key 7, followed by its status (10) and custom text (19). A logoff
     * packet puts them back offline.
     */
    private void readPresence(KeyValueTable packet) {
        int count = 0;
        // The first pass sizes the update by counting key 7 values other than the user's own, and
        // the second pass fills it.
        for (int i = 0; packet.getValue("7", i) != null; i++) {
            if (!packet.getValue("7", i).equals(username)) {
                count++;
            }
        }
        ContactRequest update = new ContactRequest(this, count);
        count = 0;
        AccountInfo buddy = null;
        // pairs is a flat key, value array in arrival order. Each key 7 resets that buddy to
        // status 0 (OFFLINE on logoff) with no message, and the 10 and 19 keys after it apply to
        // that buddy; the user's own id sets buddy to null so its fields are skipped. A 19 is kept
        // only when an earlier 10 set status 99.
        for (int i = 0; i < packet.pairs.length; i += 2) {
            String key = packet.pairs[i];
            String value = packet.pairs[i + 1];
            if (key.equals("7")) {
                buddy = value.equals(username) ? null : buddies.getOrCreate(value);
                if (buddy != null) {
                    buddy.status = packet.service == 0x02 ? OFFLINE : 0;
                    buddy.statusMessage = null;
                    update.setBuddy(count++, buddy);
                }
            } else if (buddy != null && key.equals("10") && packet.service != 0x02) {
                buddy.status = Long.parseLong(value);
            } else if (buddy != null && key.equals("19") && buddy.status == 99) {
                buddy.statusMessage = value;
            }
        }
        // No callback when the packet named only the user.
        if (count > 0) {
            listener.friendsUpdateReceived(update);
        }
    }

    private void readMessage(KeyValueTable packet) {
        // Status 5 bundles stored messages: index i of key 4 pairs with index i of keys 14 and 15,
        // and all of them go out in one Message.
        if (packet.status == 5) {
            Message offline = new Message(this, username, null);
            for (int i = 0; packet.getValue("4", i) != null; i++) {
                offline.addComment(packet.getValue("4", i), packet.getValue("4", i),
                    packet.getValue("14", i), packet.getValue("15", i));
            }
            listener.offlineMessageReceived(offline);
            return;
        }
        Message message = new Message(this, packet.get("5"), packet.get("4"), packet.get("14"));
        // Only a body that is exactly <ding> counts as a buzz.
        if ("<ding>".equals(message.body)) {
            listener.buzzReceived(message);
        } else {
            listener.messageReceived(message);
        }
    }

    /**
     * Returns the 7 bytes (4-byte key, x low, x high, y) whose MD5 is the challenge's target, or
     * null when none is found without the key transform tables.
     */
    public static byte[] solveChallenge(String challenge) {
        byte[] bytes = new byte[challenge.length()];
        int length = 0;
        int letter = 0;
        // Characters in neither table are skipped; bytes is sized to the string, the most that can
        // be produced.
        for (int i = 0; i < challenge.length(); i++) {
            char c = challenge.charAt(i);
            if (CHALLENGE_LETTERS.indexOf(c) >= 0) {
                letter = CHALLENGE_LETTERS.indexOf(c) << 3;
            } else if (CHALLENGE_OPERATORS.indexOf(c) >= 0) {
                bytes[length++] = (byte) (letter | CHALLENGE_OPERATORS.indexOf(c));
            }
        }
        // Walking backwards lets byte i+1 be XORed with the low byte of the unchanged byte i times
        // 0xCD. Byte 0 stays as it is, and the loop below skips it.
        for (int i = length - 2; i >= 0; i--) {
            bytes[i + 1] ^= (byte) (bytes[i] * 0xCD);
        }
        byte[] values = new byte[20];
        int position = 1;
        // Decodes up to 20 values from UTF-8-style sequences: a lead of 0xE0 or more takes two
        // continuation bytes, 0x80 to 0xDF takes one, and only the low 8 bits are kept, so 0xC3
        // 0xA9 gives (3<<6)|0x29 = 0xE9. The first four values form the key and the next sixteen
        // the target digest.
        for (int i = 0; i < 20 && position < length; i++) {
            int b = bytes[position++] & 0xff;
            if (b >= 0xE0) {
                b = (b & 0x0F) << 12 | (bytes[position++] & 0x3F) << 6 | (bytes[position++] & 0x3F);
            } else if (b >= 0x80) {
                b = (b & 0x1F) << 6 | (bytes[position++] & 0x3F);
            }
            values[i] = (byte) b;
        }
        byte[] input = new byte[7];
        System.arraycopy(values, 0, input, 0, 4);
        // Tries each x from 0 to 65534, stored little-endian in bytes 4 and 5, and returns the
        // input array itself on the first full 16-byte match.
        for (int x = 0; x < 65535; x++) {
            input[4] = (byte) x;
            input[5] = (byte) (x >> 8);
            byte[] digest = Md5Digest.digest(input);
            int i = 0;
            while (i < 16 && digest[i] == values[4 + i]) {
                i++;
            }
            if (i == 16) {
                return input;
            }
        }
        return null;
    }

    public static String response(String hash, byte[] key) {
        // Follows the HMAC shape: hash is the 64-byte key, XORed with 0x36 for an inner SHA-1 over
        // key, then with 0x5C for an outer SHA-1 over the inner result.
        Sha1 sha1 = new Sha1();
        sha1.update(pad(hash, 0x36));
        sha1.update(key);
        byte[] inner = sha1.digest();
        sha1.update(pad(hash, 0x5C));
        sha1.update(inner);
        byte[] outer = sha1.digest();
        StringBuffer result = new StringBuffer();
        // Each of the ten 16-bit values yields five characters, 50 in all; for v = 0x0801 the
        // indexes are 1, 0 and 0, and the last character is ';'.
        for (int i = 0; i < 20; i += 2) {
            int v = (outer[i] & 0xff) << 8 | (outer[i + 1] & 0xff);
            result.append(RESPONSE_FIRST.charAt(v >> 11 & 31)).append('=')
                .append(RESPONSE_NEXT.charAt(v >> 6 & 31)).append(RESPONSE_NEXT.charAt(v >> 1 & 31))
                .append(",;".charAt(v & 1));
        }
        return result.toString();
    }

    private static byte[] pad(String hash, int fill) {
        // Bytes of hash beyond 64 are dropped, and missing ones count as zero before the XOR.
        byte[] padded = new byte[64];
        byte[] bytes = hash.getBytes();
        for (int i = 0; i < 64; i++) {
            padded[i] = (byte) ((i < bytes.length ? bytes[i] : 0) ^ fill);
        }
        return padded;
    }
}
