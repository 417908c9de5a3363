package com.milerel.kclientlibv40;

import java.util.Collections;
import java.util.List;

/**
 * Runs one statement at a time on a Database. A query leaves its rows to walk with moveFirst,
 * isEof, getString and moveNext; errorMessage holds the error of the last failed call.
 */
public class DbCursor {
    public String errorMessage = "";

    private final Database database;
    private List<String[]> rows = Collections.emptyList();
    private int position;

    public DbCursor(Database database) {
        this.database = database;
    }

    /**
     * Values given after the SQL are bound to its ? parameters.
     */
    public boolean execute(String sql, Object... args) {
        try {
            rows = database.execute(sql, args);
            // A new result always starts at its first row.
            position = 0;
            return true;
        } catch (Exception e) {
            // After a failure the cursor is at end, so a read loop stops at once.
            rows = Collections.emptyList();
            errorMessage = e.getMessage();
            return false;
        }
    }

    /**
     * Drops the rows only; the Database stays open.
     */
    public void close() {
        rows = Collections.emptyList();
    }

    public void moveFirst() {
        position = 0;
    }

    public void moveNext() {
        position++;
    }

    public boolean isEof() {
        return position >= rows.size();
    }

    public int getRowCount() {
        return rows.size();
    }

    /**
     * Requires !isEof() and a column below the row's column count.
     */
    public String getString(int column) {
        return rows.get(position)[column];
    }

    /**
     * Commits the database's open transaction.
     */
    public boolean commit() {
        // Returns true when no transaction is open.
        if (!database.commit()) {
            errorMessage = database.errorMessage;
            return false;
        }
        return true;
    }

    /**
     * Begins a new transaction on the database.
     */
    public boolean beginTransaction() {
        if (!database.beginTransaction()) {
            errorMessage = database.errorMessage;
            return false;
        }
        return true;
    }
}
