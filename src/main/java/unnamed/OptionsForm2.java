package unnamed;

import BradaNix.MobileChatMain;

public final class OptionsForm2 extends ThemedCanvas {

    public OptionsForm2(MobileChatMain main) {
        super();
        this.app = main;
        // Label texts come from app.arrOption entries 11 through 14, and the value fields start
        // empty until setValues.
        this.titleField = new ScrollingText(this, this.app.arrOption[11]);
        this.titleField.setMargins(0, 0, 6, 0);
        this.titleField.setAlignment((byte) 0);
        this.addComponent(this.titleField, (byte) 2);
        this.rowContainer = new BoxLayout(this, this.getWidth(), 23);
        this.nameField = new ScrollingText(this, this.app.arrOption[12]);
        this.nameField.setAlignment((byte) 0);
        this.rowContainer.addChild(this.nameField, (byte) 1);
        this.firstField = new ScrollingText(this, this.app.arrOption[13]);
        this.firstField.setMargins(2, 2, 0, 0);
        this.firstValueField = new ScrollingText(this);
        this.firstValueField.setMargins(2, 2, 0, 0);
        this.secondField = new ScrollingText(this, this.app.arrOption[14]);
        this.secondField.setMargins(2, 2, 0, 0);
        this.secondValueField = new ScrollingText(this);
        this.secondValueField.setMargins(2, 2, 0, 2);
        // Only the second value wraps, and it alone has a bottom margin of 2.
        this.secondValueField.setWrapped(true);
        this.addComponent(this.rowContainer, (byte) 3);
        this.addComponent(this.firstField, (byte) 2);
        this.addComponent(this.firstValueField, (byte) 2);
        this.addComponent(this.secondField, (byte) 2);
        this.addComponent(this.secondValueField, (byte) 4);
        // Runs after every field exists because it only assigns theme colours to them.
        this.applyColors();
    }

    private void applyColors() {
        this.titleField.fillColor = ThemedCanvas.colorAlert;
        this.titleField.setColor(ThemedCanvas.colorMuted);
        this.rowContainer.setColor(ThemedCanvas.colorSubtext);
        this.nameField.setColor(ThemedCanvas.colorSubtext);
        this.firstValueField.fillColor = ThemedCanvas.colorAlert;
        this.firstValueField.setColor(ThemedCanvas.colorHighlight);
        this.secondValueField.fillColor = ThemedCanvas.colorAlert;
        this.secondValueField.setColor(ThemedCanvas.colorHighlight);
    }

    /**
     * Replaces only the two value texts; the labels stay as built.
     */
    public final void setValues(String firstValue, String secondValue) {


        this.firstValueField.setText(firstValue);

        this.secondValueField.setText(secondValue);

    }

    /**
     * Only -7 is handled, and it returns to the buddies form. Every other key is ignored and not
     * passed on.
     */
    public final synchronized void keyPressed(int keyCode) {
        if (keyCode == -7) {

            this.app.switchBuddiesForm();
        }

    }

    private ScrollingText titleField;
    private BoxLayout rowContainer;
    private ScrollingText nameField;
    private ScrollingText firstField;
    private ScrollingText firstValueField;
    private ScrollingText secondField;
    private ScrollingText secondValueField;
}
