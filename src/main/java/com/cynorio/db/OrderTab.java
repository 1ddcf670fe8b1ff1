/*
 * Stores server-defined order tabs; each OrderType row points to one tab, and Order queries join
 * through that link to list orders per tab.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.OrderTabData;

@Table(name = "OrderTabs")
public class OrderTab extends Model {
    public OrderTab(OrderTabData data) {
        this.tabId = data.id;
        this.name = data.name;
    }

    public OrderTab() {
    }

    /**
     * A tab saved with an existing TabId replaces the stored row.
     */
    @Column(name = "TabId", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public int tabId;

    @Column(name = "Name")
    public String name;

    public static void deleteAll() {
        new Delete().from(OrderTab.class).execute();
    }

    public static OrderTab getTab(int tabId) {
        return new Select().from(OrderTab.class)
                .where("TabId = ?",tabId).executeSingle();
    }

    /**
     * Joins on the types' OrderTab column to find the tab of a server type id; returns null when
     * no type or tab matches.
     */
    public static OrderTab getByOrderType(int orderType) {
        return new Select("OrderTabs.*").from(OrderTab.class)
                .innerJoin(OrderType.class).on("OrderTabs.Id = OrderTypes.OrderTab")
                .where("OrderTypes.TypeId = ?", orderType).executeSingle();
    }
}
