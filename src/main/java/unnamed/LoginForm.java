/*
 * Collects a user name, a password and four login options, then hands them to the app to sign in.
 * initUi reads the stored login data and fills the widgets. keyPressed moves focus in a ring from
 * the user name to the password to the options list and back, and FIRE on the user name swaps the
 * text field for a selector of saved accounts. The shared menu and symbol dialog take keys first
 * while visible, and their choices come back through onWidgetEvent. attemptLogin stores the
 * entered data and calls app.login only when both texts are long enough.
 */
package unnamed;

import BradaNix.MobileChatMain;

public final class LoginForm extends ThemedCanvas {

    
    public LoginForm(MobileChatMain app) {
        // Initialize the superclass field
        this.app=app;
        initUi();
    }

    private void initUi() {
        // Get information from storage
        app.readLoginInfo();
        username = app.getUsername();
        password = app.getPassword();
        // Load the saved options
        loadOptions();

        usernameLabel = new LabelItem( this,"Username", 0, 0);

        // The first stored user name and password prefill the inputs, and a null slot becomes
        // empty text.
        usernameInput = new TextInputItem(this, (app._username[0] == null ? "" : app._username[0]), 0, 0,
                (byte) 0, true);

        passwordLabel = new LabelItem( this,"Password", 0, 0);
        passwordInput = new TextInputItem(this, (app._password[0] == null ? "" : app._password[0]), 0, 0,
                (byte) 1, false);

        accountList = new ArrowSelector(this);
        // Hidden at first; the FIRE key swaps it with usernameInput when a first stored user name
        // exists.
        accountList.visible = false;

        optionList = new ChoiceList(this, (byte) 0, 4);
        optionList.needsRefresh = false;
        optionList.setMargins(0, 0, 3, 7);
        optionList.addItem("Auto sign in");
        optionList.addItem("Save Yahoo! ID");
        optionList.addItem("Reconnect");
        optionList.addItem("Log Invisible");
        
        // Check boxes 0 to 3 mirror the options read by loadOptions, and attemptLogin reads them
        // back in the same order.
        optionList.setChecked(0, autoSignIn);
        optionList.setChecked(1, saveYahooId);
        optionList.setChecked(2, reconnect);
        optionList.setChecked(3, invisible);
        
        optionList.setTitle("Options");
        optionList.setSubtitle("Exit");

        // Add the components to the canvas
        addComponent(optionList, (byte) 3);
        addComponent(passwordInput, (byte) 3);
        addComponent(passwordLabel, (byte) 3);
        addComponent(usernameInput, (byte) 3);
        addComponent(usernameLabel, (byte) 3);

        addComponent(accountList, (byte) 5);

        // The shared symbol dialog is laid out for this canvas's size before being added.
        app.symbolDialog.layout(this, width, height);
        addComponent(app.symbolDialog, (byte) 5);
        addComponent(app.menuList, (byte) 5);

        // Show the focus on the usernameInput
        activeItem = usernameInput;
        activeItem.setFocused(true);

        // Apply the colors
        applyColors();
    }

    public void applyColors() {
        usernameLabel.setColor(colorBackground);
        passwordLabel.setColor(colorBackground);

        usernameInput.setColor(colorHighlight);
        passwordInput.setColor(colorHighlight);

        optionList.setColor(colorBackground);

        accountList.setColorScheme(app.nthemes);

    }

    private void attemptLogin() {
        // The user name comes from whichever of the two widgets is visible; for the selector it is
        // the text of the selected account.
        if (usernameInput.visible) {
            username = usernameInput.getText();
        } else {
            username = accountList.getItem(accountList.selectedIndex);
        }

        // Update information
        password = passwordInput.getText();
    // Both texts must pass the length limits: "abcd" with "secret" is accepted, but a three-letter
    // name or a five-letter password is not.
    if (username.length() > 3 && password.length() > 5) {
        // The four check box states are stored with the credentials before app.login is called.
        app.updateLoginInfo(username, password,
                optionList.isChecked(0),
                optionList.isChecked(1),
                optionList.isChecked(2),
                optionList.isChecked(3));

        // Call the login method in the app controller
        app.login(username, password);
    } else {
        // Move the focus to the empty field
        activeItem.setFocused(false);
        // Focus moves to an empty field, the user name first; if both are filled but too short,
        // focus goes back to the item that already had it.
        if(username.length() == 0)
            activeItem = usernameInput;
        else if(password.length() == 0)
            activeItem = passwordInput;
        activeItem.setFocused(true);
        invalidateAll();
    }
    }

