/* Stand-in for the ad network's ad listener; with no ad network nothing calls it. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
