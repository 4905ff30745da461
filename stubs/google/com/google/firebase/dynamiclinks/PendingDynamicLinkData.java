/*
 * Stand-in for Firebase Dynamic Links, a service that was shut down in 2025. The link that opened
 * the app is the opening intent's own data Uri.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
