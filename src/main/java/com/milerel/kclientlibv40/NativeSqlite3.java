package com.milerel.kclientlibv40;

/**
 * Binding of libNativeSqlite3, which KClientDlg loads at start. sqlite3MyField1 gives the key
 * stored under an index (1 project key, 3 SNT key, 4 object key, 5 sync key, 101 encryption key).
 */
public class NativeSqlite3 {
    /**
     * A native call, so libNativeSqlite3 must be loaded before the first call.
     */
    public static native String sqlite3MyField1(int index);
}
