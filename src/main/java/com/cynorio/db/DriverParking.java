/*
 * Marks which Parking rows the driver stands in. The reference is declared ON DELETE CASCADE, so
 * removing a parking removes its mark.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;

/**
 * A parking the driver stands in.
 */
@Table(name = "DriverParkings")
public class DriverParking extends Model {

    @Column(name = "Parking", onDelete = Column.ForeignKeyAction.CASCADE)
    public Parking parking;

    public static void deleteAll() {
        // Clears every mark but leaves the Parking rows in place.
        new Delete().from(DriverParking.class).execute();
    }
}
