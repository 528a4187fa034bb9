// Stand-in for the Unity Ads SDK (an ad service that can't be had here): the listener of
// ShowAdPlacementContent.show.
package com.unity3d.services.monetization.placementcontent.ads;

import com.unity3d.ads.UnityAds;

public interface IShowAdListener {
    void onAdStarted(String placementId);

    void onAdFinished(String placementId, UnityAds.FinishState result);
}
