// Stand-in for the Unity Ads SDK (an ad service that can't be had here): what a placement holds,
// told apart by its type ("SHOW_AD" for an ad).
package com.unity3d.services.monetization.placementcontent.core;

public class PlacementContent {

    protected final String placementId;
    private final String type;

    public PlacementContent(String placementId, String type) {
        this.placementId = placementId;
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
