// Stand-in for LitePal's model base (LitePal is not served by any registry): save() inserts the
// model's fields as a row of its table and sets the model's id.
package org.litepal.crud;

import android.content.ContentValues;

import org.litepal.LitePal;

import java.lang.reflect.Field;

public class LitePalSupport {

    public boolean save() {
        try {
            ContentValues values = new ContentValues();
            Field idField = null;
            for (Field field : LitePal.columns(getClass())) {
                if (field.getName().equals("id")) {
                    idField = field;
                } else {
                    LitePal.putValue(values, field, field.get(this));
                }
            }
            long id = LitePal.database(getClass()).insert(LitePal.table(getClass()), null, values);
            if (id < 0) {
                return false;
            }
            if (idField != null) {
                idField.set(this, idField.getType() == long.class ? id : (Object) (int) id);
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