    @Override
    public final synchronized void keyPressed(final int keyCode) {

        // The symbol dialog gets keys before the menu, and neither lets the form itself act on the
        // key.
        if (app.symbolDialog.visible) {
            app.symbolDialog.handleKey(keyCode);
            return;
        } else if (app.menuList.visible) {
            app.menuList.handleKey(keyCode);
            return;
        }

    if (keyCode < 0) { // Handle special keys
        switch (keyCode) {
            case -7:
                // destroyApp and then notifyDestroyed end the application from this screen.
                app.destroyApp(true);
                app.notifyDestroyed();
                return;
            case -6:
                activeItem.setFocused(false);
                // The menu has five items, and their positions 0 to 4 are the event codes
                // onWidgetEvent handles.
                app.menuList.layout(this, 5, true, height);
                app.menuList.reset(true);
                app.menuList.addItem((String) app.arrLogin[8]);
                app.menuList.addItem((String) app.arrLogin[9]);
                app.menuList.addItem((String) app.arrLogin[10]);
                app.menuList.addItem((String) app.arrLogin[11]);
                app.menuList.addItem((String) app.arrLogin[12]);
                showOverlay(app.menuList);
                break;
            case -5: // FIRE button
                if (usernameInput.focused || accountList.focused) {
                    // Switch between TextInputItem and ArrowSelector
                    if (app._username[0] == null || app._username[0].equals("")) {
                        break;
                    }
                    usernameInput.visible = !usernameInput.visible;
                    accountList.visible = !accountList.visible;
                    if (accountList.visible) {
                        activeItem = accountList;
                        accountList.y = usernameInput.y + 1;
                    } else {
                        activeItem = usernameInput;
                        // Leaving the selector copies the chosen account name into the text input.
                        usernameInput.setText(accountList.getItem(accountList.selectedIndex));
                    }
                    // Flipping both flags moves focus to whichever widget just became visible.
                    usernameInput.setFocused(!usernameInput.focused);
                    accountList.setFocused(!accountList.focused);
                }
                break;
            case -2: // DOWN button
                // Down leaves the password for the first option, and the return keeps the list
                // from also handling this key.
                if (passwordInput.focused) {
                    // 'For passwordInput field' goto optionList
                    passwordInput.setFocused(false);
                    optionList.setSelectedIndex(0);
                    optionList.setFocused(true);
                    activeItem = optionList;
                    return;
                } else if (optionList.focused && (optionList.selectedIndex == 3)) {
                    optionList.setFocused(false);
                    activeItem = usernameInput;
                    if (usernameInput.visible) {
                        usernameInput.setFocused(true);
                    } else {
                        accountList.setFocused(true);
                        activeItem = accountList;
                    }
                    break;
                } else if (usernameInput.focused || accountList.focused) {
                    if (usernameInput.visible) {
                        usernameInput.setFocused(false);
                    } else {
                        // A visible selector is swapped back for the text input before the
                        // password takes focus.
                        accountList.setFocused(false);
                        accountList.visible = false;
                        usernameInput.visible = true;
                        showOverlay(usernameInput);
                    }
                    // Goto passwordInput field
                    passwordInput.setFocused(true);
                    activeItem = passwordInput;
                }
                // After break, the key also reaches the newly focused widget in the dispatch
                // below.
                break;
            case -1: // Up button
                // Up on the user name wraps to the last option, swapping out the selector first if
                // it is shown.
                if (usernameInput.focused || accountList.focused) {
                    // 'for accountList field' goto optionList
                    if (usernameInput.visible) {
                        usernameInput.setFocused(false);
                    } else {
                        accountList.setFocused(false);
                        accountList.visible = false;
                        usernameInput.visible = true;
                        showOverlay(usernameInput);
                    }
                    optionList.setSelectedIndex(3);
                    optionList.setFocused(true);
                    activeItem = optionList;
                    return;
                } else {
                    // Up on the first option returns to the password; on other options the key
                    // falls through to optionList.handleKey.
                    if (optionList.focused && (optionList.selectedIndex == 0))// Set focus on the passwordInput field 
                    {
                        optionList.setFocused(false);
                        passwordInput.setFocused(true);
                        activeItem = passwordInput;
                    } else //Set focus on the accountList field 
                    if (passwordInput.focused) {
                        passwordInput.setFocused(false);
                        activeItem = usernameInput;
                        if (usernameInput.visible) {
                            usernameInput.setFocused(true);
                        } else {
                            accountList.setFocused(true);
                            activeItem = accountList;
                        }
                    }
                }
                break;
        }
    }

    // Edit information in the TextInputItems
    if (usernameInput.focused) {
        usernameInput.onKeyRepeat(keyCode);
    } else if (passwordInput.focused) {
        passwordInput.onKeyRepeat(keyCode);
    } else if (optionList.focused) {
        optionList.handleKey(keyCode);
    } else if (accountList.focused) {
        // Moving through saved accounts loads that account's password, passes its status entry to
        // app.getIdInfor and then refreshes the four check boxes through loadOptions.
        accountList.navigate(keyCode);
        passwordInput.setText(app._password[accountList.selectedIndex]);
        app.getIdInfor(app._status[accountList.selectedIndex]);
        loadOptions();
        optionList.setChecked(0, autoSignIn);
        optionList.setChecked(1, saveYahooId);
        optionList.setChecked(2, reconnect);
        optionList.setChecked(3, invisible);
        invalidateAll();
    }
    }

