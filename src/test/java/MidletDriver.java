import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Boots Crickee in MicroEmulator's headless host and drives it as a user does: soft-key commands
 * on the current screen, keypad keys and typing into a TextBox.
 */
public class MidletDriver {

    /**
     * Writes a descriptor from the given "key: value" lines and starts the MIDlet with it, in a
     * new host with empty record stores.
     */
    public static void start(String... properties) throws Exception {
        if (Crickee.getInstance() != null) {
            exit();
        }
        File jad = File.createTempFile("crickee", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Crickee\nMIDlet-Vendor: Crickee\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Crickee, , Crickee\ncrck-platform: debug\n");
        for (String p : properties) {
            out.write(p + "\n");
        }
        out.close();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Crickee",
                "--propertiesjad", jad.getPath()});
    }

    /**
     * Exits the MIDlet as Exit does and starts it again in the same host, on the same record
     * stores. A new VM would start without the previous run's statics, so they are reset.
     */
    public static void restart() throws Exception {
        exit();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    private static void exit() throws Exception {
        RequestThread worker = RequestThread.getInstance();
        Crickee.getInstance().exit();
        worker.join(5000);
        ContactProfile.profileCache = null;
        RequestThread.requestDone = RequestThread.requestOk = false;
        RequestThread.connected = RequestThread.pending = false;
    }

    public static Displayable current() {
        return Crickee.getInstance() == null ? null : Crickee.getDisplay().getCurrent();
    }

    /** The texts of the visible widgets of the current screen, or a TextBox's title and text. */
    public static String screenText() {
        Displayable d = current();
        if (d instanceof TextBox) {
            return d.getTitle() + ": " + ((TextBox) d).getString();
        }
        if (d != GameCanvas.instance || GameCanvas.getCurrentScreen() == null) {
            return d == null ? "" : String.valueOf(d.getTitle());
        }
        StringBuffer sb = new StringBuffer();
        collect(GameCanvas.getCurrentScreen().baseWidget, sb);
        return sb.toString();
    }

    private static void collect(Widget w, StringBuffer sb) {
        if (!w.visible) {
            return;
        }
        if (w instanceof ListItem && ((ListItem) w).labelText != null) {
            sb.append(((ListItem) w).labelText);
        }
        if (w.text != null && w.text.length() > 0) {
            sb.append(w.text).append('\n');
        }
        for (int i = 0; w.children != null && i < w.children.size(); i++) {
            collect((Widget) w.children.elementAt(i), sb);
        }
    }

    /** Checks the condition every 100 ms, at most this many times, and says whether it held. */
    public static boolean until(int polls, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < polls; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** Waits up to 40 s, past one periodic sync, for the screen to show the text. */
    public static void waitFor(String text) throws Exception {
        if (until(400, () -> screenText().indexOf(text) >= 0)) {
            return;
        }
        throw new AssertionError("expected \"" + text + "\" on screen, saw:\n" + screenText());
    }

    /** Presses the soft key with this label on the current screen, as the host shows them. */
    public static void command(String label) throws Exception {
        for (int i = 0; i < 100; i++) {
            final Displayable d = current();
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            Vector commands = (Vector) m.invoke(d);
            for (int j = 0; j < commands.size(); j++) {
                final Command c = (Command) commands.elementAt(j);
                if (c.getLabel().equals(label)) {
                    ui(() -> ((CommandListener) (d == GameCanvas.instance ? d : Crickee.getController()))
                            .commandAction(c, d));
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no command " + label + " on screen:\n" + screenText());
    }

    /** Presses a keypad key ('0'..'9', '#', '*') or a game action such as Canvas.DOWN. */
    public static void key(int keyOrAction) throws Exception {
        final int code = keyOrAction >= '#' ? keyOrAction : GameCanvas.instance.getKeyCode(keyOrAction);
        ui(() -> GameCanvas.instance.keyPressed(code));
    }

    /** Runs a key or a command on the host's event thread, as the host does, and waits for it. */
    private static void ui(final Runnable action) throws Exception {
        final Throwable[] error = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        Crickee.getDisplay().callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                error[0] = t;
            } finally {
                done.countDown();
            }
        });
        if (!done.await(90, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread is busy:\n" + screenText());
        }
        if (error[0] != null) {
            throw new AssertionError(error[0]);
        }
    }

    /** Says whether the host's event thread, once through what is queued on it now, is free within 5 s. */
    public static boolean eventThreadFree() throws InterruptedException {
        final boolean[] ran = new boolean[1];
        Crickee.getDisplay().callSerially(() -> Crickee.getDisplay().callSerially(() -> ran[0] = true));
        return until(50, () -> ran[0]);
    }

    /** Moves the focus down, then up, until the focused item shows this text, and presses FIRE. */
    public static void select(String text) throws Exception {
        waitFor(text);
        for (int i = 0; i < 60; i++) {
            Widget w = GameCanvas.getCurrentScreen().getFocusedWidget();
            if (w != null && text.equals(w.text)) {
                key(Canvas.FIRE);
                return;
            }
            key(i < 30 ? Canvas.DOWN : Canvas.UP);
        }
        throw new AssertionError("no item " + text + " on screen:\n" + screenText());
    }

    /** Replaces the text of the TextBox on screen. */
    public static void type(String text) throws Exception {
        until(300, () -> current() instanceof TextBox);
        ((TextBox) current()).setString(text);
    }

    /** Starts the server in stubs/ on a free loopback port, with its data file. */
    public static CrickeeServer server() throws Exception {
        CrickeeServer server = new CrickeeServer("stubs/accounts.txt");
        server.start(0);
        return server;
    }

    /** The descriptor property that points the MIDlet at this server. */
    public static String address(CrickeeServer server) {
        return "crck-http-server: http://127.0.0.1:" + server.port() + "/req.php?";
    }

    /** Plays another account's side through the server: one exchange of these packets. */
    public static java.util.List<CrickeeServer.Packet> play(CrickeeServer server, String from,
            CrickeeServer.Packet... packets) throws Exception {
        java.util.List<CrickeeServer.Packet> exchange = new java.util.ArrayList<CrickeeServer.Packet>();
        exchange.add(new CrickeeServer.Packet(101).put(100, from).put(101, server.accounts.get(from).password));
        exchange.addAll(java.util.Arrays.asList(packets));
        return server.answer(exchange);
    }

    /** Another account sends a message to the given number. */
    public static void send(CrickeeServer server, String from, String to, String text) throws Exception {
        play(server, from, new CrickeeServer.Packet(201).put(200, to).put(208, 1).put(207, text).put(402, 1));
    }

    /** Waits up to 40 s for the server to have received a packet of this type from the account. */
    public static CrickeeServer.Packet received(CrickeeServer server, String number, int type) throws Exception {
        for (int i = 0; i < 400; i++) {
            java.util.List<CrickeeServer.Packet> list = server.accounts.get(number).received;
            for (int j = list.size() - 1; j >= 0; j--) {
                if (list.get(j).type == type) {
                    return list.get(j);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the server received no packet " + type + " from " + number);
    }

    /** A loopback address with nothing listening. */
    public static String closedServer() throws Exception {
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        s.close();
        return "crck-http-server: http://127.0.0.1:" + s.getLocalPort() + "/req.php?";
    }
}
