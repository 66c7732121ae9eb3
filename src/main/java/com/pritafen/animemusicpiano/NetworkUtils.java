package com.pritafen.animemusicpiano;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** May cached files be used, may downloads run. The context is set when AudioCacheService starts. */
public class NetworkUtils {
    /**
     * This is null until AudioCacheService sets it, so isAvailable() throws NullPointerException
     * before then.
     */
    static Context context;

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that is present but not yet connected counts as unavailable.
        return info != null && info.isConnected();
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        // Downloads start by themselves only while a network is connected.
        return isAvailable();
    }
}
