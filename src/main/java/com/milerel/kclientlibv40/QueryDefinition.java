package com.milerel.kclientlibv40;

/**
 * A query on the data database (with its attached databases and sub-projects). connect chooses
 * the database its tables are read from; the query's rows are walked as with a DbCursor.
 */
public class QueryDefinition {
    public boolean quoteIdentifiers = true;
    public boolean useNoLock = false;
    public boolean paged = true;
    public String tablePrefix = "";
    public String errorText = "";

    private DbCursor cursor;

    /**
     * database is "" (the data database), a sub-project prefix or the name of an attached
     * database; the owner and alias name no schema in SQLite.
     */
    public boolean connect(String database, String owner, String alias, boolean readOnly) {
        // Without an open data database no cursor is made, and the query methods below must not be
        // called.
        if (CDadosCarregados.mainDb == null) {
            errorText = "No data database is open!";
            return false;
        }
        cursor = new DbCursor(CDadosCarregados.mainDb);
        // A prefix always ends in one dot: "sub" gives "sub.", "sub." stays "sub.", and "" stays
        // "".
        tablePrefix = database.equals("") || database.endsWith(".") ? database : database + ".";
        return true;
    }

    /**
     * Only after connect returned true; until then cursor is null.
     */
    public boolean execute(String sql) {
        if (!cursor.execute(sql)) {
            errorText = cursor.errorMessage;
            return false;
        }
        return true;
    }

    public int getRowCount() {
        return cursor.getRowCount();
    }

    public void moveFirst() {
        cursor.moveFirst();
    }

    public void moveNext() {
        cursor.moveNext();
    }

    public boolean isEof() {
        return cursor.isEof();
    }

    public String getString(int column) {
        return cursor.getString(column);
    }

    public void close() {
        cursor.close();
    }
}
