package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.service.ChatService;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;

/**
 * A chat message between two people of an event; date is Unix seconds. As the last message of a
 * conversation it also carries how many of its messages are unread.
 */
public class Chat extends AbstractModel {

    /**
     * The server's chatID is the primary key, so saving the same message again updates its row.
     */
    @DatabaseField(id = true)
    private int chatID;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Person sender;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Person receiver;
    @DatabaseField
    private String message = "";
    @DatabaseField
    private long date;
    @DatabaseField
    private boolean viewed;
    @DatabaseField
    private int unreadMessages;

    /**
     * A message written here and not yet confirmed by the server.
     */
    private boolean sending;

    /**
     * ORMLite builds rows through this no-argument constructor.
     */
    public Chat() {
    }

    public Chat(int chatID, Person sender, Person receiver, String message, long date, boolean viewed, int unreadMessages) {
        this.chatID = chatID;
        this.sender = sender;
        this.receiver = receiver;
        this.message = message;
        this.date = date;
        this.viewed = viewed;
        this.unreadMessages = unreadMessages;
    }

    /**
     * A message of the server's conversation between the two people.
     */
    public Chat(JsonObject obj, Person me, Person other) {
        // The sender is me when senderID equals my personID, otherwise the other person. The
        // receiver is always the opposite one. viewed is true only for exactly "1". unreadMessages
        // starts at 0.
        this(parseInt(getWithEH(obj, "chatID"), 0),
                parseInt(getWithEH(obj, "senderID"), 0) == me.getPersonID() ? me : other,
                parseInt(getWithEH(obj, "senderID"), 0) == me.getPersonID() ? other : me,
                getWithEH(obj, "message"), parseLong(getWithEH(obj, "date"), 0),
                getWithEH(obj, "viewed").equals("1"), 0);
    }

    public void saveToBD(Context context) {
        try {
            // A failed save is printed, not thrown, so callers cannot tell it failed.
            ContentHelper.getDbHelper(context).getChatDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the conversation read here and on the server.
     */
    public void setViewed(boolean viewed, String tokenID, Event event, Context context) {
        this.viewed = viewed;
        // Only marking as viewed clears the count and tells the server, keyed by the sender's id.
        // Marking as not viewed changes only the local flag.
        if (viewed) {
            unreadMessages = 0;
            EventBus.getDefault().post(new ChatService.ViewChatEvent(tokenID, event, sender.getPersonID()));
        }
    }

    public int getChatID() {
        return chatID;
    }

    public Person getSender() {
        return sender;
    }

    public int getSenderID() {
        // 0 when there is no sender.
        return sender == null ? 0 : sender.getPersonID();
    }

    public Person getReceiver() {
        return receiver;
    }

    public String getMessage() {
        return message;
    }

    public long getDate() {
        return date;
    }

    public boolean isViewed() {
        return viewed;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public boolean isSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }
}
