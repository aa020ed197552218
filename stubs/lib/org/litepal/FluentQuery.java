// Part of the LitePal stand-in (see LitePal.java): a query built by chained calls. Each where()
// adds its condition to the earlier ones, so that all of them hold.
package org.litepal;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FluentQuery {
    private final List<String> clauses = new ArrayList<>();
    private final List<String> args = new ArrayList<>();
    private String order;
    private String limit;

    /**
     * Each call's conditions are ANDed with those added before. In LitePal, a later where()
     * replaces the earlier conditions instead.
     */
    public FluentQuery where(String... conditions) {
        if (conditions.length > 0) {
            clauses.add("(" + conditions[0] + ")");
            args.addAll(Arrays.asList(conditions).subList(1, conditions.length));
        }
        return this;
    }

    public FluentQuery order(String column) {
        order = column;
        return this;
    }

    public FluentQuery limit(int value) {
        limit = String.valueOf(value);
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        List<T> list = new ArrayList<>();
        try (Cursor cursor = LitePal.database(modelClass).query(LitePal.table(modelClass), null, selection(),
                args.toArray(new String[0]), null, null, order, limit)) {
            List<Field> fields = LitePal.columns(modelClass);
            while (cursor.moveToNext()) {
                T model = modelClass.getDeclaredConstructor().newInstance();
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    Object value = LitePal.readValue(cursor, index, field.getType());
                    if (value != null) {
                        field.set(model, value);
                    }
                }
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    int count(Class<?> modelClass) {
        try (Cursor cursor = LitePal.database(modelClass).rawQuery("SELECT COUNT(*) FROM " + LitePal.table(modelClass)
                + (clauses.isEmpty() ? "" : " WHERE " + selection()), args.toArray(new String[0]))) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    private String selection() {
        return clauses.isEmpty() ? null : String.join(" AND ", clauses);
    }
}
