/*
 * A canvas for picking the presence status from a nine-row ChoiceList, with a custom text field
 * and hint shown only while the last row is selected. While building, selectSessionStatus checks
 * the row that matches app.session.statusCode. keyPressed passes keys to statusList, shows or
 * hides the custom field to follow the selection, and feeds keys to the field. A chosen row
 * arrives in onWidgetEvent, which applies it through app.changeStatus or app.changeCustomStatus
 * and switches to the buddies form.
 */
package unnamed;

import BradaNix.MobileChatMain;

public final class StatusForm extends ThemedCanvas {

    private ChoiceList statusList;
    private ScrollingText headerLabel = null;
    private ScrollingText hintLabel = null;
    private TextInputItem customInput;

    public StatusForm(MobileChatMain app) {
        super.app = app;
        buildLayout();
    }

    private void buildLayout() {
        headerLabel = new ScrollingText(this, super.app.arrStatus[0], 0, 0);
        headerLabel.fillColor = colorAlert;
        headerLabel.setAlignment((byte) 0);
        headerLabel.setMargins(0, 0, 6, 0);
        addComponent(headerLabel, (byte) 2);

        customInput = new TextInputItem(this, "", 0, 0,(byte) 0, false);
        customInput.setMargins(0, 0, 0, 26);
        customInput.setFocused( true );
        addComponent(customInput, (byte) 3);

        statusList = new ChoiceList(this, (byte) 1, 9);
        statusList.setMargins(2, 0, 0, 0);
        statusList.addItem( super.app.arrStatus[1]);
        statusList.addItem( super.app.arrStatus[2]);
        statusList.addItem( super.app.arrStatus[3]);
        statusList.addItem( super.app.arrStatus[4]);
        statusList.addItem( super.app.arrStatus[5]);
        statusList.addItem( super.app.arrStatus[6]);
        statusList.addItem( super.app.arrStatus[7]);
        statusList.addItem( super.app.arrStatus[8]);
        statusList.addItem( super.app.arrStatus[9]);
        statusList.setTitle( super.app.arrStatus[10] );
        statusList.setSubtitle( super.app.arrStatus[11] );
        statusList.needsRefresh = false;
        statusList.setFocused(true);
        addComponent(statusList, (byte) 4);

        hintLabel = new ScrollingText(this,  super.app.arrStatus[12], 0, 0);
        hintLabel.setMargins(0, 0, 0, 26 + customInput.height);
        addComponent(hintLabel, (byte) 5);

        addComponent( super.app.symbolDialog, (byte) 5);

        selectSessionStatus( super.app.session.statusCode  );

        applyTheme();
    }

    private void applyTheme() {
        headerLabel.setColor( colorMuted );
        statusList.setColor( colorHighlight );
    }

    /**
     * Maps status codes to rows: 0→0, 2→1, 9→2, 1→3, 4→4, 6→5, 12→6, 99→8; any other code leaves n
     * at -1, so no row is checked and visibility is untouched. For 99, row 7 is used instead when
     * the session message equals the fixed preset text.
     */
    private void selectSessionStatus(long status) {
        int n = -1;
        if (status == 0) {
            n = 0;
        } else if (status == 2) {
            n = 1;
        } else if (status == 9) {
            n = 2;
        } else if (status == 1) {
            n = 3;
        } else if (status == 4) {
            n = 4;
        } else if (status == 6) {
            n = 5;
        } else if (status == 12) {
            n = 6;
        } else if (status == 99) {
            n = 8;
        }

        if (n >= 0) {

            if(n==8){  // could be "I'm on mobile by M-messenger"
                if(  "I'm on mobile by M-Messenger".equals(super.app.session.statusMessage)){
                    n=7;
                }
            }

            statusList.setChecked( n, true );
            statusList.setSelectedIndex( n );

            // Only row 8 shows the custom field and hint, which start with the current session
            // message.
            hintLabel.visible = n==8;
            customInput.visible = n==8;

            if( customInput.visible ){
                customInput.setText( super.app.session.statusMessage );
            }
            
        }
    }

    public final synchronized void  keyPressed(int keyCode) {
        // Every key press stops or resets idle handling before anything else, so it counts even
        // when the symbol dialog takes the key.
        if (super.app._invisible)
            super.app.StopIdle();
        else
            super.app.resetIdle();

        if (super.app.symbolDialog.visible) {
            super.app.symbolDialog.handleKey(keyCode);
            return;
        }

        if (keyCode < 0) {
            statusList.handleKey(keyCode);
        }

        // With nine rows, getItemCount()-1 is row 8. Arriving there shows the field loaded with
        // app.curCustom, leaving hides it, and the screen is repainted only when visibility
        // actually changes.
        if ( statusList.selectedIndex == statusList.getItemCount()-1  ){ // "Custom"

            if (  ! customInput.visible )  {
                customInput.setText( super.app.curCustom );

                hintLabel.visible=true;
                customInput.visible=true;
                invalidateAll();
            }
        } else {

            if ( customInput.visible ) {
                hintLabel.visible=false;
                customInput.visible=false;
                invalidateAll();
            }

        }

        // The same key then reaches the custom field as well while it is shown, after statusList
        // has handled it.
        if( customInput.visible )
            customInput.onKeyRepeat( keyCode );

        // -7 goes to the buddies form without applying the highlighted row.
        if(keyCode==-7){
            app.switchBuddiesForm();
        }
    }

    public final synchronized void keyReleased( int code ){

        if( !super.app.symbolDialog.visible && customInput.visible ){
            customInput.onKeyReleased( code );
        }
    }

    /**
     * Negative repeats replay the whole keyPressed path, idle handling included; other codes go
     * only to a visible custom field.
     */
    public final synchronized void keyRepeated(int keyCode ){
        if( keyCode < 0 ){
            keyPressed(keyCode);
        } else {
            if( customInput.visible ){
                customInput.onKeyPressed(keyCode);
            }
        }
    }

    public final void onWidgetEvent(Widget w, int eventCode, boolean needsUpdate) {
        if (w == statusList) {
            // Code 8 is the custom row: an empty field falls back to the preset text, which is
            // also stored in app.curCustom. Code 7 always sends the preset, and any other
            // non-negative code goes to app.changeStatus as the row number.
            if( eventCode==8 ){
                if( customInput.getText().equals("")){
                    super.app.curCustom = "I'm on mobile by M-Messenger";
                    super.app.changeCustomStatus(super.app.curCustom,false);
                    super.app.switchBuddiesForm();
                } else {
                    super.app.changeCustomStatus( customInput.getText(), false );
                    super.app.switchBuddiesForm();
                }
            } else if (eventCode == 7) {
                super.app.changeCustomStatus("I'm on mobile by M-Messenger",false);
                super.app.switchBuddiesForm();
            } else if (eventCode >= 0) {
                super.app.changeStatus(eventCode);
                super.app.switchBuddiesForm();
            }
        } else if (w == customInput) {
            customInput.setFocused(false);
            super.app.symbolDialog.setHost( this );
            showOverlay(super.app.symbolDialog);
        } else if (w == super.app.symbolDialog) {
            customInput.setFocused(true);
            super.app.symbolDialog.visible = false;
            if (eventCode >= 0) {
                customInput.insertChar( (char) eventCode );
            }
            if (needsUpdate) {
                invalidateAll();
            }
        }
    }
}
