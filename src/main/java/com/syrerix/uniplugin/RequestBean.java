/*
 * Maps JSON keys to differently named Java fields, for example "pwd" to cliToken and "devicesCode"
 * to devId. An absent int key leaves its field at 0.
 */
package com.syrerix.uniplugin;

import com.alibaba.fastjson.annotation.JSONField;

class RequestBean {
    @JSONField(name = "uid")
    public String cliId;
    @JSONField(name = "pwd")
    public String cliToken;
    @JSONField(name = "tarPwd")
    public String devToken;
    @JSONField(name = "devicesCode")
    public String devId;
    @JSONField(name = "host")
    public String serverIp;
    @JSONField(name = "tcpPort")
    public int serverPort;
    @JSONField(name = "status")
    public int status;
}
