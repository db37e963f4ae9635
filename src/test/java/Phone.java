import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;

import BradaNix.MobileChatMain;
import unnamed.ThemedCanvas;
import unnamed.TextInputItem;

/**
 * Base of the job tests: the MIDlet started by MicroEmulator's headless host, as the emulator
 * starts it, with record stores under target/home, and a fresh stand-in server on 127.0.0.1.
 */
public abstract class Phone {
    protected ChatServer server;
    protected MobileChatMain app;

    @Before
    public void startServer() throws Exception {
        server = new ChatServer(0, "stubs/accounts.txt");
    }

    @After
    public void stopServer() throws Exception {
        if (app != null) {
            app.logout();
        }
        server.stop();
    }

    /** Starts the MIDlet in a new emulator and returns it once its first screen is shown. */
    protected MobileChatMain start() throws Exception {
        MobileChatMain.display = null;
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "BradaNix.MobileChatMain"});
        return shown();
    }

    /** Starts the MIDlet again in the same emulator, which keeps its record stores. */
    protected MobileChatMain restart() throws Exception {
        MobileChatMain.display = null;
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return shown();
    }

    private MobileChatMain shown() throws Exception {
        waitFor(() -> MobileChatMain.display != null && MobileChatMain.display.getCurrent() instanceof ThemedCanvas);
        app = ((ThemedCanvas) current()).app;
        return app;
    }

    /** Starts the MIDlet with its Settings pointing at the stand-in server. */
    protected MobileChatMain startOnServer() throws Exception {
        start();
        app.saveHostInfo("127.0.0.1", String.valueOf(server.port()));
        return app;
    }

    protected static Displayable current() {
        return MobileChatMain.display.getCurrent();
    }

    /** Key presses on the shown screen, through its own key handler. */
    protected static void press(int... keys) throws Exception {
        for (int key : keys) {
            Displayable screen = current();
            screen.getClass().getMethod("keyPressed", int.class).invoke(screen, key);
            Thread.sleep(60);
        }
    }

    /** Replaces a text input's text, typed character by character. */
    protected static void type(TextInputItem field, String text) {
        field.setText("");
        for (int i = 0; i < text.length(); i++) {
            field.insertChar(text.charAt(i));
        }
    }

    /** Replaces an edit field's text, typed character by character. */
    protected static void type(unnamed.EditField field, String text) {
        field.setText("");
        for (int i = 0; i < text.length(); i++) {
            field.insertChar(text.charAt(i));
        }
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 8000; !condition.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    /** Starts the MIDlet on the stand-in server and signs in to the buddy list. */
    protected MobileChatMain signedIn(String id, String password) throws Exception {
        startOnServer();
        signIn(id, password);
        waitFor(() -> current() instanceof unnamed.BuddyListForm);
        return app;
    }

    /** A screen's own field, private ones included. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Types the account into the login screen and chooses Sign in from its menu. */
    protected void signIn(String id, String password) throws Exception {
        TextInputItem user = field(current(), "usernameInput");
        TextInputItem pass = field(current(), "passwordInput");
        type(user, id);
        type(pass, password);
        press(-6, '1');
    }
}
