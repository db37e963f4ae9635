package unnamed;

import BradaNix.MobileChatMain;

/**
 * Dialog for adding a contact (mode 5) or renaming a group (mode 6). It also walks through queued
 * contact requests while app.temp is set. Which widget receives keys is tracked through each
 * widget's focused flag, and `focused` points at the one holding focus.
 */
public final class ContactDialog extends ThemedCanvas {
    private BoxLayout root;
    private ScrollingText headerLabel;
    public ArrowSelector contactList;
    private ScrollingText hintLabel;
    public EditField nameField;
    private ScrollingText titleLabel;
    public ScrollingText groupLabel;
    public ScrollingText messageLabel;
    private byte mode;
    public Message currentRequest = null;
    public EditField aliasField;
    public boolean showingRequest = false;
    private Widget focused;

    public ContactDialog(MobileChatMain owner) {
        this.app = owner;
        initComponents();
    }

    /**
     * Modes 5 and 6 pick which arrContact strings fill the alias, name and header. Any other mode
     * keeps the previous texts. In every case the group list is rebuilt, and focus ends on an
     * emptied nameField.
     */
    public final void loadGroups(byte mode, ItemGroup[] groups) {
        if (mode == 5) {
            this.aliasField.setTitle(this.app.arrContact[0]);
            this.nameField.setTitle(this.app.arrContact[1]);
            this.headerLabel.setText(this.app.arrContact[0]);
        } else if (mode == 6) {
            this.aliasField.setTitle(this.app.arrContact[2]);
            this.nameField.setTitle(this.app.arrContact[3]);
            this.headerLabel.setText(this.app.arrContact[2]);
        }
        this.mode = mode;
        int count = groups.length;
        this.contactList.clear();
        for (int i = 0; i < count; i++) {
            this.contactList.addItem(groups[i].name);
        }
        // An empty group array still leaves one placeholder item, so a confirm always has a list
        // item to read as the alias.
        if (count == 0) {
            this.contactList.addItem(this.app.arrContact[4]);
        }
        this.contactList.setFocused(false);
        this.nameField.setText("");
        this.nameField.setFocused(true);
        this.focused = this.nameField;
    }

    /**
     * The order of addComponent calls fixes each widget's slot and paint order. Mode 3 stacks from
     * the bottom upward in add order, so root sits lowest, then nameField, the list and the
     * header. messageLabel (mode 4) takes the space left above them.
     */
    private void initComponents() {
        this.root = new BoxLayout(this, super.width, 23);
        this.root.setMargins(0, 0, 8, 0);
        this.headerLabel = new ScrollingText(this);
        this.contactList = new ArrowSelector(this);
        this.hintLabel = new ScrollingText(this);
        this.hintLabel.setMargins(0, 0, 2, 0);
        this.nameField = new EditField(this, "", null, 0, 0, (byte) 0, false, false);
        this.nameField.inputMethod = 0;
        this.aliasField = new EditField(this, "", null, 0, 0, (byte) 0, false, false);
        this.aliasField.inputMethod = 0;
        this.aliasField.visible = false;
        this.titleLabel = new ScrollingText(this, this.app.arrContact[5]);
        this.groupLabel = new ScrollingText(this, this.app.arrContact[6]);
        this.groupLabel.setAlignment((byte) 0);
        this.messageLabel = new ScrollingText(this, " ", 0, 0);
        this.messageLabel.setMargins(2, 2, 2, 2);
        this.messageLabel.setFont(0, 1, 0);
        this.messageLabel.setWrapped(true);
        this.messageLabel.setAlignment((byte) 1);
        this.messageLabel.visible = false;
        this.root.addChild(this.groupLabel, (byte) 1);
        this.root.addChild(this.titleLabel, (byte) 4);
        addComponent(this.root, (byte) 3);
        addComponent(this.nameField, (byte) 3);
        addComponent(this.contactList, (byte) 3);
        addComponent(this.headerLabel, (byte) 3);
        addComponent(this.messageLabel, (byte) 4);
        // Mode 5 anchors aliasField to the bottom of the whole canvas without taking space. The -5
        // key later moves it onto the header's y.
        addComponent(this.aliasField, (byte) 5);
        // The symbol picker is added last so it paints over everything. onWidgetEvent repaints it
        // through its slot.
        addComponent(this.app.symbolDialog, (byte) 5);
        applyLabelColors();
    }

    private void applyLabelColors() {
        this.titleLabel.setColor(ThemedCanvas.colorSubtext);
        this.groupLabel.setColor(ThemedCanvas.colorSubtext);
        this.contactList.setColorScheme(this.app.nthemes);
    }

