import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.microemu.MIDletBridge;

import unnamed.ArrowSelector;
import unnamed.ChoiceList;

import unnamed.BuddyListForm;
import unnamed.LoginForm;
import unnamed.MainScreen;
import unnamed.Message;
import unnamed.TextInputItem;

public class SignInTest extends Phone {
    @Test
    public void signsInToTheBuddyListWithTheServersGroups() throws Exception {
        Peer bobby = new Peer(server.port(), "bobby", "bobby123");
        startOnServer();
        signIn("alice", "alice123");
        waitFor(() -> current() instanceof BuddyListForm);
        // State 2 is signed in; the groups keep the order the server sends them in its 0x55 list.
        assertEquals(2, app.session.state);
        assertEquals("Friends", app.session.groups[0].name);
        assertEquals("Work", app.session.groups[1].name);
        assertEquals(0L, app.session.groups[0].getItem(0).status);
        // The same value StatusAndOptionsTest waits for once bobby disconnects.
        assertEquals(1515563606L, app.session.groups[0].getItem(1).status);
        // bobby sees alice come online through the 0x01 the server sends to accounts that list
        // her.
        bobby.expect(0x01);
        app.listReceived(new Message(app.session, "alice", null));    // a list sent again later
    }

    @Test
    public void tooShortAnIdDoesNotSignInAndFocusesTheEmptyField() throws Exception {
        startOnServer();
        TextInputItem user = field(current(), "usernameInput");
        type(user, "xy");
        // Key 2 types a, clear removes it and 2 types a again, leaving one letter.
        press('2', -8, '2');                    // a multi-tap letter, cleared and typed again
        assertEquals("xya", user.getText());
        type(user, "a name that is much longer than the field");
        ((LoginForm) current()).keyRepeated(-3);    // held left: the caret to the start
        // scrollEnd below the text length means the text is wider than the field and the shown
        // part stops before its end.
        assertTrue((int) field(user, "scrollEnd") < user.getText().length());
        press(-2, '2', -1);                     // a password letter, then up at once
        Thread.sleep(800);
        assertEquals("*", field(field(current(), "passwordInput"), "maskedText").toString());
        signIn("", "alice123");
        // The empty id takes the focus at once, before any wait.
        assertSame(field(current(), "usernameInput"), field(current(), "activeItem"));
        waitFor(() -> current() instanceof LoginForm);
        signIn("ali", "alice123");
        waitFor(() -> current() instanceof LoginForm);
        // A three-letter id is refused on the phone, so no Session is made.
        assertEquals(null, app.session);
    }

    @Test
    public void aWrongPasswordShowsTheFailure() throws Exception {
        startOnServer();
        signIn("alice", "wrong123");
        waitFor(() -> current() instanceof MainScreen && app.session.state == 1);
        // The server answers a wrong password with 66=13 and closes; the app stays on the main
        // screen in state 1 and shows this text.
        waitFor(() -> "Sign in failed".equals(field(field(current(), "messageArea"), "text")));
    }

    /** Down from the ID to the options, then fire on each option index given. */
    private void check(int... options) throws Exception {
        // Two downs reach the options from the ID; at counts downs inside the list, and the
        // closing ups retrace them plus one.
        press(-2, -2);
        int at = 0;
        for (int option : options) {
            for (; at < option; at++) {
                press(-2);
            }
            press(-5);
        }
        press(-1);
        for (; at > 0; at--) {
            press(-1);
        }
    }

    @Test
    public void aSavedAccountWithAutoSignInSignsInAtTheNextStart() throws Exception {
        startOnServer();
        // Ticks the first two options, which the restart below needs to sign in by itself.
        check(0, 1);
        ChoiceList options = field(current(), "optionList");
        assertTrue(options.isChecked(0) && options.isChecked(1));
        signIn("alice", "alice123");
        waitFor(() -> current() instanceof BuddyListForm);
        restart();
        waitFor(() -> current() instanceof BuddyListForm && app.session.state == 2);
        press(-6, '9');
        waitFor(() -> current() instanceof LoginForm);
        press(-5);
        ArrowSelector accounts = field(current(), "accountList");
        assertEquals("alice", accounts.getItem(0));
        assertTrue(accounts.visible);
    }

    @Test
    public void signOutAndCancelReturnToTheLoginScreen() throws Exception {
        Peer bobby = new Peer(server.port(), "bobby", "bobby123");
        startOnServer();
        signIn("alice", "alice123");
        waitFor(() -> current() instanceof MainScreen && app.session != null && app.session.state == 2);
        // The right soft key signs out; bobby then gets alice's 0x01 and her 0x02, in that order.
        press(-7);
        waitFor(() -> current() instanceof LoginForm);
        bobby.expect(0x01);
        assertEquals("alice", bobby.expect(0x02).get("7"));
        signIn("alice", "alice123");
        waitFor(() -> current() instanceof BuddyListForm);
        bobby.expect(0x01);
        press(-6, '9');
        waitFor(() -> current() instanceof LoginForm);
        assertEquals("alice", bobby.expect(0x02).get("7"));
    }

    @Test
    public void aLostConnectionReturnsToTheLoginScreenOrSignsInAgain() throws Exception {
        startOnServer();
        signIn("alice", "alice123");
        waitFor(() -> current() instanceof BuddyListForm);
        // Signing in again with alice's id makes the server close the app's connection.
        new Peer(server.port(), "alice", "alice123");
        waitFor(() -> current() instanceof LoginForm);
        // With options 1 and 2 ticked, the next lost connection signs in again instead of showing
        // the login form.
        check(1, 2);
        signIn("alice", "alice123");
        waitFor(() -> current() instanceof BuddyListForm);
        Object first = app.session;
        new Peer(server.port(), "alice", "alice123");
        waitFor(() -> app.session != null && app.session != first && app.session.state == 2);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        start();
        assertTrue(MIDletBridge.getMIDletContext(app) != null);
        // On the first screen the right soft key exits the MIDlet, which drops its context.
        press(-7);
        assertEquals(null, MIDletBridge.getMIDletContext(app));
    }
}
