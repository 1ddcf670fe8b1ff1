/*
 * Holds a MessagePack-serializable snapshot of one Statement. The tariff and zone are stored as
 * ids, with -1 when absent, and createStatement resolves them again through database lookups. The
 * @Index values, not the declaration order, set the wire layout (tariff is 5 and zone is 6), so
 * existing indices must stay put when fields are added.
 */
package com.cynorio.taximeter.state;

import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.taximeter.Statement;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class StatementState {
    @Index(0)
    public double distance;
    @Index(1)
    public int time;
    @Index(2)
    public double paidTime;
    @Index(3)
    public long startTime;
    @Index(4)
    public long endTime;
    @Index(6)
    public int zone;
    @Index(5)
    public int tariff;
    @Index(7)
    public double paidDistance;
    @Index(8)
    public double previousDistance;
    @Index(9)
    public double previousTime;

    public StatementState() {
    }

    public StatementState(Statement statement) {
        distance = statement.getDistance();
        time = statement.getTime();
        // Stores the raw paid time, which createStatement passes back through setPaidTime.
        paidTime = statement.getRawPaidTime();
        startTime = statement.getStartTime();
        endTime = statement.getEndTime();
        zone = statement.getTariffZone() != null ? statement.getTariffZone().zone.zoneId : -1;
        tariff = statement.getTariff() != null ? statement.getTariff().tariffId : -1;
        paidDistance = statement.getPaidDistance();
        previousDistance = statement.getPreviousDistance();
        previousTime = statement.getPreviousTime();
    }

    public Statement createStatement() {
        Statement statement = new Statement();
        statement.setDistance(distance);
        statement.setTime(time);
        statement.setPaidTime(paidTime);
        statement.setStartTime(startTime);
        statement.setEndTime(endTime);
        // An id of -1, or one that no longer resolves, leaves the tariff null, and then the zone
        // is not looked up at all.
        Tariff tariff = Tariff.getTariff(this.tariff);
        statement.setTariff(tariff);
        if (tariff != null) {
            // A zone id is looked up together with its tariff id.
            statement.setTariffZone(TariffZone.getTariffZone(tariff.tariffId, zone));
        }
        statement.setPaidDistance(paidDistance);
        statement.setPreviousDistance(previousDistance);
        statement.setPreviousTime(previousTime);
        return statement;
    }
}
