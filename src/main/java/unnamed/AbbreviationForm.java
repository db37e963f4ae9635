/*
 * Edits the app's abbreviation table, a flat array app._standFor in which position 2*i holds a key
 * and 2*i+1 holds its replacement. loadAbbreviations turns the filled pairs into the preview text
 * and sets entryCount. keyPressed then does one of three things, depending on whether the Replace
 * field, the With field or the preview has focus: it types into a field, browses stored pairs into
 * the fields, or scrolls the preview. Save and menu commands go through the shared confirm dialog
 * and menu list, and the request is kept in pendingAction until onWidgetEvent gets the answer.
 * Each accepted change ends in resetEditor, which reloads the preview from the array.
 */
package unnamed;

import BradaNix.MobileChatMain;

public final class AbbreviationForm extends ThemedCanvas {

    
    /**
     * The app is assigned first because buildLayout reads app._standFor, app.menuList and
     * app.confirmDialog.
     */
    public AbbreviationForm(MobileChatMain app) {
        // Initialize the superclass fields
        super.app=app;
        // Build the widgets
        buildLayout();
    }

    /**
     * Key text and its replacement; both must be non-empty for key -7 to save, and browsing fills
     * them from the pair at currentIndex.
     */
    public EditField replaceField;
    public EditField withField;
    private ScrollingText previewItem;

    /**
     * Preview text, one "key -> value" line per filled pair, rebuilt by loadAbbreviations.
     */
    private String abbreviationText = "";

    // Action waiting for the confirm dialog's answer
    private int pendingAction = -1;
    /**
     * Values for pendingAction; onWidgetEvent acts on actionConfirmNew, actionConfirmReplace,
     * actionDelete and actionClearAll, while actionDuplicate is set without opening the dialog.
     */
    private final int actionDuplicate = 0;
    private final int actionConfirmNew = 1;
    private final int actionConfirmReplace = 2;
    private final int actionDelete = 4;
    private final int actionClearAll = 5;
    /**
     * Last return of app.addAbbre: -2 marks a duplicate, -1 a new key, and any other value is
     * later passed to app.replace as the position of the entry to overwrite.
     */
    private int addResult = 0;
    /**
     * Browsing position, from 0 to entryCount inclusive; the value entryCount is a blank slot that
     * clears both fields.
     */
    private int currentIndex = 0;
    /**
     * Number of leading filled pairs, counted up to the first null or "null" key.
     */
    private int entryCount = 0;

    public ScrollingText menuButton;
    public ScrollingText saveButton;
    private BoxLayout commandBar;

    /**
     * Widget that regains focus when the menu closes; it is one of the two fields or, after focus
     * cycling, the preview.
     */
    private Widget activeField;

    private void buildLayout() {
        // BoxLayout object to hold menu and save commands
        commandBar = new BoxLayout(this, width, 23);
        commandBar.setMargins(0, 0, 8, 0);

        replaceField = new EditField(this, "Replace:", null, 0, 0, (byte) 0, false, false);
        replaceField.inputMethod = 0;
        withField = new EditField(this, "With:", null, 0, 0, (byte) 0, false, false);
        withField.inputMethod = 0;

        replaceField.setFocused(true);
        activeField = replaceField;
        
        menuButton = new ScrollingText(this, "Menu");
        saveButton = new ScrollingText(this, "Save");
        saveButton.setAlignment((byte) 0);

        // Must run before the preview is built, since the preview's constructor takes
        // abbreviationText.
        loadAbbreviations();

        // Text area listing the abbreviations
        previewItem = new ScrollingText(this, abbreviationText, 0, 0);
        previewItem.setMargins(2, 2, 2, 2);
        previewItem.setWrapped(true);
        previewItem.setAlignment((byte) 1);

        // Add the save button and menu button to the BoxLayout
        commandBar.addChild(saveButton, (byte)1);
        commandBar.addChild(menuButton, (byte)4);

        addComponent(commandBar, (byte) 3);

        addComponent(withField, (byte) 3);
        addComponent(replaceField, (byte) 3);

        addComponent(previewItem, (byte) 4); // Lists the abbreviations

        // The menu list and confirm dialog belong to the app and are added to other forms as well;
        // this canvas only adds them.
        addComponent(app.menuList, (byte) 5);
        addComponent(app.confirmDialog, (byte) 5);

        // Set colors for the elements
        applyColors();
    }

