// Stand-in for the Unity Ads SDK (an ad service that can't be had here): no network, no threads.
// Nothing is ever ready by itself and a shown ad finishes SKIPPED, so a video unlock stays a gate;
// only a test's own call (the TEST HOOKS below) makes a placement ready or a show COMPLETED.
// Listeners are called synchronously on the caller's thread.
package com.unity3d.ads;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR, INTERNAL_ERROR }

    private static final List<IUnityAdsListener> listeners = new ArrayList<>();
    private static final Set<String> readyPlacements = new HashSet<>();
    private static FinishState finishState = FinishState.SKIPPED;

    public static void addListener(IUnityAdsListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(IUnityAdsListener listener) {
        listeners.remove(listener);
    }

    public static boolean isReady(String placementId) {
        return readyPlacements.contains(placementId);
    }

    /**
     * "Plays" the ad: every listener hears onUnityAdsStart, then every listener hears
     * onUnityAdsFinish with the finish state (SKIPPED unless a test set another).
     */
    public static void show(Activity activity, String placementId) {
        // a copy, since a listener may add listeners while it is told
        List<IUnityAdsListener> current = new ArrayList<>(listeners);
        for (IUnityAdsListener listener : current) {
            listener.onUnityAdsStart(placementId);
        }
        for (IUnityAdsListener listener : current) {
            listener.onUnityAdsFinish(placementId, finishState);
        }
    }

    /** How shows finish; ShowAdPlacementContent reports the same state. Not in the real SDK. */
    public static FinishState getFinishState() {
        return finishState;
    }

    /**
     * TEST HOOK, for tests only; the app never calls it. Makes placementId ready (listeners hear
     * onUnityAdsReady when it becomes ready) or not ready.
     */
    public static void setReady(String placementId, boolean ready) {
        if (ready) {
            if (readyPlacements.add(placementId)) {
                for (IUnityAdsListener listener : new ArrayList<>(listeners)) {
                    listener.onUnityAdsReady(placementId);
                }
            }
        } else {
            readyPlacements.remove(placementId);
        }
    }

    /** TEST HOOK, for tests only; the app never calls it. How the following shows finish. */
    public static void setFinishState(FinishState state) {
        finishState = state;
    }

    /**
     * TEST HOOK, for tests only; the app never calls it. Forgets all listeners and ready
     * placements and sets the finish state back to SKIPPED (static state outlives a test).
     */
    public static void reset() {
        listeners.clear();
        readyPlacements.clear();
        finishState = FinishState.SKIPPED;
    }
}