    /**
     * In rename mode, choosing a group also copies its name into nameField as the starting text.
     */
    public final void onItemChanged(int index) {
        this.contactList.select(index);
        if (this.mode == 6) {
            this.nameField.setText(this.contactList.getItem(index));
        }
    }

    /**
     * Exact, case-sensitive match against every item of every session group. name must not be
     * null.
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

    @Override
    public final synchronized void keyPressed(int keyCode) {
        // While the symbol picker is visible it takes every key, and other handling is skipped.
        if (this.app.symbolDialog.visible) {
            if (this.messageLabel.visible) {
                this.messageLabel.visible = false;
            }
            this.app.symbolDialog.handleKey(keyCode);
            return;
        }
        // Any key hides an error message, but a request prompt (app.temp) stays shown.
        if (this.messageLabel.visible && !this.app.temp) {
            this.messageLabel.visible = false;
            invalidateAll();
        }
        if (keyCode < 0) {
            switch (keyCode) {
                // Swaps between picking an existing group from the list and typing a new one in
                // aliasField. This only happens outside request display, outside rename mode, and
                // only when the list or alias field holds focus.
                case -5:
                    if (!this.showingRequest && this.mode != 6 &&
                        (this.contactList.focused || this.aliasField.focused)) {
                        this.contactList.visible = !this.contactList.visible;
                        this.aliasField.visible = !this.aliasField.visible;
                        if (this.aliasField.visible) {
                            this.focused = this.aliasField;
                            this.aliasField.y = this.headerLabel.y;
                            showOverlay(this.aliasField);
                        }
                        if (this.contactList.visible) {
                            this.contactList.setFocused(true);
                            this.focused = this.contactList;
                            this.aliasField.setFocused(false);
                            return;
                        }
                        this.contactList.setFocused(false);
                        this.aliasField.setFocused(true);
                        this.focused = this.aliasField;
                        return;
                    }
                    return;
                // Toggles focus between nameField and whichever of list or alias field is visible.
                // While a request prompt is shown, these keys scroll the prompt instead.
                case -2:
                case -1:
                    if (!this.showingRequest) {
                        if (this.contactList.visible) {
                            this.contactList.setFocused(!this.contactList.focused);
                            this.nameField.setFocused(!this.contactList.focused);
                        } else {
                            this.aliasField.setFocused(!this.aliasField.focused);
                            this.nameField.setFocused(!this.aliasField.focused);
                        }
                        if (this.contactList.focused) {
                            this.focused = this.contactList;
                        } else if (this.nameField.focused) {
                            this.focused = this.nameField;
                        }
                    } else {
                        if (keyCode == -1 && this.messageLabel.scrollUp()) {
                            showOverlay(this.messageLabel);
                        }
                        if (keyCode == -2 && this.messageLabel.scrollDown()) {
                            showOverlay(this.messageLabel);
                        }
                    }
                    invalidateAll();
                    return;
                // Confirm. Without a pending request, mode 5 refuses a name already in any group
                // and shows a message instead of adding it.
                case -6:
                    if (!this.app.temp) {
                        if (this.mode == 5 && isKnownContact(this.nameField.getText())) {
                            this.messageLabel.setText(this.nameField.getText() + this.app.arrContact[7]);
                            this.messageLabel.visible = true;
                            invalidateAll();
                            return;
                        }
                        String alias;
                        // The alias is the selected group while the list is visible, otherwise the
                        // typed alias text.
                        if (this.contactList.visible) {
                            alias = this.contactList.getItem(this.contactList.selectedIndex);
                        } else {
                            alias = this.aliasField.getText();
                        }
                        if (this.mode == 5) {
                            this.app.addContact(this.nameField.getText(), alias);
                        } else if (this.mode == 6) {
                            this.app.renameGroup(this.contactList.getItem(this.contactList.selectedIndex),
                                this.nameField.getText());
                        }
                    } else {
                        // currentRequest is non-null here, because app.temp is only handled after
                        // nextRequest has taken a request. A null `to` removes the sender, while a
                        // non-null `to` adds the sender unless already known.
                        if (this.currentRequest.to == null) {
                            this.app.removeContact(this.currentRequest.getFrom(),
                                this.app.buddiesForm.groupOf(this.currentRequest.getFrom()));
                        } else {
                            String alias;
                            if (this.contactList.visible) {
                                alias = this.contactList.getItem(this.contactList.selectedIndex);
                            } else {
                                alias = this.aliasField.getText();
                            }
                            if (!isKnownContact(this.nameField.getText())) {
                                this.app.addContact(this.nameField.getText(), alias);
                            }
                        }
                        // With more requests queued, the next one replaces this prompt and the
                        // dialog stays open.
                        if (this.app.queue.isEmpty()) {
                            this.showingRequest = false;
                            this.app.temp = false;
                            this.app.switchBuddiesForm();
                        } else {
                            this.showingRequest = false;
                            nextRequest();
                            return;
                        }
                    }
                    // falls through: the cancel handling below closes the dialog
                case -7: {
                    if (this.app.temp) {
                        this.showingRequest = false;
                        if (isKnownContact(this.nameField.getText())) {
                            this.app.removeContact(this.currentRequest.getFrom(),
                                this.app.buddiesForm.groupOf(this.currentRequest.getFrom()));
                        }
                        this.app.sendRejectcontact(this.currentRequest.getFrom(), "Tu choi");
                        if (!this.app.queue.isEmpty()) {
                            nextRequest();
                            return;
                        }
                        this.app.temp = false;
                        this.app.switchBuddiesForm();
                        return;
                    }
                    this.app.temp = false;
                    this.app.switchBuddiesForm();
                    return;
                }
            }
        }
        // Character keys and unhandled negative codes go to the single focused input, checked in
        // list, name, alias order.
        if (this.contactList.focused) {
            this.contactList.navigate(keyCode);
            return;
        }
        if (this.nameField.focused) {
            this.nameField.onKey(keyCode);
            return;
        }
        if (this.aliasField.focused) {
            this.aliasField.onKey(keyCode);
        }
    }

    /**
     * Clears focus from every input, so keys reach none of them while a request prompt is read.
     */
    public final void focusMessageLabel() {
        this.messageLabel.setFocused(true);
        this.focused = this.messageLabel;
        this.aliasField.setFocused(false);
        this.nameField.setFocused(false);
        this.contactList.setFocused(false);
        invalidateAll();
    }

