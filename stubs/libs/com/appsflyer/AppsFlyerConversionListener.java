// Stand-in for the AppsFlyer SDK (com.appsflyer:af-android-sdk): the callbacks of a conversion listener.
// The stand-in AppsFlyerLib never calls them, as no attribution data ever comes.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> conversionData);

    void onAttributionFailure(String errorMessage);
}
