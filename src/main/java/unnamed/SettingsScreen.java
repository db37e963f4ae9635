/*
 * Settings screen for theme color, background-image effect, language, and server host and port.
 * Choosing an item previews it at once through onWidgetEvent. loadSettings snapshots the effect
 * and theme, and the cancel and save keys compare against that snapshot: cancel restores, while
 * save writes through saveSettings and refreshes themes if the index changed. Up and down move
 * focus through color, effect, language, host and port; the lists hand focus on only from their
 * first or last item, and every other key goes to the focused widget. Navigation reads caption
 * strings from the array that applyLanguage fills, so that method has to run first.
 */
package unnamed;

import BradaNix.MobileChatMain;

public final class SettingsScreen extends ThemedCanvas {

    // ===== CHECK IF SETTINGS CHANGED =====
    private boolean effectOn;
    /**
     * Snapshot taken in loadSettings, so the cancel key can tell whether the live preview
     * changed the effect or the theme.
     */
    private int savedTheme;

    // ===== LANGUAGE =====
    public LabelItem settingsLabel;
    public LabelItem colorLabel;
    public ChoiceList colorChoice;
    public ScrollingText selectButton;
    public LabelItem effectLabel;
    public ChoiceList effectChoice;
    public LabelItem languageLabel;
    public ChoiceList languageChoice;
    public ScrollingText cancelButton;
    public ScrollingText okButton;
    /**
     * Label texts for the current language, filled only by applyLanguage. Entries 0 to 14 caption
     * the widgets; 15 and 16 are the Select captions used while a choice list or a text field has
     * focus.
     */
    private String[] languageStrings;
    /**
     * Stored host and port, read at build time; null falls back to the default literals given to
     * the text fields.
     */
    private String host = null;
    private String port = null;
    private LabelItem hostLabel;
    private TextInputItem hostField;
    private LabelItem portLabel;
    private TextInputItem portField;
    
    /**
     * Bottom bar, 23 pixels high and as wide as the canvas at construction, holding the three
     * command labels.
     */
    public BoxLayout commandBar;
    
    public SettingsScreen(MobileChatMain app) {
        super.app = app;
        assemble();
    }

    // ===================== LAYOUT SETUP =====================
    private void assemble() {
        settingsLabel = new LabelItem(this, " Setting");
        settingsLabel.setMargins(0, 0, 1, 0);
        settingsLabel.alignment = 0;
        settingsLabel.setFont(0, 1, 0);
        settingsLabel.needsRefresh = true;
        colorLabel = new LabelItem(this, " Color", 0, 0);
        colorLabel.setMargins(0, 0, 3, 0);
        colorChoice = new ChoiceList(this, (byte) 1, 5, false, true);
        colorChoice.setMargins(2, 2, -2, 0);
        // The item index is the theme index: the checked index is stored in app.nthemes and the
        // event id is passed to ThemedCanvas.applyTheme.
        colorChoice.addItem("Blue");
        colorChoice.addItem("Red");
        colorChoice.addItem("Green");
        colorChoice.addItem("Orange");
        colorChoice.addItem("Violet");
        // The color list starts focused; navigation expects exactly one of the five input widgets
        // to have focus at a time.
        colorChoice.setFocused(true);
        effectLabel = new LabelItem(this, " Effect", 0, 0);
        effectLabel.setMargins(0, 0, 2, 0);
        effectChoice = new ChoiceList(this, (byte) 1, 2, false, true);
        effectChoice.setMargins(2, 2, -2, 0);
        // Index 0 means the effect is on and 1 means off, matching loadSettings and
        // onWidgetEvent.
        effectChoice.addItem("On");
        effectChoice.addItem("Off");
        languageLabel = new LabelItem(this, " Language", 0, 0);
        languageLabel.setMargins(0, 0, 2, 0);
        languageChoice = new ChoiceList(this, (byte) 1, 2, false, true);
        languageChoice.setMargins(2, 2, -2, 0);
        // Index 0 loads Lbl_Eng in applyLanguage and any other index loads Lbl_Vie; the index is
        // stored in app.lang.
        languageChoice.addItem("English");
        languageChoice.addItem("Ti?ng vi?t");
        //Command===========================
        cancelButton = new ScrollingText(this, "Cancel");
        cancelButton.setMargins(1, 0, 0, 0);
        cancelButton.setAlignment((byte) 1);
        selectButton = new ScrollingText(this, " Select");
        selectButton.setAlignment((byte) 0);
        okButton = new ScrollingText(this, "    Ok");
        okButton.setMargins(0, 1, 0, 0);
        okButton.setAlignment((byte) 2);
        //? load host and port=============================
        host = super.app.getHost();
        port = super.app.getPort();
        hostLabel = new LabelItem(this, " Host", 0, 0);
        hostLabel.setMargins(0, 0, 2, 0);
        hostField = new TextInputItem(this, host == null ? "scs.msg.yahoo.com" : host, 0, 0, (byte) 0, false);
        hostField.caseMode = 1;
        portLabel = new LabelItem(this, " Port", 0, 0);
        portLabel.setMargins(0, 0, 2, 0);
        portField = new TextInputItem(this, port == null ? "5050" : port, 0, 0, (byte) 2, false);
        //? add settings layout==================================
        commandBar = new BoxLayout(this, super.width, 23);
        commandBar.addChild(cancelButton, (byte) 1);
        commandBar.addChild(okButton, (byte) 0);
        commandBar.addChild(selectButton, (byte) 4);
        //$1 create layout label, button,...
        addComponent(settingsLabel, (byte) 2);
            //<label, textinput> as the row
        addComponent(colorLabel, (byte) 2);
        addComponent(colorChoice, (byte) 2);

        addComponent(effectLabel, (byte) 2);
        addComponent(effectChoice, (byte) 2);

        addComponent(languageLabel, (byte) 2);
        addComponent(languageChoice, (byte) 2);

        addComponent(hostLabel, (byte) 2);
        addComponent(hostField, (byte) 2);
        addComponent(portLabel, (byte) 2);
        addComponent(portField, (byte) 2);
        addComponent(commandBar, (byte) 3);
        // Initial apply colors
        applyColors();
    }

