/*
 * Builds and drives every screen of the MIDlet's canvas interface and handles each command the
 * user can pick. createCommands and then buildLayout must run before any show method, because
 * screens bind those commands and copy the header (rootPanel), body (bodyPanel) and content
 * bounds. Most pages are built once, cached in fields and refilled from a ContactProfile on each
 * show. commandAction matches a command by identity and routes it to a show, save or toggle
 * method. Editors (TextBox and Form) write into currentProfile and then call goBack, which
 * rebuilds the current cached page from that profile. Network work goes to ActionTask and
 * RequestThread, whose results return through onEvent, showNetworkError and
 * onConnectionWizardResult.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public class CrickeeController implements CommandListener {
    /** Space left below the content area. */
    public static int margin = 2;

    /**
     * Set by the constructor to the most recently created controller, so code without a reference
     * can reach it statically.
     */
    public static CrickeeController instance;

    /**
     * Supplies the Display used to show TextBoxes and Forms, the setup flag read by onEvent and
     * showError.
     */
    public Crickee midlet;

    /**
     * Milliseconds showLoadingScreen waits before its DelayedTask fires, 3000 by default.
     */
    private long reconnectDelay = 3000L;

    /**
     * Profile that the editors, toggles and goBack act on; each show method sets it, and it is
     * null while the tribe list is current. The profile and options pages hold a duplicate of
     * Preferences.store here, while registration holds the store itself.
     */
    public ContactProfile currentProfile = null;

    // Root layout widgets
    private Widget contentPanel;

    /**
     * The 24-pixel header strip, passed as the first widget of every cached GameScreen; showPage
     * refreshes the unread count and the status label only for pages built on it.
     */
    public Widget rootPanel;

    /**
     * Full-screen layer holding the 2-pixel bottom bar, the network icon, the unread icon and the
     * unread count.
     */
    public Widget bodyPanel;
    /**
     * Header text showing the current page title; showPage and refreshContactList set it.
     */
    public ListItem statusLabel;
    /**
     * Background drawn under most list screens; screens built with ListItem.create(itemTemplate)
     * start from it.
     */
    public ListItem itemTemplate;
    /**
     * Background of the message list built in showMessages.
     */
    public ListItem separatorItem;
    /**
     * Drawn at the same spot as menuIconItem but in bodyPanel; setTabVisibility chooses which of
     * the two shows.
     */
    public ListItem networkStatusItem;
    /**
     * Header icon at the top left; setTabVisibility switches it between its left and right icon,
     * both set to the same index.
     */
    public ListItem countIcon;
    public ListItem menuIconItem;
    public ListItem iconItem;
    public ListItem countLabel;
    /**
     * Built on first showOptions; the updateCommand and homeBackCommand branches test it, and it
     * is set to null when the layout is rebuilt for a new font size.
     */
    public GameScreen optionsScreen;

    /**
     * Header rows of the single-message page, built once and kept here because removeAllChildren
     * detaches them; showSelectedMessage appends them again on each show.
     */
    public ListItem fromItem;
    public ListItem sentItem;
    public ListItem recvItem;
    public ListItem readItem;
    /**
     * Contacts kept in compareProfiles order by addProfile; null until the first contact is added,
     * and refreshContactList adds it to the tribe list.
     */
    public Vector profiles;

    /**
     * Lazily built editors; the save methods set them back to null after use, so the next edit
     * creates a fresh box.
     */
    public TextBox mobileBox;
    public TextBox stringBox;

    /**
     * Birthday form and its date field, built by showBirthdayForm and dropped by saveBirthday.
     */
    public Form profileForm;
    public DateField birthDateField;

    /**
     * commandAction tells commands apart by object identity, so each field must stay a separate
     * instance even where labels repeat, as the several "Yes", "OK", "Cancel" and "Back" commands
     * do.
     */
    public Command okCommand;
    public Command addContactCommand;
    public Command readCommand;
    public Command onlineCommand;
    public Command offlineCommand;
    public Command profileCommand;
    public Command editContactCommand;
    public Command deleteContactCommand;
    public Command yesCommand;
    public Command noCommand;
    public Command nextCommand;
    public Command connectionHelpCommand;
    public Command homeBackCommand;
    /**
     * Its payload is the string handed to RequestThread.requestLookup when it fires.
     */
    public PayloadCommand installCommand;
    public Command cancelCommand;
    public Command aboutCommand;
    public Command checkVersionCommand;
    public Command optionsCommand;
    public Command writeCommand;
    public Command readMessageCommand;
    public Command deleteAllCommand;
    private Command confirmDeleteCommand;
    /**
     * Its payload is the recipient ContactProfile, set by showComposer.
     */
    public PayloadCommand sendCommand;
    public Command editMobileCommand;
    public Command saveMobileCommand;
    public Command editNameCommand;
    public Command editFirstNameCommand;
    public Command editLastNameCommand;
    /**
     * Its payload is the name of the attribute being edited, set by showTextEditor and read by
     * saveTextAttribute.
     */
    public PayloadCommand okEditCommand;
    public Command editGenderCommand;
    public Command editBirthdateCommand;
    public Command saveProfileCommand;
    public Command cancelEditCommand;
    public Command cancelMessageCommand;
    public Command updateCommand;
    /**
     * Its payload is the ContactProfile that the composer is opened for after the tribe list is
     * shown again.
     */
    public PayloadCommand confirmCommand;
    /**
     * Its payload is the failed Request, set by showNetworkError and re-posted when Retry is
     * picked.
     */
    public PayloadCommand retryCommand;

    /**
     * Message editor shared by all contacts; createMessage empties it after taking the text.
     */
    public TextBox messageBox;

    public Command buzzCommand;
    public Command fontCommand;
    public Command autoSignOnCommand;
    /**
     * Shared Back command; pressing it closes the current screen, and showAbout sets its payload
     * to the About screen.
     */
    public PayloadCommand backCommand;

    private Command deleteMessageCommand;

    private Command confirmDeleteMessageCommand;

    /**
     * The contact list page; its root ListItem holds the filter field when there is filter text,
     * then every profile, then the add-contact row.
     */
    private FilterPanel tribeListScreen;

    /**
     * Page listing one contact's messages, built by showMessages; getCurrentMessage and
     * showSelectedMessage read its focused row.
     */
    private GameScreen contactListScreen;

    /**
     * Page for a single message with its From, Sent, Recv and Read rows.
     */
    private GameScreen messageScreen;

    private GameScreen myProfileScreen;

    public GameScreen loadingScreen;

    public GameScreen contactDetailsScreen;

    public GameScreen registrationScreen;

    /**
     * The "[Add Contact]" row, created on the first refreshContactList and appended again after
     * the profiles on each later call.
     */
    private ListItem addContactItem;
    private Command signInCommand;
    private TextBox passwordBox;

    private Command savePasswordCommand;

    private Command editPasswordCommand;
    /**
     * Status screen of the connection wizard; updateStatusText rewrites its label while steps run.
     */
    private GameScreen connectionWaitScreen;
    /**
     * Cancel command that clears the contact filter; refreshContactList adds it only while filter
     * text exists.
     */
    private Command cancelBackCommand;

    /**
     * A command that carries an object for the listener.
     */
    public static class PayloadCommand extends Command {
        /**
         * Read by commandAction when the command fires; the code showing the command sets it
         * first, and the value stays until it is set again.
         */
        public Object payload;

        public PayloadCommand(String label, int commandType, int priority) {
            super(label, commandType, priority);
        }
    }

    /**
     * Only records the MIDlet and the static instance; createCommands and buildLayout still have
     * to be called before any screen is shown.
     */
    public CrickeeController(Crickee midlet) {
        instance = this;
        this.midlet = midlet;
    }

    /**
     * Creates every command once; the type and priority go to the MIDP Command, whose lower
     * priority values the platform places more prominently.
     */
    public final void createCommands() {
        okCommand = new Command("OK", Command.OK, 1);
        retryCommand = new PayloadCommand("Retry", Command.OK, 1);

        readCommand = new Command("Read", Command.SCREEN, 3);

        onlineCommand = new Command("Online", Command.SCREEN, 4);
        offlineCommand = new Command("Offline", Command.SCREEN, 4);

        addContactCommand = new Command("Add Contact", Command.SCREEN, 2);
        editContactCommand = new Command("Edit Contact", Command.SCREEN, 5);
        deleteContactCommand = new Command("Delete Contact", Command.SCREEN, 6);

        yesCommand = new Command("Yes", Command.OK, 1);
        noCommand = new Command("No", Command.CANCEL, 1);
        nextCommand = new Command("Next", Command.OK, 1);
        connectionHelpCommand = new Command("Connection Help", Command.OK, 10);

        installCommand = new PayloadCommand("Install", Command.OK, 1);

        profileCommand = new Command("My Profile", Command.SCREEN, 7);
        optionsCommand = new Command("Options", Command.SCREEN, 8);
        aboutCommand = new Command("About Crickee", Command.SCREEN, 9);
        checkVersionCommand = new Command("Check New Version", Command.SCREEN, 10);

        writeCommand = new Command("Write", Command.SCREEN, 1);
        readMessageCommand = new Command("Read Message", Command.SCREEN, 2);
        deleteAllCommand = new Command("Delete Messages", Command.SCREEN, 3);

        deleteMessageCommand = new Command("Delete Message", Command.SCREEN, 3);
        confirmDeleteCommand = new Command("Yes", Command.OK, 1);
        confirmDeleteMessageCommand = new Command("Yes", Command.OK, 1);

        sendCommand = new PayloadCommand("Send", Command.OK, 1);
        cancelMessageCommand = new Command("Cancel", Command.CANCEL, 2);
        cancelEditCommand = new Command("Cancel", Command.CANCEL, 3);

        // ITEM commands with empty labels are passed to createItem as the select action of profile
        // and details rows, which show their own text.
        editMobileCommand = new Command("", Command.ITEM, 3);
        saveMobileCommand = new Command("OK", Command.OK, 3);

        editGenderCommand = new Command("", Command.ITEM, 4);
        editNameCommand = new Command("", Command.ITEM, 5);
        editFirstNameCommand = new Command("", Command.ITEM, 5);
        editLastNameCommand = new Command("", Command.ITEM, 5);
        okEditCommand = new PayloadCommand("OK", Command.OK, 5);
        editBirthdateCommand = new Command("", Command.ITEM, 6);
        saveProfileCommand = new Command("OK", Command.OK, 6);

        buzzCommand = new Command("Crickee Buzz", Command.ITEM, 8);
        fontCommand = new Command("Font", Command.ITEM, 8);
        autoSignOnCommand = new Command("Automatic Sign On", Command.ITEM, 8);

        updateCommand = new Command("OK", Command.SCREEN, 2);
        confirmCommand = new PayloadCommand("OK", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);

        backCommand = new PayloadCommand("Back", Command.BACK, 1);
        homeBackCommand = new PayloadCommand("Back", Command.BACK, 1);
        signInCommand = new Command("OK", Command.OK, 1);
        cancelBackCommand = new Command("Cancel", Command.BACK, 1);

        editPasswordCommand = new Command("edit", Command.OK, 1);
        savePasswordCommand = new Command("OK", Command.OK, 1);
    }

    /**
     * Builds the header, body and content widgets from the current screen size and font; the
     * updateCommand branch calls it again after a font change, once the cached screens have been
     * set to null.
     */
    public final void buildLayout() {
        contentPanel = new Widget();
        // Content starts under the 24-pixel header; on a 176 by 208 screen with margin 2 it is 208
        // - 2 - 24 = 182 pixels high.
        contentPanel.setBounds(0, 24, GameCanvas.getScreenWidth(), GameCanvas
                .getScreenHeight() - margin - 24);

        rootPanel = new Widget();
        rootPanel.setBounds(0, 0, GameCanvas.getScreenWidth(), 24);
        rootPanel.topLevel = false;

        ListItem headerBg = new ListItem();
        // Copies the header's bounds so the coloured background fills the whole 24-pixel strip.
        headerBg.copyBounds(rootPanel);
        headerBg.normalBackColor = 10343222;
        headerBg.activeBackColor = 10343222;
        headerBg.defaultFlags |= ListItem.flagBackground;
        headerBg.activeFlags |= ListItem.flagBackground;
        headerBg.topLevel = false;
        rootPanel.addChild(headerBg);

        menuIconItem = new ListItem();
        // Right-aligned 4 pixels from the edge: with a 176-pixel screen and a 16-pixel icon, x =
        // 176 - 16 - 4 = 156.
        menuIconItem.setBounds(GameCanvas.getScreenWidth() - ByteCodec.getIconWidth(600) - 4, 0,
                ByteCodec.getIconWidth(600), ByteCodec.getIconHeight(600));
        menuIconItem.leftIconIndex = 600;
        menuIconItem.defaultFlags = ListItem.flagLeftIcon;
        menuIconItem.topLevel = false;
        rootPanel.appendChild(menuIconItem);

        countIcon = new ListItem();
        countIcon.setBounds(0, 0, ByteCodec.getIconWidth(300), ByteCodec.getIconHeight(300));
        countIcon.leftIconIndex = 300;
        countIcon.rightIconIndex = 300;
        countIcon.defaultFlags = ListItem.flagLeftIcon;
        countIcon.topLevel = false;
        rootPanel.appendChild(countIcon);

        bodyPanel = new Widget();
        bodyPanel.setBounds(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

        ListItem child = new ListItem();
        // A 2-pixel bar along the bottom of the body layer.
        child.setBounds(bodyPanel.x, bodyPanel.height - 2, bodyPanel.width, 2);
        child.normalBackColor = 10343222;
        child.activeBackColor = 10343222;
        child.defaultFlags |= ListItem.flagBackground;
        child.activeFlags |= ListItem.flagBackground;
        child.topLevel = false;
        bodyPanel.appendChild(child);

        Font font = Preferences.getFont();

        statusLabel = new ListItem();
        // Sits on the bottom of the header, 16 pixels from the left and 24 pixels narrower than
        // it; with a 14-pixel font, y = 24 - 14 = 10.
        statusLabel.setBounds(rootPanel.x + 16, rootPanel.height - font.getHeight(),
                rootPanel.width - 24, font.getHeight());
        statusLabel.normalTextColor = -1;
        statusLabel.topLevel = false;
        rootPanel.appendChild(statusLabel);

        networkStatusItem = new ListItem();
        // Same position and size as menuIconItem but placed in bodyPanel, so setTabVisibility can
        // show one or the other.
        networkStatusItem.setBounds(GameCanvas.getScreenWidth() - 4 - menuIconItem.width, 0,
                menuIconItem.width, menuIconItem.getLayoutHeight());
        networkStatusItem.leftIconIndex = 600;
        networkStatusItem.defaultFlags |= ListItem.flagLeftIcon;
        networkStatusItem.topLevel = false;
        bodyPanel.appendChild(networkStatusItem);

        iconItem = new ListItem();
        // Placed just left of the network icon and hidden until refreshUnreadCount finds unread
        // messages.
        iconItem.setBounds(networkStatusItem.x - networkStatusItem.width, 2, 16, 12);
        iconItem.leftIconIndex = 18;
        iconItem.visible = false;
        iconItem.defaultFlags |= ListItem.flagLeftIcon;
        iconItem.topLevel = false;
        bodyPanel.appendChild(iconItem);

        countLabel = new ListItem();
        // Placed left of iconItem by the width of "(99)" but given the width of "(999)";
        // updateFontSize repeats this with the new font.
        countLabel.setBounds(iconItem.x - font.stringWidth("(99)"), 2, font.stringWidth("(999)"),
                font.getHeight());
        countLabel.normalTextColor = -1;
        countLabel.visible = false;
        countLabel.topLevel = false;
        bodyPanel.appendChild(countLabel);

        // Painted under the list screens as their background (ListItem.background).
        itemTemplate = new ListItem();
        // Its bounds come from contentPanel, so the background covers the same area as the list
        // screens.
        itemTemplate.copyBounds(contentPanel);
        itemTemplate.leftIconIndex = 500;
        itemTemplate.leftIconAlign = 33;
        itemTemplate.defaultFlags |= ListItem.flagLeftIcon | ListItem.flagBackground;
        itemTemplate.normalBackColor = -1;
        itemTemplate.textAlign = 33;
        itemTemplate.defaultFlags |= ListItem.flagBackground;

        separatorItem = new ListItem();
        // Also takes contentPanel's bounds; showMessages uses it as the message list background.
        separatorItem.copyBounds(contentPanel);
        separatorItem.normalBackColor = 13819069;
        separatorItem.defaultFlags |= ListItem.flagBackground;
    }

    /**
     * Re-sizes only the header label and the unread count for a new font size; -1 keeps the
     * Preferences font as it is, and any other value keeps its face and style at that size.
     * showOptions uses it to preview a size, and homeBackCommand calls it with -1 to undo that.
     */
    public final void updateFontSize(int fontSize) {
        Font font = Preferences.getFont();
        if (fontSize != -1) {
            font = Font.getFont(font.getFace(), font.getStyle(), fontSize);
        }
        // Keeps the label bottom-aligned in the header: a 24-pixel header and a 16-pixel font give
        // y = 8.
        statusLabel.y = rootPanel.getLayoutHeight() - font.getHeight();
        statusLabel.height = font.getHeight();

        countLabel.setBounds(iconItem.x - font.stringWidth("(99)"), 2, font.stringWidth("(999)"),
                font.getHeight());
    }

    /**
     * Shows the unread icon and a count such as "(5)" when ContactProfile.totalUnread is above
     * zero, and hides both for zero; only the header is repainted.
     */
    public final void refreshUnreadCount() {
        int unread = ContactProfile.totalUnread();
        if (unread > 0) {
            iconItem.visible = true;
            countLabel.setText("(" + String.valueOf(unread) + ")");
            countLabel.visible = true;
        } else {
            iconItem.visible = false;
            countLabel.visible = false;
        }
        rootPanel.repaint(GameCanvas.instance);
    }

    /**
     * Rebuilds the tribe list children on each call: the filter field when filter text exists,
     * then all profiles, then the add-contact row. It returns at once if the tribe list has never
     * been built. The command set changes only through cancelBackCommand; when it does, the screen
     * is shown again so the canvas takes the new commands, otherwise a repaint is enough.
     */
    public final void refreshContactList() {
        if (tribeListScreen == null) { return; }
        ListItem list = (ListItem) tribeListScreen.rootWidget;
        list.setText(tribeListScreen.sourceTitle);
        statusLabel.setText(tribeListScreen.sourceTitle);
        // Starts from an empty list so that the profiles and rows below are added exactly once.
        list.removeAllChildren();
        boolean layout = false;

        // Cancel is offered only while the list is filtered; each branch checks contains first, so
        // repeated calls never add it twice.
        if (tribeListScreen.hasFilterText()) {
            list.addChild(tribeListScreen.filterField);
            if (!tribeListScreen.commands.contains(cancelBackCommand)) {
                tribeListScreen.commands.addElement(cancelBackCommand);
                layout = true;
            }
        } else if (tribeListScreen.commands.contains(cancelBackCommand)) {
            tribeListScreen.commands.removeElement(cancelBackCommand);
            layout = true;
        }

        // Calls addChildren with profiles as it is, so it must already exist when the tribe list
        // is refreshed.
        list.addChildren(profiles);

        // Taken before the add-contact row is appended, so it reflects focus among the filter
        // field and the profiles only.
        Widget currentFocus = list.getFocusedChild();

        // Add contact menu item
        if (addContactItem == null) {
            addContactItem = list.createItem("[" + addContactCommand.getLabel() + "]", null, true,
                    addContactCommand, null, null, 3, -1, -1);
        } else {
            list.appendChild(addContactItem);
        }

        // With neither a focused entry nor a focused add-contact row, the first focusable child
        // gets focus, so a key press always has a target.
        if (!addContactItem.focused && currentFocus == null) {
            list.getFirstFocusable().focus();
        }

        list.scrollToFocused();
        if (layout) {
            // Only the visible tribe list is shown again; when another page is on top, the new
            // commands wait for its next show.
            if (GameCanvas.getCurrentScreen() == tribeListScreen) {
                GameCanvas.instance.showScreen(GameCanvas.getCurrentScreen());
            }
        } else {
            GameCanvas.repaintCanvas();
        }
    }

    /**
     * Return the contact currently focused in the contact list or null if it is
     * a non-contact item such as the "add contact" link.
     * @return the selected contact profile
     */
    public final ContactProfile getSelectedProfile() {
        // Requires the tribe list to exist; focused data equal to the list's own data marks a row
        // that is not a contact, and any other non-null data is taken as a ContactProfile.
        ListItem list = (ListItem) tribeListScreen.rootWidget;
        Object data = list.getFocusedData();
        if (data == list.data) {
            return null;
        } else if (data == null) {
            return null;
        } else {
            return (ContactProfile) data;
        }
    }

    public final ContactRow getCurrentMessage() {
        // Casts the focused row of the message list, so a message row must be focused when this is
        // called.
        return (ContactRow) contactListScreen.rootWidget.getFocusedChild();
    }

    /**
     * Updates the message list when a message has been read or sent.
     * @param message the updated message
     */
    public final void updateMessage(ContactRow message) {
        // Changes the message list only when a contact is focused in the tribe list. A message
        // whose sender is that contact's alias is appended and focused; one whose recipient is
        // that alias, as createMessage gives outgoing messages, only has its cached height reset.
        // Messages for other contacts, a null message or a message list not built yet change
        // nothing.
        if (tribeListScreen == null) { return; }
        // Update message in contact list if it is on the currently focused
        // profile.
        ListItem list = (ListItem) tribeListScreen.rootWidget;
        Widget focus = list.getFocusedChild();
        if (focus instanceof ContactProfile) {
            ContactProfile profile = (ContactProfile) focus;
            if (message == null || contactListScreen == null) {
                return;
            } else if (message.sender.equals(profile.getAlias())) {
                // The first row is the "No Message!" placeholder when the contact had no messages;
                // it is removed so the list then holds messages only.
                Widget firstFocus = (Widget) contactListScreen.rootWidget.children
                        .elementAt(0);
                // Remove a non-message entry before adding the message
                if (!(firstFocus instanceof ContactRow) && firstFocus != null) {
                    contactListScreen.rootWidget.removeChild(firstFocus);
                }
                contactListScreen.rootWidget.appendChild(message);
                message.focus();
                contactListScreen.rootWidget.scrollToFocused();
            } else if (message.recipient.equals(profile.getAlias())) {
                // An outgoing message changes size as its status changes, so the list recomputes
                // its height on the next repaint.
                message.resetCachedHeight();
            } else {
                return;
            }
            GameCanvas.repaintCanvas();
        }
    }

    public final void playAlert() {
        // Plays the platform alarm sound on the MIDlet's display.
        AlertType.ALARM.playSound(midlet.display);
    }

    public final void showPage(GameScreen page) {
        // Status screens and dialogs built without rootPanel skip this, so only pages with the
        // header update the unread count and the page title.
        if (rootPanel != null && page.startWidget == rootPanel) {
            refreshUnreadCount();
            // Update status label
            statusLabel.setText(page.rootWidget.text);
        }
        page.show();
    }

    /**
     * General Method to fill out common properties for an Item.
     * @param title the item title
     * @return the created item
     */
    public final ListItem createItem(String title) {
        // New list sized to the content area; a null title leaves the text unset.
        ListItem item = ListItem.create(null);
        item.copyBounds(contentPanel);
        item.topLevel = true;
        if (title != null) {
            item.setText(title);
        }
        return item;
    }

    /**
     * Shows the messages of a contact.
     * @param profile the contact
     */
    public final void showMessages(ContactProfile profile) {
        // Set before the null check, so a null profile also clears currentProfile and shows
        // nothing.
        currentProfile = profile;
        if (profile == null) { return; }
        ListItem list;
        // The first call builds the page and its Write, Back and Delete Messages commands; later
        // calls reuse it and only refill the rows.
        if (contactListScreen == null) {
            contactListScreen = createScreen("");
            list = (ListItem) contactListScreen.rootWidget;

            Vector commands = new Vector();
            commands.addElement(writeCommand);
            commands.addElement(backCommand);
            commands.addElement(deleteAllCommand);
            list.background = separatorItem;
            list.backCommand = backCommand;
            contactListScreen.setCommands(commands, this);
        } else {
            list = (ListItem) contactListScreen.rootWidget;
        }

        Vector messages = profile.getMessages();

        // Update Header Network Label
        profile.updateNetworkLabel(list);

        // Rows are refilled from the profile's messages on each show, so nothing from the previous
        // contact stays.
        list.removeAllChildren();
        profile.updateFlags(false, ContactProfile.FLAG_UNREAD);
        // With no messages a bold "No Message!" row is shown and selecting it opens the composer;
        // with messages, selecting a row opens it with readMessageCommand.
        if (messages.size() == 0) {
            list.selectCommand = writeCommand;
            list.createItem("No Message!", null, true, null, null, Font.getFont(list.font
                    .getFace(), Font.STYLE_BOLD, list.font.getSize()),
                    3, -1, -1);
        } else {
            list.selectCommand = readMessageCommand;
            list.addChildren(messages);
        }
        profile.markAllRead();
        list.scrollToFocused();

        Widget focused = list.getFocusedChild();
        // If nothing kept focus, the last focusable row is focused, then the list scrolls to it.
        if (focused == null) {
            focused = list.getLastFocusable();
        }
        focused.focus();
        list.scrollToFocused();
        // Mode 1 shows the count and menu icons in the header instead of the network icon.
        setTabVisibility(1);
        showPage(contactListScreen);
    }

    /**
     * Keeps at most one of Online and Offline in the list: both are removed first so repeated
     * calls never add duplicates, then neither comes back when auto sync and auto access are both
     * on, otherwise the one that fits RequestThread.connected is added. A null list is ignored.
     */
    private void addOptionalCommands(Vector list) {
        if (list == null) {
            return;
        }
        if (list.contains(onlineCommand)) {
            list.removeElement(onlineCommand);
        }
        if (list.contains(offlineCommand)) {
            list.removeElement(offlineCommand);
        }

        if (RequestThread.autoSync
                && Preferences.hasAutoAccess()) {
            return;
        }
        if (RequestThread.connected) {
            list.addElement(offlineCommand);
        } else {
            list.addElement(onlineCommand);
        }
    }

    /**
     * Shows the tribe (contact) list.
     */
    public final void showTribeList() {
        ListItem list;
        // The first call builds the filterable contact page and its fixed commands; the Online or
        // Offline command is added afterwards by addOptionalCommands.
        if (tribeListScreen == null) {
            tribeListScreen = new FilterPanel(rootPanel, createItem("My Tribe"), bodyPanel);
            list = (ListItem) tribeListScreen.rootWidget;
            list.selectCommand = readCommand;
            list.backCommand = null;
            list.font = Preferences.getFont();
            list.background = itemTemplate;
            Vector commands = new Vector();
            commands.addElement(GameCanvas.instance.exitCommand);
            commands.addElement(addContactCommand);
            commands.addElement(editContactCommand);
            commands.addElement(deleteContactCommand);
            commands.addElement(profileCommand);
            commands.addElement(optionsCommand);
            commands.addElement(aboutCommand);
            commands.addElement(writeCommand);
            tribeListScreen.setCommands(commands, this);
        } else {
            list = (ListItem) tribeListScreen.rootWidget;
        }
        // Clears any filter text, so refreshContactList below also removes cancelBackCommand.
        tribeListScreen.resetFilter();

        // Mark all as read
        ContactProfile contact;
        // When the message list of the focused contact is current, its messages are marked read
        // before the tribe list replaces it.
        if (contactListScreen != null && contactListScreen.isCurrent()
                && (contact = (ContactProfile) list.getFocusedChild()) != null) {
            contact.markAllRead();
        }

        addOptionalCommands(tribeListScreen.commands);
        refreshContactList();
        // Assigned after the refresh and on each show, so the filter works on the current profiles
        // vector.
        tribeListScreen.items = profiles;

        setTabVisibility(0);
        showPage(tribeListScreen);
    }

    /**
     * Rebuilds the current screen from currentProfile rather than leaving it. Editors and dialogs
     * call this after saving or closing, so the screen beneath them shows the new values. Screens
     * this controller doesn't cache are shown again instead.
     */
    public final void goBack() {
        GameScreen screen = GameCanvas.getCurrentScreen();
        if (screen == null) {
            return;
        }
        if (screen == myProfileScreen) {
            showMyProfile(currentProfile);
        } else if (screen == contactDetailsScreen) {
            showContactDetails(currentProfile);
        } else if (screen == this.optionsScreen) {
            showOptions(currentProfile);
        } else if (screen == this.contactListScreen) {
            showMessages(currentProfile);
        } else if (screen == this.tribeListScreen) {
            // The tribe list belongs to no single contact, so the profile is cleared before it is
            // rebuilt.
            currentProfile = null;
            showTribeList();
        } else if (screen == this.registrationScreen) {
            showRegistration();
        } else {
            // Pages not cached here, such as dialogs and status screens, are shown again as they
            // are.
            screen.show();
        }
    }

    /**
     * Fills the profile page from contact and shows it. The first build creates seven rows whose
     * order fixes the indices used below: gender, first name, last name, country, mobile,
     * birthdate and the update row. Country and mobile have no select command, so they can't be
     * edited here. The profileCommand branch passes a duplicate of Preferences.store, so edits
     * reach the store only when saveMyProfile copies them over.
     */
    public final void showMyProfile(ContactProfile contact) {
        ListItem list;
        if (myProfileScreen == null) {
            list = ListItem.create(itemTemplate);
            myProfileScreen = new GameScreen(rootPanel, list, bodyPanel);
            list.copyBounds(contentPanel);
            list.topLevel = true;
            list.setText("My Profile");
            list.createItem("", null, true, editGenderCommand, backCommand, null, 6, 2, -1);
            list.createItem("", null, true, editFirstNameCommand, backCommand, null, 6, 8, -1);
            list.createItem("", null, true, editLastNameCommand, backCommand, null, 6, 8, -1);
            list.createItem("", null, true, null, backCommand, null, 6, 1, 4);
            list.createItem("", null, true, null, backCommand, null, 6, 10, 4);
            list.createItem("", null, true, editBirthdateCommand, backCommand, null, 6, 0, -1);
            list.createItem("[Update My Profile]", null, true, updateCommand, backCommand, null,
                    3, -1, -1);

            Vector commands = new Vector();
            commands.addElement(updateCommand);
            commands.addElement(backCommand);
            list.backCommand = backCommand;
            list.selectCommand = updateCommand;
            myProfileScreen.setCommands(commands, this);
            myProfileScreen.defaultCommand = updateCommand;
            list.background = itemTemplate;
        } else {
            list = (ListItem) myProfileScreen.rootWidget;
        }

        ListItem gender = (ListItem) list.children.elementAt(0);
        String value;
        // A missing gender is stored as "F" in the profile, so toggleGender can always read the
        // attribute.
        if ((value = contact.getAttribute("gender")) == null) {
            value = "F";
            contact.putAttribute("gender", value);
        }
        if (value.equals("F")) {
            gender.leftIconIndex = 2;
            gender.setText("F");
        } else {
            gender.leftIconIndex = 3;
            gender.setText("M");
        }
        ListItem firstname = (ListItem) list.children.elementAt(1);
        if (contact.getAttribute("firstname") == null) {
            firstname.setText("My Firstname");
        } else {
            firstname.setText(contact.getAttribute("firstname"));
        }

        ListItem lastname = (ListItem) list.children.elementAt(2);
        if (contact.getAttribute("lastname") == null) {
            lastname.setText("My Lastname");
        } else {
            lastname.setText(contact.getAttribute("lastname"));
        }

        ListItem country = (ListItem) list.children.elementAt(3);
        if (contact.getAttribute("country-name") == null) {
            country.setText("My Operator's Country");
        } else {
            country.setText(contact.getAttribute("country-name"));
        }

        ListItem mobilePhone = (ListItem) list.children.elementAt(4);
        String alias;
        if ((alias = contact.getFormattedAlias()) == null) {
            mobilePhone.setText("My Mobile Number");
        } else {
            mobilePhone.setText(alias);
        }

        ListItem birthdate = (ListItem) list.children.elementAt(5);
        // The birthday is stored as whole seconds, as saveBirthday writes it, and is formatted
        // without a time.
        if (contact.getAttribute("bday") == null) {
            birthdate.setText("My Birthdate");
        } else {
            birthdate.setText(ByteCodec.formatDate(contact.getInt("bday"),
                    false));
        }

        currentProfile = contact;
        Widget focused = list.getFocusedChild();
        // On the first show the first-name row, index 1, gets focus.
        if (focused == null) {
            ListItem label;
            label = (ListItem) list.children.elementAt(1);
            label.focus();
        }

        setTabVisibility(0);
        showPage(myProfileScreen);
    }

    /**
     * Fills the options page from contact, showing the font size, buzz and sign-on state. Rows
     * are, in order, font, buzz, automatic sign on and update; the indices below depend on that
     * order. homeBackCommand leaves the page and undoes the font preview.
     */
    public final void showOptions(ContactProfile contact) {
        ListItem list;
        if (optionsScreen == null) {
            list = ListItem.create(itemTemplate);
            list.copyBounds(contentPanel);
            optionsScreen = new GameScreen(rootPanel, list, bodyPanel);
            list.topLevel = true;
            list.backCommand = homeBackCommand;
            list.setText("Options");
            list.createItem("", null, true, fontCommand, null, null, 6, 12, -1);
            list.createItem("", null, true, buzzCommand, null, null, 6, 16, -1);
            list.createItem("", null, true, autoSignOnCommand, null, null, 6, 16, -1);
            list.createItem("[Update Options]", null, true, updateCommand, backCommand, null,
                    3, -1, -1);

            Vector commands = new Vector();
            commands.addElement(updateCommand);
            commands.addElement(homeBackCommand);
            commands.addElement(connectionHelpCommand);
            optionsScreen.setCommands(commands, this);
            list.backCommand = homeBackCommand;
            list.selectCommand = updateCommand;
            optionsScreen.defaultCommand = updateCommand;
        } else {
            list = (ListItem) optionsScreen.rootWidget;
            // On later shows the page takes the size in the profile's fontsize attribute, so after
            // cycleFontSize the options page itself previews the new size before it is saved.
            int size = Preferences.toFontSize(contact.getInt("fontsize"));
            optionsScreen.baseWidget.propagateData(1, new Integer(size));
            updateFontSize(size);
        }
        list.scrollToFocused();

        ListItem fsize = (ListItem) list.children.elementAt(0);
        int fontSize;
        // Stored size 1 is medium and 2 is large; any other value, 0 included, reads as small,
        // matching cycleFontSize's 0, 1, 2 cycle.
        if ((fontSize = contact.getInt("fontsize")) == 1) {
            fsize.setText("Medium Size");
        } else if (fontSize == 2) {
            fsize.setText("Large Size");
        } else {
            fsize.setText("Small Size");
        }

        ListItem buzz = (ListItem) list.children.elementAt(1);
        // Both switches show icon 16 when on and icon 17 when off.
        if (contact.getBoolean("voice_alert")) {
            buzz.leftIconIndex = 16;
            buzz.setText("Crickee Buzz Activated");
        } else {
            buzz.leftIconIndex = 17;
            buzz.setText("Crickee Buzz Deactivated");
        }

        ListItem signon = (ListItem) list.children.elementAt(2);
        if (contact.getBoolean("auto-access")) {
            signon.leftIconIndex = 16;
            signon.setText("Automatic Sign On");
        } else {
            signon.leftIconIndex = 17;
            signon.setText("Manual Sign On");
        }

        currentProfile = contact;
        Widget focused = list.getFocusedChild();
        if (focused == null) {
            focused = (ListItem) list.children.elementAt(0);
            focused.focus();
        }

        setTabVisibility(0);
        showPage(optionsScreen);
    }

    /**
     * Fills the contact details page, or an empty page for a new contact when contact is null.
     * Rows are name, first name, last name, mobile and the OK or add row, plus a hint link for new
     * contacts. The name row is editable and the mobile row only for a new contact that has
     * showPreview set. saveContact handles the OK or add row.
     */
    public final void showContactDetails(ContactProfile contact) {
        ListItem list;
        if (contactDetailsScreen == null) {
            list = ListItem.create(itemTemplate);
            contactDetailsScreen = new GameScreen(rootPanel, list, bodyPanel);
            Vector commands = new Vector();
            commands.addElement(okCommand);
            commands.addElement(backCommand);
            contactDetailsScreen.setCommands(commands, this);

            list.copyBounds(contentPanel);
            list.topLevel = true;
            list.backCommand = backCommand;
            list.setText("Contact Profile");
            list.createItem("", null, true, editNameCommand, backCommand, null, 6, 8, 4);
            list.createItem("", null, true, null, backCommand, null, 6, 8, 4);
            list.createItem("", null, true, null, backCommand, null, 6, 8, 4);
            list.createItem("", null, true, editMobileCommand, backCommand, null, 6, 10, 4);
            list.createItem("", null, true, okCommand, backCommand, null, 3, -1, -1);
            list.background = itemTemplate;
            list.backCommand = backCommand;
            list.selectCommand = okCommand;
            contactDetailsScreen.defaultCommand = okCommand;
        } else {
            list = (ListItem) contactDetailsScreen.rootWidget;
        }
        ListItem addButton = (ListItem) list.children.elementAt(4);

        // A null contact becomes a new profile flagged FLAG_PINNED; that flag is what marks it as
        // new below and in saveContact.
        if (contact == null) {
            contact = new ContactProfile();
            contact.updateFlags(true, ContactProfile.FLAG_PINNED);
        }
        currentProfile = contact;

        // provide mobile contact capabilities if it is a new contact
        boolean newProfile = (contact.flags & ContactProfile.FLAG_PINNED) == ContactProfile.FLAG_PINNED;
        if (newProfile) {
            addButton.setText("[Add to My Tribe]");
            // The size check keeps the hint to one link when the page is shown again for another
            // new contact.
            if (list.children.size() <= 5) {
                ListItem previousItem = (ListItem) list.children.elementAt(3);
                list.createLink("Add number w/o space. International number, add "
                        + "country code w/o + or 00 ex: Brazil 55xxxxxxxxxxx ",
                        previousItem);
            }
        } else {
            addButton.setText("[OK]");
            // Remove the hint
            if (list.children.size() > 5) {
                list.removeChild((Widget) list.children.elementAt(5));
            }
        }

        list.setText("Contact Profile");
        list.getFirstFocusable().focus();

        ListItem spam = (ListItem) list.children.elementAt(0);
        // showPreview decides whether the name row accepts its edit command; the row draws its
        // right icon only when it doesn't.
        spam.commandsEnabled = contact.showPreview;
        spam.defaultFlags = ListItem.flagLeftIcon | ListItem.flagRightIcon;
        if (!contact.showPreview) {
            spam.defaultFlags = ListItem.flagLeftIcon | ListItem.flagRightIcon;
            spam.activeFlags = ListItem.flagLeftIcon | ListItem.flagRightIcon | ListItem.flagBackground;
        } else {
            spam.defaultFlags = ListItem.flagLeftIcon;
            spam.activeFlags = ListItem.flagLeftIcon | ListItem.flagBackground;
        }

        ListItem contactName = (ListItem) list.children.elementAt(3);
        if (contact.getAttribute("alias") == null) {
            contactName.setText("Contact Mobile Number");
        } else {
            contactName.setText(contact.getFormattedAlias());
        }

        // the mobile number is editable only for a new contact
        if (newProfile && contact.showPreview) {
            contactName.defaultFlags = ListItem.flagLeftIcon;
            contactName.activeFlags = ListItem.flagLeftIcon | ListItem.flagBackground;
            contactName.commandsEnabled = true;
        } else {
            contactName.commandsEnabled = false;
            contactName.defaultFlags = ListItem.flagLeftIcon | ListItem.flagRightIcon;
            contactName.activeFlags = ListItem.flagLeftIcon | ListItem.flagRightIcon | ListItem.flagBackground;
        }

        ListItem contactDisplayName = (ListItem) list.children.elementAt(0);
        if (contact.getAttribute("name") == null) {
            contactDisplayName.setText("Contact Name");
        } else {
            contactDisplayName.setText(contact.getAttribute("name"));
        }

        contactDisplayName = (ListItem) list.children.elementAt(1);
        // Blank or whitespace-only first and last names hide their rows instead of showing
        // placeholder text.
        if (contact.getAttribute("firstname") == null
                || contact.getAttribute("firstname").trim().length() == 0) {
            contactDisplayName.setText("First Name");
            contactDisplayName.visible = false;
        } else {
            contactDisplayName.visible = true;
            contactDisplayName.setText(contact.getAttribute("firstname"));
        }

        contactDisplayName = (ListItem) list.children.elementAt(2);
        if ((contact.getAttribute("lastname") == null
                || contact.getAttribute("lastname").trim().length() == 0)) {
            contactDisplayName.setText("Last Name");
            contactDisplayName.visible = false;
        } else {
            contactDisplayName.visible = true;
            contactDisplayName.setText(contact.getAttribute("lastname"));
        }

        Widget focused = list.getFocusedChild();
        if (focused == null) {
            list.getFirstFocusable();
            list.focus();
        }
        // Row visibility and text change on each show, so the list height is recomputed before
        // scrolling.
        contactDetailsScreen.rootWidget.resetCachedHeight();
        contactDetailsScreen.rootWidget.scrollToFocused();
        setTabVisibility(0);
        showPage(contactDetailsScreen);
    }

    public final void showLoadingScreen() {
        // Shows the cached image and then starts a one-shot timer that runs the global-timeout
        // DelayedTask after reconnectDelay milliseconds; each call creates a new Timer.
        loadingScreen = showStatusScreen(Preferences.getCachedImage(), -1, "Loading please wait...",
                null, null, null);
        new Timer().schedule(new DelayedTask(DelayedTask.kind_global_timeout, this), reconnectDelay);
    }

    /**
     * Builds a new About page on each call, never cached, listing build, version, storage size and
     * runtime memory figures read at that moment.
     */
    public final void showAbout() {
        GameScreen screen = createScreen("About Crickee");
        ListItem list = (ListItem) screen.rootWidget;
        // The Back command carries this page as payload.
        backCommand.payload = screen;
        list.backCommand = backCommand;
        list.createItem("(c)2006 Example Software", null, true, null, null, null, 6, -1, -1);
        list.createItem(Crickee.buildLabel, null, true, null, null, null, 6, -1, -1);
        list.createItem("version: " + Crickee.version, null, true, null, null, null, 6, -1, -1);
        // formatPlaceholder puts the number in place of {1}, for example 2048 gives "Storage: 2048
        // bytes".
        list.createItem(formatPlaceholder("Storage: {1} bytes",
                String.valueOf(Preferences.getMemorySize())), null, true, null, null, null, 6, -1, -1);
        list.createItem(formatPlaceholder("Total Memory: {1} bytes",
                String.valueOf(Runtime.getRuntime().totalMemory())), null, true, null, null, null,
                6, -1, -1);
        list.createItem(formatPlaceholder("Free Memory: {1} bytes",
                String.valueOf(Runtime.getRuntime().freeMemory())), null, true, null, null, null,
                6, -1, -1);
        list.createItem("[" + checkVersionCommand.getLabel() + "]", null, true, checkVersionCommand,
                backCommand, null, 3, -1, -1);
        list.background = itemTemplate;
        Vector commands = new Vector();
        commands.addElement(checkVersionCommand);
        commands.addElement(backCommand);
        screen.setCommands(commands, this);
        setTabVisibility(0);
        showPage(screen);
    }

    /**
     * A plain list page under the shared header and body, sized to the content area.
     */
    private GameScreen createScreen(String title) {
        return new GameScreen(rootPanel, createItem(title), bodyPanel);
    }

    /**
     * Shows a dialog with up to two commands, skipping null ones; a null title becomes "Question".
     * showInfo passes only a Back command this way.
     */
    public final GameScreen showQuestion(String title, String text, Command command,
            Command command1) {
        Vector commands = new Vector();
        if (title == null) {
            title = "Question";
        }
        if (command != null) {
            commands.addElement(command);
        }
        if (command1 != null) {
            commands.addElement(command1);
        }
        return showMessageDialog(title, text, commands);
    }

    /**
     * Shows a full screen status page with an image (or an image id) and a
     * text. An image id of -2 shows the logo image.
     */
    public final GameScreen showStatusScreen(Image image, int imageId, String text,
            Vector commands, Command command, Command command1) {
        // A given command vector takes precedence, and the two single commands are then ignored.
        if (commands == null) {
            commands = new Vector(2);
            if (command != null) {
                commands.addElement(command);
            }
            if (command1 != null) {
                commands.addElement(command1);
            }
        }
        // Id -2 swaps in the decoded cached image and drops the icon id.
        if (imageId == -2) {
            image = Preferences.decodeCachedImage();
            imageId = -1;
        }
        // Built without rootPanel, so showPage neither updates the unread count nor the status
        // label for it.
        GameScreen screen = new GameScreen(new ListItem());
        ListItem background = new ListItem();
        background.width = GameCanvas.getScreenWidth();
        background.height = GameCanvas.getScreenHeight();
        background.topLevel = false;
        background.normalBackColor = 11463735;
        // Without an image the solid background is drawn; with one, the picture covers the whole
        // screen instead.
        if (image == null) {
            background.defaultFlags = ListItem.flagBackground;
        }
        ListItem picture = new ListItem();
        picture.x = 0;
        picture.y = 0;
        picture.width = GameCanvas.getScreenWidth();
        if (image != null) {
            picture.icon = image;
            picture.defaultFlags = ListItem.flagBackground;
            picture.height = GameCanvas.getScreenHeight();
            picture.normalBackColor = -1;
        } else {
            picture.rightIconIndex = imageId;
            picture.defaultFlags = ListItem.flagRightIcon;
            // An icon-only picture takes the top two thirds of the screen, leaving the bottom
            // third for the text.
            picture.height = 2 * GameCanvas.getScreenHeight() / 3;
        }
        picture.rightIconAlign = 3;
        picture.topLevel = false;
        ListItem label = new ListItem();
        if (text != null && text.length() > 0) {
            label.setText(text);
            label.topLevel = false;
            label.maxLines = -1;
            label.textAlign = 3;
            label.width = GameCanvas.getScreenWidth();
            label.normalTextColor = -1;
            label.normalBackColor = 11463735;
            label.defaultFlags = ListItem.flagBackground;
        }
        screen.baseWidget.width = GameCanvas.getScreenWidth();
        screen.baseWidget.height = GameCanvas.getScreenHeight();
        // Children are added as background, picture, label; updateStatusText finds the label at
        // index 2.
        screen.baseWidget.addChild(background);
        screen.baseWidget.addChild(picture);
        screen.baseWidget.addChild(label);
        label.resetCachedHeight();
        if (image == null) {
            // center the text in the space below the picture
            int top = picture.getLayoutHeight()
                    + (GameCanvas.getScreenHeight() - picture.getLayoutHeight() - label.getLayoutHeight()) / 2;
            // A tall label is pulled up to end at the screen bottom: with a 90-pixel label, top
            // would be 128 but becomes 208 - 90 = 118.
            if (top > GameCanvas.getScreenHeight() - label.getLayoutHeight()) {
                top = GameCanvas.getScreenHeight() - label.getLayoutHeight();
            }
            label.y = top;
        } else {
            // Over a full-screen image the text sits along the bottom edge.
            label.y = GameCanvas.getScreenHeight() - label.getLayoutHeight();
        }
        // The status page itself takes no select or back action; only the softkey commands act.
        screen.rootWidget.commandsEnabled = false;
        if (commands != null) {
            screen.setCommands(commands, this);
        }
        showPage(screen);
        return screen;
    }

    /**
     * Shows text in one multi-line label inside a list page and returns the page so callers can
     * close it later.
     */
    public final GameScreen showMessageDialog(String title, String text, Vector commands) {
        GameScreen screen = createScreen(title);
        ListItem list = (ListItem) screen.rootWidget;
        ListItem label = new ListItem();
        label.width = list.width;
        // Starts at the list height, then resetCachedHeight below recomputes it from the wrapped
        // text.
        label.height = list.getLayoutHeight();
        label.topLevel = false;
        label.setText(text);
        label.textAlign = 6;
        label.normalTextColor = 6710886;
        label.activeTextColor = -1;
        label.activeBackColor = 11463735;
        label.activeFlags |= ListItem.flagBackground;
        label.maxLines = -1;
        label.resetCachedHeight();
        list.appendChild(label);
        list.background = itemTemplate;
        list.commandsEnabled = false;
        screen.setCommands(commands, this);
        setTabVisibility(0);
        showPage(screen);
        return screen;
    }

    /**
     * Chooses the header icons: mode 0 shows only the network icon, mode 1 the count and menu
     * icons, mode 2 the count icon drawn through its right icon plus the menu icon. Any other
     * value leaves the flags as they are.
     */
    private void setTabVisibility(int screenId) {
        switch (screenId) {
            case 0:
                networkStatusItem.defaultFlags = ListItem.flagLeftIcon;
                countIcon.defaultFlags = 0;
                menuIconItem.defaultFlags = 0;
                break;
            case 1:
                networkStatusItem.defaultFlags = 0;
                countIcon.defaultFlags = ListItem.flagLeftIcon;
                menuIconItem.defaultFlags = ListItem.flagLeftIcon;
                break;
            case 2:
                networkStatusItem.defaultFlags = 0;
                countIcon.defaultFlags = ListItem.flagRightIcon;
                menuIconItem.defaultFlags = ListItem.flagLeftIcon;
                break;
            default:
                return;
        }
    }

    /**
     * Shows the focused row of the message list as a message page with its times and body. A
     * focused row that is not a message, such as the "No Message!" placeholder, gives an error
     * instead. The page and its header rows are built once; on each show the list is cleared and
     * only the rows that apply are added again.
     */
    public final void showSelectedMessage() {
        ContactRow message = null;
        Widget focused = contactListScreen.rootWidget.getFocusedChild();
        if (focused instanceof ContactRow) {
            message = (ContactRow) focused;
        }
        if (message == null) {
            midlet.showError("Empty Message!");
            return;
        }
        ListItem list;
        if (messageScreen == null) {
            messageScreen = createScreen("Message");
            list = (ListItem) messageScreen.rootWidget;
            list.selectCommand = writeCommand;
            list.backCommand = backCommand;
            list.font = Preferences.getFont();
            Vector commands = new Vector();
            commands.addElement(backCommand);
            commands.addElement(writeCommand);
            commands.addElement(deleteMessageCommand);
            messageScreen.setCommands(commands, this);
            list.background = itemTemplate;
            fromItem = list.createItem("From: ", null, false, null, null, null, 6, -1, -1);
            fromItem.normalBackColor = 13819069;
            fromItem.defaultFlags = ListItem.flagBackground;
            sentItem = list.createItem("Sent: ", null, false, null, null, null, 6, -1, -1);
            sentItem.normalBackColor = 13819069;
            sentItem.defaultFlags = ListItem.flagBackground;
            recvItem = list.createItem("Recv: ", null, false, null, null, null, 6, -1, -1);
            recvItem.normalBackColor = 13819069;
            recvItem.defaultFlags = ListItem.flagBackground;
            readItem = list.createItem("Read: ", null, false, null, null, null, 6, -1, -1);
            readItem.normalBackColor = 13819069;
            readItem.defaultFlags = ListItem.flagBackground;
            list.createItem(" ", null, true, null, null, null, 6, -1, -1);
        } else {
            list = (ListItem) messageScreen.rootWidget;
        }
        list.removeAllChildren();
        // When reached without a current profile, the contact focused in the tribe list is used.
        if (currentProfile == null) {
            currentProfile = getSelectedProfile();
        }
        String name;
        // Falls back to the formatted alias when the contact has no display name.
        if ((name = currentProfile.getDisplayName()) == null) {
            name = currentProfile.getFormattedAlias();
        }
        // "0" marks a message written on this phone
        if (message.sender.equals("0")) {
            fromItem.setText("To: " + name);
        } else {
            fromItem.setText("From: " + name);
        }
        list.appendChild(fromItem);
        // Times of zero mean the event hasn't happened: an unsent message shows a red notice, and
        // the Recv and Read rows are left out.
        if (message.sentTime > 0L) {
            // The stored time is shifted by Preferences.getTimeOffset before it is formatted.
            sentItem.setText("Sent: "
                    + ByteCodec.formatDate(message.sentTime + Preferences.getTimeOffset(), true));
            sentItem.normalTextColor = 6710886;
        } else {
            sentItem.setText("ContactRow not sent yet!");
            sentItem.normalTextColor = 16711680;
        }
        list.appendChild(sentItem);
        if (message.receivedTime > 0L) {
            recvItem.setText("Recv: "
                    + ByteCodec.formatDate(message.receivedTime + Preferences.getTimeOffset(), true));
            list.appendChild(recvItem);
        }
        if (message.readTime > 0L) {
            readItem.setText("Read: "
                    + ByteCodec.formatDate(message.readTime + Preferences.getTimeOffset(), true));
            list.appendChild(readItem);
        }
        Widget body;
        // splitLines adds the message body to the list and returns the widget to focus, or null.
        if ((body = list.splitLines(message, list.font, 20)) != null) {
            body.focus();
        }
        setTabVisibility(2);
        showPage(messageScreen);
    }

    public final void showBirthdayForm(ContactProfile profile) {
        // The birthday is stored in seconds; zero or absent starts the picker at the current date.
        long seconds = profile.getInt("bday");
        Date date = seconds == 0L ? new Date() : new Date(seconds * 1000L);
        // Built once and then reused until saveBirthday drops it.
        if (profileForm == null) {
            profileForm = new Form("My Profile");
            profileForm.addCommand(saveProfileCommand);
            profileForm.addCommand(cancelEditCommand);
            birthDateField = new DateField("Birthday", DateField.DATE);
            profileForm.append(birthDateField);
            profileForm.setCommandListener(this);
        }
        birthDateField.setDate(date);
        midlet.display.setCurrent(profileForm);
    }

    /**
     * Opens a 64-character free-text editor (constraint 0, TextField.ANY) on one attribute of
     * profile; the attribute name rides in okEditCommand's payload. The title is applied only when
     * the box is created, and saveTextAttribute drops the box so the next edit creates it again.
     */
    public final void showTextEditor(ContactProfile profile, String title, String attribute) {
        if (stringBox == null) {
            stringBox = new TextBox(title, "", 64, 0);
            stringBox.addCommand(okEditCommand);
            stringBox.addCommand(cancelEditCommand);
            stringBox.setCommandListener(this);
        }
        okEditCommand.payload = attribute;
        // A missing attribute starts the box empty instead of passing null.
        stringBox.setString(profile.getAttribute(attribute) == null ? "" : profile.getAttribute(attribute));
        midlet.display.setCurrent(stringBox);
    }

    /**
     * Opens a numeric editor (constraint 2, TextField.NUMERIC) of up to 20 digits on the profile's
     * alias. An alias beginning with the stored country code is shown in its formatted form, and
     * an absent alias starts empty.
     */
    public final void showMobileEditor(ContactProfile profile) {
        if (mobileBox == null) {
            mobileBox = new TextBox("Mobile Number", "", 20, 2);
            mobileBox.addCommand(saveMobileCommand);
            mobileBox.addCommand(cancelEditCommand);
            mobileBox.setCommandListener(this);
        }
        String number;
        if ((number = profile.getAlias()) != null) {
            String countryCode;
            if ((countryCode = Preferences.store.getAttribute("CC")) != null
                    && number.startsWith(countryCode)) {
                number = profile.getFormattedAlias();
            }
        } else {
            number = "";
        }
        // MIDP's setString throws IllegalArgumentException for text that breaks the box's
        // constraints, such as non-digits here; the box then keeps its previous text.
        try {
            mobileBox.setString(number);
        } catch (Exception e) {
            // the text box rejects text that breaks its constraints
        }
        midlet.display.setCurrent(mobileBox);
    }

    /**
     * Opens a 64-character editor on the profile's "ssid" attribute, the value shown in the
     * registration password row.
     */
    public final void showPasswordEditor(ContactProfile profile) {
        if (passwordBox == null) {
            passwordBox = new TextBox("Password", "", 64, 0);
            passwordBox.addCommand(savePasswordCommand);
            passwordBox.addCommand(cancelEditCommand);
            passwordBox.setCommandListener(this);
        }
        passwordBox.setString(profile.getAttribute("ssid") == null ? "" : profile.getAttribute("ssid"));
        midlet.display.setCurrent(passwordBox);
    }

    /**
     * Stores the picked date in seconds under "bday", then drops the form so the next edit builds
     * a new one. goBack then shows the profile page with the new date.
     */
    public final void saveBirthday(ContactProfile profile) {
        Date date = birthDateField.getDate();
        Date now = new Date();
        // a date in the future is taken as one from the previous century
        if (date.getTime() > now.getTime()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            year -= 100;
            calendar.set(Calendar.YEAR, year);
            date = calendar.getTime();
        }
        // Saved as whole seconds, matching showBirthdayForm's multiply by 1000.
        profile.putAttribute("bday", String.valueOf(date.getTime() / 1000L));
        profileForm = null;
        birthDateField = null;
        goBack();
    }

    public final void saveTextAttribute(ContactProfile profile, String attribute) {
        // The box is read before goBack and dropped after it, so the rebuilt page shows the new
        // value and the next edit gets a fresh box.
        profile.putAttribute(attribute, stringBox.getString());
        goBack();
        stringBox = null;
    }

    public final void saveMobileNumber(ContactProfile profile) {
        String number;
        // Null or empty input shows "Invalid Mobile Number" and leaves the editor open.
        if ((number = mobileBox.getString()) != null && !number.equals("")) {
            String prefix;
            // With a local prefix and a valid account, a leading prefix becomes the country code:
            // prefix "0", code "55" and input "0123" give "55123". Without a stored code the
            // prefix is just cut off.
            if ((prefix = Preferences.getLocalPrefix()) != null && Preferences.isValidAccount()) {
                String countryCode = Preferences.store.getAttribute("CC");
                // replace the local prefix by the country code
                if (number.startsWith(prefix)) {
                    number = (countryCode == null ? "" : countryCode)
                            + number.substring(prefix.length());
                }
            }
            // A number equal to the profile's CC attribute is not stored as the alias, though the
            // editor still closes.
            if (!number.equals(profile.getAttribute("CC"))) {
                profile.putAttribute("alias", number);
            }
            goBack();
            mobileBox = null;
            return;
        }
        midlet.showError("Invalid Mobile Number");
    }

    /**
     * Copies the edited duplicate into Preferences.store, persists it, clears currentProfile and
     * posts ActionTask kind 6 to send the profile, showing a wait status with image 600.
     */
    public final void saveMyProfile() {
        if ((currentProfile.getAttribute("msn-login") == null
                || currentProfile.getAttribute("msn-login").equals(Preferences.store.getAttribute("msn-login")))
                && currentProfile.getAttribute("msn-pwd") != null) {
            currentProfile.getAttribute("msn-pwd").equals(Preferences.store.getAttribute("msn-pwd"));
        }
        Preferences.store.copyAttributes(currentProfile);
        Preferences.save();
        currentProfile = null;
        new ActionTask(this, 6).postMessage(600, "Updating your profile, please wait ...");
    }

    public final void toggleGender(ContactProfile profile) {
        // Relies on "gender" being set, which showMyProfile ensures by storing "F" when it is
        // missing.
        if (profile.getAttribute("gender").equals("F")) {
            profile.putAttribute("gender", "M");
        } else {
            profile.putAttribute("gender", "F");
        }
        goBack();
    }

    public final void toggleAutoSignOn() {
        // Both switches flip the flag on currentProfile, the duplicate shown by showOptions, and
        // goBack redraws the row.
        currentProfile.setAutoAccess(!currentProfile.hasAutoAccess());
        goBack();
    }

    public final void toggleBuzz() {
        currentProfile.setVoiceAlert(!currentProfile.hasVoiceAlert());
        goBack();
    }

    public final void cycleFontSize() {
        // Steps the stored size 0, 1, 2 and back to 0: 2 becomes 3 and wraps to 0, and a negative
        // stored value also restarts at 0.
        int fontSize = currentProfile.getInt("fontsize");
        if (++fontSize < 0 || fontSize > 2) {
            fontSize = 0;
        }
        currentProfile.putAttribute("fontsize", "" + fontSize);
        goBack();
    }

    /**
     * Opens the shared message editor for contact, with sendCommand carrying the recipient. A null
     * contact does nothing, and a contact with showAlerts off gets an explanation dialog instead.
     * The 400-character box is built once and reused.
     */
    public final void showComposer(ContactProfile contact) {
        if (contact == null) {
            return;
        }
        if (!contact.showAlerts) {
            showQuestion("Message", "You can't send message to this Contact!", backCommand, null);
            return;
        }
        if (messageBox == null) {
            messageBox = new TextBox("Message", "", 400, 0);
            messageBox.addCommand(sendCommand);
            messageBox.addCommand(cancelMessageCommand);
            messageBox.setCommandListener(this);
        }
        sendCommand.payload = contact;
        midlet.display.setCurrent(messageBox);
    }

    /**
     * Stores the profile from the details page. Without an alias the page just closes back to the
     * tribe list, and an empty alias shows an error. An alias already in the contact store reuses
     * that profile, otherwise currentProfile is added.
     */
    public final void saveContact() {
        String alias;
        if ((alias = currentProfile.getAlias()) != null) {
            if (alias.length() <= 0) {
                midlet.showError("Invalid Mobile Number");
                return;
            }
            ContactProfile profile;
            if ((profile = ContactProfile.findProfile(alias)) == null) {
                ContactProfile.addProfile(profile = currentProfile);
            }
            // A profile without FLAG_PINNED is already a known contact: its name request is queued
            // and it is focused in the tribe list. A pinned one, new from showContactDetails, is
            // looked up through ActionTask kind 2 instead.
            if ((profile.flags & ContactProfile.FLAG_PINNED) != ContactProfile.FLAG_PINNED) {
                RequestThread.queueContactName(profile, this);
                profile.setText(null);
                profile.refreshNetwork();
                contactDetailsScreen.closeScreen(false);
                showTribeList();
                profile.focus();
                return;
            }
            profile.setText(null);
            profile.refreshNetwork();
            new ActionTask(this, 2, profile).postMessage(600, "Searching contact ...");
        } else {
            contactDetailsScreen.closeScreen(false);
            showTribeList();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // The payload is read before the null check, and each branch below compares by identity
        // and returns, so at most one branch runs.
        Object payload = null;
        if (command instanceof PayloadCommand) {
            payload = ((PayloadCommand) command).payload;
        }
        if (command == null) {
            return;
        }
        if (command == okCommand) {
            saveContact();
            return;
        }
        if (command == cancelMessageCommand) {
            // Leaving the editor with Cancel just shows the canvas again; the typed text stays in
            // messageBox.
            GameCanvas.refresh();
            return;
        }
        if (command == writeCommand) {
            showComposer(getSelectedProfile());
            return;
        }
        if (command == readMessageCommand) {
            showSelectedMessage();
            return;
        }
        if (command == sendCommand) {
            GameCanvas.refresh();
            ContactRow message = createMessage((ContactProfile) payload);
            // Network contacts show image 600 while sending; others get -2, which showStatusScreen
            // turns into the cached image.
            int imageId = 600;
            if (!((ContactProfile) payload).isNetwork()) {
                imageId = -2;
            }
            new ActionTask(this, 4, message, true).postMessage(imageId, "Sending message, please wait ...");
            return;
        }
        if (command == deleteAllCommand) {
            showStatusScreen(null, 600, "Delete all messages?", null, confirmDeleteCommand, noCommand);
            return;
        }
        if (command == confirmDeleteCommand) {
            // The tribe list still has focus on the contact whose messages are listed, so
            // getSelectedProfile returns that contact.
            ContactProfile profile = getSelectedProfile();
            profile.releaseMessages();
            closeCurrent();
            return;
        }
        if (command == deleteMessageCommand) {
            showStatusScreen(null, 600, "Delete this message?", null, confirmDeleteMessageCommand, noCommand);
            return;
        }
        if (command == confirmDeleteMessageCommand) {
            // The focused message row of the list is removed from the contact; the message page
            // and the confirmation are then both closed and goBack redraws the message list.
            getSelectedProfile().removeMessage(getCurrentMessage());
            messageScreen.closeScreen(false);
            closeCurrent();
            return;
        }
        if (command == readCommand) {
            showMessages(getSelectedProfile());
            return;
        }
        if (command == onlineCommand || command == offlineCommand) {
            RequestThread.toggleConnection(this);
            return;
        }
        if (command == addContactCommand) {
            currentProfile = null;
            showContactDetails(null);
            return;
        }
        if (command == deleteContactCommand) {
            ContactProfile profile;
            if ((profile = getSelectedProfile()) != null) {
                // Only contacts with showBadges can be deleted; others get an explanation dialog.
                if (profile.showBadges) {
                    showStatusScreen(null, 600, formatPlaceholder("Delete [{1}] from your tribe?",
                            profile.getDisplayName()), null, yesCommand, noCommand);
                    return;
                }
                showQuestion("Contact", "This contact can't be deleted!", backCommand, null);
            }
            return;
        }
        if (command == yesCommand) {
            ContactProfile profile;
            // The focused contact is checked again, since the question page doesn't carry it.
            if ((profile = getSelectedProfile()) != null && profile.showBadges) {
                ListItem list = (ListItem) tribeListScreen.rootWidget;
                list.removeChild(profile);
                profile.delete();
                RequestThread.queueContactDelete(profile, this);
            }
            closeCurrent();
            return;
        }
        if (command == editContactCommand) {
            currentProfile = getSelectedProfile();
            showContactDetails(currentProfile);
            return;
        }
        if (command == profileCommand) {
            // The profile page edits a duplicate, so Back leaves Preferences.store unchanged until
            // Update.
            showMyProfile((ContactProfile) Preferences.store.duplicate());
            return;
        }
        if (command == aboutCommand) {
            showAbout();
            return;
        }
        if (command == checkVersionCommand) {
            new ActionTask(this, 7).postMessage(600, "Checking new version...");
            return;
        }
        if (command == editMobileCommand) {
            showMobileEditor(currentProfile);
            return;
        }
        if (command == saveMobileCommand) {
            saveMobileNumber(currentProfile);
            return;
        }
        if (command == editNameCommand) {
            showTextEditor(currentProfile, "Name", "name");
            return;
        }
        if (command == editFirstNameCommand) {
            showTextEditor(currentProfile, "First Name", "firstname");
            return;
        }
        if (command == editLastNameCommand) {
            showTextEditor(currentProfile, "Last Name", "lastname");
            return;
        }
        if (command == okEditCommand) {
            saveTextAttribute(currentProfile, payload.toString());
            return;
        }
        if (command == cancelEditCommand) {
            GameCanvas.refresh();
            return;
        }
        if (command == editBirthdateCommand) {
            showBirthdayForm(currentProfile);
            return;
        }
        if (command == saveProfileCommand) {
            saveBirthday(currentProfile);
            return;
        }
        if (command == editGenderCommand) {
            toggleGender(currentProfile);
            return;
        }
        if (command == buzzCommand) {
            toggleBuzz();
            return;
        }
        if (command == fontCommand) {
            cycleFontSize();
            return;
        }
        if (command == autoSignOnCommand) {
            toggleAutoSignOn();
            return;
        }
        if (command == updateCommand) {
            saveMyProfile();
            // After updating from the options page every cached screen is dropped and the layout
            // rebuilt, so all widgets take the new font size before the tribe list shows again.
            if (optionsScreen != null && optionsScreen.isCurrent()) {
                // rebuild the screens with the new font size
                Integer fontSize = new Integer(Preferences.getFontSize());
                if (tribeListScreen != null) {
                    tribeListScreen.baseWidget.propagateData(1, fontSize);
                    tribeListScreen.rootWidget.resetCachedHeight();
                }
                tribeListScreen.closeScreen(false);
                optionsScreen.closeScreen(false);
                messageScreen = null;
                contactListScreen = null;
                myProfileScreen = null;
                tribeListScreen = null;
                optionsScreen = null;
                buildLayout();
                showTribeList();
            }
            // From the profile page the update just closes it once the save has been posted.
            if (myProfileScreen != null && myProfileScreen.isCurrent()) {
                myProfileScreen.closeScreen(true);
                return;
            }
            return;
        }
        if (command == installCommand) {
            Request request;
            // A lookup result of 0 asks whether to leave the MIDlet and install the new version.
            if ((request = RequestThread.requestLookup(this, (String) payload)).result == 0) {
                showQuestion(null, "Go to http://get.appsite.example to install the last version, exit Crickee now?",
                        GameCanvas.instance.exitCommand, noCommand);
            }
            return;
        }
        if (command == optionsCommand) {
            showOptions((ContactProfile) Preferences.store.duplicate());
            return;
        }
        if (command == homeBackCommand) {
            // Returns the widgets and header to the saved font size, undoing any preview from the
            // options page.
            optionsScreen.baseWidget.propagateData(1, new Integer(Preferences.getFontSize()));
            updateFontSize(-1);
            closeCurrent();
            return;
        }
        if (command == backCommand || command == noCommand || command == cancelCommand) {
            closeCurrent();
            return;
        }
        if (command == nextCommand) {
            // With a valid account the wizard page closes, and the tribe list is shown when
            // nothing lies beneath it; otherwise registration opens.
            if (Preferences.isValidAccount()) {
                closeCurrent();
                if (GameCanvas.getCurrentScreen() == null) {
                    showTribeList();
                    return;
                }
                return;
            }
            showRegistration();
            return;
        }
        if (command == connectionHelpCommand) {
            runConnectionWizard(false);
            return;
        }
        if (command == confirmCommand) {
            // Closes the current page, shows the tribe list with the payload contact focused and
            // opens the composer for it.
            GameCanvas.getCurrentScreen().closeScreen(false);
            showTribeList();
            ((ContactProfile) payload).focus();
            showComposer((ContactProfile) payload);
            return;
        }
        if (command == retryCommand) {
            // The failed request in the payload is posted again as a sign-in ActionTask of kind 3.
            GameCanvas.getCurrentScreen().closeScreen(false);
            Request request = (Request) payload;
            new ActionTask(this, 3, request).postMessage(600, "Sign-In, please wait ...");
            return;
        }
        if (command == editPasswordCommand) {
            showPasswordEditor(currentProfile);
            return;
        }
        if (command == savePasswordCommand) {
            // Stores the new password text under "ssid" on the profile being edited, then drops
            // the box so the next edit creates a new one.
            String password = passwordBox.getString();
            currentProfile.putAttribute("ssid", password);
            goBack();
            passwordBox = null;
            return;
        }
        if (command == cancelBackCommand) {
            // Clearing the filter and refreshing also removes this cancel command from the tribe
            // list.
            if (tribeListScreen != null) {
                tribeListScreen.resetFilter();
                refreshContactList();
                return;
            }
            return;
        }
        // signInCommand is handled last; any other command reaching this point is ignored.
        if (command != signInCommand) {
            return;
        }
        new ActionTask(this, 5).postMessage(600, "Sign-In in progress, please wait ...");
    }

    /**
     * Needs a current screen; closing it and calling goBack makes the page beneath rebuild from
     * currentProfile.
     */
    private void closeCurrent() {
        GameCanvas.getCurrentScreen().closeScreen(false);
        goBack();
    }

    private ContactRow createMessage(ContactProfile contact) {
        ContactRow message = new ContactRow();
        // Record type 1 is used for every message created here.
        message.recordType = 1;
        // Outgoing messages get sender "0" and the recipient's alias as recipient.
        // showSelectedMessage shows "To:" for them, and updateMessage tells them from incoming
        // ones by these two fields.
        message.sender = "0";
        message.recipient = contact.getAlias();
        // The typed text is taken before the box is emptied for the next message.
        message.setText(messageBox.getString());
        message.profile = contact;
        GameCanvas.refresh();
        messageBox.setString("");
        return message;
    }

    /**
     * Brings the Online or Offline command in line with the connection state; nothing happens
     * before the tribe list exists.
     */
    public final void refreshConnectionCommands() {
        if (tribeListScreen == null) {
            return;
        }
        addOptionalCommands(tribeListScreen.commands);
        // the canvas shows a screen's commands only when they are applied again
        if (tribeListScreen.isCurrent() && Crickee.getDisplay().getCurrent() == GameCanvas.instance) {
            GameCanvas.refresh();
        }
    }

    /**
     * Handles events from the request layer by number: 1 refreshes the connection command, 3 shows
     * data as error text, 4 plays the alert, 5 rebuilds the tribe list when visible, and 6 updates
     * a message and the unread count. Events 1, 5 and 6 are ignored until the MIDlet reports setup
     * done, and others do nothing.
     */
    public final void onEvent(int event, Object data) {
        switch (event) {
            case 1:
                if (midlet.mIsSetupDone) {
                    refreshConnectionCommands();
                    return;
                }
                break;
            case 3:
                midlet.showError((String) data);
                return;
            case 4:
                playAlert();
                return;
            case 5:
                if (midlet.mIsSetupDone && tribeListScreen != null && tribeListScreen.isCurrent()) {
                    refreshContactList();
                }
                break;
            case 6:
                if (midlet.mIsSetupDone) {
                    updateMessage((ContactRow) data);
                    refreshUnreadCount();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Results -3 and -4 go to the registration form; any other failure shows a dialog with Retry,
     * Connection Help and Exit, and retryCommand carries the request.
     */
    public final void showNetworkError(Request request) {
        retryCommand.payload = request;
        if (request.result != -3 && request.result != -4) {
            Vector commands = new Vector();
            commands.addElement(retryCommand);
            commands.addElement(connectionHelpCommand);
            commands.addElement(GameCanvas.instance.exitCommand);
            showMessageDialog("Network Error", request.message, commands);
            return;
        }
        showRegistration();
    }

    public final void showInfo(String title, String text) {
        // A dialog with only a Back command.
        showQuestion(title, text, null, backCommand);
    }

    /**
     * Inserts a contact into the sorted contact list.
     */
    public final void addProfile(ContactProfile profile) {
        // Inserts by linear scan before the first contact that compares greater, so the vector
        // stays sorted; for example inserting between entries that compare lower and higher puts
        // it at that index. Null and Preferences.store are skipped, and a profile already present
        // is not checked, so callers that re-sort must remove it first, as updateProfile does.
        if (profile != null && profile != Preferences.store) {
            if (profiles == null) {
                profiles = new Vector();
            }
            for (int i = 0; i < profiles.size(); i++) {
                if (profile.compareProfiles((ContactProfile) profiles.elementAt(i)) < 0) {
                    profiles.insertElementAt(profile, i);
                    return;
                }
            }
            profiles.addElement(profile);
            return;
        }
    }

    public final void updateProfile(ContactProfile profile) {
        if (profile == null) {
            return;
        }
        if (profiles != null) {
            // Removing before re-adding moves a changed profile to its new sorted place instead of
            // duplicating it.
            profiles.removeElement(profile);
        }
        addProfile(profile);
    }

    public final void removeProfile(ContactProfile profile) {
        // Requires profiles to exist, which it does once any contact has been added.
        profiles.removeElement(profile);
    }

    /**
     * Shows the sign-in form for the account in Preferences.store: a mobile row, a password row
     * and a sign-in row, each with its hint link. currentProfile is the store itself, not a
     * duplicate, so edits here change it directly. Selecting the sign-in row posts the sign-in
     * task.
     */
    public final void showRegistration() {
        ListItem list;
        if (registrationScreen == null) {
            list = ListItem.create(itemTemplate);
            registrationScreen = new GameScreen(rootPanel, list, bodyPanel);
            Vector commands = new Vector();
            commands.addElement(GameCanvas.instance.exitCommand);
            commands.addElement(signInCommand);
            commands.addElement(GameCanvas.instance.exitCommand);
            registrationScreen.setCommands(commands, this);
            list.copyBounds(contentPanel);
            list.topLevel = true;
            list.backCommand = backCommand;
            list.setText("Registration Form");
            list.createItem("", null, true, editMobileCommand, null, null, 6, 10, -1);
            list.createItem("", null, true, editPasswordCommand, backCommand, null, 6, 4, -1);
            list.createItem("[Sign-In]", null, true, signInCommand, null, null, 3, -1, -1);

            list.background = itemTemplate;
            list.selectCommand = signInCommand;
            registrationScreen.defaultCommand = signInCommand;
            list.createLink("Add number w/o space. International number, add "
                    + "country code w/o + or 00 ex: Brazil 55xxxxxxxxxxx ",
                    (ListItem) list.children.elementAt(0));
            list.createLink("Password available from www.appsite.example on PC",
                    (ListItem) list.children.elementAt(1));
        } else {
            list = (ListItem) registrationScreen.rootWidget;
        }
        currentProfile = Preferences.store;
        String alias = currentProfile.getAttribute("alias");
        String ssid = currentProfile.getAttribute("ssid");

        ListItem editable = (ListItem) list.children.elementAt(0);
        // Empty or absent values show placeholder text instead.
        if (alias != null && alias.length() != 0) {
            editable.setText(alias);
        } else {
            editable.setText("My Mobile Number");
        }
        editable = (ListItem) list.children.elementAt(1);
        if (ssid != null && ssid.length() != 0) {
            editable.setText(ssid);
        } else {
            editable.setText("Password");
        }

        Widget focused = list.getFocusedChild();
        if (focused == null) {
            list.getFirstFocusable();
            list.focus();
        }

        setTabVisibility(0);
        showPage(registrationScreen);
    }

    /**
     * Replaces the first {...} placeholder of a message.
     */
    public static String formatPlaceholder(String msg, Object replace) {
        // Replaces the text from the first "{" to the next "}" with replace.toString(): "Storage:
        // {1} bytes" with 512 gives "Storage: 512 bytes". Without a closing brace the message is
        // returned as is; replace must be non-null when a placeholder exists.
        int i = msg.indexOf("{");
        if (i >= 0) {
            int j = msg.indexOf("}", i + 1);
            if (j >= 0) {
                msg = msg.substring(0, i) + replace.toString() + msg.substring(j + 1);
            }
        }
        return msg;
    }

    public final void runConnectionWizard(boolean interactive) {
        // Auto sync is turned off during the wizard; its previous value rides in the request
        // argument so onConnectionWizardResult can restore it.
        Boolean wasEnabled = new Boolean(RequestThread.autoSync);
        RequestThread.autoSync = false;
        connectionWaitScreen = showStatusScreen(null, 600, "Step 1 in progress, wait...", null, null, null);
        // The first attempt uses mode 3; each result is handled by onConnectionWizardResult.
        RequestThread.getInstance().setMode(3);
        Request request = RequestThread.newTask(this, 20);
        request.argument = wasEnabled;
    }

    /**
     * Handles the result of a connection wizard step and tries the next
     * connection mode on failure.
     */
    public final void onConnectionWizardResult(Request request) {
        String title = "Connection Wizard";
        // No error data means the current mode worked: it is saved, the user gets a Next question,
        // preferences are written, follow-up tasks are queued for a valid account and auto sync is
        // restored.
        if (request != null && request.data == null) {
            int mode = RequestThread.getInstance().mode;
            Preferences.setConnectionMode(mode);
            showQuestion(title, mode == 2 ? "Connection OK! Next..."
                    : mode == 3 ? "Connection OK! Next.." : "Connection OK! Next.", nextCommand, null);
            if (Preferences.hasFlagSet()) {
                // save without the serial
                String serial = Preferences.store.getAttribute("serial");
                Preferences.store.putAttribute("serial", "");
                Preferences.save();
                Preferences.store.putAttribute("serial", serial);
            } else {
                Preferences.save();
            }
            if (Preferences.isValidAccount()) {
                RequestThread.newTask(this, 19);
                RequestThread.newTask(this, 4);
                RequestThread.newTask(this, 11);
                RequestThread.newTask(this, 14);
            }
            RequestThread.autoSync = ((Boolean) request.argument).booleanValue();
            connectionWaitScreen.closeScreen(false);
            connectionWaitScreen = null;
            return;
        }
        // A SecurityException means the platform refused network access, so the user is asked to
        // allow it and no other mode is tried.
        if (request != null && request.data instanceof SecurityException) {
            showMessageDialog(title, "Unavailable Connection! Please authorize internet access to Crickee.", null);
            return;
        }
        // On failure the same request is enqueued again under the next mode, 2 then 3 then 4, with
        // its error data cleared and the wait label updated.
        if (RequestThread.getInstance().mode == 2) {
            updateStatusText(connectionWaitScreen, "Step 1 done, Next. Step 2 in progress, wait...");
            RequestThread.getInstance().setMode(3);
            request.data = null;
            RequestThread.enqueue(request);
            return;
        }
        if (RequestThread.getInstance().mode == 3) {
            updateStatusText(connectionWaitScreen, "Step 2 done, Next. Step 3 in progress, wait...");
            RequestThread.getInstance().setMode(4);
            request.data = null;
            RequestThread.enqueue(request);
            return;
        }
        // Any other failing mode ends the wizard with a weak-signal message.
        connectionWaitScreen.closeScreen(false);
        showMessageDialog(title, "Data / Internet Mobile signal too low!", null);
    }

    public static void updateStatusText(GameScreen screen, String text) {
        // Index 2 is the label that showStatusScreen adds after the background and the picture;
        // the label's height is recomputed because the new text can wrap differently.
        ListItem label = (ListItem) screen.baseWidget.children.elementAt(2);
        label.setText(text);
        label.resetCachedHeight();
        GameCanvas.instance.repaint();
    }
}
