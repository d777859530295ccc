// Stands in for Realm Java's io.realm.RealmQuery: conditions on one model's stored objects, their order,
// and what is asked of the objects that match.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.internal.ColumnInfo;
import io.realm.internal.Row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmModel> {
    final Realm realm;
    final Class<E> clazz;
    private final ColumnInfo table;
    /** Conditions that must all hold; or() starts another group, and a row matches when one group holds. */
    private final List<List<Predicate<Row>>> groups = new ArrayList<List<Predicate<Row>>>();
    private Comparator<Row> order;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        table = realm.columnInfo(clazz);
        groups.add(new ArrayList<Predicate<Row>>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, stored -> Objects.equals(stored, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, stored -> Objects.equals(stored, value));
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return condition(fieldName, stored -> stored != null && (casing == Case.INSENSITIVE
                ? ((String) stored).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                : ((String) stored).contains(value)));
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<Predicate<Row>>());
        return this;
    }

    /** Nulls come first in ascending order. */
    @SuppressWarnings("unchecked")
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        final int field = table.index(fieldName);
        Comparator<Row> ascending = Comparator.comparing(row -> (Comparable<Object>) row.values[field],
                Comparator.nullsFirst(Comparator.<Comparable<Object>>naturalOrder()));
        order = sortOrder == Sort.ASCENDING ? ascending : ascending.reversed();
        return this;
    }

    public long count() {
        return rows().size();
    }

    /** The greatest value of a number field among the matching objects, or null when none has one. */
    public Number max(String fieldName) {
        int field = table.index(fieldName);
        Long max = null;
        for (Row row : rows()) {
            Number value = (Number) row.values[field];
            if (value != null && (max == null || value.longValue() > max)) {
                max = value.longValue();
            }
        }
        return max;
    }

    public E findFirst() {
        List<Row> rows = rows();
        return rows.isEmpty() ? null : realm.newObject(clazz, rows.get(0));
    }

    public RealmResults<E> findAll() {
        return new RealmResults<E>(this, rows());
    }

    /**
     * Returns empty results at once; they load on the caller's looper after this call returns, and
     * load again after each commit that changes them, telling their change listeners each time.
     */
    public RealmResults<E> findAllAsync() {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Async queries need a Looper thread.");
        }
        final RealmResults<E> results = new RealmResults<E>(this, Collections.<Row>emptyList());
        results.handler = new Handler(looper);
        realm.store.watch(results);
        results.handler.post(() -> results.load(true));
        return results;
    }

    List<Row> rows() {
        List<Row> rows = new ArrayList<Row>();
        for (Row row : realm.rows(table)) {
            for (List<Predicate<Row>> group : groups) {
                if (group.stream().allMatch(condition -> condition.test(row))) {
                    rows.add(row);
                    break;
                }
            }
        }
        if (order != null) {
            rows.sort(order);
        }
        return rows;
    }

    private RealmQuery<E> condition(String fieldName, Predicate<Object> test) {
        final int field = table.index(fieldName);
        groups.get(groups.size() - 1).add(row -> test.test(row.values[field]));
        return this;
    }
}
