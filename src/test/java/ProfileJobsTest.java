/*
 * Drives the MIDlet through MidletDriver against a CrickeeServer on loopback and checks both sides
 * of each job: what the screens show, which packets the server logged from Alice's account, and
 * what the app saved in its record stores. Each test begins with TribeJobsTest.startAlice, which
 * starts a new host with empty record stores and a new server, then waits until the start's
 * exchanges are over. Waits are polls with timeouts. Fixed sleeps are used only where a sync has
 * to settle first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 11-15: my profile, options, online and offline, about and version, exit. */
public class ProfileJobsTest {

    /**
     * Bare account numbers, the keys of server.accounts, unlike the whole descriptor line in
     * StartJobsTest.ALICE.
     */
    static final String ALICE = TribeJobsTest.ALICE, BOB = TribeJobsTest.BOB;

    /**
     * Reads the Font size constant (SIZE_SMALL, SIZE_MEDIUM, ...) of the first widget under the
     * screen's root, not a pixel height. That widget must be a ListItem or the cast throws.
     */
    static int listFontSize(GameScreen screen) {
        return ((ListItem) screen.rootWidget.children.elementAt(0)).font.getSize();
    }

    @Test
    public void myProfileUpdateSendsItAndTakesAFutureBirthdateAsLastCentury() throws Exception {
        CrickeeServer server = TribeJobsTest.startAlice();
        MidletDriver.command("My Profile");
        // Selecting the gender item flips it. The next wait proves it now shows M, the value the
        // server must receive in field 303.
        MidletDriver.select("F");
        MidletDriver.waitFor("My Profile\nM\n");
        MidletDriver.select("My Firstname");
        MidletDriver.type("Alicia");
        MidletDriver.command("OK");
        MidletDriver.select("My Lastname");
        MidletDriver.type("Liddell");
        MidletDriver.command("OK");
        MidletDriver.select("My Birthdate");
        // A GMT calendar after clear() has no time of day, so the date converts to a whole number
        // of days in seconds.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        day.clear();
        day.set(2090, Calendar.MAY, 4);
        MidletDriver.until(300, () -> MidletDriver.current() instanceof Form);
        ((DateField) ((Form) MidletDriver.current()).get(0)).setDate(day.getTime());
        MidletDriver.command("OK");
        // A birthdate in the future is expected to be stored a hundred years back. The expected
        // value therefore keeps 4 May at midnight GMT but in 1990: 7428 days after the epoch,
        // 641779200 seconds, which still fits an int.
        day.set(Calendar.YEAR, 1990);
        int birthday = (int) (day.getTimeInMillis() / 1000L);
        MidletDriver.waitFor("Alicia\nLiddell\n");
        MidletDriver.select("[Update My Profile]");
        // received returns the newest 205 the account sent, scanning the log from its end, so an
        // earlier profile packet cannot satisfy these checks.
        CrickeeServer.Packet sent = MidletDriver.received(server, ALICE, 205);
        assertEquals("M", sent.str(303));
        assertEquals("Alicia", sent.str(328));
        assertEquals("Liddell", sent.str(329));
        assertEquals(birthday, sent.num(301));
        // The same seconds must also be saved locally under bday in the preferences record.
        assertEquals(birthday, ContactProfile.load("preferences").getInt("bday"));
        MidletDriver.waitFor("[Add Contact]");
    }

    @Test
    public void optionsUpdateRebuildsInTheNewFontAndBackKeepsTheSavedOne() throws Exception {
        TribeJobsTest.startAlice();
        // Pixel height of the small system font. It is compared below with the status label, which
        // Back must leave in the saved size.
        int small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        MidletDriver.command("Options");
        MidletDriver.select("Small Size");
        MidletDriver.waitFor("Medium Size");
        // Toggling the size rebuilds the options list at once in the new font, before anything is
        // saved.
        assertEquals(Font.SIZE_MEDIUM, listFontSize(Crickee.getController().optionsScreen));
        MidletDriver.command("Back");
        MidletDriver.waitFor("[Add Contact]");
        // Back discards the unsaved choice, so the options screen is rebuilt in the small font
        // again.
        assertEquals(Font.SIZE_SMALL, listFontSize(Crickee.getController().optionsScreen));
        assertEquals(small, Crickee.getController().statusLabel.height);

        MidletDriver.command("Options");
        MidletDriver.select("Small Size");
        MidletDriver.select("Crickee Buzz Activated");
        MidletDriver.select("Automatic Sign On");
        // Each select toggles one item, and this wait checks that all three labels flipped.
        MidletDriver.waitFor("Medium Size\nCrickee Buzz Deactivated\nManual Sign On\n");
        MidletDriver.select("[Update Options]");
        MidletDriver.waitFor("[Add Contact]");
        // After Update the new size reaches the stored preference, the tribe list now on screen
        // and Bob's contact profile.
        assertEquals(Font.SIZE_MEDIUM, Preferences.getFontSize());
        assertEquals(Font.SIZE_MEDIUM, listFontSize(GameCanvas.getCurrentScreen()));
        assertEquals(Font.SIZE_MEDIUM, ContactProfile.findProfile(BOB).font.getSize());
        // load reads the saved record back, so these lines check what was written, not only what
        // is in memory.
        ContactProfile saved = ContactProfile.load("preferences");
        assertFalse(saved.hasVoiceAlert());
        assertFalse(saved.hasAutoAccess());
    }

