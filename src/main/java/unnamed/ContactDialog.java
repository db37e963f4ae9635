/*
 * Collects a contact name and a group, then passes them to the app's addContact or renameGroup.
 * While a request prompt is up, it instead accepts or rejects the sender of each queued request in
 * turn. Negative key codes drive commands in keyPressed; other keys go to whichever of the list,
 * name field or group field holds focus, and keyReleased and keyRepeated follow the same focus
 * flags. The widgets are registered with the inherited ThemedCanvas once, in initComponents, and
 * later changes only flip their visible and focused flags and request repaints. The shared
 * app.symbolDialog is registered here too and reports back through onWidgetEvent.
 */
package unnamed;

import BradaNix.MobileChatMain;

/**
 * Dialog for adding a contact (mode 5) or renaming a group (mode 6). It also walks through queued
 * contact requests while app.requestPromptShown is set. Which widget receives keys is tracked
 * through each widget's focused flag, and `focused` points at the one holding focus.
 */
public final class ContactDialog extends ThemedCanvas {
    /**
     * Holds the two caption labels, whose texts come from arrContact[5] and arrContact[6].
     */
    private BoxLayout commandBar;
    private ScrollingText headerLabel;
    public ArrowSelector groupSelector;
    private ScrollingText hintLabel;
    public EditField nameField;
    private ScrollingText leftLabel;
    public ScrollingText rightLabel;
    public ScrollingText messageLabel;
    /**
     * Form mode given to loadGroups. Compared with CAddContactForm and CRenameGroupForm, it
     * decides what a confirm does and whether a list change copies a name into nameField.
     */
    private byte mode;
    /**
     * Request taken from app.queue by nextRequest, or null before the first one and once the queue
     * is found empty. Its to field chooses between the add prompt and the removal notice.
     */
    public Message currentRequest = null;
    public EditField groupField;
    /**
     * True only while a removal notice (a request whose to is null) is displayed. It makes the
     * vertical keys scroll messageLabel and blocks the -5 group toggle.
     */
    public boolean showingRequest = false;
    /**
     * Widget that onWidgetEvent takes focus away from while the symbol picker is open, and gives
     * focus back to afterwards.
     */
    private Widget focused;

    public ContactDialog(MobileChatMain owner) {
        // Must be set before initComponents, which reads app.arrContact and app.symbolDialog; the
        // ThemedCanvas constructor leaves app null.
        this.app = owner;
        initComponents();
    }

    /**
     * Modes 5 and 6 pick which arrContact strings fill the group field, name field and header. Any
     * other mode keeps the previous texts. In every case the group list is rebuilt, and focus ends
     * on an emptied nameField.
     */
    public final void loadGroups(byte mode, ItemGroup[] groups) {
        if (mode == MobileChatMain.CAddContactForm) {
            this.groupField.setTitle(this.app.arrContact[0]);
            this.nameField.setTitle(this.app.arrContact[1]);
            this.headerLabel.setText(this.app.arrContact[0]);
        } else if (mode == MobileChatMain.CRenameGroupForm) {
            this.groupField.setTitle(this.app.arrContact[2]);
            this.nameField.setTitle(this.app.arrContact[3]);
            this.headerLabel.setText(this.app.arrContact[2]);
        }
        this.mode = mode;
        int count = groups.length;
        // Cleared before refilling, so repeated calls do not pile up items from earlier group
        // arrays.
        this.groupSelector.clear();
        for (int i = 0; i < count; i++) {
            this.groupSelector.addItem(groups[i].name);
        }
        // An empty group array still leaves one placeholder item, so a confirm always has a list
        // item to read as the group name.
        if (count == 0) {
            this.groupSelector.addItem(this.app.arrContact[4]);
        }
        // Focus always starts on the name field, so typed keys go there first. In rename mode the
        // name stays empty until a list change copies a group name in.
        this.groupSelector.setFocused(false);
        this.nameField.setText("");
        this.nameField.setFocused(true);
        this.focused = this.nameField;
    }