    /**
     * Takes the head of app.queue. A request with `to` set prefills nameField with the sender. A
     * request with null `to` enters showingRequest mode: the list is forced visible with the
     * sender's group selected. The body line is added only when non-empty, and body must not be
     * null. An empty queue sets currentRequest to null but leaves the label visible.
     */
    private void nextRequest() {
        String prompt = null;
        this.messageLabel.needsRefresh = true;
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
                this.aliasField.visible = false;
                this.contactList.visible = true;
                this.contactList.select(this.app.buddiesForm.groupIndexOf(this.currentRequest.getFrom()));
            }
            invalidateAll();
        } else {
            this.currentRequest = null;
        }
    }

    /**
     * Only the text fields consume key releases.
     */
    @Override
    public final synchronized void keyReleased(int keyCode) {
        if (this.nameField.focused) {
            this.nameField.onKeyUp(keyCode);
        } else if (this.aliasField.focused) {
            this.aliasField.onKeyUp(keyCode);
        }
    }

    /**
     * Holding -8 in a text field clears it at once, and on an already empty field it acts as a
     * single press. With no text field focused, negative repeats are handled as repeated presses.
     */
    @Override
    public final synchronized void keyRepeated(int keyCode) {
        if (keyCode < 0) {
            if (this.aliasField.focused) {
                if (keyCode == -8) {
                    if (this.aliasField.isIdle()) {
                        this.aliasField.setText("");
                    } else {
                        keyPressed(keyCode);
                    }
                } else if (keyCode == -3) {
                    this.aliasField.resetCursor();
                } else if (keyCode == -4) {
                    this.aliasField.updateView();
                } else {
                    this.aliasField.onKeyDown(keyCode);
                }
            } else if (this.nameField.focused) {
                if (keyCode == -8) {
                    if (this.nameField.isIdle()) {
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
            if (this.nameField.focused) {
                this.nameField.onKeyDown(keyCode);
            } else if (this.aliasField.focused) {
                this.aliasField.onKeyDown(keyCode);
            }
        }
    }

    /**
     * An event from nameField opens the symbol picker: focus is dropped and the picker's slot
     * repainted. When the picker reports back, focus returns. A negative value means no symbol was
     * chosen, otherwise that char is inserted into nameField.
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
            if (value >= 0) {
                this.nameField.insertChar((char) value);
            }
            if (changed) {
                invalidateAll();
            }
        } else if (source == this.contactList && this.mode == 6) {
            this.nameField.setText(this.contactList.getItem(value));
        }
    }
}
