/*
 * Models one conversation: a row in the chts table, its users and its messages, all kept in step
 * with the local SQLite database reached through WorldMessage. Each constructor finds or creates
 * the row (by row ID, by thread, or by a thread hashed from member numbers) and then loads users
 * and messages into memory. Messages sit in a TreeMap keyed by row ID, and the messages list is
 * rebuilt from it after each change, so it stays in ascending row-ID order. Adding a message saves
 * it, queues incoming media for download and calls sendPending. sendPending sends or uploads
 * unsent outgoing messages and then starts the queued downloads.
 */
package app.chat.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import app.callback.OnSuccessListener;
import app.device.api.MediaDownloadRequest;
import app.device.api.MediaUrlRequest;
import app.model.Identity;
import app.support.SortedHash;
import app.util.AppUtils;
import api.response.FileResponse;
import api.response.MediaUrlResponse;

import com.talradex.worldmessage.general.Consts;
import com.talradex.worldmessage.state.WorldMessage;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class Chat2 {
    /**
     * -1 means the chat has no database row yet; save, loadFromDatabase and the user and message
     * saves all test for it.
     */
    private long chatId = -1L;
    private String identity;
    private String thread = "";
    private Consts.AccountType mode = Consts.AccountType.Personal;
    private String title = "";
    private boolean local = false;
    private Identity contact;
    /**
     * Derived copy of messagesById.values(), replaced rather than edited, so a list got earlier
     * from getMessages keeps its old contents.
     */
    private ArrayList<ChatMessage> messages = new ArrayList<>();
    private TreeMap<Long, ChatMessage> messagesById = new TreeMap<>();
    private Date createdAt;
    private String realm = "";
    private ArrayList<ChatUser> users = new ArrayList<>();
    private Dialog2 dialog = null;
    /**
     * Row IDs of messages whose media still has to be downloaded, drained by
     * downloadPendingImages.
     */
    private ArrayList<Long> pendingIds = new ArrayList<>();
    private boolean sms = false;
    /**
     * Set while sendPending walks the unsent messages, so a nested sendPending call skips sending.
     */
    private boolean sending = false;
    /**
     * Index of the last message examined by loadOlderMessages; -1 makes the next page start at the
     * newest message.
     */
    private int scrollPosition = -1;
    private ArrayList<OnSuccessListener> listeners = new ArrayList<>();
    public boolean delivered = false;

    public Chat2(){ }

    /**
     * Looks the chat up by thread and inserts a new row only when none matches, so the users and
     * messages loaded next are tied to a real row ID.
     */
    public Chat2(String thread, String instId)
    {
        setThread(thread);
        setIdentity(instId);
        boolean exists = loadFromDatabase(false);
        if(!exists) {
            save(false);
        }

        loadUsers();
        loadMessages();
    }

    /**
     * The result of loadFromDatabase is ignored here, so an ID with no row leaves every field at
     * its default.
     */
    public Chat2(long id)
    {
        setChatId(id);
        loadFromDatabase(false);
        loadUsers();
        loadMessages();
    }

    /**
     * Users are added unsaved with chat ID -1, because the row they belong to is not known until
     * the thread is built and looked up.
     */
    public Chat2(List<String> aliases)
    {
        for(String name : aliases)
        {
            addUserByNumber(name, false);
        }

        // Changes the caller's list, which must therefore be mutable; the own alias is added after
        // the loop, so it never becomes a ChatUser.
        if(!aliases.contains(WorldMessage.getInstance().getActiveAccount().getProfile().getAlias()))
        {
            aliases.add(WorldMessage.getInstance().getActiveAccount().getProfile().getAlias());
        }

        // Rebuild thread
        rebuildThread();
        // chatId is still -1 here, so the lookup goes by the thread built just above.
        boolean exists = loadFromDatabase(false);

        if(exists)
        {
            // The users added above belong to the chat found
            for (ChatUser user : getUsers())
                user.setChatId(getChatId());
            // loadUsers adds only users not already in the list, so the unsaved users added above
            // are not doubled.
            loadUsers();
            loadMessages();
        }
        else
        {
            // Save the installation
            setIdentity(WorldMessage.getInstance().getActiveAccount().getProfile().getInstallationId());
            // The thread was already built with the alias by rebuildThread, and save leaves it as
            // it is because identity is now set.
            save(false);

            // Save the ChatUsers
            for (ChatUser user : getUsers())
            {
                // Each user gets the new row ID before it is written, so its stored row points at
                // this chat.
                user.setChatId(getChatId());
                user.saveToDatabase();
            }
        }
    }

    public void addMessage(ChatMessage message)
    {
        // The message is tied to this chat and saved before insertMessage keys it by getRowId.
        message.setChatId(getChatId());
        message.save();

        // Example: an incoming Image with no file on disk passes needsDownload and is queued once,
        // even if addMessage is called twice with it.
        insertMessage(message);

        // Flag for image retrieval immediately
        if(needsDownload(message) && !pendingIds.contains(message.getRowId()))
        {
            pendingIds.add(message.getRowId());
        }

        // Send messages
        sendPending();
    }

    /**
     * A row ID that is already present keeps its existing object; the list is then rebuilt so it
     * matches the map.
     */
    private void insertMessage(ChatMessage message) {
        if(!messagesById.containsKey(message.getRowId())) {
            messagesById.put(message.getRowId(), message);
        }
        messages = new ArrayList<>(messagesById.values());
    }

    public void addListener(OnSuccessListener l){ listeners.add(l);}

    /**
     * With initOnly true, it only reports whether a matching row exists and leaves the fields
     * alone, which is how save picks insert or update. It looks up by chatId when that is above -1
     * and by thread otherwise. An empty thread is rebuilt by getThread before the check.
     */
    private boolean loadFromDatabase(boolean initOnly)
    {
        Cursor c = null;
        boolean found = false;

        // Nothing to look up without a database ID or a thread
        if(chatId <= -1 && getThread().isEmpty())
            return false;

        try
        {
            if(chatId > -1)
                c = WorldMessage.getInstance().getLocalDatabase().query("select * from chts where _id = " + chatId);
            else
                c = WorldMessage.getInstance().getLocalDatabase().getDatabase().rawQuery("select * from chts where thread = ?", new String[]{getThread()});

            if (c.moveToFirst())
            {
                // Only the first matching row is read, because of the break below; errors are
                // logged and the found value so far is returned.
                while (!c.isAfterLast())
                {
                    found = true;

                    if(!initOnly) {
                        setChatId(c.getLong(c.getColumnIndex("_id")));
                        setTitle(c.getString(c.getColumnIndex("title")));
                        setThread(c.getString(c.getColumnIndex("thread")));
                        setMode(c.getString(c.getColumnIndex("mod")));
                        setLocal(c.getInt(c.getColumnIndex("crlc")) == 1);
                        setCreatedAt(c.getString(c.getColumnIndex("crdt")));
                        setIdentity(c.getString(c.getColumnIndex("identity")));
                        // Set directly: setSms would save the row before the load is done.
                        sms = c.getInt(c.getColumnIndex("sms")) == 1;
                        realm = c.getString(c.getColumnIndex("realm"));
                    }

                    break;
                }
            }
        }
        catch(Exception e)
        {
            WorldMessage.getInstance().getDebugSettings().logError("Error reading messages. Error: " + e.getMessage(), e);
        }finally {
            if(c != null)
                c.close();
        }

        return found;
    }

    /**
     * Example: an incoming Video that is not flagged and whose media path points to no existing
     * file gives true. An outgoing message, a Text message, a message with a download in flight
     * (flagged), or one whose file exists gives false.
     */
    private boolean needsDownload(ChatMessage message) {
        boolean out = message.getDirection() != ChatMessage.Direction.Out;
        boolean noText = message.getType() != ChatMessage.MessageType.Text;
        boolean notFlagged = !message.isFlagged();
        // True when there is no media path or no file at it.
        boolean fileNotExists = !(message.getMediaPath() != null && !message.getMediaPath().isEmpty() &&
                new File(Uri.parse(message.getMediaPath()).getPath()).exists());

        return out && noText && notFlagged && fileNotExists;
    }

    private void uploadMessage(ChatMessage message)
    {
        // This is the app-wide list of row IDs with uploads started, not this chat's download
        // queue; it stops the same message being uploaded twice from different Chat2 objects.
        ArrayList<Long> pendingIds = WorldMessage.getInstance().pendingIds;
        final boolean containsId = Chat2.containsId(pendingIds, message.getRowId());

        if(!message.isArchived() && !containsId) {
            // Marked archived and saved before the upload starts, so a later sendPending skips it
            // while the transfer runs.
            message.setArchived(true);
            message.save();
            pendingIds.add(message.getRowId());
            String path = Uri.parse(message.getMediaPath()).getPath();
            // The object key is the thread and the message GUID joined by a slash; completion is
            // handled by UploadTransferListener.
            WorldMessage.getInstance().getTransferUtility().upload("example-bucket", getThread() + "/" + message.getGuid(), new File(path))
                    .setTransferListener(new UploadTransferListener(this, message));
        }
    }

    private ArrayList<ChatMessage> getMessageItems() {
        return messages;
    }

    /**
     * Returns this chat's outgoing rows whose stdt is null or empty, newest first by rcdt. On an
     * error it returns whatever was read before the failure.
     */
    private List<ChatMessage> queryUnsentMessages()
    {
        Cursor c = null;
        List<ChatMessage> unsent = new ArrayList<>();

        try
        {
            c = WorldMessage.getInstance().getLocalDatabase()
                    .query(
                            "select * from msgs where chid = " + getChatId() + " and (stdt is null or stdt = '') and dir = '" +
                            ChatMessage.Direction.Out.name() + "' ORDER BY datetime(rcdt) DESC");

            if (c.moveToFirst())
            {
                while (!c.isAfterLast())
                {
                    unsent.add(new ChatMessage(c));
                    c.moveToNext();
                }
            }
        }
        catch(Exception e)
        {
            WorldMessage.getInstance().getDebugSettings().logError("Error reading messages. Error: " + e.getMessage(), e);
        }finally {
            if(c != null)
                c.close();
        }

        return unsent;
    }

    /**
     * Merges rows into memory: rows already in the map keep their existing objects. Every row that
     * needs a download is queued once in pendingIds.
     */
    private void loadMessages()
    {
        Cursor c = null;
        try
        {
            c = WorldMessage.getInstance().getLocalDatabase()
                    .query("select * from msgs where chid = " + getChatId() + " ORDER BY datetime(rcdt) ASC");

            if (c.moveToFirst())
            {
                while (!c.isAfterLast())
                {
                    ChatMessage m;
                    if(!messagesById.containsKey(c.getLong(c.getColumnIndex("_id"))))
                    {
                        m = new ChatMessage(c);
                        insertMessage(m);
                    }
                    else{
                        m = messagesById.get(c.getLong(c.getColumnIndex("_id")));
                    }

                    if(needsDownload(m))
                    {
                        if(!pendingIds.contains(m.getRowId()))
                            pendingIds.add(m.getRowId());
                    }

                    c.moveToNext();
                }
            }
        }
        catch(Exception e)
        {
            WorldMessage.getInstance().getDebugSettings().logError("Error reading messages. Error: " + e.getMessage(), e);
        } finally {
            if(c != null)
                c.close();
        }
    }

    private void loadUsers()
    {
        Cursor c = null;
        try
        {
            // count includes rows whose user was already in the list, so the logged number can be
            // larger than what was added.
            String query = "select * from chatusrs where chid = " + getChatId();
            c = WorldMessage.getInstance().getLocalDatabase().query(query);

            int count = 0;
            if (c.moveToFirst())
            {
                while (!c.isAfterLast())
                {
                    ChatUser u = new ChatUser(getChatId(), c.getString(c.getColumnIndex("phone")), c.getString(c.getColumnIndex("alias")));

                    if(!users.contains(u))
                        users.add(u);

                    count++;

                    c.moveToNext();
                }
            }

            WorldMessage.getInstance().getDebugSettings().log("Number of users for chat (" + chatId + ") is: " + count);
        }
        catch(Exception e)
        {
            WorldMessage.getInstance().getDebugSettings().logError("Error reading messages. Error: " + e.getMessage(), e);
        } finally {
            if(c != null)
                c.close();
        }
    }

    /**
     * Listeners run in order on the caller's thread before this returns.
     */
    private void notifyListeners()
    {
        if(this.listeners != null && this.listeners.size() > 0)
            for(OnSuccessListener l : this.listeners)
                l.onSuccess();
    }

    /**
     * Starts downloads for queued IDs whose message is in memory. Each one is flagged first, so
     * needsDownload is false for it while the requests run. IDs not found in messagesById stay
     * queued.
     */
    private void downloadPendingImages()
    {
        if(pendingIds.size() > 0)
        {
            List<Long> updatedIds = new ArrayList<>();

            for(final long id : pendingIds) {
                if(messagesById.containsKey(id)) {
                    final ChatMessage m = messagesById.get(id);

                    if(needsDownload(m)) {
                        m.setFlagged(true);

                        // Example file name for a Video with row ID 42: "/Video_" + timestamp +
                        // "_42.mp4". Text and any other type not switched on below keep the jpeg
                        // extension.
                        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        String extension = ChatMessage.MessageType.jpeg.name();
                        switch (m.getType()) {
                            case Video:
                                extension = "mp4";
                                break;
                            case Audio:
                                extension = "mp3";
                                break;
                            case Map:
                                extension = "map";
                                break;
                        }

                        final String fileName = "/" + m.getType().name() + "_" + timeStamp + "_" + id + "." + extension;

                        // Pick the app's external files folder matching the media type
                        String internalPath = Environment.DIRECTORY_PICTURES;
                        File file = WorldMessage.getInstance().getExternalFilesDir(internalPath);

                        switch (m.getType()) {
                            case Video:
                                internalPath = Environment.DIRECTORY_MOVIES;
                                file = WorldMessage.getInstance().getExternalFilesDir(internalPath);
                                break;
                            case Audio:
                                internalPath = Environment.DIRECTORY_MUSIC;
                                file = WorldMessage.getInstance().getExternalFilesDir(internalPath);
                                break;
                            case Map:
                                internalPath = Environment.DIRECTORY_PICTURES;
                                file = WorldMessage.getInstance().getExternalFilesDir(internalPath);
                                break;
                        }

                        try {
                            // fileName begins with "/", so joining it to the folder path gives a
                            // full file path.
                            final String destinationPath = file + fileName;
                            // Two steps: first a request for the media URL, then a download of
                            // that URL to destinationPath. Both are callbacks, so they finish
                            // after this method returns.
                            new MediaUrlRequest(m, getThread(), (status, data) -> {
                                switch (status) {
                                    case Success:
                                        MediaUrlResponse re = (MediaUrlResponse) data;

                                        new MediaDownloadRequest(re.getMessage(), re.getFileUrl(), destinationPath, (downloadStatus, downloadData) -> {
                                            switch (downloadStatus) {
                                                case Success:
                                                    FileResponse fre = (FileResponse) downloadData;

                                                    // Stores the saved file's URI as the message
                                                    // content, so needsDownload turns false from now on.
                                                    m.setImageContent(new ChatMessage.ImageContent(Uri.fromFile(fre.getFile()).toString()));
                                                    m.save();
                                                    WorldMessage.getInstance().getChatManager().refresh();
                                                    updatedIds.add(id);
                                                    break;
                                                default:
                                                    break;
                                            }

                                            // The flag is cleared whatever the outcome, so a
                                            // failed download is tried again on a later call.
                                            m.setFlagged(false);
                                        });
                                        break;
                                    default:
                                        m.setFlagged(false);
                                        break;
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A message that no longer needs a download, such as one whose file now
                        // exists, is dropped from the queue.
                        updatedIds.add(id);
                    }
                }
            }
            // Only IDs collected before this line are removed. IDs added later by finished
            // downloads stay queued until a later call finds their files and drops them through
            // the else branch.
            pendingIds.removeAll(updatedIds);
        }
    }

    /**
     * Linear scan comparing unboxed long values; used on the app-wide pending list.
     */
    public static boolean containsId(List<Long> list, long id) {
        for(long listed : list) {
            if(listed == id)
                return true;
        }
        return false;
    }

    /**
     * Returns up to 10 messages received at or before startDate, newest first, walking back from
     * scrollPosition. Example with 25 messages that all qualify: the first call takes indices 24
     * to 15 and leaves scrollPosition at 15, and the next call starts at 14. Skipped messages also
     * move scrollPosition. Unread messages in the page are marked read and notify, then saved.
     */
    public ArrayList<ChatMessage> loadOlderMessages(Date startDate)
    {
        ArrayList<ChatMessage> paged = new ArrayList<>();
        // Walks backward from below the last index visited, or from the newest message on the first
        // call. resetScroll returns to the newest end.
        int start = scrollPosition == -1 ? getMessageItems().size() - 1 : scrollPosition - 1;
        for(int i = start; i >= 0; i--)
        {
            ChatMessage message = getMessageItems().get(i);

            if(message.getReceivedAt().before(startDate) || message.getReceivedAt().equals(startDate))
            {
                paged.add(message);

                if(!message.isRead())
                {
                    message.setRead(true);
                    message.setNotify(true);
                    message.save();
                }
            }

            scrollPosition = i;
            if(paged.size() >= 10)
                break;
        }

        if(paged.size() >= 0)
        {
            // Refreshes the dialog built by toDialog with the unread count now in the database.
            if(dialog != null)
                dialog.setUnreadCount(getUnreadCount());
        }

        return paged;
    }

    public void deleteChat()
    {
        // Deletes users, then messages, then the chat row. An exception stops the remaining steps
        // and leaves the thread registered with the chat manager.
        if(chatId > 0)
        {
            try {
                SQLiteDatabase d = WorldMessage.getInstance().getLocalDatabase().getDatabase();
                d.delete("chatusrs", "chid=" + chatId, null);
                d.delete("msgs", "chid=" + chatId, null);
                d.delete("chts", "_id=" + chatId, null);

                WorldMessage.getInstance().getChatManager().removeThread(thread);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public void setContact(Identity contact) {
        this.contact = contact;
    }

    public void save(Boolean forceNew)
    {
        // Computed before the insert, because the insert overwrites chatId.
        boolean newEntry = chatId == -1L || forceNew;
        final ContentValues c = new ContentValues();

        // An empty identity falls back to the active alias, and an empty thread is then rebuilt
        // from the users.
        if(identity == null || identity.isEmpty())
        {
            this.setIdentity(WorldMessage.getInstance().getActiveAccount().getProfile().getAlias());

            if(thread == null || thread.isEmpty())
                rebuildThread();
        }

        c.put("thread", getThread());

        c.put("title", getTitle());

        c.put("mod", getMode().name());
        c.put("crlc", local ? 1 : 0);
        c.put("crdt", AppUtils.formatTimestamp(createdAt));
        c.put("realm", realm);
        c.put("sms", sms ? 1 : 0);
        c.put("identity", identity);
        // Uses initOnly, so the existence check does not overwrite the values just collected.
        boolean exists = this.loadFromDatabase(true);

        try {
            // Insert
            if (!exists)
                setChatId(WorldMessage.getInstance().getLocalDatabase().getDatabase().insert("chts", null, c));
                // Update
            else
                WorldMessage.getInstance().getLocalDatabase().getDatabase().update("chts", c, "_id = ?", new String[]{chatId + ""});
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        // Only for a first save or forceNew: users and messages still at chat ID -1 are attached
        // to this row and written.
        if(newEntry)
        {
            // Save each ChatUser
            for (ChatUser user : users)
                if (user.getChatId() == -1)
                {
                    user.setChatId(chatId);
                    user.saveToDatabase();
                }

            // Save each ChatMessage
            for (ChatMessage cm : messages)
                if (cm.getChatId() == -1)
                {
                    cm.setChatId(chatId);
                    cm.save();
                }
        }
    }

    public void addUser(String alias, String displayName)
    {
        this.addUserNamed(alias, displayName, true);
    }

    /**
     * Both values are normalized. The "(null)" marker and the own phone number (as alias or
     * display name) are ignored. A duplicate is a user with the same phone and the same display
     * name. Adding a user changes the thread, because the thread is derived from the member
     * numbers.
     */
    public void addUserNamed(String onSystemAlias, String displayName, boolean saveDirect)
    {
        String cleanAlias         = AppUtils.normalizeNumber(onSystemAlias);
        String cleanDisplay       = AppUtils.normalizeNumber(displayName);
        String currentAlias  = WorldMessage.getInstance().getPersonalAccount().getPhoneNumber();

        if(cleanAlias.equals("(null)")
                || cleanDisplay.equals(currentAlias)
                || cleanAlias.equals(currentAlias))
            return;

        boolean isNew = true;
        for(ChatUser u : this.users)
            if(u.getPhone().equals(cleanAlias) && u.getDisplayName(false).equals(cleanDisplay))
            {
                isNew = false;
                break;
            }

        if(isNew) {
            ChatUser u = new ChatUser(getChatId(), cleanAlias, cleanDisplay);
            if(saveDirect)
                u.saveToDatabase();

            // Add the ChatUser to users list
            this.users.add(u);

            // Regenerate the thread with users
            rebuildThread();
        }
    }

    /**
     * Ignores the "(null)" marker and the own phone number. A number counts as a duplicate when
     * any user's display name equals it.
     */
    public void addUserByNumber(String number, boolean saveDirect)
    {
        String cleanNumber = AppUtils.normalizeNumber(number);

        if(cleanNumber.equals("(null)")
                || cleanNumber.equals(WorldMessage.getInstance().getPersonalAccount().getPhoneNumber()))
            return;

        boolean isNew = true;
        for(ChatUser u : this.users)
            if(u.getDisplayName(false).equals(cleanNumber))
            {
                isNew = false;
                break;
            }

        if(isNew) {
            ChatUser u = new ChatUser(getChatId(), cleanNumber);
            if(saveDirect)
                u.saveToDatabase();

            // Add the ChatUser to users list
            this.users.add(u);

            // Regenerate the thread with users
            rebuildThread();
        }
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    /**
     * Matches on display name and scans every user, even after a match.
     */
    public boolean hasUser(String name)
    {
        boolean exists = false;

        for(ChatUser u : users)
        {
            if(u.getDisplayName(false).equals(name))
                exists = true;
        }

        return exists;
    }

    /**
     * The thread hashes the sorted member phone numbers plus the identity, added once. The same
     * members in any order give the same thread, which is how the list constructor finds an
     * existing chat.
     */
    public void rebuildThread()
    {
        List<String> userNames = new ArrayList<>();

        // Aggregate the phone numbers
        for(ChatUser user : users)
            userNames.add(user.getPhone());

        if(identity == null || identity.isEmpty())
            setIdentity(WorldMessage.getInstance().getActiveAccount().getProfile().getAlias());

        if(!userNames.contains(identity))
            userNames.add(identity);

        setThread(SortedHash.hashSorted(userNames));
    }

    /**
     * Changes memory only; the database row and any pending download ID stay.
     */
    public void removeMessage(ChatMessage message) {
        messagesById.remove(message.getRowId());
        messages = new ArrayList<>(messagesById.values());
    }

    /**
     * Expects the pattern yyyy-MM-dd HH:mm:ss.SSS; null, empty or unparseable input leaves
     * createdAt unchanged.
     */
    public void setCreatedAt(String date)
    {
        if(date != null && !date.isEmpty()) {
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            try {
                this.createdAt = dt.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public void setSms(boolean isSms)
    {
        sms = isSms;

        // Writes the flag immediately. Turning it on marks every loaded message as SMS; turning it
        // off unmarks none.
        save(false);

        if(sms)
            for(ChatMessage m : getMessages())
                m.markAsSms();

        notifyListeners();
    }

    /**
     * The name joins user names with ", ". The photo is "R.people" for more than one user,
     * otherwise the first user's avatar, so a chat with no users throws IndexOutOfBoundsException.
     * The dialog is kept so loadOlderMessages can update its unread count.
     */
    public Dialog2 toDialog()
    {
        boolean first = true;
        String name = "";
        for (ChatUser user : users)
        {
            if (first)
            {
                name = user.getName();
                first = false;
            }
            else
            {
                name = name + ", " + user.getName();
            }
        }

        // The last message is the last in row-ID order, or null when there are none.
        dialog = new Dialog2(chatId + "", name, (users.size() > 1) ? "R.people" : users.get(0).getAvatar(), users,
                (this.getMessageItems() != null && this.getMessageItems().size() > 0) ? this.getMessageItems().get(this.getMessageItems().size() - 1) : null,
                getUnreadCount());

        return dialog;
    }

    public void setMode(String mode)
    {
        // valueOf throws for an unknown name; inside loadFromDatabase that leaves the remaining
        // fields unread and logs the error.
        this.mode = Consts.AccountType.valueOf(mode);
    }

    public long getChatId() {
        return chatId;
    }

    /**
     * Each entry whose short identifier matches sets the contact and notifies listeners. With no
     * match, any earlier contact stays.
     */
    public void setIdentity(String identity) {
        this.identity = identity;

        for(Identity entry : WorldMessage.getInstance().getAllEntries())
        {
            if(entry.getShortIdentifier().equals(identity)) {
                setContact(entry);
                notifyListeners();
            }
        }
    }

    public Identity getContact() {
        return contact;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    public List<ChatMessage> getMessages() {
        return getMessageItems();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Consts.AccountType getMode() {
        // A resolved contact decides the mode, overriding the stored value.
        if(hasContact())
            return contact.isBusiness() ? Consts.AccountType.Business : Consts.AccountType.Personal;

        return mode;
    }

    public String getIdentity()
    {
        return identity;
    }

    public String getThread()
    {
        // Built lazily, so reading the thread can set identity and thread as a side effect.
        if(thread == null || thread.isEmpty())
            rebuildThread();

        return thread;
    }

    public String getTitle() {
        return title;
    }

    public String getRealm() {
        // A contact's realm replaces the cached value, which save then writes.
        if(contact != null)
            realm = contact.getAccount().getRealm();

        return realm;
    }

    public long getMessageCount() {
        return getMessageItems().size();
    }

    /**
     * Counts rows with rd=0 in the database, not in memory; any error yields 0.
     */
    public int getUnreadCount()
    {
        int count = 0;
        Cursor m = null;
        try
        {
            SQLiteDatabase db = WorldMessage.getInstance().getLocalDatabase().getDatabase();
            m = db.rawQuery("select count(*) from msgs where rd=0 and chid = " + getChatId(), null);

            m.moveToFirst();
            count = m.getInt(0);
            m.close();
        }
        catch(Exception e)
        {
            // Nothing to do...
        }
        finally
        {
            if(m != null)
                m.close();
        }

        return count;
    }

    public ArrayList<ChatUser> getUsers() {
        return users;
    }

    public boolean hasContact(){ return this.contact != null; }

    /**
     * Retries the contact lookup, and once a contact is found, pushes any unsent messages.
     */
    public void ensureContact()
    {
        if(this.contact == null)
        {
            this.setIdentity(identity);

            if(this.contact != null)
                sendPending();
        }
    }

    public boolean isSms() {
        return sms;
    }

    public void resetScroll()
    {
        scrollPosition = -1;
    }

    public void sendPending()
    {
        boolean usersWaiting = false;
        // Sending is skipped while a send is running, or while any user returns true from
        // isLoaded().
        if(!sending)
        {
            for (ChatUser user : this.getUsers()) {
                if (user.isLoaded()) {
                    usersWaiting = true;
                    break;
                }
            }
        }
        else
        {
            usersWaiting = true;
        }

        if(!usersWaiting)
        {
            // The local list of unsent messages comes from the database, not from memory.
            List<ChatMessage> messages = queryUnsentMessages();
            sending = true;
            for (ChatMessage message : messages) {
                WorldMessage.getInstance().getDebugSettings().log("Sending message from chat ID: " + chatId + " message chat id: " + message.getChatId() + " message id: " + message.getRowId());
                boolean isText = message.getType() == ChatMessage.MessageType.Text;
                boolean noMedia = message.getMediaPath() == null || message.getMediaPath().isEmpty();
                boolean uploaded = message.isUploaded();

                // Text, media-less and already uploaded messages are sent over the XMPP session.
                // Media not yet uploaded and not archived is uploaded first. Archived but not
                // uploaded media is left for a later call.
                if (isText || noMedia || uploaded) {
                    // Regular message, go ahead and send
                    WorldMessage.getInstance().getXmppSession().sendMessage(this, message);
                }
                else if(message.getMediaPath() != null && !message.getMediaPath().isEmpty() && !message.isUploaded() && !message.isArchived())
                {
                    // Set this as needing an upload first. Then will be sent
                    uploadMessage(message);
                }
            }

            sending = false;
        }

        // Runs even when sending was skipped, so queued downloads are not held back by the user
        // check.
        downloadPendingImages();
    }
}
