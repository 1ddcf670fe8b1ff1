package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.ZoneData;

/**
 * A pricing zone; the server tells which one the car is in (TARIFF_ZONE).
 */
@Table(name = "Zones")
public class Zone extends Model {

    @Column(name = "ZoneId")
    public int zoneId;

    @Column(name = "Name")
    public String name;

    /**
     * Always builds and saves a new row. Nothing checks for an earlier row with the same ZoneId.
     */
    public static Zone createZone(ZoneData data) {
        Zone zone = new Zone();
        zone.zoneId = data.id;
        zone.name = data.name;
        zone.save(false);
        return zone;
    }

    /**
     * TariffZone rows of the deleted zones go with them, since that key is declared to cascade.
     */
    public static void deleteAll() {
        new Delete().from(Zone.class).execute();
    }

    /**
     * Takes the server zone id and returns null when nothing matches.
     */
    public static Zone getByZoneId(int zoneId) {
        return new Select().from(Zone.class).where("ZoneId = ?", zoneId).executeSingle();
    }
}
