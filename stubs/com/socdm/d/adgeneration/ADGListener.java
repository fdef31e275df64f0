// Stand-in for the ADG ad SDK's listener: the three callbacks that the screens implement.
package com.socdm.d.adgeneration;

public abstract class ADGListener {
    public abstract void onReceiveAd();

    public abstract void onFailedToReceiveAd(ADGConsts.ADGErrorCode code);

    public abstract void onOpenUrl();
}
