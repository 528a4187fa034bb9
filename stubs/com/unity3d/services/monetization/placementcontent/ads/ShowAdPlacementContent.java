// Stand-in for the Unity Ads SDK (an ad service that can't be had here): an ad placement's
// content. Showing it goes through UnityAds.show, so UnityAds' listeners hear of it too.
package com.unity3d.services.monetization.placementcontent.ads;

import android.app.Activity;

import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class ShowAdPlacementContent extends PlacementContent {

    public ShowAdPlacementContent(String placementId) {
        super(placementId, "SHOW_AD");
    }

    /**
     * Tells listener the ad started, shows it through UnityAds.show, then tells listener how it
     * finished (UnityAds' finish state), all on the caller's thread.
     */
    public void show(Activity activity, IShowAdListener listener) {
        listener.onAdStarted(placementId);
        UnityAds.show(activity, placementId);
        listener.onAdFinished(placementId, UnityAds.getFinishState());
    }
}
