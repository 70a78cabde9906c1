/*
 * Replays a UTF-8 text stream against an SQLite database, running each line in order as one SQL
 * statement through execSQL.
 */
package com.weldanor.potati.security.runnable.offline;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class DataBaseUpdaterRunnable implements Runnable {
    private SQLiteDatabase database;
    private InputStream inputStream;

    public DataBaseUpdaterRunnable(SQLiteDatabase database, InputStream inputStream) {
        this.database = database;
        this.inputStream = inputStream;
    }

    @Override
    public void run() {
        try {
            Reader reader = new InputStreamReader(inputStream, "UTF-8");

            BufferedReader bufferedReader = new BufferedReader(reader);

            try {
                String line;

                // Each line must be one complete statement. The first failing line ends the loop
                // and later lines are skipped; no transaction is begun here, so earlier lines stay
                // applied unless the caller opened one.
                while ((line = bufferedReader.readLine()) != null) {
                    database.execSQL(line);
                }
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), e.getMessage());
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), e.getMessage());
            } finally {
                try {
                    // Closing the reader also closes the input stream that was passed in.
                    reader.close();
                } catch (IOException e) {
                    Log.e(getClass().getSimpleName(), e.getMessage());
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
        }
    }
}
