/* Stand-in for the AppsFlyer SDK's start-request listener (the AppsFlyer service is not reachable here). */
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String description);
}