    @Test
    public void offlineAndOnlineWithManualSignOn() throws Exception {
        CrickeeServer server = TribeJobsTest.startAlice();
        MidletDriver.command("Options");
        MidletDriver.select("Automatic Sign On");
        MidletDriver.select("[Update Options]");
        // Waits for the profile update to reach the server before watching for the sync that
        // follows it.
        MidletDriver.received(server, ALICE, 205);
        // the update is followed by a sync; Offline pressed while that sync is out is undone by it
        java.util.List<CrickeeServer.Packet> got = server.accounts.get(ALICE).received;
        // got is the server's live log, so this polls for up to 5 s until the newest packet is a
        // 202. The second after it lets that sync finish before Offline is pressed.
        MidletDriver.until(50, () -> got.get(got.size() - 1).type == 202);
        Thread.sleep(1000);
        MidletDriver.waitFor("[Add Contact]");
        MidletDriver.command("Offline");
        MidletDriver.until(100, () -> !server.accounts.get(ALICE).online);
        // The Offline sync must carry 304 false, which the server reads as going offline.
        assertEquals(false, MidletDriver.received(server, ALICE, 202).bool(304));
        MidletDriver.command("Online");
        // Online must bring the account back online on the server within 10 s.
        assertTrue(MidletDriver.until(100, () -> server.accounts.get(ALICE).online));
        MidletDriver.command("Offline");
    }

    @Test
    public void aboutAndCheckNewVersion() throws Exception {
        CrickeeServer server = TribeJobsTest.startAlice();
        MidletDriver.command("About Crickee");
        // The version shown is the MIDlet-Version that MidletDriver writes into the descriptor,
        // 1.0.0.
        MidletDriver.waitFor("m1generic\nversion: 1.0.0\nStorage: ");
        // Waited for separately so that the storage figure between the two texts may be any
        // number.
        MidletDriver.waitFor(" bytes\nTotal Memory: ");
        // with no connection the check reports the network error, and Retry checks again
        int port = server.port();
        // The port is kept because the descriptor's server address was fixed at start. start(port)
        // on the same object keeps its accounts and sessions.
        server.stop();
        MidletDriver.command("Check New Version");
        MidletDriver.waitFor("Data / Internet Mobile signal too low!");
        server.start(port);
        MidletDriver.command("Retry");
        // Retry must send the version request, packet 210.
        MidletDriver.received(server, ALICE, 210);
        MidletDriver.waitFor("[Check New Version]");
        MidletDriver.command("Check New Version");
        // The server answers 210 with newestVersion from the version line of its data file, which
        // this text expects to be 1.1.0.
        MidletDriver.waitFor("New version [1.1.0] exists. Download?");
        MidletDriver.command("Install");
        MidletDriver.waitFor("exit Crickee now?");
        // Install must send 211 with the download address the server gave, in field 327.
        assertEquals(server.downloadAddress, MidletDriver.received(server, ALICE, 211).str(327));
        MidletDriver.command("No");
        MidletDriver.command("Cancel");

        // This equals the descriptor's version, so the same check now reports that no newer
        // version exists.
        server.newestVersion = "1.0.0";
        MidletDriver.command("Check New Version");
        MidletDriver.waitFor("You have the most recent version!");
    }

    @Test
    public void exitKeepsQueuedPacketsForTheNextStart() throws Exception {
        CrickeeServer server = TribeJobsTest.startAlice();
        TribeJobsTest.renameBob();
        Thread.sleep(1500);
        MidletDriver.command("Exit");
        // The server still holds the old name, so the rename packet had not been sent before Exit.
        assertEquals("Bob", server.accounts.get(ALICE).tribe.get(BOB));
        // restart keeps the record stores, so the rename is only sent after the new start, as the
        // 250 below.
        MidletDriver.restart();
        assertEquals("Bobby", MidletDriver.received(server, ALICE, 250).str(300));
    }
}