    @Override
    public final synchronized void keyReleased(final int keyCode) {
        if (usernameInput.focused) {
            usernameInput.onKeyReleased(keyCode);
        } else if (passwordInput.focused) {
            passwordInput.onKeyReleased(keyCode);
        }
    }

    @Override
    public final synchronized void keyRepeated(final int keyCode) {
        if (keyCode < 0) // Action or soft key 
        {
            // A held -8 clears a field whose caret is at the end, -3 and -4 go to resetCaret and
            // reflow, and other codes go to onKeyPressed.
            if (usernameInput.focused) {
                if (keyCode == -8) {
                    if (usernameInput.isCaretAtEnd()) {
                        usernameInput.setText("");
                    } else {
                        keyPressed(keyCode);
                    }
                } else if (keyCode == -3) {
                    usernameInput.resetCaret();
                } else if (keyCode == -4) {
                    usernameInput.reflow();
                } else {
                    usernameInput.onKeyPressed(keyCode);
                }
            } else if (passwordInput.focused) {
                if (keyCode == -8) {
                    if (passwordInput.isCaretAtEnd()) {
                        passwordInput.setText("");
                    } else {
                        keyPressed(keyCode);
                    }
                } else if (keyCode == -3) {
                    passwordInput.resetCaret();
                } else if (keyCode == -4) {
                    passwordInput.reflow();
                } else {
                    passwordInput.onKeyPressed(keyCode);
                }
            } else {
                // With no text input focused, held negative keys repeat as presses, so the lists
                // keep moving.
                keyPressed(keyCode);
            }
        } else // Alphabet
        {
            if (usernameInput.focused) {
                usernameInput.onKeyPressed(keyCode);
            } else if (passwordInput.focused) {
                passwordInput.onKeyPressed(keyCode);
            }
        }
    }

    @Override
    public final void onWidgetEvent(final Widget widget, final int eventCode, final boolean isSpecialEvent) {
        if (widget == app.menuList) {
            // Focus is restored before the chosen menu item runs.
            activeItem.setFocused(true);
            app.menuList.visible = false;
            switch (eventCode) {
                case -1:
                    if (isSpecialEvent) {
                        invalidateAll();
                    }
                    break;
                case 0: // Handle option 0 (Login)
                    attemptLogin();
                    break;
                case 1: // Handle option 1 (Information)
                    app.switchInforForm(1);
                    break;
                case 2: // Handle option 2 (Setting)
                    app.switchSettingsForm();
                    break;
                case 3: // Handle option 3 (Stand4)
                    // logincall tells the abbreviation form to come back here when it is left.
                    app.logincall = true;
                    app.switchStand4Form();
                    break;
                case 4: // Handle option 4 (About)
                    app.switchAboutForm();
                    break;
            }
            return;
        } else if (widget == optionList) {
            // A change in the options list only repaints its own slot.
            markDirty(optionList.slot);
            return;
        } else if (widget == usernameInput) {
            // An event from the user name input opens the symbol dialog over this form, and focus
            // is removed until the dialog closes.
            activeItem.setFocused(false);
            app.symbolDialog.setHost(this);
            showOverlay(app.symbolDialog);
            return;
        } else if (widget == passwordInput) {
            // Nothing to do for the password field
        } else if (widget == app.symbolDialog) {
            activeItem.setFocused(true);
            app.symbolDialog.visible = false;
            // A non-negative code is a character to insert; the cast assumes activeItem is a
            // TextInputItem.
            if (eventCode >= 0) {
                ((TextInputItem) activeItem).insertChar((char) eventCode);
            }
            if (isSpecialEvent) {
                invalidateAll();
            }
            return;
        }
    }

    /**
     * Reads the four saved options from the app; initUi and account selection then copy them into
     * the check boxes.
     */
    private void loadOptions() {
        autoSignIn = app.getAutoSignIn();
        saveYahooId = app.getSaveYahooID();
        reconnect = app.getReconnect();
        invisible = app.getInvisible();
    }

    // Widget that currently has the focus
    private Widget activeItem;
    // Login information
    private String username = "";
    private String password = "";
    private boolean autoSignIn = false;
    private boolean saveYahooId = false;
    private boolean reconnect = false;
    private boolean invisible = false;
    // Widgets visible on the LoginForm
    public LabelItem usernameLabel;
    private TextInputItem usernameInput;
    public LabelItem passwordLabel;
    private TextInputItem passwordInput;
    // Selectors on the LoginForm 
    public ArrowSelector accountList;
    public ChoiceList optionList;
}
