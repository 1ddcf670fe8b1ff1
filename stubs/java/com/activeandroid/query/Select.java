// Stand-in for ActiveAndroid's Select query, written from its callers.
package com.activeandroid.query;

import com.activeandroid.Model;

/** {@code new Select()} selects *, {@code new Select("Orders.*")} the given columns. */
public final class Select {

    private final String mColumns;

    public Select() {
        this("*");
    }

    public Select(String columns) {
        mColumns = columns;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, mColumns);
    }
}
