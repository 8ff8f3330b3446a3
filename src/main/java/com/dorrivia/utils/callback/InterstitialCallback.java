/*
 * Callback interface notified once an interstitial has been closed.
 */
package com.dorrivia.utils.callback;

public interface InterstitialCallback {
    void onInterstitialClosed();
}
