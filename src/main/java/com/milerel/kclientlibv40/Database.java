package com.milerel.kclientlibv40;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A connection to one SQLite file. The forms, the sync screen and their worker threads share a
 * connection, and a transaction stays open across threads, so every statement runs on the
 * connection's own thread. The key is accepted and not applied: the files are plain SQLite.
 */
public class Database {
    public String errorMessage = "";
    public boolean sqlInjectionOff = false;
    public boolean inTransaction = false;

    private SQLiteDatabase db;
    private ExecutorService worker;

    /**
     * Opens path, creating the file when it is missing. With inTransaction a transaction is begun
     * that DbCursor.commit ends and DbCursor.beginTransaction opens again.
     */
    public boolean open(String path, String key, int timeout, boolean inTransaction, boolean projectDb) {
        // Reopening first releases the previous connection and its thread.
        close();
        // One thread runs every statement, because SQLiteDatabase ties a transaction to the thread
        // that began it.
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "Database " + new File(path).getName());
            // Daemon, so an unclosed connection does not keep the process alive.
            thread.setDaemon(true);
            return thread;
        });
        try {
            db = call(() -> SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS));
        } catch (Exception e) {
            errorMessage = e.getMessage();
            // Also shuts down the worker created above.
            close();
            return false;
        }
        return !inTransaction || beginTransaction();
    }

    public void close() {
        if (db != null) {
            // An open transaction is committed, not rolled back, when the connection closes.
            if (inTransaction) {
                commit();
            }
            run(() -> db.close());
            db = null;
        }
        if (worker != null) {
            worker.shutdown();
            worker = null;
        }
    }

    /**
     * Keeps the file as it is: this build's SQLite does not encrypt, so there is no key to change.
     */
    public boolean changeKey(String newKey) {
        return db != null;
    }

    /**
     * Non-exclusive, so other connections can still read while it is open.
     */
    boolean beginTransaction() {
        if (!run(() -> db.beginTransactionNonExclusive())) {
            return false;
        }
        inTransaction = true;
        return true;
    }

    boolean commit() {
        if (!inTransaction) {
            return true;
        }
        // Cleared before ending, so a failed end is not retried by a later commit or close.
        inTransaction = false;
        return run(() -> {
            db.setTransactionSuccessful();
            db.endTransaction();
        });
    }

    /**
     * Runs one statement with its parameters. A query gives its rows as text, null values as "";
     * any other statement gives an empty list.
     */
    List<String[]> execute(String sql, Object[] args) throws Exception {
        if (db == null) {
            throw new IllegalStateException("Database not open!");
        }
        return call(() -> {
            String[] params = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                params[i] = String.valueOf(args[i]);
            }
            List<String[]> rows = new ArrayList<>();
            // Statements that do not start like a query run through execSQL and never give rows.
            if (!returnsRows(sql)) {
                db.execSQL(sql, args);
                return rows;
            }
            try (Cursor cursor = db.rawQuery(sql, params)) {
                while (cursor.moveToNext()) {
                    String[] row = new String[cursor.getColumnCount()];
                    for (int c = 0; c < row.length; c++) {
                        row[c] = cursor.isNull(c) ? "" : cursor.getString(c);
                    }
                    rows.add(row);
                }
            }
            return rows;
        });
    }

    private static boolean returnsRows(String sql) {
        String head = sql.trim().toUpperCase();
        // Matched after trimming and upper-casing, so " select" counts as a query.
        return head.startsWith("SELECT") || head.startsWith("WITH") || head.startsWith("PRAGMA") || head.startsWith("(");
    }

    private boolean run(Runnable statement) {
        try {
            call(() -> {
                statement.run();
                return null;
            });
            return true;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            return false;
        }
    }

    /**
     * Blocks the caller until the worker finishes; the task's own exception is rethrown instead of
     * the ExecutionException wrapper.
     */
    private <T> T call(Callable<T> task) throws Exception {
        try {
            return worker.submit(task).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
