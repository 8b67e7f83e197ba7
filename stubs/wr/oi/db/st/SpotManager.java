// Stand-in for the ad SDK's interstitial ads: there is no ad network here, so it shows nothing.
package wr.oi.db.st;

import android.content.Context;

public class SpotManager {
    public static final int ANIM_ADVANCE = 2;
    private static final SpotManager instance = new SpotManager();

    public static SpotManager getInstance(Context context) {
        return instance;
    }

    public void setSpotOrientation(int orientation) {
    }

    public void setAnimationType(int animationType) {
    }

    public void showSpotAds(Context context) {
    }

    public void onDestroy() {
    }
}
