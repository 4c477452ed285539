/*
 * Drives the midlet through MidletDriver against a CrickeeServer seeded by TribeJobsTest. It
 * sends, receives, reads and deletes messages, then checks the screen text, the server's recorded
 * messages and queues, and the record stores. sendToBob and records are the shared steps. The
 * server lock is held while sending so the waiting screen can be observed. Restarts confirm that
 * stored messages survive. The last checks call layoutText on the current root list to confirm how
 * a line break splits widths.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 7-10: send, receive, read and delete messages. */
public class MessageJobsTest {

    /**
     * Uses the same account constants as the seeded server, so profiles and server accounts match.
     */
    static final String ALICE = TribeJobsTest.ALICE, BOB = TribeJobsTest.BOB, CAROL = TribeJobsTest.CAROL;

    /** From the tribe list: Bob's messages, Write, Send. */
    static void sendToBob(CrickeeServer server, String text) throws Exception {
        MidletDriver.select("Bob");
        MidletDriver.command("Write");
        MidletDriver.type(text);
        // The server is held locked until the waiting screen has shown, so the exchange is still
        // pending while the event thread is checked.
        synchronized (server) {
            MidletDriver.command("Send");
            MidletDriver.waitFor("Sending message, please wait ...");
            // the exchange waits for the server, off the host's event thread
            assertTrue(MidletDriver.eventThreadFree());
        }
        // Once the lock is released, the confirmation appears, followed by the contact's message
        // list headed by the name.
        MidletDriver.waitFor("Message sent!");
        MidletDriver.waitFor("Bob\n" + text);
    }

    static int records(String store) throws Exception {
        // Opened with create set to true, so a store that does not exist counts as zero records.
        RecordStoreHandle rs = RecordStoreHandle.open(store, true);
        int count = rs.store.getNumRecords();
        rs.close();
        return count;
    }

    @Test
    public void sentMessageIsStoredAndKeptOverARestart() throws Exception {
        CrickeeServer server = TribeJobsTest.startAlice();
        sendToBob(server, "Hello Bob");
        // The new message is first in the profile, and its id and sent time must equal what the
        // server recorded.
        ContactRow row = (ContactRow) ContactProfile.findProfile(BOB).getMessages().elementAt(0);
        CrickeeServer.Message sent = server.messages.get(row.messageId);
        assertEquals("Hello Bob", sent.text);
        assertEquals(BOB, sent.to);
        assertEquals(sent.sent, row.sentTime);

        // After a restart the message is read back from storage. Its Sent line is the server time
        // plus the Preferences time offset.
        MidletDriver.restart();
        MidletDriver.waitFor("[Add Contact]");
        MidletDriver.select("Bob");
        MidletDriver.select("Hello Bob");
        MidletDriver.waitFor("To: Bob\nSent: " + ByteCodec.formatDate(sent.sent + Preferences.getTimeOffset(), true));
    }

    @Test
    public void periodicSyncBringsMessagesFromUnknownSenders() throws Exception {
        CrickeeServer server = TribeJobsTest.startAlice();
        // The sender's number is not a contact. The sync must add it to the list and store one
        // message for it.
        MidletDriver.send(server, "336444444", ALICE, "Hello Alice");
        MidletDriver.waitFor("(2)Carol\n(1)Dave\nBob\n[Add Contact]\n(3)");
        assertEquals("336444444", MidletDriver.received(server, ALICE, 252).str(305));
        assertEquals(1, ContactProfile.findProfile("336444444").getMessages().size());
    }

    @Test
    public void readingSendsTheNoticeAndTheSenderSeesReceivedAndReadTimes() throws Exception {
        CrickeeServer server = TribeJobsTest.startAlice();
        sendToBob(server, "Hello Bob");
        MidletDriver.play(server, BOB, new CrickeeServer.Packet(202));
        // Index 2 of the server's messages is taken as the message sent above, and its id is
        // played back with packet 254.
        CrickeeServer.Message sent = server.messages.values().toArray(new CrickeeServer.Message[0])[2];
        MidletDriver.play(server, BOB, new CrickeeServer.Packet(254).put(203, ALICE).put(401, sent.id)
                .put(206, CrickeeServer.now()));
        MidletDriver.command("Back");

        MidletDriver.select("Carol");
        MidletDriver.waitFor("Carol\nHi\nAre you there?");
        // Opening the contact's messages clears its unread count and sends a notice carrying the
        // contact and the message id. The server then marks that message read and queues type 312
        // for that account.
        assertEquals(0, ContactProfile.findProfile(CAROL).unreadCount);
        CrickeeServer.Packet notice = MidletDriver.received(server, ALICE, 254);
        assertEquals(CAROL, notice.str(203));
        assertTrue(server.messages.get(notice.str(401)).read > 0);
        assertEquals(312, server.accounts.get(CAROL).queue.get(0).type);

        MidletDriver.command("Back");
        MidletDriver.select("Bob");
        MidletDriver.select("Hello Bob");
        long offset = Preferences.getTimeOffset();
        MidletDriver.waitFor("To: Bob\nSent: " + ByteCodec.formatDate(sent.sent + offset, true)
                + "\nRecv: " + ByteCodec.formatDate(sent.received + offset, true)
                + "\nRead: " + ByteCodec.formatDate(sent.read + offset, true) + "\nHello Bob");
        // a line break ends a line, and the next line measures as wide as its text alone
        ListItem list = (ListItem) GameCanvas.getCurrentScreen().rootWidget;
        list.layoutText("Bob", 1000);
        short alone = list.lineWidths[0];
        list.layoutText("Hello\nBob", 1000);
        assertEquals(alone, list.lineWidths[1]);
    }

    @Test
    public void deleteOneMessageThenAllOfAContact() throws Exception {
        TribeJobsTest.startAlice();
        // Each contact's messages live in a store named after its profile's storeIndex plus "box".
        String box = ContactProfile.findProfile(CAROL).storeIndex + "box";
        MidletDriver.select("Carol");
        MidletDriver.select("Are you there?");
        MidletDriver.waitFor("From: Carol");
        MidletDriver.command("Delete Message");
        MidletDriver.waitFor("Delete this message?");
        MidletDriver.command("Yes");
        MidletDriver.waitFor("Carol\nHi\n");
        assertFalse(MidletDriver.screenText().contains("Are you there?"));
        assertEquals(1, records(box));

        // the select key with no message focused reads nothing; no key leaves the list so,
        // showMessages always focuses one
        GameCanvas.getCurrentScreen().rootWidget.unfocus();
        // With no message focused, FIRE opens a reader that reports an empty message.
        MidletDriver.key(Canvas.FIRE);
        MidletDriver.waitFor("Empty Message!");
        MidletDriver.command("Back");
        MidletDriver.waitFor("Carol\nHi\n");

        MidletDriver.command("Delete Messages");
        MidletDriver.waitFor("Delete all messages?");
        MidletDriver.command("Yes");
        MidletDriver.waitFor("Carol\nNo Message!");
        // Deleting all of the contact's messages also empties its record store.
        assertEquals(0, records(box));
    }
}