    // --- Apply theme colors ---
    private void applyColors() {
        // Reads the colors current on the canvas, which is why onWidgetEvent calls this again
        // after each theme preview.
        settingsLabel.setColor(this.colorAlert);
        settingsLabel.fillColor = this.colorBackground;
        colorLabel.setColor(this.colorBackground);
        colorChoice.setColor(this.colorHighlight);

        effectLabel.setColor(this.colorBackground);
        effectChoice.setColor(this.colorHighlight);

        languageLabel.setColor(this.colorBackground);
        languageChoice.setColor(this.colorHighlight);

        hostLabel.setColor(this.colorBackground);
        portLabel.setColor(this.colorBackground);
        hostField.setColor(this.colorHighlight);
        portField.setColor(this.colorHighlight);

        cancelButton.setColor(this.colorSubtext);
        selectButton.setColor(this.colorSubtext);
        okButton.setColor(this.colorSubtext);
        commandBar.setColor(this.colorSubtext);
    }
    
    // load the current settings into the choices
    public final void loadSettings() {
        // These snapshot values are compared later on cancel and save. app.nthemes and app.lang
        // serve as indices into the five-item and two-item lists.
        effectOn = isUsingBackgroundImage();
        savedTheme = app.nthemes;
        colorChoice.setChecked(app.nthemes, true);
        effectChoice.setChecked(effectOn ? 0 : 1, true);
        languageChoice.setChecked(app.lang, true);
    }

    private void saveSettings() {
        // The preview already applied the effect live, so the canvas state is the value to store;
        // this also refreshes the snapshot.
        effectOn = isUsingBackgroundImage();
        app.nthemes = colorChoice.firstCheckedIndex();
        // store language setting
        if (app.lang != languageChoice.firstCheckedIndex()) {
            app.lang = languageChoice.firstCheckedIndex();
            app.CharSets();
        }
        // store effect setting
        app.updateisEffect(effectOn, app.lang, app.nthemes);
        // store host port
        app.saveHostInfo(hostField.getText(), portField.getText());
    }

