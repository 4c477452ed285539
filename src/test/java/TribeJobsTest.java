/*
 * Tests the tribe list and contact editing end to end. startAlice seeds the server, starts the
 * MIDlet with Alice's account and waits until the start's exchanges are over. renameBob and
 * addDave walk screens that other tests reuse, ProfileJobsTest among them. Each test then checks
 * the list text on screen, the controller's profiles or the record store, and the tribe and packet
 * log the server keeps for Alice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 4-6: tribe list and filter, add contact, edit and delete contacts. */
public class TribeJobsTest {

    /**
     * Bare numbers, used as server.accounts keys. Carol must be an account in the data file,
     * because play reads her password from there.
     */
    static final String ALICE = "336123456", BOB = "336987654", CAROL = "336555555";

    /** Alice's server-side tribe holds Bob; Carol has written to her twice. */
    static CrickeeServer startAlice() throws Exception {
        CrickeeServer server = MidletDriver.server();
        // Bob is in Alice's server-side tribe under the name Bob, so the start's full sync brings
        // him in as a contact.
        server.accounts.get(ALICE).tribe.put(BOB, "Bob");
        // Sent as Carol through the server before Alice starts. Both messages wait in Alice's
        // queue, with an unread count of 2, for her first sync.
        MidletDriver.send(server, CAROL, ALICE, "Hi");
        MidletDriver.send(server, CAROL, ALICE, "Are you there?");
        MidletDriver.start("crck-serial: 1", "crck-id: " + ALICE, "crck-pass: secret1",
                MidletDriver.address(server));
        MidletDriver.waitFor("Connection OK! Next..");
        MidletDriver.command("Next");
        MidletDriver.waitFor("[Add Contact]");
        // the start's exchanges are over once the first periodic sync has been answered
        MidletDriver.received(server, ALICE, 202);
        Thread.sleep(1000);
        return server;
    }

    /** From the tribe list: focus Bob, Edit Contact, name him Bobby, OK. */
    static void renameBob() throws Exception {
        MidletDriver.select("Bob");
        MidletDriver.command("Back");
        MidletDriver.waitFor("[Add Contact]");
        MidletDriver.command("Edit Contact");
        // In the edit screen the name item shows Bob, and selecting it opens the TextBox for the
        // new name.
        MidletDriver.select("Bob");
        MidletDriver.type("Bobby");
        MidletDriver.command("OK");
        MidletDriver.select("[OK]");
        // Carol, with her two unread messages, stays above the renamed Bobby.
        MidletDriver.waitFor("(2)Carol\nBobby\n");
    }

    /** From the tribe list: Add Contact, Dave with this number, up to the question that follows. */
    static void addDave(String number) throws Exception {
        MidletDriver.command("Add Contact");
        MidletDriver.select("Contact Name");
        MidletDriver.type("Dave");
        MidletDriver.command("OK");
        MidletDriver.select("Contact Mobile Number");
        MidletDriver.type(number);
        MidletDriver.command("OK");
        MidletDriver.key(Canvas.DOWN);
        MidletDriver.waitFor("[Add to My Tribe]\nAdd number w/o space.");
        MidletDriver.select("[Add to My Tribe]");
        // Stops at this question so that each caller chooses: OK to write, Cancel to stay on the
        // list.
        MidletDriver.waitFor("Contact added! Do you want to write a message?");
    }

    @Test
    public void tribeListSortsUnreadFirstAndFilters() throws Exception {
        startAlice();
        // Carol, unread and shown with her count, comes above Bob. The trailing (2) follows [Add
        // Contact] in widget order.
        MidletDriver.waitFor("(2)Carol\nBob\n[Add Contact]\n(2)");
        CrickeeController c = Crickee.getController();
        // The status label must lie within the root panel's height.
        assertTrue(c.statusLabel.y + c.statusLabel.height <= c.rootPanel.height);
        // Three presses of 2 step through its letters to C, and the list then shows only Carol.
        MidletDriver.key('2');
        MidletDriver.key('2');
        MidletDriver.key('2');
        MidletDriver.waitFor("Filter: C\n(2)Carol\n[Add Contact]");
        // another key before the letter settles keeps it and types its own
        MidletDriver.key('9');
        // 9 adds W, and no name matches CW.
        MidletDriver.waitFor("Filter: CW\nNo Match Found");
        MidletDriver.command("Cancel");
        MidletDriver.waitFor("(2)Carol\nBob\n[Add Contact]");
        // Cancel removes the filter label as well as restoring the full list.
        assertFalse(MidletDriver.screenText().contains("Filter: "));
    }

    @Test
    public void addContactThenWrite() throws Exception {
        CrickeeServer server = startAlice();
        MidletDriver.command("Add Contact");
        // Adding with the form left empty must return to the list without a new contact, so
        // profiles still holds only Bob and Carol.
        MidletDriver.select("[Add to My Tribe]");
        MidletDriver.waitFor("(2)Carol\nBob\n[Add Contact]");
        assertEquals(2, Crickee.getController().profiles.size());
        addDave("0611111");
        // The number typed as 0611111 is stored as 33611111: its leading 0 is replaced by 33.
        assertEquals("Dave", server.accounts.get(ALICE).tribe.get("33611111"));
        // The server's contact packet sets 306 to false when it has no account for the number.
        assertFalse(ContactProfile.findProfile("33611111").isNetwork());
        MidletDriver.command("OK");
        MidletDriver.waitFor("Message: ");
        // OK on the question opens the message editor, addressed to Dave through the payload of
        // sendCommand.
        assertEquals("Dave", ((ContactProfile) Crickee.getController().sendCommand.payload).getDisplayName());
    }

    @Test
    public void editContactNameAndDeleteContact() throws Exception {
        CrickeeServer server = startAlice();
        addDave("336444444");
        // Cancel declines writing to Dave and returns to the list.
        MidletDriver.command("Cancel");
        renameBob();
        // The rename must reach the server as a 250 carrying the new name in field 300.
        assertEquals("Bobby", MidletDriver.received(server, ALICE, 250).str(300));
        assertEquals("Bobby", server.accounts.get(ALICE).tribe.get(BOB));

        // Delete Contact acts on Bobby, who is still focused after the rename.
        MidletDriver.command("Delete Contact");
        MidletDriver.waitFor("Delete [Bobby] from your tribe?");
        MidletDriver.command("Yes");
        // Dave, added above, now follows Carol.
        MidletDriver.waitFor("(2)Carol\nDave\n[Add Contact]");
        assertNull(ContactProfile.findProfile(BOB));
        // Scans every record of the contact store and requires that none holds exactly Bob's
        // number.
        RecordStoreHandle store = RecordStoreHandle.open(ContactProfile.storeName, false);
        store.startEnumeration();
        while (store.hasNextRecord()) {
            assertFalse(BOB.equals(new String(store.readRecord(store.nextRecordId()))));
        }
        store.close();
        // The server must get a 251 naming Bob in field 305 and must drop him from Alice's tribe.
        assertEquals(BOB, MidletDriver.received(server, ALICE, 251).str(305));
        assertFalse(server.accounts.get(ALICE).tribe.containsKey(BOB));
    }
}
