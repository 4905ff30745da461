/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which on a phone
 * hands its calls to the Google Play services app. Here the device is Android's own LocationManager.
 */
package com.google.android.gms.location;

/** What a settings check asks for. */
public final class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static final class Builder {
        /** Location is either on or off here, whatever the request asks for. */
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        /** The settings dialog is the system's own here, so it is always shown. */
        public Builder setAlwaysShow(boolean alwaysShow) {
            return this;
        }

        /** No device here has Bluetooth scanning for location, so this asks for nothing more. */
        public Builder setNeedBle(boolean needBle) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
