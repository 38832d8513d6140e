/*
 * Abstract listener whose six hooks all default to no-ops, so a subclass overrides only the
 * progress, error or SD-card events it needs.
 */
package com.syrerix;

import java.util.List;

public abstract class SyrerixCallback {
    public void onProgress(int percent) {}
    public void onError(int errCode) {}
    public void onSdCardDateList(List<String> dateList) {}
    public void onSdCardAviFileNameList(int dataLen, List<String> avIFileNameList) {}
    public void onSdCardAviFileInfo(int totalLen) {}
    public void onSdCardAviFileBlock(byte[] data) {}
}
