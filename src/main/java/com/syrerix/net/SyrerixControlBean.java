/*
 * Builds the JSON text messages of a control protocol. One flat bean holds every field any message
 * may carry, and each static factory sets a protocol code from SyrerixProtocol plus the few fields
 * that message needs, then serializes the bean with fastjson. Fastjson leaves out null fields by
 * default, so each message carries only what its factory set, and unset fields stay absent rather
 * than showing as 0 or empty. Each @JSONField name equals its Java field name, so the wire keys
 * match the fields as written.
 */
package com.syrerix.net;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

/**
 * Numbers are boxed (Integer, Long) so that a field no factory sets stays null and is omitted,
 * while an int parameter such as a port is always written, even when it is 0.
 */
public class SyrerixControlBean implements Serializable {
    /**
     * Message type, set by every factory from a SyrerixProtocol constant.
     */
    @JSONField(name = "code")
    public Integer code;
    @JSONField(name = "status")
    public Integer status;

    @JSONField(name = "target")
    public String target;
    /**
     * Nested free-form object. Only NewRequestForward fills it, which gives a second "code" key
     * one level below the outer one.
     */
    @JSONField(name = "content")
    public JSONObject content;

    @JSONField(name = "uid")
    public String uid;
    @JSONField(name = "token")
    public String token;
    @JSONField(name = "index")
    public Integer index;
    @JSONField(name = "ip")
    public String ip;
    @JSONField(name = "port")
    public Integer port;
    @JSONField(name = "recordingTime")
    public Long recordingTime;
    @JSONField(name = "recordingDuration")
    public Long recordingDuration;
    @JSONField(name = "singleDuration")
    public Long singleDuration;
    @JSONField(name = "timeList")
    public List<Long> timeList;
    @JSONField(name = "picture")
    public String picture;

    @JSONField(name = "cliId")
    public String cliId;
    @JSONField(name = "cliToken")
    public String cliToken;
    @JSONField(name = "cliIp")
    public String cliIp;
    @JSONField(name = "cliPort")
    public Integer cliPort;
    @JSONField(name = "cliNatIp")
    public String cliNatIp;
    @JSONField(name = "cliNatPort")
    public Integer cliNatPort;
    @JSONField(name = "cliTarget")
    public String cliTarget;

    @JSONField(name = "devToken")
    public String devToken;
    @JSONField(name = "devIp")
    public String devIp;
    @JSONField(name = "devPort")
    public Integer devPort;
    @JSONField(name = "devNatIp")
    public String devNatIp;
    @JSONField(name = "devNatPort")
    public Integer devNatPort;
    @JSONField(name = "devTarget")
    public String devTarget;

    @JSONField(name = "tarToken")
    public String tarToken;

    @JSONField(name = "forwardId")
    public String forwardId;

    /**
     * Example: NewRegister("u1", null) yields an object with only code and uid, because the null
     * token is dropped during serialization.
     */
    public static String NewRegister(String uid, String token) {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_2S_REGISTER_REQ;
        bean.uid = uid;
        bean.token = token;

        return JSONObject.toJSONString(bean);
    }

    /**
     * cliPort and cliNatPort are primitive, so both are always written; a port passed as 0 reaches
     * the wire as 0 rather than being left out.
     */
    public static String NewConnect(String cliIp, int cliPort, String cliNatIp, int cliNatPort, String devTarget, String devToken) {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_C2S_NAT_REQ;
        bean.cliIp = cliIp;
        bean.cliPort = cliPort;
        bean.cliNatIp = cliNatIp;
        bean.cliNatPort = cliNatPort;
        bean.devTarget = devTarget;
        bean.devToken = devToken;

        return JSONObject.toJSONString(bean);
    }

    /**
     * status is always written, while a null devTarget or devToken is omitted.
     */
    public static String NewOnline(String devTarget, String devToken, int status) {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_2S_ONLINE;
        bean.devTarget = devTarget;
        bean.devToken = devToken;
        bean.status = status;

        return JSONObject.toJSONString(bean);
    }

    public static String NewProbeDevice(String cliId, String cliToken, String devTarget, String devToken) {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_C2D_PROBE_REQ;
        bean.cliId = cliId;
        bean.cliToken = cliToken;
        bean.devTarget = devTarget;
        bean.devToken = devToken;

        return JSONObject.toJSONString(bean);
    }

    public static String NewProbeResponse(int status, String cliId, String cliToken, String devTarget, String devToken) {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_D2C_PROBE_RSP;
        bean.status = status;
        bean.cliId = cliId;
        bean.cliToken = cliToken;
        bean.devTarget = devTarget;
        bean.devToken = devToken;

        return JSONObject.toJSONString(bean);
    }

    public static String NewRequestForwardId(String cliIp, int cliPort, String devIp, int devPort, String devTarget, String devToken) {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_C2S_FORWARD_ID_REQ;
        bean.cliIp = cliIp;
        bean.cliPort = cliPort;
        bean.devIp = devIp;
        bean.devPort = devPort;
        bean.devTarget = devTarget;
        bean.devToken = devToken;

        return JSONObject.toJSONString(bean);
    }

    /**
     * Unlike the other factories, this one puts the caller's code into content and not into the
     * top-level field. NewRequestForward("d1", 5) gives an outer code of CODE_CMD_FORWARD, target
     * "d1" and content {"code":5}.
     */
    public static String NewRequestForward(String target, int code) {
        JSONObject content = new JSONObject();
        content.put("code", code);

        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_CMD_FORWARD;
        bean.target = target;
        bean.content = content;

        return JSONObject.toJSONString(bean);
    }

    /**
     * Carries the device's local and NAT address pair, matching the cli* pair that NewConnect
     * sends.
     */
    public static String NewDeviceConnectInfo(int status, String cliTarget, String cliToken, String devIp, int devPort, String devNatIp, int devNatPort) {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_D2S_NAT_RSP;
        bean.status = status;
        bean.cliTarget = cliTarget;
        bean.cliToken = cliToken;
        bean.devIp = devIp;
        bean.devPort = devPort;
        bean.devNatIp = devNatIp;
        bean.devNatPort = devNatPort;

        return JSONObject.toJSONString(bean);
    }
}
