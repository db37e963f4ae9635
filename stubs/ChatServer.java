/*
 * Stand-in chat server for trying and testing the app on this machine: not the real service.
 * It speaks the 20-byte framed protocol that unnamed.YmsgConnection frames, on 127.0.0.1 only,
 * for the services that unnamed.Session sends and reads. Accounts come from a plain file of
 * "id:password" lines, optionally followed by ":Group=id,id;Group2=id" as the starting buddy list.
 * Everything else (groups, presence, queued messages and requests) lives in memory.
 *
 * Run: java -cp target/classes stubs/ChatServer.java [port] [accounts file]
 */
import java.io.*;
import java.net.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;

/**
 * Accepts each connection on a background thread and serves it on its own Client thread, which
 * reads a 20-byte header, splits the payload at each C0 80 pair into alternating key and value
 * fields, and handles them while holding the server's lock, so that all accounts, groups and
 * queues change one at a time. A connection must get a 0x57 challenge before its 0x54 login can
 * pass. Until it is signed in, any other service ends the connection. A successful login closes
 * any earlier client of the same account. Status 12 is treated as hidden, so watchers get no
 * online notice for it. Messages and 0x0F requests for an account that is not connected are
 * queued, then sent and cleared when it next signs in.
 */
public class ChatServer {
    static final String LETTERS = "qzec2tb3um1olpar8whx4dfgijknsvy5";
    static final String OPERATORS = "+|&%/*^-";
    static final String FIRST = "FBZDWAGHrJTLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._";
    static final String NEXT = "F0E1D2C3B4A59687abcdefghijklmnop";

