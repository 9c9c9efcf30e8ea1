// Stand-in for the Google Mobile Ads SDK, which this build cannot have: the listener that the
// mixer's interstitial reports to. Only the members that DjMixerActivity overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
