/*
 * Keeps a local copy of the category list in the CATEGORY table. replaceAll swaps in a whole new
 * list, and queryCategories reads it back, optionally filtered by a name prefix and capped in
 * size. Attribute objects carry the rows, with id in quantity, name in key and image_url in value,
 * and both directions use that same mapping.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.model.Attribute;

import java.util.ArrayList;
import java.util.List;

public class CategoryDao {

    /**
     * Creates the table if it is missing before replaceAll writes to it; any error is only logged.
     */
    public static void ensureTable(final Context context) {
        try (SQLiteDatabase db = PosDbHelper.getInstance(context).getWritableDatabase()) {
            createTable(db);
        } catch (Exception e) {
            Log.e("db error", e.getMessage());
        }
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS CATEGORY(id INTEGER, name VARCHAR(128), image_url VARCHAR(255));");
    }

    public static List<Attribute> queryCategories(final Context context, final String key, final Integer limit) {
        final List<Attribute> categories = new ArrayList<>();

        Cursor cursor = null;
        try (SQLiteDatabase db = PosDbHelper.getInstance(context).getReadableDatabase()) {
            String query = "SELECT * FROM CATEGORY";
            String[] args = null;
            if (key != null) {
                // key is a prefix, so "Dri" matches names starting with Dri (case-insensitive for
                // ASCII under SQLite's default LIKE). The key is bound as an argument, while limit
                // is appended to the query as text.
                query += " WHERE name LIKE ?";
                args = new String[]{key + "%"};
            }
            if (limit != null) {
                query += " LIMIT " + limit;
            }

            cursor = db.rawQuery(query, args);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Attribute category = new Attribute();
                    category.setQuantity(cursor.getInt(cursor.getColumnIndex("id")));
                    category.setKey(cursor.getString(cursor.getColumnIndex("name")));
                    category.setValue(cursor.getString(cursor.getColumnIndex("image_url")));

                    categories.add(category);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return categories;
    }

    public static void replaceAll(final Context context, List<Attribute> categories) {
        ensureTable(context);

        SQLiteDatabase db = PosDbHelper.getInstance(context).getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete and the inserts run in one transaction, so they commit or roll
            // back together.
            db.execSQL("DELETE FROM CATEGORY");
            for (Attribute category : categories) {
                ContentValues values = new ContentValues();
                values.put("id", category.getQuantity());
                values.put("name", category.getKey());
                values.put("image_url", category.getValue());

                db.insert("CATEGORY", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction commits only when setTransactionSuccessful was reached. An exception
            // skips that call, so the earlier rows remain.
            db.endTransaction();
        }
    }
}
