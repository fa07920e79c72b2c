// Stand-in for Play services' GoogleApiAvailability (com.google.android.gms:play-services-base): the services the
// apps use are the stand-ins of stubs/, always there, so they answer as present. ConnectionResult is the served one
// (play-services-basement).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
