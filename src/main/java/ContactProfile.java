/*
 * Keeps one contact as a list item whose string attributes live in its own record store, named
 * after its index plus "profile". A master store holds one alias record per contact, and that
 * record's id becomes storeIndex. The static profileCache maps alias to profile: loadAllProfiles
 * fills it once, findProfile, totalUnread and unhideAll read it, and addProfile and delete change
 * it. Flag bits set through updateFlags decide the icon, the text style and the persisted "status"
 * attribute. Messages are loaded lazily into a MessageStore keyed by storeIndex, and save(null)
 * writes to the store named by storeIndex, so load or addProfile must set storeIndex first.
 */
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A contact container, keeps name, contact alias, and the store index.
 *
 */
public class ContactProfile extends ListItem {

    /**
     * Name of the recordstore backing all the contact record store indexes.
     */
    public static String storeName = "contactlist";

    /**
     * Contact cache.
     */
    public static Hashtable profileCache = null;


    /**
     * Bits combined in flags; updateFlags checks hidden first, then network, then feed when it
     * picks a style.
     */
    public static int FLAG_HIDDEN = 0x1;

    public static int FLAG_UNREAD = 0x4;

    public static int FLAG_NETWORK = 0x8;

    public static int FLAG_PINNED = 0x10;

    public static int FLAG_FEED = 0x20;

    public static int FLAG_IM = 0x40;

    public static boolean initialized = false;

    /**
     * Record id of this contact's alias in the master store. It is 0 until the contact is added
     * and -1 after load when no indexRef attribute exists; save(null) names its store after it and
     * delete removes records only when it is positive.
     */
    public int storeIndex = 0;
    public int flags = 0;

    /**
     * Loaded from "unread_msg" and summed by totalUnread; a nonzero count makes restoreStatus set
     * FLAG_UNREAD.
     */
    public int unreadCount = 0;
    private String cachedName = null;


    /**
     * Maps attribute name to a KeyValue entry that remembers its record id in the profile store
     * and whether it changed since the last save; save treats an index of 0 as not yet stored.
     */
    public Hashtable attributes = null;


    /**
     * Null until first needed; getMessages, getMessage, addMessage and markAllRead load it on
     * demand, and releaseMessages resets it.
     */
    public MessageStore messageStore = null;

    public boolean showAlerts = true;

    public boolean showBadges = true;

    public boolean showPreview = true;


    /**
     * 800 by default and 9 while the feed bit is set; updateFlags keeps it in step with the flags.
     */
    public int messageIconIndex;


    /**
     * Starts every profile with an empty attribute table and the plain list style. The updateFlags
     * call near the end depends on attributes already existing, because it stores "status".
     */
    public ContactProfile() {
        attributes = new Hashtable(16);
        data = this;
        if (!initialized) {
            initialized = true;
        }
        normalTextColor = 0x666666;
        leftIconIndex = 11;

        topLevel = true;

        activeTextColor = -1;
        activeBackColor = 0xaeec37;


        activeFlags |= flagLeftIcon | flagBackground;



        defaultFlags |= flagLeftIcon;


        textAlign = 6;
        leftIconAlign = 6;

        // Besides clearing the bit, this applies the style and message icon for a plain contact
        // and stores "status" as "0", so every new profile starts with that attribute.
        updateFlags(false, FLAG_NETWORK);
        labelAlign = 8;

        messageIconIndex = 800;
    }


    /**
     * Sums unread counts over cached profiles only; it returns 0 without loading anything while
     * the cache is still null.
     */
    public static int totalUnread() {
        int total = 0;

        if (profileCache != null) {
            Enumeration en = profileCache.elements();

            while (en.hasMoreElements()) {
                ContactProfile p = (ContactProfile) en.nextElement();
                total += p.unreadCount;
            }
        }

        return total;
    }


    /**
     * putAttribute ignores null, so a null name leaves any stored name in place and only switches
     * the label to the formatted alias.
     */
    public final void setName(String name) {
        putAttribute("name", name);

        if (name == null) {
            setLabel(getFormattedAlias());
        } else {
            setLabel(name);
        }
    }

