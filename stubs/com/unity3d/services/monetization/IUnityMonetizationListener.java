// Stand-in for the Unity Ads SDK (an ad service that can't be had here): the initialization
// listener type of UnityMonetization.initialize. The app passes null, so it has no members here.
package com.unity3d.services.monetization;

public interface IUnityMonetizationListener {
}
