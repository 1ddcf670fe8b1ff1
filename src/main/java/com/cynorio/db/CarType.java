/*
 * Car types held as rows with a server id, a name and a colour, and looked up by that server id.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

@Table(name = "CarTypes")
public class CarType extends Model {

    @Column(name = "CarTypeId")
    public int carTypeId;

    @Column(name = "Name")
    public String name;

    /**
     * "#RRGGBB".
     */
    @Column(name = "Color")
    public String color;

    public static void deleteAll() {
        new Delete().from(CarType.class).execute();
    }

    /**
     * Takes the server car type id (-1 = none) and returns null when nothing matches.
     */
    public static CarType getById(int carTypeId) {
        // If several rows share the id, executeSingle() returns just one of them. -1 matches no
        // row and gives null.
        return new Select().from(CarType.class).where("CarTypeId = ?", carTypeId).executeSingle();
    }
}
