/*
 * Drives the Settings screen, item 3 of the left soft key menu, by key presses. One test picks a
 * colour, turns the effect off, switches to Vietnamese, sets port and host, saves, and checks the
 * result at once and after a restart that keeps the record stores; the other checks that cancel
 * drops a changed colour and that up then fire shows the default host and port.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.LoginForm;
import unnamed.SettingsScreen;
import unnamed.TextInputItem;
import unnamed.ThemedCanvas;

public class SettingsTest extends Phone {
    @Test
    public void settingsTakeEffectAndAreKeptAfterARestart() throws Exception {
        start();
        press(-6, '3');
        waitFor(() -> current() instanceof SettingsScreen);
        SettingsScreen settings = (SettingsScreen) current();
        waitFor(() -> settings.okButton.x < settings.cancelButton.x);   // OK over the left soft key
        TextInputItem host = field(current(), "hostField");
        TextInputItem port = field(current(), "portField");
        press(-2, -5);                  // colour: Red
        press(-2, -2, -2, -2, -2, -5);  // effect: Off
        press(-2, -2, -5);              // language: Tiếng Việt
        press(-2, -2);                  // the port field
        type(port, "5151");
        press(-1);
        type(host, "127.0.0.1");
        press(-6);
        waitFor(() -> current() instanceof LoginForm);
        assertEquals("Tên đăng nhập", ((LoginForm) current()).usernameLabel.text);
        restart();
        assertEquals("Tên đăng nhập", ((LoginForm) current()).usernameLabel.text);
        // The colour chosen above is theme 1; the default, still in place after cancel in the next
        // test, is 0.
        assertEquals(1, app.nthemes);
        assertEquals(false, ThemedCanvas.isUsingBackgroundImage());
        assertEquals("127.0.0.1", app.getHost());
        assertEquals("5151", app.getPort());
    }

    @Test
    public void cancelKeepsTheSettingsAndTheCentreKeyResetsTheServer() throws Exception {
        start();
        press(-6, '3', -2, -5);
        // The right soft key cancels, so the colour picked just before is not applied.
        press(-7);
        assertEquals(0, app.nthemes);
        press(-6, '3', -1, -5);
        TextInputItem host = field(current(), "hostField");
        assertEquals("5050", ((TextInputItem) field(current(), "portField")).getText());
        assertEquals("scs.msg.yahoo.com", host.getText());
    }
}