    public final synchronized void keyPressed(int keyCode) {
        if (keyCode < 0) {
            switch (keyCode) {
                case -7: // '\uFFF9' discard changes
                    // Restore only what the preview touched: the effect from app.isEffect, and
                    // the theme through refreshThemes.
                    if (effectOn != isUsingBackgroundImage()) {
                        ThemedCanvas.setUseBackgroundImage(app.isEffect);
                    }
                    if (savedTheme != colorChoice.firstCheckedIndex()) {
                        app.refreshThemes();
                    }
                    // Both cancel and save end by switching to the login form.
                    app.switchLoginForm();
                    return;

                case -6: // '\uFFFA' save changes
                    saveSettings();
                    // saveSettings has already stored the new index in app.nthemes.
                    if (app.nthemes != savedTheme) {
                        app.refreshThemes();
                    }
                    app.switchLoginForm();
                    return;

                // Both fields are reset to the default host and port only when a text field has
                // focus. In every case the break passes -5 on to the focused widget below, unlike
                // the returns of -6 and -7.
                case -5: // reset host and port
                    if (hostField.focused || portField.focused) {
                        hostField.setText("scs.msg.yahoo.com");
                        portField.setText("5050");
                        break;
                    } else {
                        break;
                    }

                case -2: // '\uFFFE' Down
                    // Down crosses to the next widget only from a list's last item, landing on
                    // that widget's first item. For example, color at index 4 of 5 moves focus to
                    // effect index 0 and returns. Otherwise the break lets the list move its own
                    // selection.
                    if (colorChoice.focused && colorChoice.selectedIndex == colorChoice.getItemCount() - 1) {
                        effectChoice.setFocused(true);
                        effectChoice.setSelectedIndex(0);
                        colorChoice.setFocused(false);
                        return;
                    }
                    if (effectChoice.focused && effectChoice.selectedIndex == effectChoice.getItemCount() - 1) {
                        languageChoice.setFocused(true);
                        languageChoice.setSelectedIndex(0);
                        effectChoice.setFocused(false);
                        // invalidateAll runs on these crossings, while the color-to-effect and
                        // host-to-port moves return without it.
                        invalidateAll();
                        return;
                    }
                    if (languageChoice.focused && languageChoice.selectedIndex == languageChoice.getItemCount() - 1) {
                        // Entering the text fields switches the Select caption to entry 16, and
                        // leaving them for a list restores entry 15.
                        selectButton.setText(languageStrings[16]);
                        showOverlay(selectButton);
                        hostField.setFocused(true);
                        languageChoice.setFocused(false);
                        invalidateAll();
                        return;
                    }
                    // Within the text fields, Down moves from host to port, and from port it wraps
                    // to the color list's first item.
                    if (hostField.focused) {
                        portField.setFocused(true);
                        hostField.setFocused(false);
                        return;
                    }
                    if (portField.focused) {
                        selectButton.setText(languageStrings[15]);
                        showOverlay(selectButton);
                        colorChoice.setFocused(true);
                        colorChoice.setSelectedIndex(0);
                        portField.setFocused(false);
                        invalidateAll();
                        return;
                    }
                    break;

                case -1: // '\uFFFF' Up
                    // Up mirrors Down: from a list's first item, focus moves to the previous
                    // widget and lands on its last item, and from color it wraps to the port
                    // field.
                    if (colorChoice.focused && colorChoice.selectedIndex == 0) {
                        selectButton.setText(languageStrings[16]);
                        showOverlay(selectButton);
                        portField.setFocused(true);
                        colorChoice.setFocused(false);
                        return;
                    }
                    if (effectChoice.focused && effectChoice.selectedIndex == 0) {
                        colorChoice.setFocused(true);
                        colorChoice.setSelectedIndex(colorChoice.getItemCount() - 1);
                        effectChoice.setFocused(false);
                        return;
                    }
                    if (languageChoice.focused && languageChoice.selectedIndex == 0) {
                        effectChoice.setFocused(true);
                        effectChoice.setSelectedIndex(effectChoice.getItemCount() - 1);
                        languageChoice.setFocused(false);
                        return;
                    }
                    if (hostField.focused) {
                        selectButton.setText(languageStrings[15]);
                        showOverlay(selectButton);
                        languageChoice.setFocused(true);
                        languageChoice.setSelectedIndex(languageChoice.getItemCount() - 1);
                        hostField.setFocused(false);
                        invalidateAll();
                        return;
                    }
                    if (portField.focused) {
                        hostField.setFocused(true);
                        portField.setFocused(false);
                        return;
                    }
                    break;
            }
        }
        // Dispatch for keys the switch did not consume, including positive key codes. Text fields
        // receive them through onKeyRepeat even on a first press.
        if (colorChoice.focused) {
            colorChoice.handleKey(keyCode);
        } else if (effectChoice.focused) {
            effectChoice.handleKey(keyCode);
        } else if (hostField.focused) {
            hostField.onKeyRepeat(keyCode);
        } else if (portField.focused) {
            portField.onKeyRepeat(keyCode);
        } else if (languageChoice.focused) {
            languageChoice.handleKey(keyCode);
        }
        invalidateAll();
    }
    
