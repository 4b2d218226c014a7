package app.common.ads.network;

/**
 * An ad placement of the ad network.
 */
public class AdUnit {
    public enum AdType {
        REWARD_VIDEO
    }
}
