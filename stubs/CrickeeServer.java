/*
 * A replacement for the application's server, for runs and tests on this machine: the real one
 * can't be had. It answers the packets the client sends, as RequestThread writes and reads them,
 * and keeps its state in memory; the accounts come from a small data file beside it.
 *
 * Start: java stubs/CrickeeServer.java [port] [data file]   (defaults: 4444, stubs/accounts.txt)
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CrickeeServer {

    static final String MARKER = "---------0xCrIcKeEbLoCkD\r\n";

    /** A packet: its type and its fields, each a DataValue type and bytes. */
    public static class Packet {
        public final int type;
        public final Map<Integer, Object[]> fields = new LinkedHashMap<>();

        public Packet(int type) {
            this.type = type;
        }

        public Packet put(int key, String s) {
            fields.put(key, new Object[] {7, s.getBytes(StandardCharsets.UTF_8)});
            return this;
        }

        public Packet put(int key, int n) {
            fields.put(key, new Object[] {5, new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}});
            return this;
        }

        public Packet put(int key, boolean b) {
            fields.put(key, new Object[] {3, new byte[] {(byte) (b ? 1 : 0)}});
            return this;
        }

        public Packet put(int key, byte[] bytes) {
            fields.put(key, new Object[] {8, bytes});
            return this;
        }

        public boolean has(int key) {
            return fields.containsKey(key);
        }

        public String str(int key) {
            Object[] f = fields.get(key);
            return f == null ? null : new String((byte[]) f[1], StandardCharsets.UTF_8);
        }

        public int num(int key) {
            byte[] b = (byte[]) fields.get(key)[1];
            return b[0] << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
        }

        public boolean bool(int key) {
            return ((byte[]) fields.get(key)[1])[0] != 0;
        }

        void write(ByteArrayOutputStream out) {
            header(out, 1, 2);
            out.write(type >> 8);
            out.write(type);
            for (Map.Entry<Integer, Object[]> e : fields.entrySet()) {
                byte[] b = (byte[]) e.getValue()[1];
                header(out, (Integer) e.getValue()[0], b.length + 2);
                out.write(e.getKey() >> 8);
                out.write(e.getKey());
                out.write(b, 0, b.length);
            }
            header(out, 0, 0);
        }

        private static void header(ByteArrayOutputStream out, int kind, int length) {
            out.write(kind);
            out.write(length >> 8);
            out.write(length);
        }

        public String toString() {
            StringBuilder sb = new StringBuilder().append(type);
            for (Integer k : fields.keySet()) {
                Object[] f = fields.get(k);
                int t = (Integer) f[0];
                sb.append(' ').append(k).append('=')
                        .append(t == 7 ? str(k) : t == 5 ? String.valueOf(num(k)) : t == 3 ? String.valueOf(bool(k)) : "bytes");
            }
            return sb.toString();
        }
    }

    /** A message as the server keeps it. Times are seconds since the epoch, 0 for not yet. */
    public static class Message {
        public String id, from, to, text;
        public int sent, received, read;
    }

    /** An account of the data file, with what its user sent and what waits for it. */
    public static class Account {
        public String number, password, name, countryCode, localPrefix;
        public String session;
        public boolean online;
        /** The user's tribe: number to the name the user gave it. */
        public final Map<String, String> tribe = new TreeMap<>();
        /** My Profile as the user last sent it (205), by field key. */
        public Packet profile;
        /** Packets waiting for the next sync. */
        public final List<Packet> queue = new ArrayList<>();
        /** Every packet the user sent, in order. */
        public final List<Packet> received = new ArrayList<>();
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Message> messages = new LinkedHashMap<>();
    public String newestVersion = "", downloadAddress = "";
    private HttpServer http;
    private int nextId = 1;

    public CrickeeServer(String dataFile) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(dataFile));
        for (String line; (line = in.readLine()) != null;) {
            String[] f = line.trim().split("\\|");
            if (line.trim().startsWith("#") || f.length < 3) {
                continue;
            }
            if (f[0].equals("version")) {
                newestVersion = f[1];
                downloadAddress = f[2];
                continue;
            }
            Account a = new Account();
            a.number = f[0];
            a.password = f[1];
            a.name = f[2];
            a.countryCode = f.length > 3 ? f[3] : "";
            a.localPrefix = f.length > 4 ? f[4] : "";
            accounts.put(a.number, a);
        }
        in.close();
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        List<Packet> request;
        if (ex.getRequestMethod().equals("POST")) {
            request = parseBody(ex.getRequestBody());
        } else {
            request = parseQuery(ex.getRequestURI().getRawQuery());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Packet p : answer(request)) {
            p.write(out);
        }
        byte[] body = out.toByteArray();
        ex.sendResponseHeaders(200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    /** Mode 3: the marker line, then packets in Packet.toBytes form up to packet 99. */
    static List<Packet> parseBody(InputStream body) throws IOException {
        DataInputStream in = new DataInputStream(body);
        in.readFully(new byte[MARKER.length()]);
        List<Packet> list = new ArrayList<>();
        Packet p = null;
        while (true) {
            int kind = in.read();
            if (kind < 0) {
                return list;
            }
            int length = in.readUnsignedShort();
            if (kind == 1) {
                p = new Packet(in.readShort());
            } else if (kind == 0) {
                if (p.type == 99) {
                    return list;
                }
                list.add(p);
            } else {
                int key = in.readShort();
                byte[] b = new byte[length - 2];
                in.readFully(b);
                p.fields.put(key, new Object[] {kind, b});
            }
        }
    }

    /** Mode 4: m0=type&amp;m0k0=key&amp;m0t0=type&amp;m0v0=value&amp;m1=... (Packet.toQueryString). */
    static List<Packet> parseQuery(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
            }
        }
        List<Packet> list = new ArrayList<>();
        for (int i = 0; params.containsKey("m" + i); i++) {
            Packet p = new Packet(Integer.parseInt(params.get("m" + i)));
            for (int j = 0; params.containsKey("m" + i + "k" + j); j++) {
                int key = Integer.parseInt(params.get("m" + i + "k" + j));
                int type = Integer.parseInt(params.get("m" + i + "t" + j));
                String v = params.get("m" + i + "v" + j);
                if (type == 5) {
                    p.put(key, v.length() == 0 ? 0 : Integer.parseInt(v));
                } else if (type == 3) {
                    p.put(key, Boolean.parseBoolean(v));
                } else {
                    p.put(key, v);
                }
            }
            list.add(p);
        }
        return list;
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /** The answer to one exchange: the root packet 100, the answers, packet 99. */
    synchronized List<Packet> answer(List<Packet> request) throws IOException {
        List<Packet> answers = new ArrayList<>();
        Packet root = new Packet(100);
        answers.add(root);
        int result = 0;
        Account me = null;
        for (Packet p : request) {
            if (p.type == 101) {
                me = accounts.get(p.str(100));
                if (me != null && p.has(107)) {
                    if (!p.str(107).equals(me.session)) {
                        root.put(50, -6).put(51, "Session expired");
                        answers.add(new Packet(103).put(51, "Session expired"));
                        return end(answers);
                    }
                } else if (me == null || !me.password.equals(p.str(101))) {
                    root.put(50, me == null ? -4 : -3).put(51, me == null ? "Unknown mobile number" : "Invalid password");
                    return end(answers);
                } else {
                    me.session = Long.toHexString(Double.doubleToLongBits(Math.random()));
                    answers.add(new Packet(101).put(107, me.session));
                }
                continue;
            }
            if (me == null) {
                root.put(50, -4).put(51, "Unknown mobile number");
                return end(answers);
            }
            me.received.add(p);
            result = handle(me, p, answers);
        }
        root.put(50, result);
        return end(answers);
    }

    private static List<Packet> end(List<Packet> answers) {
        answers.add(new Packet(99));
        return answers;
    }

    /** Does the work of one packet and returns its result code. */
    private int handle(Account me, Packet p, List<Packet> answers) throws IOException {
        switch (p.type) {
            case 213: // login
                me.online = true;
                answers.add(myProfile(me));
                answers.add(new Packet(311).put(52, now()));
                return 0;
            case 253: // full sync: the tribe, then the queue
                for (String number : me.tribe.keySet()) {
                    answers.add(contact(me, number));
                }
                // fall through
            case 202: // sync; 304 false when going offline
                me.online = !p.has(304) || p.bool(304);
                for (Packet q : me.queue) {
                    if (q.type == 302) {
                        Message m = messages.get(q.str(401));
                        m.received = now();
                        q.put(204, m.received);
                    }
                    answers.add(q);
                }
                me.queue.clear();
                return 0;
            case 201: { // message
                Message m = new Message();
                m.id = "m" + nextId++;
                m.from = me.number;
                m.to = p.str(200);
                m.text = p.str(207);
                m.sent = now();
                messages.put(m.id, m);
                answers.add(new Packet(304).put(402, p.num(402)).put(401, m.id).put(205, m.sent));
                Account to = accounts.get(m.to);
                if (to != null) {
                    to.queue.add(new Packet(302).put(401, m.id).put(203, m.from).put(200, m.to)
                            .put(207, m.text).put(205, m.sent));
                    int unread = 0;
                    for (Packet q : to.queue) {
                        unread += q.type == 302 ? 1 : 0;
                    }
                    to.queue.add(new Packet(303).put(400, unread));
                }
                return 0;
            }
            case 254: { // read notice: a receipt for the sender
                Message m = messages.get(p.str(401));
                if (m == null || !m.to.equals(me.number)) {
                    return 1;
                }
                m.read = p.num(206);
                Account from = accounts.get(m.from);
                if (from != null) {
                    from.queue.add(new Packet(312).put(200, m.to).put(401, m.id).put(204, m.received).put(206, m.read));
                }
                return 0;
            }
            case 212: // add contact: 0 when the number has an account
                me.tribe.put(p.str(305), p.has(300) ? p.str(300) : "");
                answers.add(contact(me, p.str(305)));
                return accounts.containsKey(p.str(305)) ? 0 : 1;
            case 250: // contact name
                me.tribe.put(p.str(305), p.has(300) ? p.str(300) : "");
                answers.add(contact(me, p.str(305)));
                return 0;
            case 251: // delete contact
                me.tribe.remove(p.str(305));
                return 0;
            case 252: // who is
                answers.add(contact(me, p.str(305)));
                return 0;
            case 205: // my profile
                me.profile = p;
                if (p.has(300) && p.str(300).length() > 0) {
                    me.name = p.str(300);
                }
                answers.add(myProfile(me));
                return 0;
            case 206: // splash image for this screen
                answers.add(new Packet(309).put(106, splash(p.num(104), p.num(105))));
                return 0;
            case 210: // version
                answers.add(new Packet(102).put(103, newestVersion).put(327, downloadAddress));
                return 0;
            case 211: // lookup of the download address
            case 208: // ping
            default:
                return 0;
        }
    }

    /** 310: a number of the user's tribe, with the name the user gave it. */
    private Packet contact(Account me, String number) {
        Account other = accounts.get(number);
        String name = me.tribe.containsKey(number) ? me.tribe.get(number) : other != null ? other.name : "";
        Packet c = new Packet(310).put(305, number).put(300, name).put(306, other != null);
        if (other != null && other.profile != null) {
            if (other.profile.has(328)) {
                c.put(328, other.profile.str(328));
            }
            if (other.profile.has(329)) {
                c.put(329, other.profile.str(329));
            }
        }
        return c;
    }

    /** 314: the account's profile with its country code and local prefix. */
    private static Packet myProfile(Account me) {
        Packet p = new Packet(314).put(300, me.name).put(302, me.countryCode).put(317, me.localPrefix);
        if (me.profile != null) {
            for (int key : new int[] {328, 329, 303}) {
                if (me.profile.has(key)) {
                    p.put(key, me.profile.str(key));
                }
            }
            if (me.profile.has(301)) {
                p.put(301, me.profile.num(301));
            }
        }
        return p;
    }

    /** A PNG of the requested size: the product's name on its green. */
    static byte[] splash(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xaeec37));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.drawString("Crickee", width / 2 - 20, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        CrickeeServer server = new CrickeeServer(args.length > 1 ? args[1] : "stubs/accounts.txt");
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 4444);
        System.out.println("Crickee server on http://localhost:" + server.port() + "/req.php?");
    }
}