    private void applyColors() {
        // Set the color for Save and Menu buttons
        menuButton.setColor(colorSubtext);
        saveButton.setColor(colorSubtext);

        // Set the text color for the abbreviation list
        previewItem.setColor(colorHighlight);
    }

    private void loadAbbreviations() {
        abbreviationText = "";
        String str = null;
        // Each pair takes two slots, so an array of 10 strings gives length 5; an odd trailing
        // slot is dropped by the integer division.
        int length = app._standFor.length / 2;
        // With every pair filled no key ends the list, and all pairs count.
        entryCount = length;
        for (int i = 0; i < length; ++i) {
            // A null key or the literal text "null" ends the list, so pairs after the first gap
            // are neither shown nor counted.
            if ((app._standFor[2 * i] == null) || app._standFor[2 * i].equals("null")) {
                entryCount = i;
                break;
            }
            str = app._standFor[2 * i] + " -> " + app._standFor[2 * i + 1];
            // Only the last possible pair omits the newline; with length 5 and a gap at pair 3,
            // the text still ends with a newline after pair 2.
            if (i < length - 1) {
                str = str + "\n";
            }
            abbreviationText += str;
        }
    }

    /**
     * Open overlays take every key first, the confirm dialog before the menu, and nothing else
     * runs while one is visible.
     */
    public final synchronized void keyPressed(final int keyCode) {
        if (app.confirmDialog.visible) {
            app.confirmDialog.handleKey(keyCode);
            return;
        } else if (app.menuList.visible) {
            app.menuList.handleKey(keyCode);
            return;
        }

    if (keyCode < 0) { // Handle special keys
        switch (keyCode) {
            case -7:
                // Save the entry
                previewItem.needsRefresh=false;
                replaceField.setFocused(true);
                activeField = replaceField;
                withField.setFocused(false);
                // With either field empty the key does nothing more, and addResult keeps the value
                // from the last attempt.
                if(!replaceField.getText().equals("")&&!withField.getText().equals(""))
                {
                    // addAbbre is called before any confirmation, and its return decides which
                    // question, if any, is asked.
                    addResult=app.addAbbre(replaceField.getText(),withField.getText());
                if (addResult == -2) // Duplicate
                    {
                        // A duplicate opens no dialog; the editor is simply reset.
                        pendingAction = actionDuplicate;
                        resetEditor();
                    } else if (addResult == -1) // New entry
                    {
                        pendingAction = actionConfirmNew;
                        app.confirmDialog.show(this, app.arrMacro[8], (byte) 0, height);
                        app.confirmDialog.leftLabel = app.arrMacro[12];
                        app.confirmDialog.rightLabel = app.arrMacro[13];
                        showOverlay(app.confirmDialog);
                    } else // Replace existing entry
                    {
                        pendingAction = actionConfirmReplace;
                        app.confirmDialog.show(this, app.arrMacro[9], (byte) 0, height);
                        app.confirmDialog.leftLabel = app.arrMacro[12];
                        app.confirmDialog.rightLabel = app.arrMacro[13];
                        showOverlay(app.confirmDialog);
                    }
                }
                // Returning here keeps key -7 from also reaching the focused field's onKey below.
                return;
            case -6:
                // Open the menu
                activeField.setFocused(false);
                // The menu is laid out for four items, and their order matches event codes 0 to 3
                // in onWidgetEvent.
                app.menuList.layout(this, 4, true, height);
                app.menuList.reset(true);
                app.menuList.addItem((String)app.arrMacro[4]);
                app.menuList.addItem((String)app.arrMacro[5]);
                app.menuList.addItem((String)app.arrMacro[6]);
                app.menuList.addItem((String)app.arrMacro[7]);
                showOverlay(app.menuList);
                return;
            case -2:
                // Scroll down the list
                if(previewItem.needsRefresh)
                {
                if (previewItem.scrollDown()) {
                
                    showOverlay(previewItem);
                }
                }
                else
                {
                    // Browsing wraps through entryCount + 1 positions: with entryCount 3, pressing
                    // down at 2 gives 3 and clears both fields, and the next press passes 3 and
                    // wraps to 0.
                    currentIndex++;
                    if(currentIndex> entryCount)
                    {
                        
                        currentIndex=0;
                    }
                    if(currentIndex==entryCount)
                    {
                        replaceField.setText("");
                        withField.setText("");
                        // break leaves only the switch, so the key still reaches the focused field
                        // below.
                        break;
                    }
                    replaceField.setText(app._standFor[2*currentIndex]);
                    
                    withField.setText(app._standFor[2*currentIndex+1]);
                }
                break;
            case -1:
                // Scroll up the list
                if(previewItem.needsRefresh){
                if (previewItem.scrollUp()) {
                    
                    showOverlay(previewItem);
                }
                }
                else
                {
                    // Mirror of the down case: from 0 the index wraps to entryCount, the blank
                    // slot, and one more press shows the last pair.
                    currentIndex--;
                    if(currentIndex< 0)
                    {
                        
                        currentIndex=entryCount;
                        
                    }
                    if(currentIndex==entryCount)
                    {
                        replaceField.setText("");
                        withField.setText("");
                        break;
                    }
                    replaceField.setText(app._standFor[2*currentIndex]);
                    
                    withField.setText(app._standFor[2*currentIndex+1]);
                }
                break;
                case -5:
                    // Cycle focus between the fields and the list
                    if (previewItem.needsRefresh) {
                        previewItem.needsRefresh=false;
                        replaceField.setFocused(true);
                        activeField=replaceField;
                        withField.setFocused(false);
                    } else if (replaceField.focused) {
                        previewItem.needsRefresh=false;
                        replaceField.setFocused(false);
                        withField.setFocused(true);
                        activeField=withField;
                    } else if (withField.focused) {
                        previewItem.needsRefresh=true;
                        activeField=previewItem;
                        replaceField.setFocused(false);
                        withField.setFocused(false);
                    }
                    // Several widgets change focus at once, so the whole canvas is repainted.
                    invalidateAll();
                    break;
            
        }}
        // Handle text input
        if (withField.focused) {
            withField.onKey(keyCode);
        } else if (replaceField.focused) {
            replaceField.onKey(keyCode);
        }
    }

    

