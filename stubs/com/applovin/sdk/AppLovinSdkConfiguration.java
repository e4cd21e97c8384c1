// Stand-in for the AppLovin ad network: the configuration that initialization reports.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
