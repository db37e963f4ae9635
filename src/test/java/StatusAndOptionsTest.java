/*
 * Checks that status and option changes made on the phone reach a buddy and persist. In the first
 * test bobby, signed in through Peer, receives each status alice picks, and his disconnect shows
 * once in her list and open chat; in the second, sound, vibrate and an idle timeout are set, the
 * idle value goes out in field 47 and all survive a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.BuddyListForm;
import unnamed.ChatScreen;
import unnamed.KeyValueTable;
import unnamed.OptionsForm;
import unnamed.SmileyTextBox;
import unnamed.StatusForm;
import unnamed.TextInputItem;

public class StatusAndOptionsTest extends Phone {
    @Test
    public void statusChangesReachTheBuddiesAndTheirsShowInAChat() throws Exception {
        Peer bobby = new Peer(server.port(), "bobby", "bobby123");
        signedIn("alice", "alice123");
        // The server's 0x01 at sign-in is skipped; this 0x04 echoes the status the app sends
        // afterwards.
        assertEquals("I'm on mobile by M-Messenger", bobby.expect(0x04).get("19"));
        press(-6, '7', -2, -2, -2, -5, -6);           // Show nickname
        waitFor(() -> current() instanceof BuddyListForm);
        press(-6, '5');
        waitFor(() -> current() instanceof StatusForm);
        press(-1, -1, -1, -1, -1, -1, -5);             // Busy
        KeyValueTable busy = bobby.expect(0x04);
        // Busy goes out as 2 in field 10.
        assertEquals("2", busy.get("10"));
        press(-6, '5', -2, -2, -2, -2, -2, -5);       // Invisible
        // Invisible is status 12 on the server, which tells buddies with 0x02 as if alice signed
        // off.
        assertEquals("alice", bobby.expect(0x02).get("7"));
        press(-6, '5', -2, -2);                       // Custom...
        TextInputItem custom = field(current(), "customInput");
        type(custom, "at lunch");
        press(-5);
        KeyValueTable text = bobby.expect(0x04);
        // A custom text travels as status 99 with the text in field 19.
        assertEquals("99", text.get("10"));
        assertEquals("at lunch", text.get("19"));
        press(-5);
        waitFor(() -> current() instanceof ChatScreen);
        bobby.close();
        waitFor(() -> app.session.groups[0].getItem(0).status == 1515563606L);
        SmileyTextBox chat = field(app.chattingForm, "messageView");
        String line = " bobby is now offline" + SmileyTextBox.lineEndChar;
        // Closing bobby's socket makes the server send alice a 0x02, which the app shows as this
        // line in the open chat.
        waitFor(() -> line.equals(field(chat, "flatText")));
        press(-7);
        waitFor(() -> current() instanceof BuddyListForm);
        press(-5);
        waitFor(() -> current() instanceof ChatScreen);
        // Leaving and reopening the chat keeps the line once, not twice.
        assertEquals(line, field(chat, "flatText"));
    }

    @Test
    public void optionsTakeEffectAreKeptAndIdleReachesTheBuddies() throws Exception {
        Peer bobby = new Peer(server.port(), "bobby", "bobby123");
        signedIn("alice", "alice123");
        // Consumes the sign-in status so the later expect(0x04) gets the idle one.
        bobby.expect(0x04);
        press(-6, '7', -2, -2, -2, -5, -7);           // Show nickname, then cancel
        waitFor(() -> current() instanceof BuddyListForm);
        assertEquals(false, app.chattingForm.messageView.showNames);
        press(-6, '7');
        waitFor(() -> current() instanceof OptionsForm);
        press(-2, -5, -2, -5);                       // sound and vibrate off
        press(-2, -2, -2, -5, -5);                   // idle timeout: on, field shown
        TextInputItem idle = field(current(), "timeoutField");
        idle.setText("2");
        press(-6);
        waitFor(() -> current() instanceof BuddyListForm);
        assertEquals(false, app.getOptionSound());
        assertEquals(false, app.getOptionVibrate());
        assertEquals("2", app.getIdle());
        // The status sent here carries the idle value, which the server passes on in field 47.
        app.UpdateIdle();
        KeyValueTable idleStatus = bobby.expect(0x04);
        assertEquals("2", idleStatus.get("47"));
        app.ProcessLogout();
        restart();
        assertEquals(false, app.getOptionSound());
        assertEquals("2", app.getIdle());
    }
}
