package com.syrerix.callbacks;

import java.net.InetSocketAddress;

/**
 * Live-view connection events. A successful probe hands over a ready socket address.
 */
public interface LiveConnectListener {

    void onServerConnected();
    void onDeviceInfo(String cliId, String cliToken, String devIp, int devPort,
                      String devNatIp, int devNatPort);
    void onDeviceOnline(String devId);
    void onDeviceDisconnect(String devId);
    void onDeviceProbeSuccess(String devId, InetSocketAddress socketAddress);
    void onDeviceProbeFail(String devId);
    void onServerRespForwardId(String devTarget, String forwardId);
    void onDevicePingTimeout(String devId);
    /**
     * Reports the device's timestamp together with its zone id.
     */
    void onDeviceTimestampCallback(String devId, long timestamp, int zoneId);
    void onServerRegister();
    void onError(int errCode);
}
