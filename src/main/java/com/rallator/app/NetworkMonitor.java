/*
 * Watches internet connectivity through a ConnectivityManager network callback and reports only
 * changes between online and offline, delivered on the main thread. Each system callback, and
 * refresh(), re-evaluates the whole state with isOnline instead of trusting the event's own
 * network. dispatch then posts the result to the main handler, where it is compared with
 * lastReported so a repeated state is dropped. start() seeds lastReported from the current state
 * before registering. stop() unregisters the callback and clears started, so a later start()
 * registers again.
 */
package com.rallator.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * 网络状态监听器：基于 ConnectivityManager 的系统回调。
 *
 * 使用约束：
 *  - 仅监听 NET_CAPABILITY_INTERNET；
 *  - 所有回调切回主线程，listener 不会被跨线程调用；
 *  - start/stop 可重复调用；stop() 会注销监听，避免内存泄漏。
 */
public class NetworkMonitor {

    public interface Listener {
        void onNetworkAvailable();
        void onNetworkLost();
    }

    private final Context appContext;
    private final ConnectivityManager cm;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;

    private ConnectivityManager.NetworkCallback callback;
    private boolean started = false;
    /** 上次回调的联网状态，避免同一状态被多次重复触发。 */
    private boolean lastReported = true;

    public NetworkMonitor(Context ctx, Listener listener) {
        this.appContext = ctx.getApplicationContext();
        this.cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
    }

    /** 当前是否被系统判定为可上网。 */
    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        // On API 23 and later, the active network's capabilities are checked for INTERNET. Older
        // releases fall back to NetworkInfo.isConnected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network n = cm.getActiveNetwork();
            if (n == null) return false;
            NetworkCapabilities cap = cm.getNetworkCapabilities(n);
            if (cap == null) return false;
            return cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            @SuppressWarnings("deprecation")
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        }
    }

    public void start() {
        if (started || cm == null) return;
        started = true;
        // Seeded before registering, so a first callback that reports the current state is
        // swallowed instead of firing a spurious notification.
        lastReported = isOnline(appContext);

        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                dispatch(isOnline(appContext));
            }

            @Override
            public void onLost(Network network) {
                // Re-checks the active network instead of treating the loss as going offline. If
                // one network drops while another stays active, the state remains online and
                // nothing is reported.
                dispatch(isOnline(appContext));
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities cap) {
                dispatch(isOnline(appContext));
            }
        };

        try {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            cm.registerNetworkCallback(request, callback);
        } catch (Exception ignored) {
            // 系统异常时不影响主流程
            callback = null;
        }
    }

    public void stop() {
        if (!started || cm == null || callback == null) return;
        try {
            // Unregister errors are ignored, and the fields below are still cleared, so the
            // monitor can be started again.
            cm.unregisterNetworkCallback(callback);
        } catch (Exception ignored) {
        }
        callback = null;
        started = false;
    }

    /** 主动触发一次判定 */
    public void refresh() {
        dispatch(isOnline(appContext));
    }

    private void dispatch(final boolean online) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // The comparison and the update run together on the main thread, so each real
                // change is delivered once even when several callbacks report the same state.
                if (online == lastReported) return;
                lastReported = online;
                if (online) {
                    listener.onNetworkAvailable();
                } else {
                    listener.onNetworkLost();
                }
            }
        });
    }
}
