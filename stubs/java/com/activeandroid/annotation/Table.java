// Stand-in for ActiveAndroid's @Table annotation, written from its callers.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the SQLite table of a Model class. Every table gets an "Id INTEGER PRIMARY KEY
 * AUTOINCREMENT" column besides its @Column fields.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name();
}
