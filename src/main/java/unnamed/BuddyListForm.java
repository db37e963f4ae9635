/*
 * Drives the buddy-list screen: a top band with a new-message icon and a group selector, and below
 * it a list of buddy rows with status icons. Choosing an entry in the selector reaches
 * onWidgetEvent, which rebuilds the `entries` vector through addEntry, sorted by status rank and
 * then by name, and copies it row for row into buddyList, so element i of entries always describes
 * list row i. Selector entries past the real groups are an active-chats view and two flattened
 * views over all groups. keyPressed sends each key to an overlay, the list, the selector, the
 * soft-key actions or a digit search that uses a one-second Timer to decide whether repeated
 * presses cycle a key's letters. The session callbacks refresh the shown view, or reload
 * everything when the number of groups has changed.
 */
package unnamed;

import BradaNix.MobileChatMain;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The buddy-list screen. Holds the group-selector band at the top of the
 * canvas, a {@link PrefixedListBox} carrying one row per buddy of the
 * selected entry, and an indicator icon that {@link #showNewMessage()} shows
 * and {@link #hideNewMessage()} hides again.
 */
public final class BuddyListForm extends ThemedCanvas {
    /**
     * Rows are added only by onWidgetEvent, in the same order as `entries`, so a selected row
     * index can be used directly on `entries`.
     */
    public PrefixedListBox buddyList;

    /**
     * Holds the group names and, when at least one group exists, three extra labels appended by
     * reload.
     */
    private ArrowSelector groupSelector;
    /**
     * Snapshot of the session's groups, taken again by reload and by each on* callback before it
     * compares lengths.
     */
    private ItemGroup[] groups;
    /**
     * Group count at the last reload; the callbacks compare it with the session's current length
     * to decide between a partial refresh and a full reload.
     */
    private int groupCount;
    /**
     * Selector index shown; values below groups.length are real groups, groups.length is the
     * active-chats view, and the next two are the flattened views.
     */
    private int selectedGroup;
    /**
     * Kept sorted by addEntry: ascending status rank, then name by String.compareTo.
     */
    private Vector entries;            // (name,buddy,group) rows for the visible list
    /**
     * A null or empty vector gives an empty active-chats view with a blank subtitle.
     */
    private Vector activeChats = null;       // open chats, listed under the first entry after the groups
    /**
     * Sheet cut into 7 columns by 2 rows, giving the 14 prefix icons the list refers to by index.
     */
    private Image statusIcons;
    private BoxLayout mainPanel;
    private Image statusSheet = null;
    /**
     * The 16x16 tile at the sheet's top-left corner; it is the new-message icon and also sets the
     * band height.
     */
    private Image statusIcon = null;
    private Button newMessageIcon;
    private Entry currentEntry;
    /**
     * Null when no digit search is pending; each digit press replaces it with a fresh one-shot
     * timer.
     */
    private Timer searchTimer;
    /**
     * Letters per keypad digit, indexed by the digit; each string ends with the digit itself, so
     * cycling also reaches names that start with it, and keys 0 and 1 match only that digit.
     */
    private static final String[] digitLetters = new String[]{"0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    /**
     * Digit of the pending search, or -1 once the timer has fired.
     */
    private int lastDigit = -1;
    /**
     * Position in digitLetters[lastDigit] where the last match was found; the next press of the
     * same digit starts one past it.
     */
    private int digitIndex = -1;

    /**
     * Stops the pending timer and drops it; called before a new timer is made and by the timer
     * task itself.
     */
    private void clearSearchTimer() {
        searchTimer.cancel();
        this.searchTimer = null;
    }

    /**
     * Builds the top band, the list with its 14 icons and the overlay registrations, then applies
     * colors once every widget exists.
     */
    public BuddyListForm(MobileChatMain app) {
        super.app = app;
        this.statusSheet = null;

        try {
            this.statusSheet = Image.createImage("/Image/MStatus.png");
        } catch (IOException e) {
        }

        // Cuts a 16x16 region from (0,0) of the sheet.
        this.statusIcon = Image.createImage(this.statusSheet, 0, 0, 16, 16, 0);
        this.newMessageIcon = new Button(this, this.statusIcon, false);
        this.newMessageIcon.setMargins(0, 0, 3, 2);
        this.newMessageIcon.visible = false;
        // The width minus 50 matches the 25-pixel left and right margins set next.
        this.groupSelector = new ArrowSelector(this, 0, 0, super.width - 50, 0);
        this.groupSelector.setMargins(25, 25, 1, 1);
        // Band height is the icon height plus 8, so 24 pixels for a 16-pixel icon.
        this.mainPanel = new BoxLayout(this, super.width, this.statusIcon.getHeight() + 8);
        this.mainPanel.addChild(this.newMessageIcon, (byte) 0);
        this.mainPanel.addChild(this.groupSelector, (byte) 1);
        this.addComponent(this.mainPanel, (byte) 2);
        this.buddyList = new PrefixedListBox(this);
        Vector icons = new Vector();

        try {
            this.statusIcons = Image.createImage("/Image/Status.png");
        } catch (IOException e) {
        }

        // Each icon is a seventh of the sheet's width and half its height; a 98x28 sheet gives
        // 14x14 icons.
        int iconWidth = this.statusIcons.getWidth() / 7;
        int iconHeight = this.statusIcons.getHeight() / 2;

        for (int index = 0; index < 14; ++index) {
            // Icon k comes from column k % 7 and row k / 7, so icon 10 is the fourth tile of the
            // second row and icon 13 the last tile.
            icons.addElement(Image.createImage(this.statusIcons, index % 7 * iconWidth, index / 7 * iconHeight, iconWidth, iconHeight, 0));
        }

        this.buddyList.addImages(icons);
        this.addComponent(this.buddyList, (byte) 4);
        // The app's shared menu and dialog are added on the same layer, above the list.
        this.addComponent(app.menuList, (byte) 5);
        this.addComponent(app.confirmDialog, (byte) 5);
        this.entries = new Vector();
        this.applyColors();
    }

    /**
     * Copies the static theme colors and the app's color scheme into the band, list and selector.
     */
    public final void applyColors() {
        this.mainPanel.setColor(ThemedCanvas.colorSubtext);
        this.buddyList.setColor(ThemedCanvas.colorBackground);
        this.buddyList.setColorScheme(super.app.nthemes);
        this.groupSelector.setColorScheme(super.app.nthemes);
    }

    // Key routing: a visible menu or dialog gets the key first. Otherwise
    // the buddy list and the group selector see it, the soft keys open the
    // status view or the menu, and digits, '*' and '#' jump through the list.
    public final void keyPressed(int keyCode) {
        // Every key first either stops or resets the app's idle handling, depending on _invisible.
        if (super.app._invisible) {
            super.app.StopIdle();
        } else {
            super.app.resetIdle();
        }

        // An open menu or dialog consumes the key entirely, so nothing below it reacts.
        if (super.app.menuList.visible) {
            super.app.menuList.handleKey(keyCode);
        } else if (super.app.confirmDialog.visible) {
            super.app.confirmDialog.handleKey(keyCode);
        } else {
            // List and selector both receive every key that no overlay took, before the soft-key
            // switch runs.
            this.buddyList.handleKey(keyCode);
            this.groupSelector.navigate(keyCode);
            switch (keyCode) {
                case -7:
                    // Show the selected buddy's status, unless there is no
                    // row to show it for.
                    if (this.entries.size() > 0 && (this.selectedGroup != this.groups.length || this.activeChats != null && this.activeChats.size() > 0)) {
                        this.showStatusDetail();
                    }
                    break;
                case -6:
                    // The nine items are arrBuddy[2] to arrBuddy[10], in the order that
                    // onWidgetEvent's menu cases 0 to 8 handle them.
                    super.app.menuList.layout(this, 9, true, super.height);
                    super.app.menuList.reset(true);
                    super.app.menuList.addItem(super.app.arrBuddy[2]);
                    super.app.menuList.addItem(super.app.arrBuddy[3]);
                    super.app.menuList.addItem(super.app.arrBuddy[4]);
                    super.app.menuList.addItem(super.app.arrBuddy[5]);
                    super.app.menuList.addItem(super.app.arrBuddy[6]);
                    super.app.menuList.addItem(super.app.arrBuddy[7]);
                    super.app.menuList.addItem(super.app.arrBuddy[8]);
                    super.app.menuList.addItem(super.app.arrBuddy[9]);
                    super.app.menuList.addItem(super.app.arrBuddy[10]);
                    this.showOverlay(super.app.menuList);
                    break;
                default:
                    break;
            }

            // Search keys do nothing on an empty list; 48 to 57 are the character codes '0' to
            // '9'.
            if (this.buddyList.getItemCount() > 0) {
                if (keyCode >= 48 && keyCode <= 57) {
                    // Digit: cycle through names starting with one of that
                    // key's characters.
                    this.searchByDigit(keyCode - 48);
                } else if (keyCode == 42) {
                    // '*': jump to the next entry starting with the same
                    // letter as the currently selected buddy.
                    this.jumpToNextLetter();
                } else if (keyCode == 35) {
                    // '#': select the first entry after the real groups.
                    this.groupSelector.select(this.groups.length);
                    // The direct call rebuilds the list for the active-chats entry with a redraw.
                    this.onWidgetEvent(this.groupSelector, this.groups.length, true);
                }
            }
        }
    }

    /**
     * Only negative key codes repeat, so holding a digit, '*' or '#' does not keep searching.
     */
    public final void keyRepeated(int keyCode) {
        if (keyCode < 0) {
            this.keyPressed(keyCode);
        } else {
        }
    }

    /**
     * Walks the rows after the selection, wrapping with modulo and stopping just before the
     * selection itself; with 5 rows and row 3 selected it checks rows 4, 0, 1, 2. When no other
     * name shares the first letter the selection stays put. currentEntry is used as scratch.
     */
    private void jumpToNextLetter() {
        this.currentEntry = (Entry) this.entries.elementAt(this.buddyList.selectedIndex);
        char letter = this.currentEntry.name.toLowerCase().charAt(0);

        for (int index = this.buddyList.selectedIndex + 1; index < this.entries.size() + this.buddyList.selectedIndex; ++index) {
            this.currentEntry = (Entry) this.entries.elementAt(index % this.entries.size());
            if (this.currentEntry.name.toLowerCase().charAt(0) == letter) {
                this.buddyList.setSelectedIndex(index % this.entries.size());
                this.markDirty(this.buddyList.slot);
                return;
            }
        }

    }

    /**
     * Example with digit 2 ("abc2"): the first press sets digitIndex 0 and finds the first name
     * starting with 'a' from the selection onward. A second press within a second sets digitIndex
     * to 1 and tries 'b' first, then 'c', '2' and 'a' again.
     */
    private void searchByDigit(final int digit) {
        // Compared before the timer task below sets lastDigit to this digit.
        if (digit != this.lastDigit) {
            this.digitIndex = 0;
        } else {
            ++this.digitIndex;
        }

        // A non-negative lastDigit means the previous timer has not fired, so it is cancelled
        // before a new one replaces it; once it fires, searchTimer is already null.
        if (this.lastDigit >= 0) {
            this.clearSearchTimer();
        }

        this.searchTimer = new Timer();
        // After one second without a digit press the task resets lastDigit and digitIndex, so the
        // next press starts again at the key's first letter.
        this.searchTimer.schedule(new TimerTask() {
            private final BuddyListForm form;

            {
                // This initializer runs while the task object is built, so lastDigit already holds
                // the new digit when schedule is called.
                this.form = BuddyListForm.this;
                // This runs when the task object is built, before schedule.
                BuddyListForm.setLastDigit(BuddyListForm.this, digit);
            }

            // Runs on the Timer's own thread, not the key-event thread.
            public final void run() {
                BuddyListForm.cancelSearchTimer(this.form);
                BuddyListForm.setLastDigit(this.form, -1);
                BuddyListForm.setDigitIndex(this.form, -1);
            }
        }, 1000L);

        // letterIndex covers one full cycle of the key's characters starting at digitIndex,
        // wrapping with modulo; the row loop starts at the selection itself, so the current row
        // can match.
        for (int letterIndex = this.digitIndex; letterIndex < this.digitIndex + digitLetters[digit].length(); ++letterIndex) {
            for (int row = this.buddyList.selectedIndex; row < this.entries.size() + this.buddyList.selectedIndex; ++row) {
                this.currentEntry = (Entry) this.entries.elementAt(row % this.entries.size());
                if (digitLetters[digit].charAt(letterIndex % digitLetters[digit].length()) == this.currentEntry.name.toLowerCase().charAt(0)) {
                    this.buddyList.setSelectedIndex(row % this.entries.size());
                    this.markDirty(this.buddyList.slot);
                    // Keeps the raw letterIndex, which may exceed the string length; later uses
                    // always take it modulo the length.
                    this.digitIndex = letterIndex;
                    return;
                }
            }
        }

    }

    /**
     * Searches only the first groupCount groups, the count from the last reload, and returns the
     * index or -1.
     */
    private int indexOfName(String name) {
        for (int i = 0; i < this.groupCount; ++i) {
            if (name.equals(this.groups[i].name)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Looks only at rows currently shown, not at every group; overwrites currentEntry.
     */
    private boolean containsName(String name) {
        for (int i = 0; i < this.entries.size(); ++i) {
            this.currentEntry = (Entry) this.entries.elementAt(i);
            if (name.equals(this.currentEntry.name)) {
                return true;
            }
        }

        return false;
    }

    // Sets the row's status icon from the buddy's status code. Rows without
    // a buddy get icon 10; offline, invisible and unknown codes get icon 12.
    private void setStatusIcon(int buddyIndex, int row, int groupIndex, boolean redraw) {
        // Both -1 marks a active-chats row that matched no buddy.
        if (groupIndex == -1 && buddyIndex == -1) {
            this.buddyList.setPrefix(row, (byte) 10);
        } else {
            long status;
            if ((status = this.groups[groupIndex].getItem(buddyIndex).status) != Session.OFFLINE && status != 12L) {
                if (status == 99L) {
                    this.buddyList.setPrefix(row, (byte) 13);
                } else if (status == 999L) {
                    this.buddyList.setPrefix(row, (byte) 11);
                } else if (status <= 9L) {
                    this.buddyList.setPrefix(row, (byte) ((int) status));
                } else {
                    this.buddyList.setPrefix(row, (byte) 12);
                }
            } else {
                this.buddyList.setPrefix(row, (byte) 12);
            }
        }

        // The redraw is skipped while the menu is open so the list is not painted over it.
        if (redraw && !super.app.menuList.visible) {
            this.markDirty(this.buddyList.slot);
        }

    }

    /**
     * In the view that hides offline and invisible buddies (index groups.length + 1) a status
     * change can add or remove the row, so the view is always rebuilt; elsewhere it is rebuilt
     * only when the buddy's name is listed. Only the first case passes the caller's redraw flag
     * through.
     */
    private void refreshIfListed(AccountInfo buddy, boolean redraw) {
        if (this.selectedGroup == this.groups.length + 1) {
            this.onWidgetEvent(this.groupSelector, this.selectedGroup, redraw);
        } else {
            int i = 0;

            while (true) {
                if (i >= this.entries.size()) {
                    break;
                }

                this.currentEntry = (Entry) this.entries.elementAt(i);
                if (buddy.name.equals(this.currentEntry.name)) {
                    this.onWidgetEvent(this.groupSelector, this.selectedGroup, true);
                    break;
                }

                ++i;
            }
        }

    }

    /**
     * Shows the selected row's name with a status text; rows that matched no buddy use
     * arrBuddy[16], and code 99 shows the buddy's own status message.
     */
    private void showStatusDetail() {
        int row = this.buddyList.selectedIndex;
        this.currentEntry = (Entry) this.entries.elementAt(row);
        String statusText;
        if (this.currentEntry.groupIndex == -1 && this.currentEntry.buddyIndex == -1) {
            statusText = super.app.arrBuddy[16];
        } else {
            long status;
            // Session.OFFLINE is compared before any of the numeric codes.
            if ((status = this.groups[this.currentEntry.groupIndex].getItem(this.currentEntry.buddyIndex).status) == Session.OFFLINE) {
                statusText = "Offline";
            } else if (status == 0L) {
                statusText = "Available";
            } else if (status == 1L) {
                statusText = "Be right back";
            } else if (status == 2L) {
                statusText = "Busy";
            } else if (status == 3L) {
                statusText = "Not at home";
            } else if (status == 4L) {
                statusText = "Not at desk";
            } else if (status == 5L) {
                statusText = "Not in office";
            } else if (status == 6L) {
                statusText = "On the phone";
            } else if (status == 7L) {
                statusText = "On vacation";
            } else if (status == 8L) {
                statusText = "Out to lunch";
            } else if (status == 9L) {
                statusText = "Stepped out";
            } else if (status == 12L) {
                statusText = "Invisible";
            } else if (status == 999L) {
                statusText = "Idle";
            } else if (status == 99L) {
                statusText = this.groups[this.currentEntry.groupIndex].getItem(this.currentEntry.buddyIndex).statusMessage;
            } else {
                statusText = "Unknown";
            }
        }

        super.app.switchDisplayStatusForm(this.currentEntry.name, statusText);
    }

    // Rebuilds the group selector from the session's groups and shows the
    // first group.
    public final void reload(boolean redraw) {
        // Reads the groups again from the session; groupCount is the only place the count used by
        // the callbacks is updated.
        this.groups = super.app.session.groups;
        this.groupCount = this.groups.length;
        this.groupSelector.clear();

        int i;
        for (i = 0; i < this.groupCount; ++i) {
            this.groupSelector.addItem(this.groups[i].name);
        }

        // With no groups the selector stays empty and index 0 falls into the active-chats branch
        // of onWidgetEvent.
        if (this.groupCount > 0) {
            this.groupSelector.addItem(super.app.arrBuddy[11]);
            this.groupSelector.addItem(super.app.arrBuddy[12]);
            this.groupSelector.addItem(super.app.arrBuddy[13]);
        }

        if (redraw) {
            this.markDirty(this.groupSelector.slot);
        }

        // Always returns to the first entry; refreshKeepSelection puts the old index back
        // afterwards.
        this.selectedGroup = 0;
        this.onWidgetEvent(this.groupSelector, this.selectedGroup, redraw);
    }

    /**
     * Stores the caller's vector itself, so later changes to it show up on the next rebuild.
     */
    public final void setActiveChats(Vector names) {
        this.activeChats = names;
        // Only when the active-chats entry is the one shown.
        if (this.selectedGroup == this.groupCount) {
            this.resetSearch();
        }

    }

    /**
     * Also stops the shared audio player that showNewMessage may have started.
     */
    public final void hideNewMessage() {
        this.newMessageIcon.visible = false;
        this.markDirty(this.newMessageIcon.slot);
        MobileChatMain.audio.stop();
    }

    /**
     * Hides the new-message icon and moves the selector to index groupCount, the active-chats
     * entry.
     */
    public final void resetSearch() {
        this.newMessageIcon.visible = false;
        this.markDirty(this.newMessageIcon.slot);
        this.groupSelector.select(this.groupCount);
    }

    // Sort rank of a status code: present states and custom messages first,
    // then idle, then invisible/offline, then unknown codes.
    private static int statusRank(long status) {
        if (status > 9L && status != 99L) {
            if (status == 999L) {
                return 1;
            } else {
                return status == 12L || status == Session.OFFLINE ? 2 : 3;
            }
        } else {
            return 0;
        }
    }

    // Insert a buddy into the sorted `entries` vector. When the caller
    // passes no (buddyIndex, groupIndex) the name is looked up in every group.
    private void addEntry(String name, int buddyIndex, int groupIndex) {
        int sortKey;
        if (buddyIndex == -1 && groupIndex == -1) {
            // Linear search over every group; when a name appears in several groups the first
            // group wins.
            for (groupIndex = 0; groupIndex < this.groupCount; ++groupIndex) {
                int count = this.groups[groupIndex].size();

                for (buddyIndex = 0; buddyIndex < count && !name.equals(this.groups[groupIndex].getItem(buddyIndex).name); ++buddyIndex) {
                }

                if (buddyIndex < count) {
                    break;
                }
            }

            // The outer loop ran to the end without a break, so no group holds the name.
            if (groupIndex == this.groupCount) {
                sortKey = 3;    // no match anywhere
                groupIndex = -1;
                buddyIndex = -1;
            } else {
                sortKey = statusRank(this.groups[groupIndex].getItem(buddyIndex).status);
            }
        } else {
            sortKey = statusRank(this.groups[groupIndex].getItem(buddyIndex).status);
        }

        // Find the insertion point: the first row that sorts after
        // (sortKey, name).
        int i;
        // The break needs a strictly smaller key or name, so equal rows keep insertion order.
        // Example: rows [(0,"bob"),(1,"amy")] and new (0,"cat") skip row 0 and stop at row 1,
        // giving [(0,"bob"),(0,"cat"),(1,"amy")].
        for (i = 0; i < this.entries.size(); ++i) {
            this.currentEntry = (Entry) this.entries.elementAt(i);
            // Rows that matched no buddy rank 3, together with unknown codes.
            int existingKey = this.currentEntry.groupIndex == -1 && this.currentEntry.buddyIndex == -1
                    ? 3
                    : statusRank(this.groups[this.currentEntry.groupIndex].getItem(this.currentEntry.buddyIndex).status);
            if (sortKey < existingKey || sortKey == existingKey && name.compareTo(this.currentEntry.name) < 0) {
                break;
            }
        }

        this.entries.insertElementAt(new Entry(name, buddyIndex, groupIndex), i);
    }

    /**
     * Dispatches on the source widget: selector, menu, list or confirm dialog.
     */
    public final void onWidgetEvent(Widget widget, int index, boolean redraw) {
        if (widget == this.groupSelector) {
            // Group selector changed: rebuild the list for that entry.
            this.buddyList.clear();
            this.entries.removeAllElements();

            // Asks for a collection right after the old rows are dropped, before new ones are
            // built.
            System.gc();

            int extra;
            this.selectedGroup = index;
            // extra is the index minus the number of real groups. Negative means a real group, 0
            // the active-chats entry, and 1 or 2 the flattened views added by reload. With no
            // groups, index 0 lands in the active-chats branch.
            if ((extra = index - this.groups.length) < 0) {
                // Real group: contact rows.
                int count = this.groups[index].size();

                int i;
                for (i = 0; i < count; ++i) {
                    // Each addEntry inserts in sorted place, so the loop below copies an already
                    // ordered vector.
                    this.addEntry(this.groups[index].getItem(i).name, i, index);
                }

                for (i = 0; i < this.entries.size(); ++i) {
                    this.currentEntry = (Entry) this.entries.elementAt(i);
                    this.buddyList.addItem(this.currentEntry.name);
                    this.setStatusIcon(this.currentEntry.buddyIndex, i, this.currentEntry.groupIndex, false);
                }

                this.buddyList.setSubtitle(super.app.arrBuddy[1]);
                if (redraw && !super.app.menuList.visible) {
                    this.markDirty(this.buddyList.slot);
                }
            } else if (extra == 0) {
                // First entry after the groups: the names set by setActiveChats.
                if (this.activeChats != null) {
                    int i;
                    for (i = 0; i < this.activeChats.size(); ++i) {
                        // Passing -1, -1 makes addEntry look each name up across every group.
                        this.addEntry((String) this.activeChats.elementAt(i), -1, -1);
                    }

                    for (i = 0; i < this.entries.size(); ++i) {
                        this.currentEntry = (Entry) this.entries.elementAt(i);
                        this.buddyList.addItem(this.currentEntry.name);
                        this.setStatusIcon(this.currentEntry.buddyIndex, i, this.currentEntry.groupIndex, false);
                    }

                    if (this.activeChats.size() > 0) {
                        this.buddyList.setSubtitle(super.app.arrBuddy[1]);
                    } else {
                        this.buddyList.setSubtitle("");
                    }
                } else {
                    this.buddyList.setSubtitle("");
                }

                if (redraw && !super.app.menuList.visible) {
                    this.markDirty(this.buddyList.slot);
                }
            } else if (extra == 1 || extra == 2) {
                // Flatten every group: (1) leaves out offline and
                // invisible buddies, (2) lists them all.
                int i;
                for (i = 0; i < this.groups.length; ++i) {
                    int count = this.groups[i].size();

                    for (int buddyIndex = 0; buddyIndex < count; ++buddyIndex) {
                        AccountInfo buddy = this.groups[i].getItem(buddyIndex);
                        // View 1 skips codes 12 and Session.OFFLINE; view 2 adds every buddy.
                        if (extra == 2 || buddy.status != 12L && buddy.status != Session.OFFLINE) {
                            this.addEntry(buddy.name, buddyIndex, i);
                        }
                    }
                }

                for (i = 0; i < this.entries.size(); ++i) {
                    this.currentEntry = (Entry) this.entries.elementAt(i);
                    this.buddyList.addItem(this.currentEntry.name);
                    this.setStatusIcon(this.currentEntry.buddyIndex, i, this.currentEntry.groupIndex, false);
                }

                this.buddyList.setSubtitle(super.app.arrBuddy[1]);
                if (redraw && !super.app.menuList.visible) {
                    this.markDirty(this.buddyList.slot);
                }
            }

        } else if (widget == super.app.menuList) {
            // The menu is hidden before the chosen action runs.
            super.app.menuList.visible = false;
            switch (index) {
                case -1:
                    if (redraw) {
                        this.invalidateAll();
                    }
                    break;
                case 0:
                    // Passes the shown group, or group 0 while an extra view is shown.
                    super.app.switchProcessContactForm(this.selectedGroup < this.groups.length ? this.selectedGroup : 0, MobileChatMain.CAddContactForm);
                    break;
                case 1:
                    // Remove contact: asks for confirmation only when a row
                    // can be removed.
                    if (this.buddyList.getItemCount() != 0 && this.selectedGroup != this.groupCount) {
                        super.app.confirmDialog.show(this, super.app.arrBuddy[14], (byte) 0, super.height);
                        super.app.confirmDialog.leftLabel = super.app.arrMacro[12];
                        super.app.confirmDialog.rightLabel = super.app.arrMacro[13];
                    } else if (this.selectedGroup == this.groupCount && this.buddyList.getItemCount() > 0) {
                        this.currentEntry = (Entry) this.entries.elementAt(this.buddyList.selectedIndex);
                        if (this.currentEntry.groupIndex > -1 || this.currentEntry.buddyIndex > -1) {
                            super.app.confirmDialog.show(this, super.app.arrBuddy[14], (byte) 0, super.height);
                            super.app.confirmDialog.leftLabel = super.app.arrMacro[12];
                            super.app.confirmDialog.rightLabel = super.app.arrMacro[13];
                        } else {
                            super.app.confirmDialog.show(this, super.app.arrBuddy[15], (byte) 1, super.height);
                            super.app.confirmDialog.leftLabel = super.app.arrMacro[12];
                            super.app.confirmDialog.rightLabel = super.app.arrMacro[13];
                        }
                    }

                    if (redraw) {
                        this.invalidateAll();
                    }
                    break;
                case 2:
                    // Needs at least one group.
                    if (this.groupCount == 0) {
                        if (redraw) {
                            this.invalidateAll();
                        }

                        return;
                    }

                    super.app.switchProcessContactForm(this.selectedGroup < this.groups.length ? this.selectedGroup : 0, MobileChatMain.CRenameGroupForm);
                    break;
                case 3:
                    super.app.switchSendGroup();
                    break;
                case 4:
                    super.app.switchChangeStatusForm();
                    break;
                case 5:
                    super.app.switchStand4Form();
                    break;
                case 6:
                    super.app.switchOptionForm();
                    break;
                case 7:
                    super.app.switchInforForm(3);
                    break;
                case 8:
                    super.app.ProcessLogout();
            }

        } else if (widget == this.buddyList) {
            // Ignores indexes outside the current rows, then hides the new-message icon and opens
            // a chat with the row's value.
            if (index >= 0 && index < this.buddyList.getItemCount()) {
                this.newMessageIcon.visible = false;
                this.invalidateAll();
                super.app.ProcessNewChatting(this.buddyList.getItemValue(index));
            }

        } else if (widget == super.app.confirmDialog) {
            super.app.confirmDialog.visible = false;
            // Only the positive button (index 1) of a type-0 prompt removes the contact; any other
            // answer just redraws. The selected row must be linked to a group, which every type-0
            // prompt ensures.
            if (index == 1 && super.app.confirmDialog.buttonType == 0) {
                this.currentEntry = (Entry) this.entries.elementAt(this.buddyList.selectedIndex);
                super.app.removeContact(this.currentEntry.name, this.groups[this.currentEntry.groupIndex].name);
                super.app.sendRejectcontact(this.currentEntry.name, "...");
                // Rebuilds the shown view so the removed contact's row disappears.
                this.onWidgetEvent(this.groupSelector, this.selectedGroup, redraw);
            } else if (redraw) {
                this.invalidateAll();
            }
        }
    }

    /**
     * Returns the name of the first group holding the name, scanning all groups, or the literal
     * below when none does.
     */
    public final String groupOf(String name) {
        for (int i = 0; i < this.groups.length; ++i) {
            for (int j = 0; j < this.groups[i].size(); ++j) {
                if (this.groups[i].getItem(j).name.equals(name)) {
                    return this.groups[i].name;
                }
            }
        }

        return "loi";
    }

    /**
     * Same scan as groupOf, returning the group's index or -1.
     */
    public final int groupIndexOf(String name) {
        for (int i = 0; i < this.groups.length; ++i) {
            for (int j = 0; j < this.groups[i].size(); ++j) {
                if (this.groups[i].getItem(j).name.equals(name)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Names in the group's own member order, not the sorted display order.
     */
    public final String[] namesInGroup(int groupIndex) {
        int count = this.groups[groupIndex].size();
        String[] names = new String[count];

        for (int i = 0; i < count; ++i) {
            names[i] = this.groups[groupIndex].getItem(i).name;
        }

        return names;
    }

    /**
     * With an unchanged group count, an unknown group name only appends a selector label; a known
     * group is rebuilt only when it or an extra view is shown. A changed count triggers a full
     * reload that keeps the selection.
     */
    public final void onBuddyAdded(ContactRequest request) {
        this.groups = super.app.session.groups;
        if (this.groupCount == this.groups.length) {
            int groupIndex;
            if ((groupIndex = this.indexOfName(request.groupName)) == -1) {
                this.groupSelector.addItem(request.groupName);
                this.markDirty(this.groupSelector.slot);
            } else {
                if (this.selectedGroup == groupIndex || this.selectedGroup >= this.groupCount) {
                    this.onWidgetEvent(this.groupSelector, this.selectedGroup, true);
                }
            }
        } else {
            this.refreshKeepSelection();
        }

    }

    /**
     * Rebuilds only when the buddy's name is on screen, unless the group count changed.
     */
    public final void onBuddyUpdated(ContactRequest request) {
        this.groups = super.app.session.groups;
        if (this.groupCount == this.groups.length) {
            if (this.containsName(request.getBuddy().name)) {
                this.onWidgetEvent(this.groupSelector, this.selectedGroup, true);
            }
        } else {
            this.refreshKeepSelection();
        }

    }

    /**
     * For each buddy in the request, refreshes the view as needed and tells the app 1 when the
     * buddy is present or 0 for code 12 or Session.OFFLINE.
     */
    public final void onStatusChanged(ContactRequest request) {
        this.groups = super.app.session.groups;
        if (this.groupCount == this.groups.length) {
            AccountInfo[] buddies = request.buddies;

            for (int i = 0; i < buddies.length; ++i) {
                this.refreshIfListed(buddies[i], true);
                if (buddies[i].status != 12L && buddies[i].status != Session.OFFLINE) {
                    super.app.notifyChangeStatus(buddies[i].name, 1);
                } else {
                    super.app.notifyChangeStatus(buddies[i].name, 0);
                }
            }
        } else {
            this.refreshKeepSelection();
        }

    }

    /**
     * reload rebuilds the list for index 0; the saved selector index and selectedGroup are then
     * put back.
     */
    public final void refreshKeepSelection() {
        int group = this.selectedGroup;
        this.reload(true);
        this.groupSelector.select(group);
        this.selectedGroup = group;
    }

    /**
     * The sound plays only while this list is the current view and the sound option is on.
     */
    public final void showNewMessage() {
        this.newMessageIcon.visible = true;
        this.markDirty(this.newMessageIcon.slot);
        if (super.app.curView == MobileChatMain.CBuddiesListForm && super.app.getOptionSound()) {
            MobileChatMain.audio.play();
        }

    }

    /**
     * Static writers used by the anonymous TimerTask for private fields; each returns the value
     * written.
     */
    public static int setLastDigit(BuddyListForm form, int digit) {
        form.lastDigit = digit;
        return digit;
    }

    public static void cancelSearchTimer(BuddyListForm form) {
        form.clearSearchTimer();
    }

    public static int setDigitIndex(BuddyListForm form, int index) {
        form.digitIndex = index;
        return index;
    }

    /**
     * One list row: the shown name and its position in groups, with both indexes -1 for an
     * active-chat name that matched no buddy. The indexes refer to groups as it was when the row
     * was built.
     */
    private static final class Entry {
        public String name;
        public int buddyIndex;
        public int groupIndex;

        Entry(String name, int buddyIndex, int groupIndex) {
            this.name = name;
            this.buddyIndex = buddyIndex;
            this.groupIndex = groupIndex;
        }
    }
}
