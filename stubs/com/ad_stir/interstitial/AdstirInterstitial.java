// Stand-in for the AdStir interstitial: it loads no ad; showTypeB shows a plain dialog with the
// button texts that were set and reports the choice to the dialog listener.
package com.ad_stir.interstitial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class AdstirInterstitial {
    public interface AdstirInterstitialDialogListener {
        void onPositiveButtonClick();

        void onNegativeButtonClick();

        void onCancel();
    }

    private String mPositiveButtonText;
    private String mNegativeButtonText;
    private AdstirInterstitialDialogListener mListener;

    public AdstirInterstitial(String mediaId, int spotNo) {
    }

    public void load() {
    }

    public void setPositiveButtonText(String text) {
        mPositiveButtonText = text;
    }

    public void setNegativeButtonText(String text) {
        mNegativeButtonText = text;
    }

    public void setDialoglistener(AdstirInterstitialDialogListener listener) {
        mListener = listener;
    }

    public void showTypeB(Activity activity) {
        new AlertDialog.Builder(activity)
                .setPositiveButton(mPositiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onPositiveButtonClick();
                    }
                })
                .setNegativeButton(mNegativeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onNegativeButtonClick();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mListener.onCancel();
                    }
                })
                .show();
    }
}
