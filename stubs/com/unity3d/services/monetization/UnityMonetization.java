// Stand-in for the Unity Ads SDK (an ad service that can't be had here): no network. Readiness
// is that of UnityAds (see its test hooks); a ready placement's content shows through UnityAds.
package com.unity3d.services.monetization;

import android.app.Activity;

import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class UnityMonetization {

    // What the app initialized with; there is no service to send it to.
    private static String gameId;
    private static boolean testMode;

    public static void initialize(Activity activity, String gameId, IUnityMonetizationListener listener,
                                  boolean testMode) {
        UnityMonetization.gameId = gameId;
        UnityMonetization.testMode = testMode;
    }

    public static boolean isReady(String placementId) {
        return UnityAds.isReady(placementId);
    }

    /** The ad content of a ready placement, else null. */
    public static PlacementContent getPlacementContent(String placementId) {
        if (!isReady(placementId))
            return null;
        return new ShowAdPlacementContent(placementId);
    }
}
