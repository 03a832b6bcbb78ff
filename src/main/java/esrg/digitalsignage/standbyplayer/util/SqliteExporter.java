/*
 * Dumps an SQLite database into a single CSV file. export lists the tables from sqlite_master,
 * skipping SQLite's own sqlite_ tables, opens a cursor per table and hands each row to csvLine,
 * which quotes the values. Write errors surface only once the writer is closed, through
 * checkError.
 */
package esrg.digitalsignage.standbyplayer.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import esrg.digitalsignage.standbyplayer.PreferencesHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes every table of a database as CSV to "<sbpPath>/Database/<database name>.csv": per table
 * its name, a header line of column names and one line per row.
 */
public class SqliteExporter {

    public static void export(SQLiteDatabase db, Context context) throws IOException {
        File folder = new File(new PreferencesHelper(context).getSbpPath() + "/Database");
        if (!folder.exists() && !folder.mkdirs())
            throw new IOException("Cannot create " + folder.getPath());

        // FileWriter without append replaces an earlier export of the same database file name.
        PrintWriter out = new PrintWriter(new FileWriter(new File(folder, new File(db.getPath()).getName() + ".csv")));
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ?",
                new String[]{"table", "sqlite_%"});
        try {
            while (tables.moveToNext()) {
                String table = tables.getString(0);
                out.println("table," + table);
                // Double quotes around the table name let names with spaces or keywords still
                // parse.
                Cursor rows = db.rawQuery("SELECT * FROM \"" + table + "\"", null);
                try {
                    // The header comes from the cursor's column names, so it is written even for a
                    // table with no rows.
                    out.println(csvLine(rows, true));
                    while (rows.moveToNext())
                        out.println(csvLine(rows, false));
                } finally {
                    rows.close();
                }
            }
        } finally {
            tables.close();
            out.close();
        }
        // PrintWriter swallows IOExceptions, so this flag, which stays set after close, is the
        // only way a failed write reaches the caller.
        if (out.checkError())
            throw new IOException("Cannot write the database export");
    }

    private static String csvLine(Cursor cursor, boolean header) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // getString gives null for an SQL NULL, which becomes an empty field, while an empty
            // string becomes "". So the row a, NULL, say "x" is written as "a",,"say ""x""".
            String value = header ? cursor.getColumnName(i) : cursor.getString(i);
            if (i > 0)
                line.append(',');
            if (value != null)
                line.append('"').append(value.replace("\"", "\"\"")).append('"');
        }
        return line.toString();
    }
}
