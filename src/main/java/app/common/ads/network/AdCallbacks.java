/*
 * Holds only a callback interface for rewarded ads, one call carrying the reward item and one
 * without.
 */
package app.common.ads.network;

import com.google.android.gms.ads.reward.RewardItem;

public final class AdCallbacks {

    private AdCallbacks() {
    }

    public interface RewardedAdCallback {
        void onRewarded(RewardItem rewardItem);

        void onNotRewarded();
    }
}