    /**
     * The order of addComponent calls fixes each widget's slot and paint order. Mode 3 stacks from
     * the bottom upward in add order, so commandBar sits lowest, then nameField, the list and the
     * header. messageLabel (mode 4) takes the space left above them.
     */
    private void initComponents() {
        this.commandBar = new BoxLayout(this, super.width, 23);
        // Margins run left, right, top, bottom, so this reserves 8 pixels above the bar; bottom
        // stacking subtracts that gap from the space left.
        this.commandBar.setMargins(0, 0, 8, 0);
        this.headerLabel = new ScrollingText(this);
        this.groupSelector = new ArrowSelector(this);
        this.hintLabel = new ScrollingText(this);
        this.hintLabel.setMargins(0, 0, 2, 0);
        this.nameField = new EditField(this, "", null, 0, 0, (byte) 0, false, false);
        this.nameField.inputMethod = 0;
        this.groupField = new EditField(this, "", null, 0, 0, (byte) 0, false, false);
        this.groupField.inputMethod = 0;
        // Hidden at first, so the list is the group input the user sees until -5 swaps them.
        this.groupField.visible = false;
        this.leftLabel = new ScrollingText(this, this.app.arrContact[5]);
        this.rightLabel = new ScrollingText(this, this.app.arrContact[6]);
        this.rightLabel.setAlignment((byte) 0);
        this.messageLabel = new ScrollingText(this, " ", 0, 0);
        this.messageLabel.setMargins(2, 2, 2, 2);
        this.messageLabel.setFont(0, 1, 0);
        this.messageLabel.setWrapped(true);
        this.messageLabel.setAlignment((byte) 1);
        // Starts hidden; the duplicate-name error and nextRequest's prompts make it visible.
        this.messageLabel.visible = false;
        this.commandBar.addChild(this.rightLabel, (byte) 1);
        this.commandBar.addChild(this.leftLabel, (byte) 4);
        addComponent(this.commandBar, (byte) 3);
        addComponent(this.nameField, (byte) 3);
        addComponent(this.groupSelector, (byte) 3);
        addComponent(this.headerLabel, (byte) 3);
        addComponent(this.messageLabel, (byte) 4);
        // Mode 5 anchors groupField to the bottom of the whole canvas without taking space. The -5
        // key later moves it onto the header's y.
        addComponent(this.groupField, (byte) 5);
        // addComponent overwrites symbolDialog.slot with this canvas's index, and onWidgetEvent
        // later passes that index to markDirty to repaint the picker.
        addComponent(this.app.symbolDialog, (byte) 5);
        // Copies the static theme colors as they are at construction. A later applyTheme does not
        // recolor these labels, because this private method runs only here.
        applyLabelColors();
    }

    private void applyLabelColors() {
        this.leftLabel.setColor(ThemedCanvas.colorSubtext);
        this.rightLabel.setColor(ThemedCanvas.colorSubtext);
        this.groupSelector.setColorScheme(this.app.nthemes);
    }

    /**
     * Selects the item. In rename mode it also copies that group's name into nameField so the user
     * edits the current name; in other modes the typed name is left alone.
     */
    public final void onItemChanged(int index) {
        this.groupSelector.select(index);
        if (this.mode == MobileChatMain.CRenameGroupForm) {
            this.nameField.setText(this.groupSelector.getItem(index));
        }
    }

