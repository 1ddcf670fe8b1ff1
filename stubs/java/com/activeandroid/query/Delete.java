// Stand-in for ActiveAndroid's Delete query, written from its callers.
package com.activeandroid.query;

import com.activeandroid.Model;

/** {@code new Delete().from(X.class)[.where(...)].execute()} deletes rows; it notifies nobody. */
public final class Delete {

    public From from(Class<? extends Model> table) {
        return new From(table, null);
    }
}
