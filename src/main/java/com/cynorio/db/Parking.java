/*
 * Parkings stored with their server id and name, created from ParkingData and looked up by server
 * id.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.ParkingData;

@Table(name = "Parkings")
public class Parking extends Model {

    @Column(name = "ParkingId")
    public int parkingId;

    @Column(name = "Name")
    public String name;

    public Parking() {
    }

    public Parking(ParkingData data) {
        this.parkingId = data.id;
        this.name = data.name;
    }

    public static void deleteAll() {
        // DriverParking.parking is declared ON DELETE CASCADE, so the marks pointing at these rows
        // go with them.
        new Delete().from(Parking.class).execute();
    }

    /**
     * Takes the server parking id; null or an unknown id gives null.
     */
    public static Parking getByParkingId(Integer parkingId) {
        // Returning early keeps a null id out of the where clause.
        if (parkingId == null) {
            return null;
        }
        // An unknown id matches no row, and executeSingle() gives null.
        return new Select().from(Parking.class).where("ParkingId = ?", parkingId).executeSingle();
    }
}
