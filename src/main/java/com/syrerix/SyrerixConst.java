/*
 * Holds shared constants: three Wi-Fi state codes and a forwarding flag fixed at false.
 */
package com.syrerix;

public final class SyrerixConst {
    public static final int WIFI_STATE_IDLE = 0;
    public static final int WIFI_STATE_CONNECTED = 1;
    public static final int WIFI_STATE_CONNECTING = 2;

    // 强制转发
    public static final boolean forceForward = false;
}
