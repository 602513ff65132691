/*
 * Represents one chat message as stored in the local "msgs" table and shown through the ChatKit
 * message interfaces. A message is either read from a cursor row (the constructor or loadRow) or
 * built through setters, and save() writes it back: it updates the row with the same rowId when
 * one exists and inserts one otherwise. The media fields and the type are linked, because setting
 * image, video or map content also sets the type. The type then drives getText, getImageUrl and
 * the stored "mt" column. Some getters write: getGuid saves the row when it creates a guid, and
 * getReceivedAt stores the current time when none is set.
 */
package app.chat.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.state.WorldMessage;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import app.util.AppUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class ChatMessage implements IMessage, MessageContentType.Image, MessageContentType {
    /**
     * -1 means the message has no row in msgs yet, so loadRow finds nothing and save inserts.
     */
    private long rowId = -1;
    private long chatId = -1;
    private String text = "";
    private boolean checked = false;
    private boolean notify = false;
    private boolean read = false;
    private String fromUser = "";
    private int deliveredCount = 0;
    private int receivedCount = 0;
    private Direction direction = Direction.Out;
    private boolean uploaded = false;
    private MessageType type = MessageType.Text;
    private String guid = "";
    /**
     * Stored as an int in the sms column; any nonzero value makes isSms true.
     */
    private int sms = 0;
    private ImageContent imageContent;
    private VideoContent videoContent;
    private MapContent mapContent;
    private Date receivedAt;
    private Date sentAt;
    /**
     * Unlike the other flags, flagged and archived are not written by save, so they last only in
     * memory.
     */
    boolean flagged = false;
    private boolean archived = false;

    public ChatMessage(Cursor dataRow) {
        loadFromCursor(dataRow);
    }

    public ChatMessage(){

    }

    /**
     * Columns are read by name, so the row must come from "msgs".
     */
    private void loadFromCursor(Cursor dataRow){
        setRowId(dataRow.getLong(dataRow.getColumnIndex("_id")));
        setChatId(dataRow.getLong(dataRow.getColumnIndex("chid")));
        setText(dataRow.getString(dataRow.getColumnIndex("msg")));
        setReceivedAtString(dataRow.getString(dataRow.getColumnIndex("rcdt")));
        setChecked(dataRow.getInt(dataRow.getColumnIndex("crlc")) == 1);
        setNotify(dataRow.getInt(dataRow.getColumnIndex("noti")) == 1);
        setRead(dataRow.getInt(dataRow.getColumnIndex("rd")) == 1);
        // Enum.valueOf throws when dir is null or is not exactly "In" or "Out", so such a row
        // cannot be loaded.
        setDirection(ChatMessage.Direction.valueOf(dataRow.getString(dataRow.getColumnIndex("dir"))));
        setSentAtString(dataRow.getString(dataRow.getColumnIndex("stdt")));
        setFromUser( dataRow.getString( dataRow.getColumnIndex("frmusr")));
        // A null mt column falls back to Text; any other value must equal a MessageType name
        // exactly, such as "jpeg", not the "Image" label that getTypeName gives.
        type = dataRow.getString(dataRow.getColumnIndex("mt")) == null ? ChatMessage.MessageType.Text : ChatMessage.MessageType.valueOf(dataRow.getString(dataRow.getColumnIndex("mt")));
        // guid may be read as null; getGuid later replaces a null or empty guid with a new one.
        guid = dataRow.getString(dataRow.getColumnIndex("mtguid"));
        sms = dataRow.getInt(dataRow.getColumnIndex("sms"));

        // The type must already be read here, since the branches below test it and setImageContent
        // may then overwrite it.
        String url = dataRow.getString(dataRow.getColumnIndex("mu"));
        // setImageContent derives the type again from the url ending. For example, "a.png" turns a
        // jpeg row into Text. Video and audio files are kept there too, as the media path.
        if(url != null && !url.isEmpty() && type != MessageType.Map)
            setImageContent(new ImageContent(url));
        else if(type == MessageType.Video){
            // Reached only when the url is null or empty, because any other url takes the first
            // branch; the type stays Video.
            setVideoContent(new VideoContent(url));
        }
        else if(type == MessageType.Map && url != null) {
            // A map message keeps the position it was made with, stored as "latitude,longitude".
            String[] position = url.split(",");
            // Example: "10.5,20.25" gives position[0] 10.5 as latitude and position[1] 20.25 as
            // longitude, the order save() writes. A value without a comma throws
            // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
            setMapContent(new MapContent(Double.valueOf(position[1]), Double.valueOf(position[0])));
        }

        setUploaded(dataRow.getInt(dataRow.getColumnIndex("uls3")) == 1);
        receivedCount = dataRow.getInt(dataRow.getColumnIndex("rcnt"));
        deliveredCount = dataRow.getInt(dataRow.getColumnIndex("dcnt"));
    }

    /**
     * Checks whether a msgs row with this rowId exists; with checkOnly false it also reloads every
     * field from that row. It returns false without querying when rowId is -1, and false after
     * logging on any error, so save() then takes the insert path.
     */
    private boolean loadRow(boolean checkOnly){
        boolean rc = false;

        if(rowId > -1) {
            Cursor ret  = null;
            try {
                ret = WorldMessage.getInstance().getLocalDatabase().query("select * from msgs where _id = " + this.rowId);
                if (ret.moveToFirst() && !ret.isAfterLast()) {
                    if(!checkOnly) loadFromCursor(ret);
                    rc = true;
                }
            } catch (Exception e) {
                WorldMessage.getInstance().getDebugSettings().logError("Error reading messages. Error: " + e.getMessage(), e);
            } finally {
                if (ret != null) {
                    ret.close();
                }
            }
        }

        return rc;
    }


    public long getChatId() {
        return chatId;
    }

    /**
     * Returns null unless imageContent is set; it holds the video file too. For jpeg, removeExt
     * true returns the raw path and false returns a thumbnail file uri. Either way the result is
     * null if no thumbnail is made.
     */
    public String getMediaUrl(boolean removeExt){
        if(imageContent != null){
            // The video and jpeg branches each ask AppUtils for a thumbnail on every call and
            // return it as a file uri string from Uri.fromFile.
            if(getType() == MessageType.Video){
                File thumb = AppUtils.createVideoThumbnail(imageContent.url);
                return thumb != null ? Uri.fromFile(thumb).toString() : null;
            }
            else if(getType() == MessageType.jpeg){

                if(removeExt){
                    return imageContent.url;
                }
                else {
                    File thumb = AppUtils.createImageThumbnail(imageContent.url);
                    return thumb != null ? Uri.fromFile(thumb).toString() : null;
                }
            }
            else if(getType() == MessageType.Map) {
            }
        }

        return null;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public void setOutgoing(boolean outgoing) {
        setDirection(outgoing ? Direction.Out : Direction.In);
    }

    /**
     * Marks the message delivered (a delivered count of 1) or not (0).
     */
    public void setDelivered(boolean delivered) {
        deliveredCount = delivered ? 1 : 0;
    }

    public void setImageContent(ImageContent imageContent) {
        this.imageContent = imageContent;
        // The type comes from the url's ending and the check is case-sensitive. "clip.mp4" gives
        // Video, "song.mp3" gives Audio, "p.jpg" or "p.jpeg" gives jpeg, and "P.JPG" or "doc.pdf"
        // gives Text. A null url throws here.
        type = imageContent.url.endsWith("mp4") ? MessageType.Video : imageContent.url.endsWith("mp3") ? MessageType.Audio : (imageContent.url.endsWith("jpg") || imageContent.url.endsWith("jpeg")) ? MessageType.jpeg : MessageType.Text;
    }

    public void setMapContent(MapContent mapContent) {
        this.mapContent = mapContent;
        type = MessageType.Map;
    }

    public void setVideoContent(VideoContent videoContent) {
        this.videoContent = videoContent;
        type = MessageType.Video;
    }

    /**
     * Parses in the default time zone. A null, empty or unparseable string leaves receivedAt as it
     * was, and a parse error is only printed.
     */
    public void setReceivedAtString(String dt){
        if(dt != null && !dt.isEmpty()){
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            try {
                receivedAt = sf.parse(dt);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The labels invert getTypeName for images, video and audio; any other label, such as "Map",
     * leaves the type unchanged, and a null label throws in the switch. The message is saved at
     * once, which inserts it if it has no row yet.
     */
    public void setGuidAndType(String guid, String type){
        this.guid = guid;

        switch (type){
            case "Image": this.type = MessageType.jpeg; break;
            case "Video": this.type = MessageType.Video; break;
            case "Audio": this.type = MessageType.Audio; break;
        }

        save();
    }

    public void setReceivedAt(Date receivedAt) {
        this.receivedAt = receivedAt;
    }

    @Override
    public String getId() {
        // An unsaved message reports "-1".
        return rowId + "";
    }

    @Override
    public String getText() {
        return describeText(); // output image desc for image types
    }

    @Override
    @Deprecated
    public Date getCreatedAt() {
        // Through getReceivedAt, this stores the current time when no received time is set.
        return getReceivedAt();
    }

    @Override
    public IUser getUser() {
        // Each call builds a new ChatUser with fromUser as both phone and alias, which runs that
        // constructor's database and contact lookups.
        return new ChatUser(getChatId(), getFromUser(), getFromUser());
    }

    @Override
    public String getImageUrl() {
        return getMediaUrl(false);
    }

    public void setFromUser(String fu){
        // Keeps only the part before the first "@": "u1@host" becomes "u1", and a value without
        // "@" is kept whole. A null value throws.
        fromUser = fu.contains("@") ? fu.substring(0, fu.indexOf("@")) : fu;
    }

    public void setSentAt(Date sentAt) {
        this.sentAt = sentAt;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public enum Direction {
        In, Out
    }

    public Date getReceivedAt() {

        if(receivedAt == null){
            // The current time is stored, not just returned, so later calls and save() see the
            // same value.
            receivedAt = Calendar.getInstance().getTime();
        }

        return receivedAt;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * Same rules as setReceivedAtString, applied to sentAt.
     */
    public void setSentAtString(String dt){
        if(dt != null && !dt.isEmpty()){
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            try {
                sentAt = sf.parse(dt);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public long getRowId() {
        return rowId;
    }

    public void setArchived(boolean v){
        archived = v;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public String getGuid() {

        // Creating a guid saves the message at once, so calling this on an unsaved message inserts
        // its row.
        if(guid == null || guid.isEmpty()) {
            guid = UUID.randomUUID().toString();
            save();
        }

        return guid;
    }

    public boolean isRead() {
        return read;
    }

    public MessageType getType(){
        return type;
    }

    public String getTypeName(){
        String typeStr = getType().name();

        // Only jpeg is renamed, to "Image"; Video and Map keep their names, and Audio and Text
        // fall back to the enum name.
        switch (getType()){
            case jpeg:{
                typeStr = "Image";
                break;
            }
            case Video: {
                typeStr = "Video";
                break;
            }
            case Map: {
                typeStr = "Map";
                break;
            }
        }

        return typeStr;
    }

    /**
     * Only Text returns the stored text. Other types return the localized attachment string with
     * the type's label filled in; Map has no case here, so its label is empty.
     */
    public String describeText(){
        if(getType() == ChatMessage.MessageType.Text) {
            return text;
        }
        else {
            String desc = "";

            switch (getType()) {
                case jpeg: desc = WorldMessage.getInstance().getString(R.string.media_attachment_jpeg);break;
                case Video: desc = WorldMessage.getInstance().getString(R.string.media_attachment_video); break;
                case Audio: desc = WorldMessage.getInstance().getString(R.string.media_attachment_audio); break;
            }

            return String.format(WorldMessage.getInstance().getString(R.string.media_attachment), desc);
        }
    }

    public Date getSentAt(){
        return sentAt;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    /**
     * The media file's path, which imageContent holds for images, videos and audio alike; save()
     * stores it as "mu" (a map stores its position there instead). Null when there is none.
     */
    public String getMediaPath(){
        if(imageContent != null)
            return imageContent.url;
        return null;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isSms(){
        return sms != 0;
    }

    public boolean isArchived(){
        return archived;
    }

    public enum MessageType {
        /**
         * save writes these names to mt and loadFromCursor passes them to valueOf, so renaming a
         * constant breaks reading stored rows.
         */
        Audio, jpeg, Video, Text, Map
    }

    public static class ImageContent{
        private String url;

        public ImageContent(String url){
            this.url = url;
        }
    }

    public static class VideoContent{
        private String url;

        public VideoContent(String url){
            this.url = url;
        }
    }

    public static class MapContent{
        private Double longitude, latitude;

        /**
         * The constructor takes longitude first, while save() writes latitude first.
         */
        public MapContent(Double longitude, Double latitude){
            this.longitude = longitude;
            this.latitude = latitude;
        }
    }

    /**
     * Writes every persisted field to msgs. The row is updated when loadRow(true) finds rowId;
     * otherwise a row is inserted and rowId takes the id that insert returns, so later saves
     * update it. Errors are printed, not thrown.
     */
    public void save(){
        final ContentValues values = new ContentValues();

        values.put("chid", getChatId());
        // msg takes describeText(), so a media message stores its attachment label rather than the
        // text field.
        values.put("msg", describeText());
        // getReceivedAt fills in the current time if none is set, so rcdt always gets a value.
        values.put("rcdt", AppUtils.formatTimestamp(getReceivedAt()));
        values.put("frmusr", getFromUser());
        values.put("crlc", isChecked() ? 1 : 0);
        values.put("noti", notify ? 1 : 0);
        values.put("rd", read ? 1 : 0);
        values.put("stdt", AppUtils.formatTimestamp(getSentAt()));
        values.put("dir", getDirection().name());
        values.put("rcnt", receivedCount);
        values.put("dcnt", deliveredCount);
        values.put("uls3", uploaded ? 1 : 0);
        values.put("mt", this.type.name());
        values.put("mtguid", this.guid);
        values.put("sms", this.sms);

        // ContentValues.put replaces an existing key, so when both are present the map position
        // wins over the media path.
        if(getMediaPath() != null && !getMediaPath().isEmpty())
            values.put("mu", getMediaPath());
        if(mapContent != null)
            values.put("mu", mapContent.latitude + "," + mapContent.longitude);

        try {
            if (loadRow(true)) {
                // Example: with sentAt null, checked true and uploaded false, the existing row is
                // left unchanged and only a log line is written. Any other combination updates the
                // row.
                if (this.getSentAt() == null && checked && !uploaded) {
                    WorldMessage.getInstance().getDebugSettings().log("Not updating a null set date");
                } else {
                    WorldMessage.getInstance().getDebugSettings().log("Updating chat sent:" + this.getSentAt());
                    WorldMessage.getInstance().getLocalDatabase().getWritableDatabase().update("msgs", values, "_id = ?", new String[]{"" + rowId});
                }
            } else  {
                WorldMessage.getInstance().getDebugSettings().log("Inserting chat sent at time:" + this.getSentAt());
                setRowId(WorldMessage.getInstance().getLocalDatabase().getWritableDatabase().insert("msgs", null, values));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public void markAsSms(){
        this.sms = 1;
    }

    public String getFromUser() {
        return fromUser;
    }
}
