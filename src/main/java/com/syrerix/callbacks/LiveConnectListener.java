/*
 * Callback contract for a live connection, covering server connection and registration, device
 * info and online state, probe outcome, forward id replies, ping timeouts, timestamp delay and
 * error codes.
 */
package com.syrerix.callbacks;

import java.net.InetSocketAddress;

public interface LiveConnectListener {

    void onServerConnected();
    void onDeviceInfo(String devId, String devToken, String devIp, int devPort,
                      String devNatIp, int devNatPort);
    void onDeviceOnline(String devId);
    void onDeviceDisconnect(String devId);
    /**
     * Reports a ready socket address instead of a separate IP and port.
     */
    void onDeviceProbeSuccess(String devId, InetSocketAddress socketAddress);
    void onDeviceProbeFail(String devId);
    void onServerRespForwardId(String devTarget, String forwardId);
    void onDevicePingTimeout(String devId);
    /**
     * Reports the delay measured from the device's timestamp reply together with its speed grade.
     */
    void onDeviceTimestampCallback(String devId, long delta, int speedGrade);
    void onServerRegister();
    void onError(int errCode);
}