    /**
     * Linear scan over every item of every session group, comparing names exactly with equals.
     * Returns on the first match, and false when there are no groups or no items.
     */
    private boolean isKnownContact(String name) {
        for (ItemGroup group : this.app.session.groups) {
            int count = group.size();
            for (int i = 0; i < count; i++) {
                if (name.equals(group.getItem(i).name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Synchronized like keyReleased and keyRepeated, so key handling does not interleave.
     * keyRepeated re-enters it on the same lock, which Java allows.
     */
    @Override
    public final synchronized void keyPressed(int keyCode) {
        // While the symbol picker is open it receives every key. messageLabel is hidden whatever
        // it shows, and the key goes no further.
        if (this.app.symbolDialog.visible) {
            if (this.messageLabel.visible) {
                this.messageLabel.visible = false;
            }
            this.app.symbolDialog.handleKey(keyCode);
            return;
        }
        // Any key hides an error message, but a request prompt (app.requestPromptShown) stays shown.
        if (this.messageLabel.visible && !this.app.requestPromptShown) {
            this.messageLabel.visible = false;
            invalidateAll();
        }
        // Every case below returns, so only negative codes without a case reach the focused-widget
        // dispatch at the end.
        if (keyCode < 0) {
            switch (keyCode) {
                // Swaps between picking an existing group from the list and typing a new one in
                // groupField. This only happens outside request display, outside rename mode, and
                // only when the list or group field holds focus.
                case -5:
                    if (!this.showingRequest && this.mode != 6 &&
                        (this.groupSelector.focused || this.groupField.focused)) {
                        // Flipping both flags keeps exactly one of list and group field visible:
                        // they start opposite, and nextRequest resets them as a pair.
                        this.groupSelector.visible = !this.groupSelector.visible;
                        this.groupField.visible = !this.groupField.visible;
                        if (this.groupField.visible) {
                            this.focused = this.groupField;
                            this.groupField.y = this.headerLabel.y;
                            // Requests a paint of just the group field instead of a full redraw.
                            showOverlay(this.groupField);
                        }
                        if (this.groupSelector.visible) {
                            this.groupSelector.setFocused(true);
                            this.focused = this.groupSelector;
                            this.groupField.setFocused(false);
                            return;
                        }
                        this.groupSelector.setFocused(false);
                        this.groupField.setFocused(true);
                        this.focused = this.groupField;
                        return;
                    }
                    return;
                // Toggles focus between nameField and whichever of list or group field is visible.
                // While a request prompt is shown, these keys scroll the prompt instead.
                case -2:
                case -1:
                    if (!this.showingRequest) {
                        if (this.groupSelector.visible) {
                            // The name field takes the opposite of the list's new flag, so exactly
                            // one holds focus. For example, if the list was focused before, the
                            // name field is focused after.
                            this.groupSelector.setFocused(!this.groupSelector.focused);
                            this.nameField.setFocused(!this.groupSelector.focused);
                        } else {
                            this.groupField.setFocused(!this.groupField.focused);
                            this.nameField.setFocused(!this.groupField.focused);
                        }
                        if (this.groupSelector.focused) {
                            this.focused = this.groupSelector;
                        } else if (this.nameField.focused) {
                            this.focused = this.nameField;
                        }
                    } else {
                        // scrollUp and scrollDown report whether the text moved, and only then is
                        // the label queued as an overlay ahead of the full invalidate below.
                        if (keyCode == -1 && this.messageLabel.scrollUp()) {
                            showOverlay(this.messageLabel);
                        }
                        if (keyCode == -2 && this.messageLabel.scrollDown()) {
                            showOverlay(this.messageLabel);
                        }
                    }
                    invalidateAll();
                    return;
                case -6:
                    if (!this.app.requestPromptShown) {
                        // The duplicate check runs only when adding. The error reads the name
                        // followed by arrContact[7], and returning keeps the dialog open so the
                        // name can be changed.
                        if (this.mode == MobileChatMain.CAddContactForm && isKnownContact(this.nameField.getText())) {
                            this.messageLabel.setText(this.nameField.getText() + this.app.arrContact[7]);
                            this.messageLabel.visible = true;
                            invalidateAll();
                            return;
                        }
                        String groupName;
                        // The group name is the selected group while the list is visible, otherwise
                        // the typed text.
                        if (this.groupSelector.visible) {
                            groupName = this.groupSelector.getItem(this.groupSelector.selectedIndex);
                        } else {
                            groupName = this.groupField.getText();
                        }
                        if (this.mode == MobileChatMain.CAddContactForm) {
                            this.app.addContact(this.nameField.getText(), groupName);
                        } else if (this.mode == MobileChatMain.CRenameGroupForm) {
                            // Rename passes the selected group's current name as the old name and
                            // nameField's text as the new one.
                            this.app.renameGroup(this.groupSelector.getItem(this.groupSelector.selectedIndex),
                                this.nameField.getText());
                        }
                    } else {
                        // currentRequest is non-null here, because app.requestPromptShown is only
                        // handled after nextRequest has taken a request. A null `to` removes the
                        // sender, while a non-null `to` adds the sender unless already known.
                        if (this.currentRequest.to == null) {
                            this.app.removeContact(this.currentRequest.getFrom(),
                                this.app.buddiesForm.groupOf(this.currentRequest.getFrom()));
                        } else {
                            String groupName;
                            if (this.groupSelector.visible) {
                                groupName = this.groupSelector.getItem(this.groupSelector.selectedIndex);
                            } else {
                                groupName = this.groupField.getText();
                            }
                            // An already-known sender is not added again, yet the request still
                            // counts as handled.
                            if (!isKnownContact(this.nameField.getText())) {
                                this.app.addContact(this.nameField.getText(), groupName);
                            }
                        }
                        // Each confirm handles one request. With more queued, the next prompt
                        // replaces this one and the dialog stays open; otherwise request mode ends
                        // and the buddies form is shown.
                        if (this.app.queue.isEmpty()) {
                            this.showingRequest = false;
                            this.app.requestPromptShown = false;
                            this.app.switchBuddiesForm();
                        } else {
                            this.showingRequest = false;
                            nextRequest();
                            return;
                        }
                    }
                    // falls through: the cancel handling below closes the dialog
                case -7: {
                    // Reject during a prompt: the sender is removed when nameField's text is a
                    // known contact, and a rejection with a fixed reason string is sent to
                    // currentRequest's sender.
                    if (this.app.requestPromptShown) {
                        this.showingRequest = false;
                        if (isKnownContact(this.nameField.getText())) {
                            this.app.removeContact(this.currentRequest.getFrom(),
                                this.app.buddiesForm.groupOf(this.currentRequest.getFrom()));
                        }
                        this.app.sendRejectcontact(this.currentRequest.getFrom(), "Tu choi");
                        // As with confirm, a queued request is shown next. Only an empty queue
                        // ends request mode and returns to the buddies form.
                        if (!this.app.queue.isEmpty()) {
                            nextRequest();
                            return;
                        }
                        this.app.requestPromptShown = false;
                        this.app.switchBuddiesForm();
                        return;
                    }
                    // Reached by a plain cancel, and by the end of a non-request confirm.
                    this.app.requestPromptShown = false;
                    this.app.switchBuddiesForm();
                    return;
                }
            }
        }
        // Character keys and unhandled negative codes go to the single focused input, checked in
        // list, name, group field order.
        if (this.groupSelector.focused) {
            this.groupSelector.navigate(keyCode);
            return;
        }
        if (this.nameField.focused) {
            this.nameField.onKey(keyCode);
            return;
        }
        if (this.groupField.focused) {
            this.groupField.onKey(keyCode);
        }
    }

    /**
     * Takes focus off all three inputs. The dispatch at the end of keyPressed checks only those
     * inputs, so character keys are ignored while the label holds focus.
     */
    public final void focusMessageLabel() {
        this.messageLabel.setFocused(true);
        this.focused = this.messageLabel;
        this.groupField.setFocused(false);
        this.nameField.setFocused(false);
        this.groupSelector.setFocused(false);
        invalidateAll();
    }

    /**
     * Takes the next request and shows its prompt; the label is made visible before the queue is
     * checked. A non-null to gets an add prompt, with nameField prefilled with the sender and
     * focus left alone so a group can be picked. A null to gets a removal notice with a leading
     * asterisk, focus on the label, and the list showing the sender's group. Example: sender x
     * with an empty body gives x followed by arrContact[8]; a non-empty body adds a line starting
     * with arrContact[9].
     */
    private void nextRequest() {
        String prompt = null;
        this.messageLabel.needsRefresh = true;
        // A fixed literal color rather than a theme color, so prompts keep it across theme
        // changes.
        this.messageLabel.setColor(16777215);
        this.messageLabel.visible = true;
        if (!this.app.queue.isEmpty()) {
            this.currentRequest = this.app.queue.poll();
            if (this.currentRequest.to != null) {
                if (!this.currentRequest.body.equals("")) {
                    prompt = this.currentRequest.getFrom() + this.app.arrContact[8] + "\n" +
                        this.app.arrContact[9] + this.currentRequest.body;
                } else {
                    prompt = this.currentRequest.getFrom() + this.app.arrContact[8];
                }
                this.messageLabel.setText(prompt);
                this.nameField.setText(this.currentRequest.getFrom());
            } else {
                this.showingRequest = true;
                focusMessageLabel();
                if (!this.currentRequest.body.equals("")) {
                    prompt = "*" + this.currentRequest.getFrom() + this.app.arrContact[10] + "\n" +
                        this.app.arrContact[9] + this.currentRequest.body + "\n \n" +
                        this.app.arrContact[11] + this.currentRequest.getFrom() + this.app.arrContact[12];
                } else {
                    prompt = "*" + this.currentRequest.getFrom() + this.app.arrContact[10] + "\n \n " +
                        this.app.arrContact[11] + this.currentRequest.getFrom() + this.app.arrContact[12];
                }
                this.messageLabel.setText(prompt);
                this.groupField.visible = false;
                this.groupSelector.visible = true;
                this.groupSelector.select(this.app.buddiesForm.groupIndexOf(this.currentRequest.getFrom()));
            }
            invalidateAll();
        } else {
            this.currentRequest = null;
        }
    }

    /**
     * Key releases go only to a focused text field; the list and messageLabel ignore them.
     */
    @Override
    public final synchronized void keyReleased(int keyCode) {
        if (this.nameField.focused) {
            this.nameField.onKeyUp(keyCode);
        } else if (this.groupField.focused) {
            this.groupField.onKeyUp(keyCode);
        }
    }

    /**
     * For a focused text field, a held -8 clears all the text when the caret is at the end and
     * otherwise counts as one more press. Held -3 and -4 call resetCursor and updateView, and
     * other negative codes go to onKeyDown. With neither field focused, a held negative code
     * repeats the press, for example to keep scrolling a prompt.
     */
    @Override
    public final synchronized void keyRepeated(int keyCode) {
        if (keyCode < 0) {
            if (this.groupField.focused) {
                if (keyCode == -8) {
                    if (this.groupField.isCaretAtEnd()) {
                        this.groupField.setText("");
                    } else {
                        keyPressed(keyCode);
                    }
                } else if (keyCode == -3) {
                    this.groupField.resetCursor();
                } else if (keyCode == -4) {
                    this.groupField.updateView();
                } else {
                    this.groupField.onKeyDown(keyCode);
                }
            } else if (this.nameField.focused) {
                if (keyCode == -8) {
                    if (this.nameField.isCaretAtEnd()) {
                        this.nameField.setText("");
                    } else {
                        keyPressed(keyCode);
                    }
                } else if (keyCode == -3) {
                    this.nameField.resetCursor();
                } else if (keyCode == -4) {
                    this.nameField.updateView();
                } else {
                    this.nameField.onKeyDown(keyCode);
                }
            } else {
                keyPressed(keyCode);
            }
        } else {
            // Held character keys go to onKeyDown of a focused text field; with the list focused
            // they are dropped.
            if (this.nameField.focused) {
                this.nameField.onKeyDown(keyCode);
            } else if (this.groupField.focused) {
                this.groupField.onKeyDown(keyCode);
            }
        }
    }

    /**
     * A nameField event takes focus off the focused widget and hands the shared symbol picker to
     * this canvas through setHost. The picker's own event restores that focus and hides the
     * picker. In rename mode, a list event copies the chosen group's name into nameField.
     */
    @Override
    public final void onWidgetEvent(Widget source, int value, boolean changed) {
        if (source == this.nameField) {
            this.focused.setFocused(false);
            this.app.symbolDialog.setHost(this);
            markDirty(this.app.symbolDialog.slot);
        } else if (source == this.app.symbolDialog) {
            this.focused.setFocused(true);
            this.app.symbolDialog.visible = false;
            // A negative value inserts nothing; otherwise the value goes into nameField as one
            // character, and changed asks for a full redraw.
            if (value >= 0) {
                this.nameField.insertChar((char) value);
            }
            if (changed) {
                invalidateAll();
            }
        } else if (source == this.groupSelector && this.mode == MobileChatMain.CRenameGroupForm) {
            this.nameField.setText(this.groupSelector.getItem(value));
        }
    }
}
