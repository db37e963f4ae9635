import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import unnamed.ArrowSelector;
import unnamed.BuddyListForm;
import unnamed.ContactDialog;
import unnamed.EditField;
import unnamed.KeyValueTable;
import unnamed.SendForm;

/**
 * Covers contact requests, adding, removing and renaming, checking the client's session groups,
 * the dialogs and the server's stored accounts. A dialog that arrives while another is shown waits
 * in app.queue, and each comes up in turn.
 */
public class ContactsTest extends Phone {
    private ContactDialog dialog() {
        return (ContactDialog) current();
    }

    @Test
    public void addingAsksTheOtherUserWhoAcceptsOrRejects() throws Exception {
        Peer bobby = new Peer(server.port(), "bobby", "bobby123");
        Peer dave = new Peer(server.port(), "dave", "dave1234");
        signedIn("carol", "carol123");
        bobby.send(0x83, "1", "bobby", "7", "carol", "65", "Friends", "14", "add me");
        // A 0x83 naming carol reaches her as a request that shows bobby's name and text.
        waitFor(() -> current() instanceof ContactDialog && "bobby".equals(dialog().nameField.getText()));
        dave.send(0x83, "1", "dave", "7", "carol", "65", "Work");
        // dave's request waits in the queue while bobby's dialog is open.
        waitFor(() -> !app.queue.isEmpty());
        assertTrue(((String) field(dialog().messageLabel, "text")).contains("add me"));
        press(-6);                                          // accept bobby
        waitFor(() -> "dave".equals(dialog().nameField.getText()));
        press(-7);                                          // reject dave
        // Rejecting sends 0x0F with status 7 and carol in key 3, the form that Session reads as a
        // rejection.
        KeyValueTable rejection = dave.expect(0x0F);
        assertEquals(7, rejection.status);
        assertEquals("carol", rejection.get("3"));
        waitFor(() -> current() instanceof BuddyListForm);
        // Accepting puts bobby after alice in carol's Friends group, both on the server and in the
        // client.
        assertEquals(Arrays.asList("alice", "bobby"), server.accounts.get("carol").groups.get("Friends"));
        assertEquals("bobby", app.session.groups[0].getItem(1).name);

        press(-6, '1');                                     // add contact: one already listed
        type(dialog().nameField, "alice");
        press(-6);
        // A contact already in the list is refused on the client with this message.
        assertTrue(((String) field(dialog().messageLabel, "text")).endsWith(" is already in your list"));
        type(dialog().nameField, "dave");
        press(-2, -5);                                      // a new group instead of the list
        type((EditField) field(dialog(), "groupField"), "Pals");
        press(-6);
        // dave goes into a new group, Pals, which becomes the client's second group and the
        // selector's second item.
        waitFor(() -> app.session.groups.length == 2);
        assertEquals("Pals", app.session.groups[1].name);
        waitFor(() -> current() instanceof BuddyListForm);
        assertEquals("Pals", ((ArrowSelector) field(current(), "groupSelector")).getItem(1));

        dave.send(0x86, "1", "dave", "7", "carol", "14", "no thanks");
        waitFor(() -> current() instanceof ContactDialog);
        // A 0x86 from dave raises a dialog that starts with the decline notice; accepting it
        // removes dave from Pals on both sides.
        assertTrue(((String) field(dialog().messageLabel, "text")).startsWith("*dave has declined your request"));
        press(-6);                                          // remove dave
        waitFor(() -> app.session.groups[1].size() == 0);
        assertTrue(server.accounts.get("carol").groups.get("Pals").isEmpty());

        // An empty-text rejection from bobby and a request from dave arrive together; -7 dismisses
        // bobby's dialog, and dave's request follows.
        bobby.send(0x86, "1", "bobby", "7", "carol", "14", "");
        waitFor(() -> current() instanceof ContactDialog);
        dave.send(0x83, "1", "dave", "7", "carol", "65", "Work");
        waitFor(() -> !app.queue.isEmpty());
        press(-7);                                          // cancel bobby's, then dave's request
        waitFor(() -> "dave".equals(dialog().nameField.getText()));
        press(-2);
        // -2 moves focus from the name field to the group selector.
        assertTrue(dialog().groupSelector.focused);
    }

    @Test
    public void removingAContactTakesItOffTheServer() throws Exception {
        signedIn("alice", "alice123");
        // Removing the first buddy, bobby, from Friends leaves carol alone there, on the server
        // and at the top of the list.
        press(-6, '2', -6);
        waitFor(() -> app.session.groups[0].size() == 1);
        assertEquals("carol", app.session.groups[0].getItem(0).name);
        assertEquals(Arrays.asList("carol"), server.accounts.get("alice").groups.get("Friends"));
        waitFor(() -> "12\tcarol".equals(((BuddyListForm) current()).buddyList.getItem(0)));
    }

    @Test
    public void renamingAGroupRenamesItOnTheServer() throws Exception {
        signedIn("alice", "alice123");
        press(-6, '3');
        // The rename dialog starts with the current group name.
        assertEquals("Friends", dialog().nameField.getText());
        type(dialog().nameField, "Buddies");
        press(-6);
        waitFor(() -> "Buddies".equals(app.session.groups[0].name));
        // The server's group names become Buddies and Work, and the selector then shows the new
        // name.
        assertEquals("[Buddies, Work]", server.accounts.get("alice").groups.keySet().toString());
        waitFor(() -> "Buddies".equals(((ArrowSelector) field(current(), "groupSelector")).getItem(0)));
    }

    @Test
    public void sendToManyReachesEachRecipient() throws Exception {
        Peer bobby = new Peer(server.port(), "bobby", "bobby123");
        Peer carol = new Peer(server.port(), "carol", "carol123");
        signedIn("alice", "alice123");
        press(-6, '4');
        waitFor(() -> current() instanceof SendForm);
        type(((SendForm) current()).messageInput, "bob");
        // The recipient history holds one id per line.
        press(-7, -6, '1', -6, '2');                        // "bob", the whole group, remove "bob"
        assertEquals("carol\nbobby\n", field(current(), "history"));
        press(-7);
        // After -7 the history holds bob again, in first place.
        assertEquals("bob\ncarol\nbobby\n", field(current(), "history"));
        press(-6, '2', -6, '3');                            // remove "bob" again, then write
        type(((SendForm) current()).messageInput, "party at eight");
        press(-6);
        // Each recipient gets the same 0x06 text.
        assertEquals("party at eight", bobby.expect(0x06).get("14"));
        assertEquals("party at eight", carol.expect(0x06).get("14"));
        String report = field(field(current(), "historyField"), "text");
        assertTrue(report.startsWith("Sent \"party at eight\" to:\n"));
        // The report lists the recipients and leaves out dave.
        assertFalse(report.contains("dave"));
    }
}
