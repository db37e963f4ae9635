import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import unnamed.ArrowSelector;
import unnamed.BuddyListForm;
import unnamed.ChatScreen;
import unnamed.KeyValueTable;
import unnamed.LoginForm;
import unnamed.OptionsForm2;
import unnamed.PrefixedListBox;
import unnamed.SmileyTextBox;
import unnamed.TextInputItem;

/**
 * Signs in to the test server, drives the app with key presses, and checks the buddy list, the
 * chat screens and offline messages, reading app state through Phone's lookup of fields by name.
 * Peer objects act as other signed-in users: they send raw packets and expect the client's
 * packets.
 */
public class BuddyListAndChatTest extends Phone {
    private PrefixedListBox rows() throws Exception {
        return ((BuddyListForm) current()).buddyList;
    }

    /**
     * Finds the open chat whose name field matches the buddy and returns its history, or null when
     * that buddy has no open chat.
     */
    private String history(String buddy) throws Exception {
        Vector chats = field(app.chattingForm, "chats");
        for (Object chat : chats) {
            if (buddy.equals(field(chat, "name"))) {
                return field(chat, "history");
            }
        }
        return null;
    }

    @Test
    public void theBuddyListFollowsGroupsStatesAndLetters() throws Exception {
        Peer bobby = new Peer(server.port(), "bobby", "bobby123");
        signedIn("alice", "alice123");
        // Each row reads status, a tab, then the id; bobby starts at status 0 and carol at 12.
        assertEquals("0\tbobby", rows().getItem(0));
        assertEquals("12\tcarol", rows().getItem(1));
        // A status change sent by bobby must reach his row as status 2.
        bobby.send(0x04, "1", "bobby", "10", "2");
        waitFor(() -> "2\tbobby".equals(rows().getItem(0)));
        press(-7);
        waitFor(() -> current() instanceof OptionsForm2);
        // The options form shows Busy as its status text.
        assertEquals("Busy", field(field(current(), "statusValue"), "text"));
        press(-7);
        waitFor(() -> current() instanceof BuddyListForm);
        // Two presses of 2 within a second leave row 1 selected; the pause below lets the next key
        // count as a fresh start.
        press('2', '2');
        assertEquals(1, rows().selectedIndex);
        Thread.sleep(1100);
        press('5', '6', '2');           // another key within the second starts at its first letter
        assertEquals(0, rows().selectedIndex);
        ArrowSelector groups = field(current(), "groupSelector");
        // The first -4 press reaches Work with dave; two more reach Online with one row, and one
        // more shows three rows.
        press(-4);
        assertEquals("Work", groups.getItem(groups.selectedIndex));
        assertEquals("12\tdave", rows().getItem(0));
        press(-4, -4);
        assertEquals("Online", groups.getItem(groups.selectedIndex));
        assertEquals(1, rows().getItemCount());
        press(-4);
        assertEquals(3, rows().getItemCount());
    }

    @Test
    public void chatsSendReceiveBuzzAndUseThePickers() throws Exception {
        Peer bobby = new Peer(server.port(), "bobby", "bobby123");
        Peer carol = new Peer(server.port(), "carol", "carol123");
        signedIn("alice", "alice123");
        press(-6, '7', -2, -2, -2, -2, -5, -6);     // Show timestamp off
        waitFor(() -> current() instanceof BuddyListForm);
        press(-5);
        waitFor(() -> current() instanceof ChatScreen);
        TextInputItem input = field(current(), "inputField");
        type(input, "hi bobby");
        press(-5);
        // Key 14 carries the text, key 4 the sender and key 5 the recipient.
        KeyValueTable message = bobby.expect(0x06);
        assertEquals("hi bobby", message.get("14"));
        assertEquals("alice", message.get("4"));
        assertEquals("bobby", message.get("5"));
        bobby.send(0x06, "1", "bobby", "5", "alice", "14", "hello alice");
        waitFor(() -> history("bobby").contains("hello alice"));
        // A second sender opens a second chat, and the text includes a non-ASCII character.
        carol.send(0x06, "1", "carol", "5", "alice", "14", "from carol ± 1");
        waitFor(() -> history("carol") != null && history("carol").contains("from carol ± 1"));
        assertEquals(2, app.chattingForm.chatList.getCount());
        bobby.send(0x06, "1", "bobby", "5", "alice", "14", "<ding>");
        // An incoming <ding> is written to the history as a buzz marker, not as text.
        waitFor(() -> history("bobby").endsWith("\274BUZZ" + SmileyTextBox.lineEndChar));
        press(-1, -4, -5);              // the buzz button
        assertEquals("<ding>", bobby.expect(0x06).get("14"));
        press(-3, -5, -4, -5);          // the smiley button, then the second smiley
        assertTrue(input.getText().length() > 0);
        input.setText("");
        // Raises the input's widget event on the form directly before the symbol picker is used.
        app.chattingForm.onWidgetEvent(input, 0, true);
        press(-5);                      // the first symbol
        assertEquals(1, input.getText().length());
        press(-6, '1');                 // clear chat
        // Clearing empties the history while the chat stays; closing removes the chat, and the
        // message view then shows carol's chat.
        assertEquals("", history("bobby"));
        press(-6, '3');                 // close chat
        assertEquals(null, history("bobby"));
        assertEquals(1, app.chattingForm.chatList.getCount());
        assertTrue(((String) field(app.chattingForm.messageView, "flatText")).contains("from carol ± 1"));
    }

    @Test
    public void messagesWrittenWhileOfflineOpenTheChatAtSignIn() throws Exception {
        Peer bobby = new Peer(server.port(), "bobby", "bobby123");
        // Both messages are sent while carol is signed out.
        bobby.send(0x06, "1", "bobby", "5", "carol", "14", "while you were away");
        bobby.send(0x06, "1", "bobby", "5", "carol", "14", "and again");
        bobby.expect(0x01);
        startOnServer();
        signIn("carol", "carol123");
        // At sign-in the stored messages open bobby's chat with its message view focused.
        waitFor(() -> current() instanceof ChatScreen && app.chattingForm.messageView.focused);
        assertTrue(history("bobby").contains("while you were away"));
        assertTrue(history("bobby").contains("and again"));
        Thread signIn = field(app, "loginThread");
        // Waits up to eight seconds for the sign-in thread to end before signing out; a second
        // sign-in then reaches the buddy list.
        signIn.join(8000);
        press(-6, '7');                 // sign out
        waitFor(() -> current() instanceof LoginForm);
        signIn("carol", "carol123");
        waitFor(() -> current() instanceof BuddyListForm);
    }
}
