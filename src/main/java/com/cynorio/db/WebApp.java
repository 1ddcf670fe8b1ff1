package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

/**
 * A web page the order screen shows as a tab or opens from its menu.
 */
@Table(name = "WebApps")
public class WebApp extends Model {

    public enum Type {
        /**
         * get maps a code back to its type, so every code must stay unique.
         */
        ORDER_TAB(1), ORDER_MENU(2);

        private final int code;

        Type(int code) {
            this.code = code;
        }

        /**
         * Returns null for an unknown code; such web apps are stored but never shown.
         */
        public static Type get(int code) {
            for (Type type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * The server id, also used as the menu item id.
     */
    @Column(name = "WebAppId")
    public int webAppId;

    @Column(name = "Name")
    public String name;

    @Column(name = "Url")
    public String url;

    @Column(name = "Type")
    public Type type;

    public WebApp() {
    }

    /**
     * type may be null, for a code that Type.get did not know.
     */
    public WebApp(int webAppId, String name, String url, Type type) {
        this.webAppId = webAppId;
        this.name = name;
        this.url = url;
        this.type = type;
    }

    /**
     * Removes the web apps of every type.
     */
    public static void deleteAll() {
        new Delete().from(WebApp.class).execute();
    }

    /**
     * Returns the query without running it, so the caller picks execute or executeSingle.
     */
    public static From getByTypeQuery(Type type) {
        return new Select().from(WebApp.class).where("Type = ?", type);
    }
}
