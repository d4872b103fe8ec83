// Stand-in for the Google Mobile Ads SDK's AdView: there is no ad network here, so every load fails.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private static final int ERROR_CODE_NETWORK_ERROR = 2;
    private AdListener mAdListener;

    public AdView(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    public void setAdListener(AdListener pAdListener) {
        mAdListener = pAdListener;
    }

    // Posted, so a listener set just after this call still hears of the failure.
    public void loadAd(AdRequest pAdRequest) {
        // Unlike the SDK, no ad is ever requested here.
        post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null)
                    mAdListener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
            }
        });
    }
}
