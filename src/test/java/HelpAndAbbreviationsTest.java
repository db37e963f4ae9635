import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.AbbreviationForm;
import unnamed.AboutForm;
import unnamed.BuddyListForm;
import unnamed.ChatScreen;
import unnamed.HelpScreen;
import unnamed.LoginForm;
import unnamed.TextInputItem;

/**
 * Checks the help, about and abbreviation screens reached from the login form. It also checks that
 * abbreviation pairs are stored newest first in app._standFor, survive a restart and expand in a
 * chat.
 */
public class HelpAndAbbreviationsTest extends Phone {
    /**
     * Waits for the help screen and returns its content text.
     */
    private static String help() throws Exception {
        waitFor(() -> current() instanceof HelpScreen);
        return field(((HelpScreen) current()).contentField, "text");
    }

    @Test
    public void helpAndAboutShowTheirTextsAndGoBack() throws Exception {
        start();
        press(-6, '2');
        assertTrue(help().startsWith("Sign in screen\nUp/Down"));
        press(-2, -4, -5);
        waitFor(() -> current() instanceof LoginForm);
        press(-6, '4', -6, '4');
        assertTrue(help().startsWith("Abbreviations\n"));
        press(-5);
        waitFor(() -> current() instanceof AbbreviationForm);
        press(-6, '1', -6, '5');
        waitFor(() -> current() instanceof AboutForm);
        press(-5);
        waitFor(() -> current() instanceof LoginForm);
    }

    /**
     * Fills in one pair and saves it with -7.
     */
    private static void enter(String abbreviation, String text) throws Exception {
        AbbreviationForm form = (AbbreviationForm) current();
        type(form.replaceField, abbreviation);
        type(form.withField, text);
        press(-7);
    }

    @Test
    public void abbreviationsAreEditedKeptAndExpandedInAChat() throws Exception {
        startOnServer();
        press(-6, '4');
        AbbreviationForm form = (AbbreviationForm) current();
        assertEquals("Replace:", field(form.replaceField, "title"));
        // Holding * switches the form to VNI typing, and holding 1 after ai puts the first tone on
        // the first vowel.
        form.keyPressed('*');           // held *: VNI typing
        form.keyRepeated('*');
        form.keyReleased('*');
        type(form.replaceField, "ai");
        form.keyPressed('1');           // held 1: the first tone, on the first vowel
        form.keyRepeated('1');
        form.keyReleased('1');
        waitFor(() -> "ái".equals(form.replaceField.getText()));
        enter("brb", "be right back");
        // A second brb asks before it replaces the first pair, and -6 confirms.
        enter("brb", "về sớm");
        press(-6);                      // confirm the replacement
        enter("ty", "thank you");
        // Pairs sit newest first, each as abbreviation then expansion, so ty is at 0 and the brb
        // expansion at 3.
        assertEquals("ty", app._standFor[0]);
        assertEquals("về sớm", app._standFor[3]);
        press(-2, -1);                  // browse to "ty"
        press(-6, '2', -6);             // delete it
        assertEquals("brb", app._standFor[0]);
        press(-6, '1');
        waitFor(() -> current() instanceof LoginForm);
        // After a restart brb is the only pair left, with its expansion at slot 1, and slot 19 is
        // empty.
        restart();
        assertEquals("về sớm", app._standFor[1]);
        assertNull(app._standFor[19]);
        signIn("alice", "alice123");
        waitFor(() -> current() instanceof BuddyListForm);
        press(-5);
        waitFor(() -> current() instanceof ChatScreen);
        TextInputItem input = field(current(), "inputField");
        type(input, "see you, brb");
        // -4 expands an abbreviation at the end of the input, and stops doing so once
        // abbreviations are off.
        press(-4);
        assertEquals("see you, về sớm", input.getText());
        press(-6, '2');                 // abbreviations off
        input.setText("brb");
        press(-4);
        assertEquals("brb", input.getText());
        press(-7);
        waitFor(() -> current() instanceof BuddyListForm);
        press(-6, '6');
        waitFor(() -> current() instanceof AbbreviationForm);
        // With brb already stored, nine more pairs fill all ten; pressing up twice from the blank
        // entry reaches brb, the oldest.
        for (int i = 1; i < 10; i++) {
            enter("a" + i, "b" + i);    // all ten pairs filled
        }
        press(-1, -1);                  // up past the blank entry to the oldest pair
        assertEquals("brb", ((AbbreviationForm) current()).replaceField.getText());
        // Clearing all empties the pairs, so the new ok pair is the only one left.
        press(-6, '3', -6);             // clear all
        assertNull(app._standFor[0]);
        enter("ok", "okay");
        press(-1, -1);
        assertEquals("ok", ((AbbreviationForm) current()).replaceField.getText());
    }
}
