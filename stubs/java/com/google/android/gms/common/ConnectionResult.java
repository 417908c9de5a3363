// Stand-in for Google Play services (not served here): the result of a connection attempt.
package com.google.android.gms.common;

public class ConnectionResult {
    private final boolean success;

    /**
     * Takes a flag here; Play services builds one from an int status code.
     */
    public ConnectionResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
