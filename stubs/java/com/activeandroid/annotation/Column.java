// Stand-in for ActiveAndroid's @Column annotation, written from its callers.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that is stored in the model's table. Only fields with this annotation are mapped.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    /** SQLite conflict clause of a UNIQUE column. */
    enum ConflictAction {
        ROLLBACK, ABORT, FAIL, IGNORE, REPLACE
    }

    /** Action of a model reference when the referenced row is deleted. */
    enum ForeignKeyAction {
        SET_NULL, SET_DEFAULT, CASCADE, RESTRICT, NO_ACTION
    }

    /** Column name; the field name when empty. */
    String name() default "";

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.FAIL;

    /**
     * For a model reference: anything but NO_ACTION declares "REFERENCES Table(Id) ON DELETE ...".
     * With NO_ACTION the column is a plain row id and a dangling one loads as null.
     */
    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;
}