    public final synchronized void keyRepeated(int keyCode) {
        // Held up and down jump focus straight between widgets in the cycle color, effect, host,
        // port. The language list is not in this cycle, and selections and the Select caption are
        // left unchanged.
        if (keyCode == -1) {
            if (colorChoice.focused) {
                portField.setFocused(true);
                colorChoice.setFocused(false);
                return;
            }
            if (effectChoice.focused) {
                colorChoice.setFocused(true);
                effectChoice.setFocused(false);
                return;
            }
            if (hostField.focused) {
                effectChoice.setFocused(true);
                hostField.setFocused(false);
                return;
            }
            if (portField.focused) {
                hostField.setFocused(true);
                portField.setFocused(false);
                return;
            }
        } else if (keyCode == -2) {
            if (colorChoice.focused) {
                effectChoice.setFocused(true);
                colorChoice.setFocused(false);
                return;
            }
            if (effectChoice.focused) {
                hostField.setFocused(true);
                effectChoice.setFocused(false);
                return;
            }
            if (hostField.focused) {
                portField.setFocused(true);
                hostField.setFocused(false);
                return;
            }
            if (portField.focused) {
                colorChoice.setFocused(true);
                portField.setFocused(false);
                return;
            }
        } else if (keyCode == -8) {
            if (hostField.focused) {
                hostField.setText("");
                return;
            }
            if (portField.focused) {
                portField.setText("");
                return;
            }
        } else if (keyCode == -3) {
            if (hostField.focused) {
                hostField.resetCaret();
                return;
            }
            if (portField.focused) {
                portField.resetCaret();
                return;
            }
        } else if (keyCode == -4) {
            if (hostField.focused) {
                hostField.reflow();
                return;
            }
            if (portField.focused) {
                portField.reflow();
            }
        }
    }
    
    /**
     * Receives events raised by child widgets; only the three choice lists are handled here.
     */
    public final void onWidgetEvent(Widget widget, int actionId, boolean isKeyPress) {
        if (widget == colorChoice) {
            // Negative ids from the color list are ignored. A non-negative id is the theme index;
            // it is applied at once, then applyColors lets the widgets pick up the new colors.
            if (actionId >= 0) {
                ThemedCanvas.applyTheme(actionId);
                applyColors();
                invalidateAll();
                return;
            }
        } else if (widget == effectChoice) {
            // Id 0 turns the background image on, and any other id turns it off.
            ThemedCanvas.setUseBackgroundImage(actionId == 0);
            invalidateAll();
            return;
        } else if (widget == languageChoice) {
            // Relabels the screen at once; in this screen, app.lang is set only by saveSettings.
            applyLanguage(actionId);
            invalidateAll();
        }
    }
    
    public final void applyLanguage(int langId) {
        if (langId == 0) {
            // Takes the second '#'-separated section of the language table and splits it on '|',
            // so "x#A|B" gives {"A","B"}. The result must hold at least 17 entries, since indices
            // up to 16 are read here and by navigation.
            languageStrings = super.app.splitString(super.app.splitString(super.app.Lbl_Eng, "#")[1], "|");
        } else {
            languageStrings = super.app.splitString(super.app.splitString(super.app.Lbl_Vie, "#")[1], "|");
        }
        // Entries map in widget order: 0 title, 1 to 6 color label and items, 7 to 9 effect, 10 to
        // 12 language, 13 and 14 Cancel and Ok, 15 Select.
        settingsLabel.text = languageStrings[0];
        colorLabel.text = languageStrings[1];
        colorChoice.replaceItem(0, languageStrings[2]);
        colorChoice.replaceItem(1, languageStrings[3]);
        colorChoice.replaceItem(2, languageStrings[4]);
        colorChoice.replaceItem(3, languageStrings[5]);
        colorChoice.replaceItem(4, languageStrings[6]);
        effectLabel.text = languageStrings[7];
        effectChoice.replaceItem(0, languageStrings[8]);
        effectChoice.replaceItem(1, languageStrings[9]);
        languageLabel.text = languageStrings[10];
        languageChoice.replaceItem(0, languageStrings[11]);
        languageChoice.replaceItem(1, languageStrings[12]);
        cancelButton.setText(languageStrings[13]);
        okButton.setText(languageStrings[14]);
        selectButton.setText(languageStrings[15]);
        invalidateAll();
    }
}
