/*
 * Shows a read-only details screen with a title, a back command and two label/value pairs for an
 * id and a status. The constructor creates every text component and adds it to the canvas with a
 * layout code. It then applies theme colours once all fields exist. setValues fills the two value
 * fields, and the screen hands control back to the buddies form on one key.
 */
package unnamed;

import BradaNix.MobileChatMain;

public final class OptionsForm2 extends ThemedCanvas {

    public OptionsForm2(MobileChatMain main) {
        super();
        this.app = main;
        this.titleField = new ScrollingText(this, this.app.arrOption[11]);
        this.titleField.setMargins(0, 0, 6, 0);
        this.titleField.setAlignment((byte) 0);
        this.addComponent(this.titleField, (byte) 2);
        // The command bar spans the canvas width and is 23 pixels high.
        this.commandBar = new BoxLayout(this, this.getWidth(), 23);
        this.backButton = new ScrollingText(this, this.app.arrOption[12]);
        this.backButton.setAlignment((byte) 0);
        this.commandBar.addChild(this.backButton, (byte) 1);
        this.idLabel = new ScrollingText(this, this.app.arrOption[13]);
        this.idLabel.setMargins(2, 2, 0, 0);
        // The value fields start with no text until setValues fills them.
        this.idValue = new ScrollingText(this);
        this.idValue.setMargins(2, 2, 0, 0);
        this.statusLabel = new ScrollingText(this, this.app.arrOption[14]);
        this.statusLabel.setMargins(2, 2, 0, 0);
        this.statusValue = new ScrollingText(this);
        this.statusValue.setMargins(2, 2, 0, 2);
        // Only the status value wraps, and it alone has a bottom margin of 2.
        this.statusValue.setWrapped(true);
        this.addComponent(this.commandBar, (byte) 3);
        this.addComponent(this.idLabel, (byte) 2);
        this.addComponent(this.idValue, (byte) 2);
        this.addComponent(this.statusLabel, (byte) 2);
        this.addComponent(this.statusValue, (byte) 4);
        // Runs after every field exists because it only assigns theme colours to them.
        this.applyColors();
    }

    private void applyColors() {
        // Value and title fields get both a fill colour and a text colour; the labels keep their
        // defaults.
        this.titleField.fillColor = ThemedCanvas.colorAlert;
        this.titleField.setColor(ThemedCanvas.colorMuted);
        this.commandBar.setColor(ThemedCanvas.colorSubtext);
        this.backButton.setColor(ThemedCanvas.colorSubtext);
        this.idValue.fillColor = ThemedCanvas.colorAlert;
        this.idValue.setColor(ThemedCanvas.colorHighlight);
        this.statusValue.fillColor = ThemedCanvas.colorAlert;
        this.statusValue.setColor(ThemedCanvas.colorHighlight);
    }

    /**
     * Replaces only the id and status texts; the labels stay as built.
     */
    public final void setValues(String id, String status) {


        this.idValue.setText(id);

        this.statusValue.setText(status);

    }

    public final synchronized void keyPressed(int keyCode) {
        // Only key code -7 is handled; every other key is ignored.
        if (keyCode == -7) {

            this.app.switchBuddiesForm();
        }

    }

    private ScrollingText titleField;
    private BoxLayout commandBar;
    private ScrollingText backButton;
    private ScrollingText idLabel;
    private ScrollingText idValue;
    private ScrollingText statusLabel;
    private ScrollingText statusValue;
}
