/*
 * Shows an about screen with a title, a logo and a wrapped version text, and lets keys control how
 * that text scrolls. keyPressed maps negative key codes to infoLabel calls, and keyRepeated
 * forwards negative codes to it, so a held key repeats the same action.
 */
package unnamed;

import BradaNix.MobileChatMain;

public final class AboutForm extends ThemedCanvas {

    public AboutForm(MobileChatMain app) {
        this.app=app;
        buildLayout();
    }

    public ScrollingText backButton;
    public ScrollingText titleLabel;
    public ScrollingText infoLabel;
    public ImageItem logoImage;

    /**
     * Text shown in infoLabel; its newlines and the wrapping set in buildLayout decide how it
     * breaks into lines.
     */
    public String versionText = "  \nM-Messenger Beta \nV1.0\nCopyright@2007 Acme Labs\n========= ";

    private void buildLayout() {
        // Initialize the back button
        backButton = new ScrollingText(this, " Back ");
        backButton.setAlignment((byte) 0);

        // Initialize the title label
        titleLabel = new ScrollingText(this, " M-Messenger ", 0, 0);
        titleLabel.setMargins(0, 0, 1, 0);
        titleLabel.setAlignment((byte) 0);
        titleLabel.setFont(0, 1, 16); // Bold, large font

        // Load the logo image
        logoImage = new ImageItem(this, "/Image/mobisoft.png");
        logoImage.setMargins(0, 0, 5, 0);

        // Information label for version and copyright
        infoLabel = new ScrollingText(this, versionText, 0, 0);
        infoLabel.setMargins(0, 0, 0, 5);
        infoLabel.setFont(0, 0, 0); // Plain, medium font
        infoLabel.setWrapped(true);
        infoLabel.setAlignment((byte) 0);

        // Add components to the canvas
        addComponent(titleLabel, (byte) 2);
        addComponent(logoImage, (byte) 2);
        addComponent(backButton, (byte) 3);
        addComponent(infoLabel, (byte) 4);

        applyColors();
    }

    private void applyColors() {
        titleLabel.setColor(colorAlert);
        titleLabel.fillColor=colorBackground;

        infoLabel.setColor(colorHighlight);
        backButton.setColor(colorSubtext);
        logoImage.setColor(colorMuted);
    }

    @Override
    public final synchronized void keyPressed(final int keyCode) {
        if (keyCode < 0) {
            switch (keyCode) {
                // Each speed change answers to two key codes.
                case -7:
                case -4:
                    infoLabel.increaseSpeed();
                    break;
                case -6:
                case -3:
                    infoLabel.decreaseSpeed();
                    break;
                case -5:
                    // Key -5 is the only way out of this screen, and the info label's timer is
                    // stopped before switching.
                    infoLabel.stopTimer();
                    app.switchLoginForm();
                    break;
                case -2:
                    // The label is repainted only when scrollDown reports that the text moved.
                    if (infoLabel.scrollDown()) {
                        showOverlay(infoLabel);
                    }
                    break;
                case -1:
                    if (infoLabel.scrollUp()) {
                        showOverlay(infoLabel);
                    }
                    break;
            }
        }
    }

    @Override
    public final synchronized void keyRepeated(final int keyCode) {
        if (keyCode < 0) {
            // Non-negative keys are ignored on this screen.
            keyPressed(keyCode);
        }
    }
}
