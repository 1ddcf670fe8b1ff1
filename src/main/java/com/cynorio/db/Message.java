/*
 * Rows of predefined message texts, each copied from MessageData with its server id.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.cynorio.socket.data.MessageData;

/**
 * A predefined message text the driver can pick.
 */
@Table(name = "Messages")
public class Message extends Model {

    @Column(name = "MessageId")
    public int messageId;

    @Column(name = "Text")
    public String text;

    public Message() {
    }

    /**
     * messageId keeps the server id, not the local row id.
     */
    public Message(MessageData data) {
        this.messageId = data.id;
        this.text = data.text;
    }

    public static void deleteAll() {
        // Empties the whole table.
        new Delete().from(Message.class).execute();
    }
}
