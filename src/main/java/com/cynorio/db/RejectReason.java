/*
 * Cancellation reasons copied from RejectReasonData, keeping the server id and the display name.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.cynorio.socket.data.RejectReasonData;

/**
 * A reason the driver can give when cancelling; reasonId goes into CancelOrderPacket.
 */
@Table(name = "RejectReasons")
public class RejectReason extends Model {

    @Column(name = "ReasonId")
    public int reasonId;

    @Column(name = "Name")
    public String name;

    public RejectReason() {
    }

    /**
     * reasonId is the server id, not the local row id, because the server id is the one sent out.
     */
    public RejectReason(RejectReasonData data) {
        this.reasonId = data.id;
        this.name = data.name;
    }

    public static void deleteAll() {
        // Empties the whole table.
        new Delete().from(RejectReason.class).execute();
    }
}