    /**
     * Update the state of the contact.
     *
     * @param b whether the flag is set or cleared
     * @param flag the flag bits
     */
    public final void updateFlags(boolean b, int flag) {
        if (b) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }

        // Hidden takes precedence over network, and network over feed. An unread contact in any of
        // these groups is drawn inverted on black.
        if (isHidden()) {
            // The unread state is read from the flag bit, not from unreadCount, so the style
            // follows the last updateFlags call.
            if (hasUnread()) {
                leftIconIndex = 8;
                normalTextColor = 0x000000;
                boldText = true;
            } else {
                leftIconIndex = 8;
                normalTextColor = 0x666666;
                boldText = false;
            }
        } else if (isNetwork()) {
            // Network contacts also get their list text rebuilt with the network suffix before the
            // style is applied.
            updateNetworkLabel(this);
            if (hasUnread()) {
                leftIconIndex = 8;
                normalTextColor = 0x000000;
                boldText = true;
            } else {
                leftIconIndex = 8;
                normalTextColor = 0x666666;
                boldText = false;
            }
        } else {
            if (isFeed()) {
                if (hasUnread()) {
                    leftIconIndex = 9;
                    normalTextColor = 0x000000;
                    boldText = true;
                } else {
                    leftIconIndex = 9;
                    normalTextColor = 0x666666;
                    boldText = false;
                }

                // Clearing the feed bit later does not turn these three back on.
                showAlerts = false;
                showBadges = false;
                showPreview = false;
            } else {
                // A plain contact only gets its icon reset here; its text color and bold setting
                // keep whatever an earlier state left.
                leftIconIndex = 8;
            }
        }


        // True only when IM is the sole bit. load calls updateFlags(true, FLAG_IM) before
        // FLAG_NETWORK, so flags is 0x40 at that moment and alerts switch off; the later value
        // 0x48 does not switch them back.
        if (flags == FLAG_IM) {
            showAlerts = false;
        }


        // Only a call whose flag is exactly one of these three rewrites "status". It therefore
        // holds the last of them that was set, or "0" after any of them is cleared even if another
        // is still set. In load the IM and then network calls store "64" and then "8".
        if ((flag == FLAG_NETWORK) || (flag == FLAG_FEED) || (flag == FLAG_IM)) {
            if (b) {
                putAttribute("status", String.valueOf(flag));
            } else {
                putAttribute("status", String.valueOf(0));
            }
        }

