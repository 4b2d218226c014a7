// Stand-in for the rewarded-video ad network: it plays no ad and grants the reward at once.
package app.common.ads.network;

import android.app.Activity;

import com.google.android.gms.ads.reward.RewardItem;

public final class AdNetwork {

    private AdNetwork() {
    }

    public static void showRewarded(Activity activity, AdUnit unit, AdUnit.AdType type,
                                    AdCallbacks.RewardedAdCallback callback) {
        activity.runOnUiThread(() -> callback.onRewarded(new RewardItem() {
            @Override
            public String getType() {
                return type.name();
            }

            @Override
            public int getAmount() {
                return 1;
            }
        }));
    }
}
