/*
 * The options screen: a checklist of six settings plus a numeric idle-timeout field that is shown
 * only while the checklist's last item is selected. onWidgetEvent applies checklist changes right
 * away to the theme and the chat form. keyPressed then either commits everything to the app (left
 * soft key) or restores the app's stored values (right soft key). loadOptions must run before the
 * screen is used, because it records the background setting that both soft keys compare against.
 */
package unnamed;

import BradaNix.MobileChatMain;

public final class OptionsForm extends ThemedCanvas {
	private ScrollingText headerItem = null;
	private TextInputItem timeoutField;
	private boolean optionSound = false;
	private boolean optionVibrate = false;
	private boolean optionTimestamp = false;
	private boolean optionShowNick = false;
	private String idleMinutes = "3";
	private ChoiceList optionList;
	private boolean effectEnabled;

	public OptionsForm(MobileChatMain main) {
		app = main;
		buildForm();
	}

	private void buildForm() {
		optionSound = app.getOptionSound();
		optionVibrate = app.getOptionVibrate();
		optionTimestamp = app.getOptionTimestamp();
		optionShowNick = app.getShowNick();
		idleMinutes = app.getIdle();
		headerItem = new ScrollingText(this, app.arrOption[0], 0, 0);
		headerItem.setAlignment((byte) 0);
		headerItem.setMargins(0, 0, 5, 0);
		timeoutField = new TextInputItem(this, app.arrOption[1], 0, 0,
				(byte) 2, true);
		timeoutField.setText(idleMinutes);
		timeoutField.setMargins(0, 0, -23, 0);
		timeoutField.visible = false;
		optionList = new ChoiceList(this, (byte) 0, 6);
		optionList.needsRefresh = false;
		optionList.setMargins(0, 0, 3, 0);
		optionList.addItem(app.arrOption[2]);
		optionList.addItem(app.arrOption[3]);
		optionList.addItem(app.arrOption[4]);
		optionList.addItem(app.arrOption[5]);
		optionList.addItem(app.arrOption[6]);
		optionList.addItem(app.arrOption[7]);
		// Item indexes: 0 background image, 1 sound, 2 vibrate, 3 show nick, 4 timestamp, 5 idle
		// timeout. An idle value of "0" means the timeout is off.
		optionList.setChecked(0, ThemedCanvas.isUsingBackgroundImage());
		optionList.setChecked(1, optionSound);
		optionList.setChecked(2, optionVibrate);
		optionList.setChecked(3, optionShowNick);
		optionList.setChecked(4, optionTimestamp);
		optionList.setChecked(5, !idleMinutes.equals("0"));
		optionList.setTitle(app.arrOption[8]);
		optionList.setSubtitle(app.arrOption[9]);
		optionList.setFocused(true);
		addComponent(headerItem, (byte) 2);
		addComponent(optionList, (byte) 2);
		addComponent(timeoutField, (byte) 2);
		applyColors();
	}

	private void applyColors() {
		headerItem.fillColor = ThemedCanvas.colorAlert;
		optionList.setColor(ThemedCanvas.colorBackground);
	}

	/**
	 * Captures app.isEffect into effectEnabled, which is the baseline for the left key's change
	 * check and the right key's rollback. The other checkboxes and the field are refilled from the
	 * values cached on this form.
	 */
	public final void loadOptions() {
		effectEnabled = app.isEffect;
		optionList.setChecked(0, effectEnabled);
		optionList.setChecked(1, optionSound);
		optionList.setChecked(2, optionVibrate);
		optionList.setChecked(3, optionShowNick);
		optionList.setChecked(4, optionTimestamp);
		optionList.setChecked(5, !idleMinutes.equals("0"));
		timeoutField.setText(idleMinutes);
	}

	public final synchronized void keyPressed(int keyCode) {
		app.resetIdle();
		if (keyCode == -6) { // Left soft
			// updateisEffect is called only when the background setting actually changed.
			if (effectEnabled != optionList.isChecked(0)) {
				app.isEffect = optionList.isChecked(0);
				app.updateisEffect(optionList.isChecked(0), app.lang, -1);
			}
			// Update in-memory settings from option list and timeout field.
			optionSound = optionList.isChecked(1);
			optionVibrate = optionList.isChecked(2);
			optionShowNick = optionList.isChecked(3);
			optionTimestamp = optionList.isChecked(4);
			// Examples: checked with "90" stores "60"; checked with an empty field stores "0";
			// unchecked always stores "0". Non-numeric text would make Integer.parseInt throw.
			if (optionList.isChecked(5))
				idleMinutes = timeoutField.getText();
			else
				idleMinutes = "0";
			if (idleMinutes.equals(""))
				idleMinutes = "0";
			if (Integer.parseInt(idleMinutes) > 60)
				idleMinutes = "60";
			app.updateOptionInfo(optionSound, optionVibrate, optionShowNick,
					optionTimestamp, idleMinutes);
			app.StartIdle();
			app.switchBuddiesForm();
			// Returning here skips the timeout-field visibility handling below. The cancel branch
			// does not return and still runs it.
			return;
		} else if (keyCode == -7) {
			// Cancel restores the background setting and the chat's nickname and timestamp display,
			// which onWidgetEvent may already have changed live.
			if (effectEnabled != ThemedCanvas.isUsingBackgroundImage())
				ThemedCanvas.setUseBackgroundImage(effectEnabled);
			app.chattingForm.setShowNames(app.getShowNick());
			app.chattingForm.updateSession();
			app.chattingForm.setShowTimestamp(app.getOptionTimestamp());
			app.switchBuddiesForm();
		} else
			optionList.handleKey(keyCode);
		// The last item is the idle timeout, so only that selection reveals the field.
		if (optionList.selectedIndex == optionList.getItemCount() - 1) {
			if (!timeoutField.visible) {
				timeoutField.visible = true;
				invalidateAll();
			}
		} else if (timeoutField.visible) {
			timeoutField.visible = false;
			invalidateAll();
		}
		invalidateAll();
		if (timeoutField.visible)
			timeoutField.onKeyRepeat(keyCode);
	}

	public final synchronized void keyReleased(int keyCode) {
		if (timeoutField.focused)
			timeoutField.onKeyReleased(keyCode);
	}

	public final synchronized void keyRepeated(int keyCode) {
		// Only negative key codes repeat, and they go through the full keyPressed handling,
		// including the soft-key commit and cancel.
		if (keyCode < 0)
			keyPressed(keyCode);
	}

	/**
	 * The sender and event arguments are ignored: every checkbox is re-read each time.
	 */
	public final void onWidgetEvent(Widget sender, int eventCode,
			boolean eventData) {
		ThemedCanvas.setUseBackgroundImage(optionList.isChecked(0));
		optionSound = optionList.isChecked(1);
		optionVibrate = optionList.isChecked(2);
		app.chattingForm.setShowNames(optionList.isChecked(3));
		app.chattingForm.updateSession();
		optionTimestamp = optionList.isChecked(4);
		app.chattingForm.setShowTimestamp(optionTimestamp);
		// Takes the field text even when the timeout item is unchecked. The left soft key later
		// overrides it to "0" in that case.
		idleMinutes = timeoutField.getText();
	}
}