    /**
     * Reloads the list and clears the fields.
     */
    private void resetEditor() {
        // Reloading keeps the preview text and entryCount in step with app._standFor. currentIndex
        // is left as it is, unless the list has shrunk below it.
        loadAbbreviations();
        if (currentIndex > entryCount) {
            currentIndex = entryCount;
        }
        replaceField.setText("");
        withField.setText("");
        replaceField.setFocused(true);
        activeField=replaceField;
        
        withField.setFocused(false);
        // The preview gets the reloaded text and is shown again; without this it would keep
        // listing the old pairs.
        previewItem.setText(abbreviationText);
        showOverlay(previewItem);
    }

    /**
     * Handles events from different components
     */
    @Override
    public final void onWidgetEvent(final Widget widget, final int keyCode, final boolean isLongPress) {
        // Any answer closes the dialog, but only event code 1 carries out the pending action;
        // pendingAction is cleared afterwards either way.
        if (widget == app.confirmDialog) {
            app.confirmDialog.visible = false;
            switch (keyCode) {
                case 1:
                    if (pendingAction == actionConfirmNew) {
                        // New entry
                        app.clearLastPos();
                        app.addAbbre(replaceField.getText(),withField.getText());
                        
                        resetEditor();
                    } else if (pendingAction == actionConfirmReplace) {
                        // Replace existing entry
                        app.replace(addResult, withField.getText());
                        resetEditor();
                    } else if (pendingAction == actionClearAll) {
                        // Clear all abbreviations
                        app.clearAll();
                        resetEditor();
                    } else if (pendingAction == actionDelete) {
                        // Delete selected abbreviation
                        app.delete1(2*currentIndex);
                        resetEditor();
                    }
                    break;
            }
            pendingAction = -1;
            invalidateAll();
        } else if (widget == app.menuList) {
            // Focus returns to the widget that had it when the menu opened, before the chosen item
            // runs.
            activeField.setFocused(true);
            app.menuList.visible = false;
            switch (keyCode) {
                case 0: // Save and leave the form
                    // app.logincall records whether this form was opened from the login menu,
                    // which sets it before switching here; it is cleared on the way back.
                    app.updateSt4Word();
                    if (!app.logincall) {
                        app.switchCurrentForm();
                    } else {
                        app.logincall = false;
                        app.switchLoginForm();
                    }
                    break;
                case 1: // Delete (abbreviation)
                    // Delete only asks when the Replace text is non-empty and still equals the key
                    // at currentIndex, that is, when the shown pair came from browsing and its key
                    // was not edited.
                    if (!replaceField.getText().equals("") && replaceField.getText().equals(app._standFor[2 * currentIndex])) {
                        pendingAction = actionDelete;
                        app.confirmDialog.show(this, app.arrMacro[10], (byte) 0, height);
                        app.confirmDialog.leftLabel = app.arrMacro[12];
                        app.confirmDialog.rightLabel = app.arrMacro[13];
                        showOverlay(app.confirmDialog);
                    }
                    break;
                case 2: // Clear all (abbreviations)
                    pendingAction = actionClearAll;
                    app.confirmDialog.show(this, app.arrMacro[11], (byte) 0, height);
                    app.confirmDialog.leftLabel = app.arrMacro[12];
                    app.confirmDialog.rightLabel = app.arrMacro[13];
                    showOverlay(app.confirmDialog);
                    break;
                case 3: // Information
                    app.switchInforForm(2);
                    break;
                case -1:
                    if (isLongPress) {
                        invalidateAll();
                    }
                    break;
            }
            invalidateAll();
        } else {
            if (isLongPress) {
                invalidateAll();
            }
        }
    }

