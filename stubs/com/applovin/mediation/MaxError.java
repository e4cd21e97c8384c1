// Stand-in for the AppLovin ad network: why a load or a display failed.
package com.applovin.mediation;

public interface MaxError {
    String getMessage();

    String getMediatedNetworkErrorMessage();

    int getMediatedNetworkErrorCode();
}
