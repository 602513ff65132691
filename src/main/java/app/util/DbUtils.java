package app.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides utilities for DB operations.
 */
public class DbUtils {
    /**
     * Get all column names for a given table.
     * @param db - input sqlite db object
     * @param tableName - tablename
     * @return list of column names
     */
    public static List<String> getColumnNames(SQLiteDatabase db, String tableName)
    {
        ArrayList<String> columnNames = null;
        Cursor cursor = null;
        try {
            // limit 1 is enough, because the cursor reports column names even when the table has
            // no rows.
            cursor = db.rawQuery("select * from "+tableName+" limit 1", null);
            if (cursor != null) {
                columnNames = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
            }
        } catch (Exception ex) {
            Log.v( tableName ,ex.getMessage(), ex);
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Null when the query fails.
        return columnNames;
    }

}
