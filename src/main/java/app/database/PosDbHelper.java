/*
 * Opens the app's single SQLite database, NEW_POS at schema version 1, through one shared helper.
 * On first open it creates the tables of the four classes that own them.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PosDbHelper extends SQLiteOpenHelper {

    private static PosDbHelper instance;

    private PosDbHelper(Context context) {
        super(context, "NEW_POS", null, 1);
    }

    /**
     * The helper is built lazily once; later calls return the same helper whatever context they
     * pass.
     */
    public static PosDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PosDbHelper(context);
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ProductStore.createTables(db);
        SaleDao.createTables(db);
        CategoryDao.createTable(db);
        BarcodeDao.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all data: each table is dropped and onCreate rebuilds the
        // schema empty.
        db.execSQL("DROP TABLE SALE");
        db.execSQL("DROP TABLE SALE_PRODUCT");
        db.execSQL("DROP TABLE PRODUCT");
        db.execSQL("DROP TABLE DISCOUNT_RULE");
        db.execSQL("DROP TABLE CATEGORY");
        db.execSQL("DROP TABLE BARCODE_DATA");
        db.execSQL("DROP TABLE ORDER_CUST_TABLE_NAME");
        onCreate(db);
    }
}
