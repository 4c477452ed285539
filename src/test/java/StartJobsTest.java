/*
 * Covers first start, sign-in and later starts. Each test boots the MIDlet with descriptor
 * properties that point at a new CrickeeServer on loopback. It walks the wizard or the
 * registration form through MidletDriver, then checks the screens, the preferences the app saved
 * and the packets the server logged. The later-start tests use MidletDriver.restart, which keeps
 * the record stores. Some of them stop the server, or replace it on the same port, to cause
 * network and session errors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 1-3: start and connection wizard, registration and Sign-In, later start. */
public class StartJobsTest {

    /**
     * A whole descriptor line, unlike TribeJobsTest.ALICE, so lookups in server.accounts below
     * spell out the bare number.
     */
    static final String ALICE = "crck-id: 336123456";

    /**
     * Unlike TribeJobsTest.startAlice, this seeds no tribe or messages and does not wait for a
     * sync.
     */
    static CrickeeServer startAlice() throws Exception {
        CrickeeServer server = MidletDriver.server();
        MidletDriver.start("crck-serial: 1", ALICE, "crck-pass: secret1", MidletDriver.address(server));
        MidletDriver.waitFor("Connection OK! Next..");
        MidletDriver.command("Next");
        MidletDriver.waitFor("[Add Contact]");
        return server;
    }

    /**
     * The types of the packets the server logged from the account, in order, each followed by a
     * space. A 253 and then a 213 give "253 213 ".
     */
    static String types(CrickeeServer server, String number) {
        StringBuffer sb = new StringBuffer();
        for (CrickeeServer.Packet p : server.accounts.get(number).received) {
            sb.append(p.type).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void wizardWithDescriptorAccountSavesModeAndOpensTribeList() throws Exception {
        CrickeeServer server = startAlice();
        // The wizard stored connection mode 3 as the pro attribute.
        assertEquals("3", ContactProfile.load("preferences").getAttribute("pro"));
        // The first exchange after the wizard must be a full sync 253 followed by login 213. On
        // failure the message shows the whole log.
        assertTrue(types(server, "336123456"), types(server, "336123456").startsWith("253 213 "));
    }

    @Test
    public void signInFromTheRegistrationForm() throws Exception {
        CrickeeServer server = MidletDriver.server();
        // With no crck-id or crck-pass in the descriptor, Next leads to the registration form.
        MidletDriver.start("crck-serial: 1", MidletDriver.address(server));
        MidletDriver.waitFor("Connection OK! Next..");
        MidletDriver.command("Next");
        MidletDriver.waitFor("Registration Form");
        MidletDriver.select("My Mobile Number");
        // An empty number must be refused with an error screen, whose Back returns to the form.
        MidletDriver.type("");
        MidletDriver.command("OK");
        MidletDriver.waitFor("Invalid Mobile Number");
        MidletDriver.command("Back");
        MidletDriver.select("My Mobile Number");
        MidletDriver.type("336987654");
        MidletDriver.command("OK");
        MidletDriver.waitFor("336987654");
        MidletDriver.select("Password");
        // A wrong password must be refused by the server, which then sets no session for the
        // account.
        MidletDriver.type("wrong");
        MidletDriver.command("OK");
        MidletDriver.select("[Sign-In]");
        MidletDriver.waitFor("Invalid password or mobile number. Retry!");
        assertEquals(null, server.accounts.get("336987654").session);
        MidletDriver.command("Back");
        // The password item now shows the typed text, so it is found by that text.
        MidletDriver.select("wrong");
        MidletDriver.type("secret2");
        MidletDriver.command("OK");
        MidletDriver.select("[Sign-In]");
        MidletDriver.waitFor("Connection OK! Next..");
        MidletDriver.command("Next");
        MidletDriver.waitFor("[Add Contact]");
        assertNotNull(server.accounts.get("336987654").session);
        // After a sign-in, the account held in preferences must count as valid.
        assertTrue(Preferences.isValidAccount());
    }

    @Test
    public void laterStartShowsTheServersSplashThenTheTribeList() throws Exception {
        startAlice();
        // restart keeps the record stores, so the saved account skips the wizard.
        MidletDriver.restart();
        MidletDriver.waitFor("Loading please wait...");
        MidletDriver.waitFor("[Add Contact]");
        // The cached splash is the server's image, which the server draws at the size the app asks
        // for, so it must match the screen.
        Image splash = Preferences.decodeCachedImage();
        assertEquals(GameCanvas.getScreenWidth(), splash.getWidth());
        assertEquals(GameCanvas.getScreenHeight(), splash.getHeight());
    }

    @Test
    public void laterStartInModeFourExchangesByGet() throws Exception {
        CrickeeServer server = startAlice();
        // the connection type the wizard saves when only mode 4 answers
        Preferences.setConnectionMode(4);
        // Saved before restart so that the new start reads mode 4 from the record store.
        Preferences.save();
        int before = server.accounts.get("336123456").received.size();
        MidletDriver.restart();
        MidletDriver.waitFor("Loading please wait...");
        MidletDriver.waitFor("[Add Contact]");
        assertEquals(4, RequestThread.getInstance().mode);
        // More than two packets must arrive after restart. With 5 logged before, at least 8 must
        // be logged in total.
        assertTrue(types(server, "336123456"), server.accounts.get("336123456").received.size() > before + 2);
    }

    @Test
    public void laterStartWithTheServerDownOffersRetry() throws Exception {
        CrickeeServer server = startAlice();
        int port = server.port();
        // Stopped before restart so that the later start's first exchange fails. Starting again on
        // the same port matches the address in the descriptor.
        server.stop();
        MidletDriver.restart();
        MidletDriver.waitFor("Network Error");
        MidletDriver.waitFor("Data / Internet Mobile signal too low!");
        server.start(port);
        MidletDriver.command("Retry");
        MidletDriver.waitFor("[Add Contact]");
    }

    @Test
    public void aSessionTheServerForgotIsReportedAndRetrySignsInAgain() throws Exception {
        CrickeeServer server = startAlice();
        int port = server.port();
        server.stop();
        // A new server on the same port knows no session. The next periodic sync, which sends the
        // old session in field 107, is answered -6 Session expired.
        CrickeeServer restarted = new CrickeeServer("stubs/accounts.txt");
        restarted.start(port);
        // waitFor allows up to 40 s, enough to cover one periodic sync.
        MidletDriver.waitFor("Network Error");
        MidletDriver.waitFor("Session expired");
        MidletDriver.command("Retry");
        // Retry signs in again, after which a 202 sync reaches the new server and the account
        // holds a session there.
        MidletDriver.received(restarted, "336123456", 202);
        MidletDriver.waitFor("[Add Contact]");
        assertNotNull(restarted.accounts.get("336123456").session);
    }
}
