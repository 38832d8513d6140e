package com.syrerix;

/**
 * Implemented by modules that pass connection results on to the script side.
 */
public interface SyrerixNetworkCallback {

    /**
     * 连接结果回调
     * @param code 结果码
     * @param reason 原因
     */
    void onResult(int code, String reason);
}
