/*
 * Full-screen help viewer built from a title, a wrapped text area and a Back label. showHelp picks
 * a text file by mode number and loads it into the text area. Key presses then change the text's
 * speed, scroll it by hand, or stop its timer and return to the last form.
 */
package unnamed;

import BradaNix.MobileChatMain;

public final class HelpScreen extends ThemedCanvas {

    public ScrollingText titleLabel;
    public ScrollingText contentField;
    public ScrollingText backButton;
    /**
     * Initial text only; showHelp replaces it with the file contents.
     */
    public String placeholder = " ";

    public HelpScreen(MobileChatMain app) {
        super.app = app;
        buildLayout();
    }

    private void buildLayout() {
        backButton = new ScrollingText(this, " Back ");
        backButton.setAlignment((byte) 0);
        titleLabel = new ScrollingText(this, " Help ", 0, 0);
        titleLabel.setMargins(0, 0, 1, 0);
        titleLabel.setAlignment((byte) 0);
        titleLabel.setFont(0, 1, 16);
        contentField = new ScrollingText(this, placeholder, 0, 0);
        contentField.setMargins(0, 0, 0, 5);
        contentField.setFont(0, 0, 0);
        contentField.setWrapped(true);
        contentField.setAlignment((byte) 1);
        //add======================
        addComponent(titleLabel, (byte) 2);
        addComponent(backButton, (byte) 3);
        addComponent(contentField, (byte) 4);

        applyColors();
    }

    private void applyColors() {
        titleLabel.setColor(this.colorAlert);
        titleLabel.fillColor = this.colorBackground;
        contentField.setColor(this.colorHighlight);
        backButton.setColor(this.colorSubtext);
    }

    public final void showHelp(int mode) {
        String filename = "";

        // Any mode outside 1 to 5 leaves the file name empty.
        switch (mode) {
            case 1:
                filename = "Login.txt";
                break;

            case 2:
                filename = "stand4.txt";
                break;

            case 3:
                filename = "Buddy.txt";
                break;

            case 4:
                filename = "SendGroup.txt";
                break;

            case 5:
                filename = "Chatting.txt";
                break;
        }

        // The files mark line breaks with '|', and these are turned into newlines here.
        String text = app.readUnicodeFile(filename).replace('|', '\n');

        contentField.setText(text);
    }

    public final synchronized void keyPressed(int keyCode) {
        if (keyCode < 0) {
            switch (keyCode) {
                // -4 and -7 raise the speed, while -3 and -6 lower it.
                case -4: // '\uFFFC'
                case -7: // '\uFFF9'
		    contentField.increaseSpeed();
                    break;
		    
		case -3: // '\uFFFD'
                case -6: // '\uFFFA'
	            contentField.decreaseSpeed();  
                    return;

                case -5: // '\uFFFB'
                    contentField.stopTimer();
                    app.switchLastForm();
                    return;

                case -2: // '\uFFFE' Down
                    // showOverlay is called only when scrollDown returns true, and the same holds
                    // for scrollUp below.
                    if (contentField.scrollDown()) {
                        showOverlay(contentField);
                    }
                    return;

                case -1: // '\uFFFF' Up
                    if (contentField.scrollUp()) {
                        showOverlay(contentField);
                    }
                    return;
            }
        }
    }
    
    /**
     * Held keys repeat the press handling, for negative key codes only.
     */
    public final synchronized void keyRepeated(int keyCode) {
        if (keyCode < 0) {
            keyPressed(keyCode);
        }
    }
}
