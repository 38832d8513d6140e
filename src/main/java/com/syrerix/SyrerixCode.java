package com.syrerix;

/**
 * Failure return codes are either negative or 101 and up; only zero means success.
 */
public final class SyrerixCode {
    // 返回码
    public static final int RT_CODE_NO_RECORD_PERMISSION = -2; // 没有录音权限
    public static final int RT_CODE_SYSTEM_ERROR = -1;      // 系统级错误
    public static final int RT_CODE_SUCCESS = 0;            // 成功
    public static final int RT_CODE_SERVER_ALREADY_CONNECT = 101;  // 服务器已经连接
    public static final int RT_CODE_SERVER_CONNECT_TIMEOUT = 102; // 服务器连接超时
    public static final int RT_CODE_DEVICE_NOT_EXIST = 103;    // 设备不存在
    public static final int RT_CODE_REQUEST_TIMEOUT = 104;    // 请求超时
    public static final int RT_CODE_DEVICE_OFFLINE = 105;    // 设备不在线
    public static final int RT_CODE_DEVICE_INVALID = 106;    // 无效的设备
    public static final int RT_CODE_PROBE_UDP_FAIL = 107;  // UDP探针失败
    public static final int RT_CODE_CONNECT_FAIL = 108;     // 连接失败
    
    // 状态码
    public static final int CODE_STATUS_CHANNEL_ACTIVE = 25; // channel active
    /**
     * Status values step by 25 up to 100 and never overlap the return code values.
     */
    public static final int CODE_STATUS_REGISTER = 50;   // register success
    public static final int CODE_STATUS_DEVICE_INFO = 75; // get device info
    public static final int CODE_STATUS_SUCCESS = 100; // device net success
}
