// Stands in for Realm Java's io.realm.internal.ColumnInfo: a model's stored columns, found on its fields.
package io.realm.internal;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ColumnInfo {
    public final String tableName;
    /** The model's stored fields: neither static nor @Ignore. */
    public final Field[] fields;
    /** Each field's @RealmField name, else its own name. */
    public final String[] names;
    /** The position of the @PrimaryKey field, or -1. */
    public final int primaryKey;

    public ColumnInfo(OsObjectSchemaInfo info) {
        tableName = info.className;
        List<Field> stored = new ArrayList<Field>();
        for (Field field : info.modelClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Ignore.class)) {
                field.setAccessible(true);
                stored.add(field);
            }
        }
        fields = stored.toArray(new Field[0]);
        names = new String[fields.length];
        int key = -1;
        for (int i = 0; i < fields.length; i++) {
            RealmField realmField = fields[i].getAnnotation(RealmField.class);
            names[i] = realmField != null ? realmField.name() : fields[i].getName();
            if (fields[i].isAnnotationPresent(PrimaryKey.class)) {
                key = i;
            }
        }
        primaryKey = key;
    }

    /** The position of a field named as the model names it. */
    public int index(String fieldName) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(fieldName)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in " + tableName);
    }
}
