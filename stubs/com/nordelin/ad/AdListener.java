// Stand-in for the video ad SDK's listener: the four callbacks that MainActivity implements.
package com.nordelin.ad;

public interface AdListener {
    void adLoadSucceeded(AdResult result);

    void adDidTap(AdResult result);

    void failedToReceiveAd(AdResult result);

    void detachedFromWindow(AdResult result);
}
