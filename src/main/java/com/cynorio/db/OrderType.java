/*
 * Stores server-defined order types with their display, call, reminder, taximeter and cancel
 * settings. The constructor links each type to a tab by looking up the stored OrderTab, so tabs
 * must be saved before types or the link stays null. Orders point to a type and read its reminder
 * time, and payment types are tied to types through a join table.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.OrderTypeData;
import com.cynorio.taximeter.TaximeterCalcMethod;

@Table(name = "OrderTypes")
public class OrderType extends Model{
    public OrderType(OrderTypeData data) {
        this.typeId = data.id;
        this.name = data.name;
        this.color = data.color;
        this.orderTab = OrderTab.getTab(data.orderTab);
        this.callToClient = data.callToClient;
        this.orderReminderTime = data.orderReminderTime;
        this.taximeter = data.taximeter;
        // Converts the raw server value with TaximeterCalcMethod.get before storing it.
        this.taximeterWithPrice = TaximeterCalcMethod.get(data.taximeterWithPrice);
        this.driverCanCancel = data.driverCanCancel;
    }

    public OrderType() {}

    /**
     * A type saved with an existing TypeId replaces the stored row.
     */
    @Column(name = "TypeId", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public int typeId;

    @Column(name = "Name")
    public String name;

    @Column(name = "Color")
    public String color;

    /**
     * Declared with ON DELETE CASCADE, so removing the referenced tab row also removes this type.
     */
    @Column(name = "OrderTab", onDelete = Column.ForeignKeyAction.CASCADE)
    public OrderTab orderTab;

    /**
     * Compared against CALL_TO_CLIENT_PBX (1) and CALL_TO_CLIENT_PHONE (2) below.
     */
    @Column(name = "CallToClient")
    public int callToClient;

    @Column(name = "OrderReminderTime")
    public int orderReminderTime;

    @Column(name = "Taximeter")
    public boolean taximeter;

    @Column(name = "TaximeterWithPrice")
    public TaximeterCalcMethod taximeterWithPrice;

    @Column(name = "DriverCanCancel")
    public boolean driverCanCancel;

    public static void deleteAll() {
        new Delete().from(OrderType.class).execute();
    }

    public static OrderType getOrderType(int orderType) {
        return new Select()
                .from(OrderType.class)
                .where("TypeId = ?", orderType)
                .executeSingle();
    }

    public static final int CALL_TO_CLIENT_PBX = 1;
    public static final int CALL_TO_CLIENT_PHONE = 2;
}