    @Override
    public final synchronized void keyReleased(final int keyCode) {
        // Ignore key releases if the menu is visible
        if (!app.menuList.visible) // visible
        {
            // Release events go only to the focused field; with the preview focused they are
            // dropped.
            if (replaceField.focused) {
                replaceField.onKeyUp(keyCode);
            } else if (withField.focused) {
                withField.onKeyUp(keyCode);
            }
        }
    }

    @Override
    public final synchronized void keyRepeated(final int keyCode) {
        if (keyCode < 0) // action or soft key
        {
            if (replaceField.focused) {
                // A held -8 with the caret at the end empties the field at once; otherwise it is
                // handled as a normal press.
                if (keyCode == -8) {
                   if(replaceField.isCaretAtEnd())
                   {
                    replaceField.setText("");
                   }
                   else
                   {
                    keyPressed(keyCode);
                   }
                } else if (keyCode == -3) {
                    replaceField.resetCursor();
                } else if (keyCode == -4) {
                    replaceField.updateView();
                } else {
                    // Other held negative keys go to the field's onKeyDown and, through the check
                    // below, to keyPressed as well.
                    replaceField.onKeyDown(keyCode);
                }
            } else if (withField.focused) {
                if (keyCode == -8) {
                   if(withField.isCaretAtEnd())
                   {
                    withField.setText("");
                   }
                   else
                   {
                    keyPressed(keyCode);
                   }
                } else if (keyCode == -3) {
                    withField.resetCursor();
                } else if (keyCode == -4) {
                    withField.updateView();
                } else {
                    withField.onKeyDown(keyCode);
                }
            }
            // Every repeated negative key but -8, handled above, also passes through keyPressed, so
            // held up/down keep browsing or scrolling.
            if (keyCode != -8)
                keyPressed(keyCode);
        } else // alphabet
        {
            // Held non-negative keys go only to the focused field.
            if (replaceField.focused) {
                replaceField.onKeyDown(keyCode);
            } else if (withField.focused) {
                withField.onKeyDown(keyCode);
            }
        }
    }

}
