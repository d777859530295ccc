// Stands in for Realm Java's io.realm.internal.Row: one stored object, as values in its table's column order.
package io.realm.internal;

public final class Row {
    public final ColumnInfo table;
    /** Identifies the object in its table while it lives; an update keeps it. */
    public final long index;
    /** Never changed once the row is stored: an update stores a new Row. */
    public final Object[] values;

    public Row(ColumnInfo table, long index, Object[] values) {
        this.table = table;
        this.index = index;
        this.values = values;
    }
}
