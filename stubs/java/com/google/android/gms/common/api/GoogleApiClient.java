// Stand-in for Google Play services (not served here). There are no Play services on this host, so
// a client never connects: blockingConnect always reports failure.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {
    private final List<Api> apis;

    GoogleApiClient(List<Api> apis) {
        this.apis = apis;
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        // Returns at once and ignores the timeout; Play services waits up to it.
        return new ConnectionResult(false);
    }

    public static class Builder {
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(apis);
        }
    }
}