    static class Account {
        String id, password;
        LinkedHashMap<String, List<String>> groups = new LinkedHashMap<>();
        List<String[]> offline = new ArrayList<>();       // from, text, seconds
        List<List<String>> requests = new ArrayList<>();  // queued 0x0F fields, status first
        Client client;
        long status;
        String custom = "";
        boolean lists(String id) {
            for (List<String> ids : groups.values()) if (ids.contains(id)) return true;
            return false;
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final ServerSocket socket;
    final SecureRandom random = new SecureRandom();

    public ChatServer(int port, String accountsFile) throws IOException {
        for (String line : java.nio.file.Files.readAllLines(new File(accountsFile).toPath())) {
            String[] parts = line.trim().split(":", 3);
            if (parts.length < 2) continue;
            Account a = new Account();
            a.id = parts[0];
            a.password = parts[1];
            if (parts.length == 3) {
                for (String group : parts[2].split(";")) {
                    String[] g = group.split("=", 2);
                    a.groups.put(g[0], new ArrayList<>(g.length > 1 && !g[1].isEmpty()
                        ? Arrays.asList(g[1].split(",")) : Collections.<String>emptyList()));
                }
            }
            accounts.put(a.id, a);
        }
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = socket.accept();
                    new Thread(new Client(s)).start();
                }
            } catch (IOException e) { }
        }).start();
    }

    public int port() { return socket.getLocalPort(); }

    public void stop() throws IOException {
        socket.close();
        synchronized (this) {
            for (Account a : accounts.values()) if (a.client != null) a.client.close();
        }
    }

    public static void main(String[] args) throws IOException {
        ChatServer server = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 5050,
            args.length > 1 ? args[1] : "stubs/accounts.txt");
        System.out.println("Stand-in chat server on 127.0.0.1:" + server.port());
    }

    class Client implements Runnable {
        final Socket s;
        final DataInputStream in;
        final DataOutputStream out;
        final int sessionId = random.nextInt(Integer.MAX_VALUE);
        Account account;
        byte[] answer;

        Client(Socket s) throws IOException {
            this.s = s;
            in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
        }

        void close() {
            try { s.close(); } catch (IOException e) { }
        }

        synchronized void send(int service, long status, List<String> fields) {
            try {
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                for (String f : fields) {
                    payload.write(f.getBytes("UTF-8"));
                    payload.write(0xC0);
                    payload.write(0x80);
                }
                out.write("YMSG".getBytes());
                out.write(new byte[] {10, 0, 0, 0});
                out.writeShort(payload.size());
                out.writeShort(service);
                out.writeInt((int) status);
                out.writeInt(sessionId);
                payload.writeTo(out);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        public void run() {
            try {
                byte[] header = new byte[20];
                while (true) {
                    in.readFully(header);
                    int length = (header[8] & 0xff) << 8 | header[9] & 0xff;
                    int service = (header[10] & 0xff) << 8 | header[11] & 0xff;
                    long status = ((long) (header[12] & 0xff) << 24) | (header[13] & 0xff) << 16
                        | (header[14] & 0xff) << 8 | header[15] & 0xff;
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    Map<String, String> f = new HashMap<>();
                    List<String> parts = new ArrayList<>();
                    int start = 0;
                    for (int i = 0; i + 1 < length; i++) {
                        if ((payload[i] & 0xff) == 0xC0 && (payload[i + 1] & 0xff) == 0x80) {
                            parts.add(new String(payload, start, i - start, "UTF-8"));
                            start = ++i + 1;
                        }
                    }
                    for (int i = 0; i + 1 < parts.size(); i += 2) f.put(parts.get(i), parts.get(i + 1));
                    synchronized (ChatServer.this) {
                        if (!handle(service, status, f)) break;
                    }
                }
            } catch (IOException e) { }
            synchronized (ChatServer.this) {
                signOff();
            }
            close();
        }

        boolean handle(int service, long status, Map<String, String> f) throws IOException {
            if (service == 0x57) {
                send(0x57, 0, Arrays.asList("1", f.get("1"), "94", challenge(), "13", "1"));
                return true;
            }
            if (service == 0x54) {
                Account a = accounts.get(f.get("0"));
                if (a == null || answer == null) {
                    send(0x54, 0, Arrays.asList("66", "3"));
                    return false;
                }
                String hash = unnamed.Codec.encodeBase64(unnamed.Codec.hashString(a.password));
                String crypt = unnamed.Codec.encodeBase64(unnamed.Codec.hash(unnamed.Codec.encode(a.password, "$1$_2S43d5f$")));
                if (!response(hash, answer).equals(f.get("6")) || !response(crypt, answer).equals(f.get("96"))) {
                    send(0x54, 0, Arrays.asList("66", "13"));
                    return false;
                }
                if (a.client != null) a.client.close();
                account = a;
                a.client = this;
                a.status = status;
                a.custom = "";
                signIn();
                return true;
            }
            if (account == null) return false;
            switch (service) {
                case 0x02:
                    return false;
                case 0x03:
                case 0x04:
                    boolean wasHidden = account.status == 12;
                    account.status = Long.parseLong(f.get("10"));
                    account.custom = f.containsKey("19") ? f.get("19") : "";
                    if (account.status == 12) {
                        if (!wasHidden) tellWatchers(0x02, Arrays.asList("7", account.id));
                    } else {
                        tellWatchers(0x04, presence(account, f.containsKey("47") ? f.get("47") : "0"));
                    }
                    return true;
                case 0x06:
                    Account to = accounts.get(f.get("5"));
                    if (to != null && to.client != null) {
                        to.client.send(0x06, 1, Arrays.asList("4", account.id, "5", to.id, "14", f.get("14")));
                    } else if (to != null) {
                        to.offline.add(new String[] {account.id, f.get("14"), String.valueOf(System.currentTimeMillis() / 1000)});
                    }
                    return true;
                case 0x83:
                    String id = f.get("7"), group = f.get("65");
                    List<String> ids = account.groups.computeIfAbsent(group, g -> new ArrayList<>());
                    if (!ids.contains(id)) ids.add(id);
                    send(0x83, 0, Arrays.asList("7", id, "65", group));
                    Account added = accounts.get(id);
                    if (added != null && visible(added)) send(0x01, 0, presence(added, "0"));
                    if (added != null && !added.lists(account.id)) {
                        deliver(added, 1, f.containsKey("14") ? Arrays.asList("3", account.id, "14", f.get("14")) : Arrays.asList("3", account.id));
                    }
                    return true;
                case 0x84:
                    List<String> members = account.groups.get(f.get("65"));
                    if (members != null) members.remove(f.get("7"));
                    send(0x84, 0, Arrays.asList("7", f.get("7"), "65", f.get("65")));
                    return true;
                case 0x86:
                    Account target = accounts.get(f.get("7"));
                    if (target != null) deliver(target, 7, Arrays.asList("3", account.id, "14", f.get("14")));
                    return true;
                case 0x13:
                    LinkedHashMap<String, List<String>> renamed = new LinkedHashMap<>();
                    for (Map.Entry<String, List<String>> e : account.groups.entrySet()) {
                        renamed.put(e.getKey().equals(f.get("65")) ? f.get("67") : e.getKey(), e.getValue());
                    }
                    account.groups = renamed;
                    send(0x13, 0, Arrays.asList("65", f.get("65"), "67", f.get("67")));
                    return true;
            }
            return true;
        }

        void signIn() {
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, List<String>> e : account.groups.entrySet()) {
                list.append(e.getKey()).append(':').append(String.join(",", e.getValue())).append('\n');
            }
            send(0x55, 0, Arrays.asList("87", list.toString(), "3", account.id));
            List<String> online = new ArrayList<>(Arrays.asList("7", account.id, "10", String.valueOf(account.status)));
            for (List<String> ids : account.groups.values()) {
                for (String id : ids) {
                    Account buddy = accounts.get(id);
                    if (buddy != null && visible(buddy)) online.addAll(presence(buddy, "0"));
                }
            }
            send(0x01, 0, online);
            for (List<String> request : account.requests) {
                send(0x0F, Long.parseLong(request.get(0)), request.subList(1, request.size()));
            }
            account.requests.clear();
            if (!account.offline.isEmpty()) {
                List<String> fields = new ArrayList<>();
                for (String[] m : account.offline) {
                    fields.addAll(Arrays.asList("31", "6", "32", "6", "4", m[0], "5", account.id, "14", m[1], "15", m[2]));
                }
                send(0x06, 5, fields);
                account.offline.clear();
            }
            if (account.status != 12) tellWatchers(0x01, presence(account, "0"));
        }

        void signOff() {
            if (account == null || account.client != this) return;
            account.client = null;
            if (account.status != 12) tellWatchers(0x02, Arrays.asList("7", account.id));
            account = null;
        }

        void tellWatchers(int service, List<String> fields) {
            for (Account a : accounts.values()) {
                if (a.client != null && a != account && a.lists(account.id)) a.client.send(service, 0, fields);
            }
        }

        void deliver(Account to, long status, List<String> fields) {
            if (to.client != null) {
                to.client.send(0x0F, status, fields);
            } else {
                List<String> queued = new ArrayList<>();
                queued.add(String.valueOf(status));
                queued.addAll(fields);
                to.requests.add(queued);
            }
        }

        boolean visible(Account a) {
            return a.client != null && a.status != 12;
        }

        List<String> presence(Account a, String idle) {
            return Arrays.asList("7", a.id, "10", String.valueOf(a.status), "19", a.custom, "47", idle);
        }

        /** A challenge whose answer needs no key transform: a random key, a small x and y = 0. */
        String challenge() throws IOException {
            answer = new byte[7];
            random.nextBytes(answer);
            int x = random.nextInt(1000);
            answer[4] = (byte) x;
            answer[5] = (byte) (x >> 8);
            answer[6] = 0;
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            plain.write(random.nextInt(128));
            byte[] values = new byte[20];
            System.arraycopy(answer, 0, values, 0, 4);
            System.arraycopy(md5(answer), 0, values, 4, 16);
            for (byte v : values) {
                int b = v & 0xff;
                if (b < 0x80) {
                    plain.write(b);
                } else {
                    plain.write(0xC0 | b >> 6);
                    plain.write(0x80 | b & 0x3F);
                }
            }
            byte[] bytes = plain.toByteArray();
            StringBuilder text = new StringBuilder("(");
            byte previous = 0;
            for (int i = 0; i < bytes.length; i++) {
                byte b = i == 0 ? bytes[0] : (byte) (bytes[i] ^ previous * 0xCD);
                previous = b;
                text.append(LETTERS.charAt(b >> 3 & 31)).append(OPERATORS.charAt(b & 7));
            }
            return text.append(')').toString();
        }
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String response(String hash, byte[] key) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] h = hash.getBytes();
            byte[] inner = new byte[64], outer = new byte[64];
            for (int i = 0; i < 64; i++) {
                inner[i] = (byte) ((i < h.length ? h[i] : 0) ^ 0x36);
                outer[i] = (byte) ((i < h.length ? h[i] : 0) ^ 0x5C);
            }
            sha1.update(inner);
            byte[] d1 = sha1.digest(key);
            sha1.update(outer);
            byte[] d2 = sha1.digest(d1);
            StringBuilder r = new StringBuilder();
            for (int i = 0; i < 20; i += 2) {
                int v = (d2[i] & 0xff) << 8 | d2[i + 1] & 0xff;
                r.append(FIRST.charAt(v >> 11 & 31)).append('=').append(NEXT.charAt(v >> 6 & 31))
                    .append(NEXT.charAt(v >> 1 & 31)).append(",;".charAt(v & 1));
            }
            return r.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
