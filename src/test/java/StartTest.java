/*
 * Checks the first screen after a fresh start: the login form with English labels, and the left
 * soft key opening a menu whose first item is Sign in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.LoginForm;

public class StartTest extends Phone {
    @Test
    public void showsTheLoginScreenWithTheEnglishLabels() throws Exception {
        start();
        waitFor(() -> current() instanceof LoginForm);
        LoginForm login = (LoginForm) current();
        assertEquals("Username", login.usernameLabel.text);
        assertEquals("Password", login.passwordLabel.text);
        press(-6);
        assertEquals("Sign in", app.menuList.getItem(0));
        assertTrue(app.menuList.visible);
    }
}
