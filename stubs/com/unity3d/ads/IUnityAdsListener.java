// Stand-in for the Unity Ads SDK (an ad service that can't be had here): the listener that
// UnityAds tells when a placement becomes ready and when an ad starts and finishes.
package com.unity3d.ads;

public interface IUnityAdsListener {
    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState result);

    void onUnityAdsError(UnityAds.UnityAdsError error, String message);
}
