/*
 * Connection parameters mapped from JSON, where several keys differ from the Java names: host,
 * tcpPort, uid, devicesCode, pwd, tarPwd and avMode.
 */
package com.syrerix.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class SyrerixRequestBean implements Serializable {

    @JSONField(name = "domain")
    public String domain;
    @JSONField(name = "host")
    public String serverIp;
    /**
     * Primitive int, so it reads as 0 when the key is absent, as does status.
     */
    @JSONField(name = "tcpPort")
    public int serverPort;
    @JSONField(name = "uid")
    public String cliId;
    @JSONField(name = "devicesCode")
    public String devId;
    @JSONField(name = "status")
    public int status;
    @JSONField(name = "pwd")
    public String cliToken;
    @JSONField(name = "tarPwd")
    public String devToken;
    @JSONField(name = "avMode")
    public Integer mode;
    @JSONField(name = "date")
    public Integer date;
    @JSONField(name = "hour")
    public Integer hour;
    @JSONField(name = "min")
    public Integer min;

}
