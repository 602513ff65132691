/*
 * Keeps every known chat in memory, keyed by thread id, and merges incoming XML message stanzas
 * into it. The constructor loads stored chats from the local database and retries their pending
 * sends. addReceivedMessage parses a stanza, finds or creates the chat for its thread, and records
 * the participants and the local identity. It then adds a ChatMessage and notifies the chat list
 * screen and the registered listener, or raises a notification when no listener is set. getDialogs
 * turns chats into dialogs sorted newest first. The maps are plain HashMaps and nothing here locks
 * them.
 */
package app.chat.list;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import app.account.ChatsFragment;
import app.chat.model.Chat2;
import app.chat.model.ChatMessage;
import app.chat.model.Dialog2;

import com.talradex.worldmessage.state.WorldMessage;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ChatManager2 {

    /**
     * Keyed by thread string, while findChat searches by numeric chat id, so that lookup scans
     * every value.
     */
    public Map<String, Chat2> chats = new HashMap<>();
    public Map<String, String> threadTitles = new HashMap<>();
    /**
     * Thread of each sent stanza, by stanza id, so a delivery receipt can find its chat.
     */
    public Map<String, String> stanzaThreads = new HashMap<>();

    /**
     * Null means no chat screen is attached, and addReceivedMessage then shows a contact
     * notification instead of handing the message over.
     */
    private ChatListener listener = null;

    /**
     * Creates a chat manager and loads the stored chats
     * from the local database.
     */
    public ChatManager2() {

        Cursor cursor = null;
        try {

            // Rows come newest first by crdt, but the HashMap drops that order, so getDialogs
            // sorts again.
            cursor = WorldMessage.getInstance().getLocalDatabase()
                    .query("select * from chts ORDER BY datetime(crdt) DESC");

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    Chat2 chat =
                            new Chat2(cursor.getString(cursor.getColumnIndex("thread")), cursor.getString(cursor.getColumnIndex("identity")));
                    chat.setChatId(cursor.getInt(cursor.getColumnIndex("_id")));
                    chat.setMode(cursor.getString(cursor.getColumnIndex("mod")));
                    chat.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    chat.setCreatedAt(cursor.getString(cursor.getColumnIndex("crdt")));
                    // A crlc value of 1 marks a chat as local, and any other value marks it as not
                    // local.
                    chat.setLocal(cursor.getInt(cursor.getColumnIndex("crlc")) == 1);
                    // If two rows share a thread, the later row replaces the earlier one, so the
                    // oldest chat by crdt survives.
                    chats.put(chat.getThread(), chat);
                    cursor.moveToNext();
                }
            }

        } catch (Exception err) {
            // A failure such as a missing column stops the loop, but chats already put in the map
            // stay loaded.
            WorldMessage.getInstance().getDebugSettings().logError("Error reading messages. Error: "+err.getMessage(), err);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Runs after loading so that the pending messages of stored chats are retried at startup.
        sendAllPending();
    }

    /**
     * Finds a chat with the provided identifier, or, creates a chat object with
     * this identifier and adds it to the chat map.
     *
     * @param id Identifier to find or create.
     * @return Chat object
     */
    public Chat2 findChat(long id) {

        // The -1 id is only logged, and the search goes on, so a chat with id -1 can still be
        // created below.
        if (id == -1l) {
            WorldMessage.getInstance().getDebugSettings().logDebug("Bad chat, id is -1");
        }

        Chat2 result = null;

        // Linear scan, and the first chat whose id matches is returned.
        for (Map.Entry<String, Chat2> entry : chats.entrySet()) {
            if (entry.getValue().getChatId() == id) {
                result = entry.getValue();
                break;
            }
        }

        if (result == null) {
            // The new chat is stored under whatever thread getThread returns for it, so later
            // calls with the same id find it.
            result = new Chat2(id);
            chats.put(result.getThread(), result);
        }

        return result;
    }

    /**
     * Compiles the expression on every call, and returns null for a null document or an expression
     * that fails to compile.
     */
    public NodeList queryNodes(Document document, String query) {

        if (document != null) {

            try {
                XPath xPath = XPathFactory.newInstance().newXPath();
                XPathExpression expr = xPath.compile(query);
                return (NodeList) expr.evaluate(document, XPathConstants.NODESET);
            } catch (XPathExpressionException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public void clearChats() {
        // Only the in-memory map is emptied, and the chat list screen is redrawn if it exists.
        chats.clear();
        if (ChatsFragment.getInstance() != null) {
            ChatsFragment.getInstance().refresh();
        }
    }

    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    public void addReceivedMessage(String message) {

        // Expects a stanza with a message element that carries a type, thread, body and
        // wmto/address entries. Any missing required element throws and is caught at the end.
        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        Document doc = null;


            try {

                DocumentBuilder builder = documentFactory.newDocumentBuilder();
                doc = builder.parse(new InputSource(new StringReader(message)));
                // Only the first message element in the stanza is read.
                Element elm = (Element) doc.getElementsByTagName("message").item(0);

                String messageType = elm.getAttribute("type");
                boolean newChat = false;
                ChatMessage incomingMessage = null;

                // DOM getAttribute returns an empty string for a missing attribute, so a stanza
                // without a type skips both the switch and the listener call.
                if (messageType != null && !messageType.isEmpty()) {

                    switch (messageType) {
                        // Only "chat" is handled; for any other type incomingMessage stays null
                        // and the listener receives null.
                        case "chat":

                            String threadId =
                                    elm.getElementsByTagName("thread").item(0).getTextContent();

                            Chat2 chat = null;

                            // A new chat is not put in the map until the message is added, so a
                            // failure before that leaves the map unchanged.
                            if (!chats.containsKey(threadId)) {
                                newChat = true;
                                // New chat
                                chat = new Chat2(threadId, "");
                                chat.setLocal(false);
                            } else {
                                chat = chats.get(threadId);
                            }

                            // Each address element carries a primary address and an alias
                            // attribute.
                            NodeList list = queryNodes(doc, "/message/wmto/address");

                            for (int i = 0; i < list.getLength(); i++) {

                                Node item = list.item(i);
                                NamedNodeMap attr = item.getAttributes();
                                Node nodeJid = attr.getNamedItem("primary");
                                // For example, "15551234567@host" becomes "15551234567", which is
                                // then compared with the personal account's phone number.
                                String primaryJid = nodeJid.getTextContent();

                                // If the address contains an @ sign
                                if (primaryJid.contains("@")) {
                                    // Cut everything after the @ sign.
                                    primaryJid = primaryJid.substring(0, primaryJid.indexOf("@"));
                                }

                                // Is this address us?
                                if (!primaryJid.equals(WorldMessage.getInstance().getPersonalAccount().getPhoneNumber())) {
                                    // Other participants are added with their full primary
                                    // address, domain included, not the shortened one.
                                    chat.addUser(attr.getNamedItem("primary").getTextContent(), attr.getNamedItem("alias").getTextContent());
                                } else {
                                    // We know what our identity is for
                                    // the local user at this point.
                                    String identity = attr.getNamedItem("alias").getTextContent();
                                    if (identity.contains("@")) {
                                        identity = identity.substring(0, identity.indexOf("@"));
                                    }
                                    // The address that matches our phone number supplies the
                                    // chat's identity, its alias also cut at the @ sign.
                                    chat.setIdentity(identity);
                                }
                            }

                            chat.setLocal(false);

                            incomingMessage = new ChatMessage();
                            // The chat id is copied now; for a newly created chat it is whatever
                            // the Chat2 constructor assigned.
                            incomingMessage.setChatId(chat.getChatId());

                            chat.setLocal(false);

                            // A missing body element makes item(0) null, and the resulting
                            // exception drops the whole message.
                            String body = elm.getElementsByTagName("body").item(0).getTextContent();

                            if (body != null && !body.isEmpty()) {
                                incomingMessage.setText(body);
                            }

                            incomingMessage.setChecked(false);

                            // Get the "local" date.
                            incomingMessage.setReceivedAt(Calendar.getInstance().getTime());

                            incomingMessage.setDirection(ChatMessage.Direction.In);

                            Element fromAddressInfo =
                                    (Element) elm.getElementsByTagName("wmfrom").item(0);

                            if (fromAddressInfo != null) {
                                // A wmfrom jid of "(null)" falls back to the message element's
                                // from attribute.
                                incomingMessage.setFromUser(
                                        fromAddressInfo.getAttribute("jid").equals("(null)") ?
                                                elm.getAttribute("from") :
                                                fromAddressInfo.getAttribute("jid"));

                                // An unknown sender is added with its address used as its alias
                                // too.
                                if (!chat.hasUser(incomingMessage.getFromUser())) {
                                    chat.addUser(
                                            incomingMessage.getFromUser(),
                                            incomingMessage.getFromUser());
                                }
                            }

                            // Get the chat attachment information.
                            Element attachmentElement =
                                    (Element) elm.getElementsByTagName("mediaMessage").item(0);

                            if (attachmentElement != null) {

                                // The mediaKey and mediaType attributes identify the attachment.
                                incomingMessage.setGuidAndType(
                                        attachmentElement.getAttribute("mediaKey"),
                                        attachmentElement.getAttribute("mediaType"));
                            }

                            // A contact lookup is done only for the first user of a chat created
                            // by this stanza.
                            if (newChat && !chat.getUsers().isEmpty()) {
                                chat.getUsers().get(0).lookupContact();
                            }

                            // Adding users rebuilds the thread: the chat keeps the one it came with.
                            chat.setThread(threadId);

                            // Add the chat message.
                            chat.addMessage(incomingMessage);

                            // Add the chat as a new chat or replace
                            // the existing chat.
                            chats.put(threadId, chat);

                            // Notify listeners
                            if (ChatsFragment.getInstance() != null) {
                                // The chat list screen is told before the listener below.
                                ChatsFragment.getInstance().onChatEvent(chat);
                            }

                            // No chat screen is open to show it
                            if (listener == null) {
                                WorldMessage.getInstance().showContactNotification(incomingMessage.getFromUser(), incomingMessage.getText());
                            }

                            break;

                        default:
                            break;
                    }

                    // If there is a listener and the message type is set.
                    if (listener != null) {

                        // Notify the listener of the new message
                        listener.onMessageReceived(messageType, incomingMessage);
                    }
                }

            } catch (Exception err) {
                // Parse errors and missing elements all end here, so the message is dropped and
                // the listener is not called.
                err.printStackTrace();
            }


    }

    /**
     * Chats without users are left out, and the rest are sorted newest first by their last
     * message's receipt time.
     */
    public ArrayList<Dialog2> getDialogs() {

        ArrayList<Dialog2> sortedChats = new ArrayList<>();

        for (Map.Entry<String, Chat2> entry : chats.entrySet()) {
            if (entry.getValue().getUsers().size() > 0) {
                sortedChats.add(entry.getValue().toDialog());
            }
        }

        Collections.sort(sortedChats, new ChatOrderComparator());
        return sortedChats;
    }

    /**
     * Removes the specific thread by id
     *
     * @param threadId Thread to remove.
     */
    public void removeThread(String threadId){

        // Removes the chat from the in-memory map only; a missing thread id is ignored.
        if(chats.containsKey(threadId)){
            chats.remove(threadId);
        }
    }

    /**
     * Asks an attached listener to reset; nothing happens when no listener is set.
     */
    public void notifyChanged() {
        if (listener != null) {
            listener.onListenerReset();
        }
    }

    /**
     * Retries every chat's pending sends and downloads, then redraws the chat list and tells the
     * listener. Runs on the main thread, as callers may be on a background one.
     */
    public void refresh() {
        // Posting returns at once; the work runs later on the main looper in the order shown.
        new Handler(Looper.getMainLooper()).post(() -> {
            sendAllPending();
            if (ChatsFragment.getInstance() != null) {
                ChatsFragment.getInstance().refresh();
            }
            notifyChanged();
        });
    }

    public void ensureContacts() {

        for (Map.Entry<String, Chat2> entry : chats.entrySet()) {
            // Called on every chat in map order.
            entry.getValue().ensureContact();
        }
    }

    public void detachListener() {
        listener = null;
    }

    public void sendAllPending() {

        for (Map.Entry<String, Chat2> entry : chats.entrySet()) {
            // Every chat is asked to send its pending work, whether or not it has any.
            entry.getValue().sendPending();
        }
    }

    /**
     * Comparator that sorts Dialog objects
     * by the received date / time of their
     * last message, newest first.
     */
    public class ChatOrderComparator implements Comparator<Dialog2> {
        @Override
        public int compare(Dialog2 l, Dialog2 r) {
            // Comparing r against l gives descending order: a message received at 10:05 sorts
            // before one received at 09:50.
            return r.getLastMessage().getReceivedAt().compareTo(
                    l.getLastMessage().getReceivedAt()
            );
        }
    }

    /**
     * Implemented by the chat screen that wants incoming messages; setListener attaches it and
     * detachListener clears it.
     */
    public interface ChatListener {
        /**
         * Called when a message was received.
         *
         * @param mode    Message type attribute.
         * @param message Parsed chat message, or null for other types.
         */
        void onMessageReceived(String mode, ChatMessage message);

        /**
         * Called when the listener is asked to reset.
         */
        void onListenerReset();
    }
}
