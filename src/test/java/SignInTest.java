import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.BuddyListForm;
import unnamed.LoginForm;
import unnamed.MainScreen;

public class SignInTest extends Phone {
    @Test
    public void signsInToTheBuddyListWithTheServersGroups() throws Exception {
        Peer bobby = new Peer(server.port(), "bobby", "bobby123");
        startOnServer();
        signIn("alice", "alice123");
        waitFor(() -> current() instanceof BuddyListForm);
        assertEquals(2, app.session.state);
        assertEquals("Friends", app.session.groups[0].name);
        assertEquals("Work", app.session.groups[1].name);
        assertEquals(0L, app.session.groups[0].getItem(0).stamp);
        assertEquals(1515563606L, app.session.groups[0].getItem(1).stamp);
        bobby.expect(0x01);
    }

    @Test
    public void tooShortAnIdDoesNotSignInAndFocusesTheEmptyField() throws Exception {
        startOnServer();
        signIn("", "alice123");
        assertSame(field(current(), "usernameInput"), field(current(), "activeItem"));
        assertTrue(current() instanceof LoginForm);
        signIn("ali", "alice123");
        assertTrue(current() instanceof LoginForm);
        assertEquals(null, app.session);
    }

    @Test
    public void aWrongPasswordShowsTheFailure() throws Exception {
        startOnServer();
        signIn("alice", "wrong123");
        waitFor(() -> current() instanceof MainScreen && app.session.state == 1);
        waitFor(() -> "Sign in failed".equals(field(field(current(), "messageArea"), "text")));
    }
}
