// Stand-in for the ADG ad SDK's banner view: it serves no ad. start() reports NEED_CONNECTION to
// its listener, so the screens show their offline banner instead.
package com.socdm.d.adgeneration;

import android.content.Context;
import android.view.View;

public class ADG extends View {
    public enum AdFrameSize { SP }

    private ADGListener mListener;

    public ADG(Context context) {
        super(context);
    }

    public void setLocationId(String locationId) {
    }

    public void setAdFrameSize(AdFrameSize size) {
    }

    public void setAdListener(ADGListener listener) {
        mListener = listener;
    }

    public void setReloadWithVisibilityChanged(boolean reload) {
    }

    public void setFillerRetry(boolean retry) {
    }

    public void start() {
        if (mListener != null) {
            mListener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.NEED_CONNECTION);
        }
    }

    public void pause() {
    }
}
