/*
 * Stores scanned barcodes with a quantity and a one-letter sync flag in the BARCODE_DATA table.
 * saveBarcode inserts a new row or updates the existing one, and always sets the flag to 'N'.
 * listUnsynced reads up to 50 'N' rows for upload, and markSynced flips the given barcodes to 'Y'
 * afterwards. Each method gets its database from the PosDbHelper singleton and catches its own
 * exceptions. When a query fails, the list methods return an empty or partial list and the write
 * methods simply stop. createTable is called from PosDbHelper.onCreate, so the table exists before
 * the other methods run.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.model.StockItem;

import java.util.ArrayList;
import java.util.List;

public class BarcodeDao {

    private static SQLiteDatabase db = null;

    public static void close() {
        if (db != null) {
            try {
                db.close();
                // The reference is cleared only after a successful close, so a failed close leaves
                // it set.
                db = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void createTable(SQLiteDatabase db) {
        // order_id is an INTEGER PRIMARY KEY, so SQLite fills it in itself when a row is inserted
        // without it, as saveBarcode does. barcode has no unique constraint, so a lookup by
        // barcode matches every row carrying it.
        db.execSQL("CREATE TABLE IF NOT EXISTS BARCODE_DATA(barcode VARCHAR(255), order_id INTEGER PRIMARY KEY, qty INTEGER, sync_status CHAR(1));");
    }

    public static boolean deleteAll(Context context) {
        try {
            try (SQLiteDatabase db = PosDbHelper.getInstance(context).getWritableDatabase()) {
                db.execSQL("delete from BARCODE_DATA");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // false tells the caller the rows may still be there; true comes only after the delete
            // ran without throwing.
            return false;
        }
        return true;
    }

    public static void deleteBarcode(Context context, StockItem stock) {
        try {
            try (SQLiteDatabase db = PosDbHelper.getInstance(context).getWritableDatabase()) {
                db.execSQL("DELETE FROM BARCODE_DATA WHERE barcode = ?",
                        new Object[]{String.valueOf(stock.getBarcode())});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<StockItem> listBarcodes(Context context, Integer limit) {
        final List<StockItem> barcodes = new ArrayList<>();

        try (SQLiteDatabase db = PosDbHelper.getInstance(context).getReadableDatabase()) {
            // Rows come back highest order_id first, so the most recently inserted barcodes head
            // the list.
            try (Cursor cursor = db.rawQuery("SELECT * FROM BARCODE_DATA ORDER BY order_id DESC ;", null)) {

                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        StockItem stock = new StockItem();

                        stock.setBarcode(cursor.getString(cursor.getColumnIndex("barcode")));
                        stock.setQuantity(cursor.getInt(cursor.getColumnIndex("qty")));
                        stock.setSyncStatus(cursor.getString(cursor.getColumnIndex("sync_status")));

                        barcodes.add(stock);
                    }
                }
            }
        } catch (Exception e) {
            Log.d("err", e.getMessage());
            e.printStackTrace();
        }

        return barcodes;
    }

    public static List<StockItem> listUnsynced(Context context) {
        final List<StockItem> stocks = new ArrayList<>();

        Cursor cursor = null;
        try (SQLiteDatabase db = PosDbHelper.getInstance(context).getReadableDatabase()) {
            // Only rows still flagged 'N' are read, at most 50 per call. A caller uploading them
            // must call markSynced before the next call, or the same rows come back again.
            cursor = db.rawQuery("SELECT * FROM BARCODE_DATA WHERE sync_status = 'N' LIMIT 50", null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    StockItem oldStock = new StockItem();

                    oldStock.setBarcode(cursor.getString(cursor.getColumnIndex("barcode")));
                    oldStock.setQuantity(cursor.getInt(cursor.getColumnIndex("qty")));
                    oldStock.setSyncStatus(cursor.getString(cursor.getColumnIndex("sync_status")));

                    stocks.add(oldStock);
                }
            }
        } catch (Exception e) {
            Log.d("err", e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return stocks;
    }

    public static void saveBarcode(Context context, StockItem stock) {
        Cursor cursor = null;
        try (SQLiteDatabase db = PosDbHelper.getInstance(context).getReadableDatabase()) {
            cursor = db.rawQuery("SELECT * FROM BARCODE_DATA WHERE barcode = ?",
                    new String[]{String.valueOf(stock.getBarcode())});

            ContentValues values = new ContentValues();
            values.put("barcode", stock.getBarcode());
            // A null quantity counts as one scan; a given quantity replaces whatever is stored.
            values.put("qty", stock.getQuantity() != null ? stock.getQuantity() : 1);
            values.put("sync_status", "N");

            // For an existing row still flagged 'N' with no quantity given, the count grows by
            // one, e.g. a stored qty of 3 becomes 4. A row flagged 'Y' restarts at 1 (or the given
            // quantity) and is flagged 'N' again, so it is uploaded anew.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String syncStatus = cursor.getString(cursor.getColumnIndex("sync_status"));
                if (syncStatus.equals("N")) {
                    if (stock.getQuantity() == null) {
                        int oldQty = cursor.getInt(cursor.getColumnIndex("qty"));
                        values.put("qty", oldQty + 1);
                    }
                }

                // Updates every row with this barcode, so any duplicates all take the same values.
                db.update("BARCODE_DATA", values, "barcode = ?", new String[]{String.valueOf(stock.getBarcode())});
            } else {
                db.insert("BARCODE_DATA", null, values);
            }
        } catch (Exception e) {
            Log.d("err", e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    public static void markSynced(Context context, List<StockItem> stocks) {
        for (StockItem item : stocks) {
            item.getBarcode();
        }

        try (SQLiteDatabase db = PosDbHelper.getInstance(context).getWritableDatabase()) {
            for (StockItem stock : stocks) {
                // Marks rows by barcode rather than by order_id, so every row with that barcode
                // becomes 'Y'.
                db.execSQL("UPDATE BARCODE_DATA SET sync_status = 'Y' WHERE barcode = ?", new Object[]{stock.getBarcode()});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
