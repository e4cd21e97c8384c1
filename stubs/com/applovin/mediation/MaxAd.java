// Stand-in for the AppLovin ad network: a loaded ad.
package com.applovin.mediation;

public interface MaxAd {
    String getNetworkName();

    String getNetworkPlacement();
}
