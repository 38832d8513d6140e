/*
 * Callback contract for playback. It covers the same connection and probe events as the live
 * listener, plus SD card events for forward ids, date lists, per-date file names, file size, file
 * data blocks and a finish result.
 */
package com.syrerix.callbacks;

import java.util.List;

public interface PlaybackConnectListener {

    void onServerConnected();
    void onDeviceInfo(String devId, String devToken, String devIp, int devPort,
                      String devNatIp, int devNatPort);
    void onDeviceOnline(String devId);
    void onDeviceProbeSuccess(String devId, String devIp, int devPort);
    void onDeviceProbeFail(String devId);
    void onServerRespForwardId(String devTarget, String forwardId);
    void onServerRespSdcardRegister(String devTarget, String forwardId);
    void onDevicePingTimeout(String devId);
    void onServerRegister();
    void onError(int errCode);

    void onServerRespSdcardForwardId(String devTarget, String forwardId);
    void onDeviceSdCardDateList(String forwardId, List<String> dateList);
    /**
     * Unlike the other SD card callbacks, this one is keyed by the date rather than by a forward
     * id.
     */
    void onDeviceSdCardDateAviFileNameList(int date, List<String> fullAviNames);
    void onDeviceSdCardAviFileInfo(String forwardId, int fileSize);
    void onDeviceSdCardAviFileBlock(String forwardId, byte[] block);
    void onDeviceSdCardAviFileFinish(int result, String forwardId);

}