        // The feed icon applies only while the feed bit is set; every other state resets it to
        // 800.
        if (isFeed()) {
            messageIconIndex = 9;
        } else {
            messageIconIndex = 800;
        }
    }


    /**
     * Loads the message store for storeIndex on first use and returns its live message vector, not
     * a copy made here.
     */
    public final Vector getMessages() {
        if (messageStore == null) {
            messageStore = MessageStore.load(storeIndex, this);
        }

        return messageStore.messages;
    }


    /**
     * Uses the same lazy load, then looks the row up by its message id.
     */
    public final ContactRow getMessage(String id) {
        if (messageStore == null) {
            messageStore = MessageStore.load(storeIndex, this);
        }

        return messageStore.findByMessageId(id);
    }


    public final void putBoolean(String name, boolean b) {
        putAttribute(name, b ? "1" : "0");
    }


    /**
     * Only the string "1" counts as true; a missing attribute reads as false.
     */
    public final boolean getBoolean(String name) {
        return "1".equals(getAttribute(name));
    }


    /**
     * Returns 0 for a missing attribute, because parseInt rejects null, and for text that is not a
     * decimal int.
     */
    public final int getInt(String name) {
        try {
            return Integer.parseInt(getAttribute(name));
        } catch (Exception e) {
        }

        return 0;
    }


    /**
     * A null key or value is ignored, so attributes cannot be removed this way. A new key gets a
     * fresh, unmodified entry, which save adds as a new record. An existing key keeps its record
     * id and is marked modified, so save rewrites that record.
     */
    public final void putAttribute(String key, String value) {
        if ((key != null) && (value != null)) {
            KeyValue p = (KeyValue) attributes.get(key);

            if (p == null) {
                p = new KeyValue();
                p.key = key;
                p.value = value;

                attributes.put(key, p);
            } else {
                p.value = value;
                p.modified = true;
            }
        }
    }


    public final String getAttribute(String key) {
        KeyValue p = (KeyValue) attributes.get(key);

        return (p == null) ? null : p.value;
    }


    /**
     * Writes to the store named baseName plus "profile", or storeIndex plus "profile" when
     * baseName is null; index 12 gives "12profile".
     */
    public final void save(String baseName) {

        // The pinned bit is cleared in memory before every save, which also re-applies style and
        // message icon.
        updateFlags(false, FLAG_PINNED);

        RecordStoreHandle rs = null;

        try {
            if (baseName == null) {
                baseName = Integer.toString(storeIndex);
            }

            rs = RecordStoreHandle.open(baseName + "profile", true);

            Enumeration en = attributes.elements();

            while (en.hasMoreElements()) {
                KeyValue p = (KeyValue) en.nextElement();

                if (p.index == 0) {
                    byte data[] = p.format().getBytes();

                    // The returned record id is kept, so later saves rewrite this same record
                    // instead of adding another.
                    p.index = rs.addRecord(data, 0, data.length);
                } else {
                    // Existing records are rewritten only when marked modified, and after a write
                    // they are unmarked. Unchanged attributes therefore cost no writes.
                    if (!p.modified) {
                        continue;
                    }

                    byte data[] = p.format().getBytes();
                    rs.writeRecord(p.index, data, 0, data.length);
                }

                p.modified = false;
            }

            rs.close();

            // The controller is told only after the store has closed without error.
            Crickee.getController().updateProfile(this);

            rs = null;

        } catch (Exception e) {
            // On failure, records written so far stay written and their entries unmarked, while
            // the rest keep their state for the next save.
            Crickee.getInstance().showError("Can't save the contact: " + e.toString());
        }

        // The handle is still open here only when an exception skipped the close above.
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
                ;
            }
        }
    }

    /**
     * Builds the cache once, and later calls return the same table without reading storage. The
     * cache is assigned before reading, so a load that fails part way keeps the profiles read so
     * far and is not retried.
     */
    public static Hashtable loadAllProfiles() {

        Hashtable h = profileCache;

        if (h == null) {
            profileCache = h = new Hashtable(32);

            RecordStoreHandle rs = null;

            try {
                rs = RecordStoreHandle.open(storeName, true);

                rs.startEnumeration();

                while (rs.hasNextRecord()) {

                    // Each master record id names that contact's profile store, which load reads.
                    ContactProfile p = load(Integer.toString(rs.nextRecordId()));

                    // Profiles with no alias are skipped. When two records share an alias, the
                    // later one replaces the earlier in the cache and the controller drops the
                    // earlier one.
                    if (p != null
                            && p.getAlias() != null) {

                        ContactProfile old = (ContactProfile) h.get(p.getAlias());

                        if (old != null) {
                            Crickee.getController().removeProfile(old);
                        }

                        h.put(p.getAlias(), p);


                        // Uses the same label rule as setName without touching the attributes.
                        if (p.getAttribute("name") == null) {
                            p.setLabel(p.getFormattedAlias());
                        } else {
                            p.setLabel(p.getAttribute("name"));
                        }

                        Crickee.getController().addProfile(p);
                    }
                }


                if (h.size() > 0) {
                    profileCache = h;
                }


                rs.close();
                rs = null;

            } catch (Exception e) {
                e.printStackTrace();

                Crickee.getInstance().showError("Can't load your tribe!");
            }


            if (rs != null) {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception e) {
                }
            }

        }


        return h;
    }


    /**
     * Registers a new contact: its alias becomes a master record, and the record id is stored as
     * storeIndex and as "indexRef". The other attributes are not written here; save does that.
     * Exceptions are swallowed, and -1 is returned only when the record could not be added; a
     * later failure still returns the new id.
     */
    public static int addProfile(ContactProfile p) {

        RecordStoreHandle rs = null;

        int index = -1;

        try {
            rs = RecordStoreHandle.open(storeName, true);
            // A null alias makes this call throw, so the method returns -1 with nothing stored.
            byte data[] = p.getAlias().getBytes();
            index = rs.addRecord(data, 0, data.length);
            rs.close();
            rs = null;

            p.putAttribute("indexRef", Integer.toString(index));
            p.storeIndex = index;


            ContactProfile old = (ContactProfile) profileCache.get(p.getAlias());

            if (old != null) {
                Crickee.getController().removeProfile(old);
            }
            profileCache.put(p.getAlias(), p);

            // Re-applying the stored name sets the list label, or the formatted alias when there
            // is no name.
            p.setName(p.getAttribute("name"));
            Crickee.getInstance().controller.addProfile(p);

            // An alias such as "news@feed" marks the contact as a feed, which also switches off
            // alerts, badges and previews.
            if ((p.getAttribute("alias") != null) && p.getAttribute("alias").endsWith("@feed")) {
                p.updateFlags(true, ContactProfile.FLAG_FEED);
            }

        } catch (Exception e) {
        }
        return index;
    }


    /**
     * Clearing the hidden bit restyles each cached profile; nothing happens before the cache is
     * loaded.
     */
    public static void unhideAll() {

        if (profileCache != null) {
            Enumeration en = profileCache.elements();

            while (en.hasMoreElements()) {
                ContactProfile p = (ContactProfile) en.nextElement();
                p.updateFlags(false, FLAG_HIDDEN);
            }
        }
    }


    /**
     * Loads the cache on the first call and returns null for an alias that is not present.
     */
    public static ContactProfile findProfile(String alias) {
        if (profileCache == null) {
            loadAllProfiles();
        }

        return (ContactProfile) profileCache.get(alias);
    }


    /**
     * Removes the master record and the profile store only for a positive storeIndex, while the
     * message store and the cache entry go in every case. Storage errors caught here do not stop
     * the later steps.
     */
    public final void delete() {
        RecordStoreHandle rs = null;

        try {
            rs = RecordStoreHandle.open(storeName, true);

            if (storeIndex > 0) {
                rs.deleteRecord(storeIndex);
            }
        } catch (Exception e) {
        }

        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
            }
        }

        MessageStore.deleteStore(storeIndex);


        try {
            if (storeIndex > 0) {
                RecordStoreHandle.delete(Integer.toString(storeIndex) + "profile");
            }
        } catch (Exception e) {
        }

        // The cache must be loaded, and the profile is found by its alias.
        profileCache.remove(getAlias());

        Crickee.getInstance().controller.removeProfile(this);
    }


    /**
     * Reads every record of the store indexRef plus "profile" into attributes, each entry keeping
     * its record id so save rewrites it in place. Returns a profile even when reading failed, in
     * which case it may be only partly filled.
     */
    public static ContactProfile load(String indexRef) {

        RecordStoreHandle rs = null;

        String prefs = "preferences";

        ContactProfile p = new ContactProfile();


        try {
            rs = RecordStoreHandle.open(indexRef + "profile", true);

            rs.startEnumeration();

            while (rs.hasNextRecord()) {
                KeyValue item = new KeyValue();
                item.index = rs.nextRecordId();
                item.parse(new String(rs.readRecord(item.index)));
                // Stored entries replace those the constructor created, such as "status"; keys
                // absent on disk keep the constructor's unsaved entry.
                p.attributes.put(item.key, item);
            }

            String index = p.getAttribute("indexRef");

            // -1 marks a profile without indexRef; a non-numeric value throws and takes the error
            // path.
            p.storeIndex = (index == null) ? -1 : Integer.parseInt(index);

            String unreadCount = p.getAttribute("unread_msg");


            if (unreadCount != null) {
                try {
                    p.unreadCount = Integer.parseInt(unreadCount);

                    if (p.unreadCount > 0) {
                        // A positive count such as "3" shows "(3)" as the label text; an
                        // unparsable count is ignored and unreadCount stays 0.
                        p.labelText = "(" + unreadCount + ")";
                    }
                } catch (Exception e) {
                }
            }


            // The preferences profile only restores its saved status; contacts also get their
            // network flags and the network label.
            if (indexRef.equals(prefs)) {
                p.restoreStatus();
            } else {
                if (p.getAttribute("im-network") != null) {
                    // Setting IM while it is the only bit turns alerts off, and setting network
                    // last leaves "status" at the network value.
                    p.updateFlags(true, FLAG_IM);

                    p.updateFlags(true, FLAG_NETWORK);
                }

                // refreshNetwork then re-applies the saved status and the unread bit.
                p.refreshNetwork();
            }

            rs.close();
            rs = null;

        } catch (Exception e) {
            Crickee.getInstance().showError("Can't load contact profile: " + e.toString());
        }

        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
            }
        }

        return p;
    }


    /**
     * Loads the store if needed and links the row to this profile before saving it.
     */
    public final void addMessage(ContactRow cr) {
        if (messageStore == null) {
            messageStore = MessageStore.load(storeIndex, this);
        }

        cr.profile = this;
        messageStore.save(cr);
    }


    /**
     * Does nothing when the messages were never loaded.
     */
    public final void removeMessage(ContactRow cr) {
        if ((cr != null) && (messageStore != null)) {
            messageStore.remove(cr);
        }
    }


    /**
     * The next message access reloads through MessageStore.load.
     */
    public final void releaseMessages() {
        MessageStore.deleteStore(storeIndex);
        messageStore = null;
    }


    /**
     * Gives "name (alias)" when a name exists, else the formatted alias alone.
     */
    public final String getDisplayLabel() {
        String displayName = getDisplayName();

        return (displayName == null) ? getFormattedAlias() : (displayName + " (" + getFormattedAlias() + ")");
    }

    /**
     * May return null when neither a name nor an alias is set.
     */
    public String toString() {
        String name = getDisplayName();

        return (name == null) ? getFormattedAlias() : name;
    }


    public final void markAllRead() {
        // Clears the unread bit that restoreStatus sets.
        updateFlags(false, FLAG_UNREAD);

        // The zero count is stored as "0", and the "(n)" label text is cleared.
        unreadCount = 0;
        putAttribute("unread_msg", "" + unreadCount);

        labelText = null;

        // getMessages ensures messageStore is loaded for the row saves below.
        Vector v = getMessages();

        // Read time is in whole seconds, shifted by the preference offset; with t of 5000 and an
        // offset of 200, rows get 4800.
        long t = (new Date().getTime()) / 1000;
        int now = (int) (t - Preferences.getTimeOffset());

        for (int i = 0; i < v.size(); i++) {
            ContactRow cr = (ContactRow) v.elementAt(i);
            // Only rows not yet stamped, and whose sender is not "0", are stamped, saved and
            // queued for sending once.
            if (!"0".equals(cr.sender) && (cr.readTime == 0)) {
                cr.readTime = now;
                cr.resetCachedHeight();

                messageStore.save(cr);

                RequestThread.queueReadNotice(cr, Crickee.getInstance().controller);
            }
        }

        // Persists the cleared unread count along with any other changed attributes.
        save(null);
    }


    /**
     * A stored status such as "8" sets that bit again, while "0" or a missing or non-numeric value
     * sets nothing.
     */
    public final void restoreStatus() {
        int n = getInt("status");

        if (n != 0) {
            updateFlags(true, n);
        }

        // Any unread messages set the unread bit, which markAllRead later clears.
        if (unreadCount != 0) {
            updateFlags(true, FLAG_UNREAD);
        }
    }


    public final void refreshNetwork() {
        updateNetworkLabel(this);

        restoreStatus();
    }


    public final void updateNetworkLabel(ListItem p) {
        String netId = getAttribute("im-network");

        if ((netId == null) || (netId.length() <= 0)) {
            p.setText(this.toString());
            p.suffix = null;
        } else {
            p.setText(toString() + " @" + netId);
            p.suffix = "@" + netId;
        }
    }


    /**
     * A set cachedName is returned as is. Otherwise an alias that starts with the "CC" attribute
     * of the preferences profile, or of this profile while preferences are unset, has that code
     * replaced by the local prefix: CC "33", prefix "0" and alias "33612" give "0612".
     */
    public final String getFormattedAlias() {

        if (cachedName != null) {
            return cachedName;
        }

        String alias = getAttribute("alias");

        if (alias == null) {
            return null;
        }

        String prefix = Preferences.getLocalPrefix();

        if (prefix != null) {
            ContactProfile pr = (Preferences.store == null) ? this : Preferences.store;
            String cc = pr.getAttribute("CC");

            if (cc != null) {
                if (alias.startsWith(cc)) {
                    alias = prefix + alias.substring(cc.length());
                }
            }
        }

        return alias;
    }


    public final String getAlias() {

        String s = getAttribute("alias");

        return s;
    }


    public final String getDisplayName() {

        String s = getAttribute("name");

        return s;
    }


    public final boolean isNetwork() {

        if ((FLAG_NETWORK & flags) == FLAG_NETWORK) {
            return true;
        }

        return false;
    }


    public final boolean isHidden() {

        if ((FLAG_HIDDEN & flags) == FLAG_HIDDEN) {
            return true;
        }

        return false;
    }


    public final boolean isFeed() {

        if ((FLAG_FEED & flags) == FLAG_FEED) {
            return true;
        }

        return false;
    }


    public final boolean hasUnread() {

        if ((FLAG_UNREAD & flags) == FLAG_UNREAD) {
            return true;
        }

        return false;
    }


    public final boolean hasVoiceAlert() {
        return getBoolean("voice_alert");
    }


    public final void setVoiceAlert(boolean b) {
        putBoolean("voice_alert", b);
    }


    public final boolean hasAutoAccess() {
        return getBoolean("auto-access");
    }


    public final void setAutoAccess(boolean b) {
        putBoolean("auto-access", b);
    }


    public final void setNetConfig(boolean b) {
        putBoolean("netconf", b);
    }


    /**
     * Copies flags, cachedName and attributes, but not storeIndex, unreadCount or messages. Flags
     * are assigned directly, so the copy keeps the constructor's style, and attributes go through
     * putAttribute, so the copy shares no entries with the source.
     */
    public final Object duplicate() {
        ContactProfile p = new ContactProfile();

        p.flags = flags;
        p.cachedName = cachedName;
        p.copyAttributes(this);

        return p;
    }


    /**
     * Copies every key of p over this profile's entries, marking existing ones modified; keys that
     * only this profile has are kept.
     */
    public final void copyAttributes(ContactProfile p) {
        Enumeration en = p.attributes.keys();

        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            putAttribute(key, p.getAttribute(key));
        }
    }


    /**
     * Orders by sort rank, then profiles without "im-network" before those with one, then by
     * network id, then by display text ignoring accents, with a null text sorting last.
     */
    public final int compareProfiles(ContactProfile p) {
        if (this == p) {
            return 0;
        }

        if (p == null) {
            return 1;
        }

        int r1 = getSortRank();
        int r2 = p.getSortRank();

        if (r1 == r2) {
            String n1 = this.getAttribute("im-network");
            String n2 = p.getAttribute("im-network");

            if (n1 == null) {
                if (n2 != null) {
                    return -1;
                }
            } else if (n2 == null) {
                return 1;
            } else {
                r1 = n1.compareTo(n2);

                if (r1 != 0) {
                    return r1;
                }
            }

            String s1 = this.toString();
            String s2 = p.toString();

            if (s1 == null) {
                return 1;
            } else if (s2 == null) {
                return -1;
            }

            return compareIgnoreAccents(s1, s2);
        }

        // Ranks lie between 0 and 80, so the difference cannot overflow. In ascending order, unread
        // profiles come before read ones.
        return r1 - r2;
    }


    /**
     * Yields 0 for an unread contact, 16 for an unread feed, 64 for a read contact and 80 for a
     * read feed.
     */
    public final int getSortRank() {
        int rank = 0;

        if (!hasUnread()) {
            rank += 64;
        }

        if (isFeed()) {
            rank += 16;
        }

        return rank;
    }

    /**
     * Forwards the update to each loaded message row after the item itself; rows that are not
     * loaded are not reached.
     */
    public final void propagateData(int type, Object param) {
        super.propagateData(type, param);

        if ((messageStore != null) && (messageStore.messages != null)) {
            for (int i = 0; i < messageStore.messages.size(); i++) {
                ((ContactRow) messageStore.messages.elementAt(i)).propagateData(type, param);
            }
        }
    }
}
