/*
 * Single message type for the control channel, where the code field tells which kind of message a
 * bean is. Each static factory sets that code plus the few fields its kind needs and leaves every
 * other field null. No factory here sets fields such as content's siblings dates, ip, port,
 * fileSize, devPower or dateNum; they get values only by direct assignment or when fastjson parses
 * a reply. The int parameters are boxed into Integer fields, so those fields are never null on a
 * bean a factory built.
 */
package com.syrerix.bean;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.syrerix.net.SyrerixProtocol;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("unused")
public class SyrerixControlBean implements Serializable {

    @JSONField(name="code")
    public Integer code;
    @JSONField(name="status")
    public Integer status;
    @JSONField(name="uid")
    public String uid;
    @JSONField(name="cliId")
    public String cliId;
    @JSONField(name="devId")
    public String devId;
    @JSONField(name="cliIp")
    public String cliIp;
    @JSONField(name="cliPort")
    public Integer cliPort;
    @JSONField(name="cliNatIp")
    public String cliNatIp;
    @JSONField(name="cliNatPort")
    public Integer cliNatPort;
    @JSONField(name="devIp")
    public String devIp;
    @JSONField(name="cliTarget")
    public String cliTarget;
    @JSONField(name="devPort")
    public Integer devPort;
    @JSONField(name="devTarget")
    public String devTarget;
    @JSONField(name="cliToken")
    public String cliToken;
    @JSONField(name="tarToken")
    public String tarToken;
    @JSONField(name="devToken")
    public String devToken;
    @JSONField(name="token")
    public String token;
    @JSONField(name="devNatIp")
    public String devNatIp;
    @JSONField(name="devNatPort")
    public Integer devNatPort;
    @JSONField(name="forwardId")
    public String forwardId;
    @JSONField(name="target")
    public String target;
    @JSONField(name="speedGrade")
    public Integer speedGrade;
    @JSONField(name = "timerStamp")
    public Long timerStamp;
    @JSONField(name = "devPower")
    public Integer devPower;
    /**
     * Nested JSON object; NewRequestForward stores the caller's reference here, so later changes
     * to that object show up in this bean.
     */
    @JSONField(name = "content")
    public JSONObject content;

    /**
     * date, hours and minute together pick one SD card recording slot: the file info and stream
     * requests set all three, while the per-date file list request sets only date.
     */
    @JSONField(name = "date")
    public Integer date;
    @JSONField(name = "hours")
    public Integer hours;
    @JSONField(name = "minute")
    public Integer minute;
    @JSONField(name = "dateNum")
    public Integer dateNum;
    @JSONField(name = "dates")
    public List<String> dates;
    @JSONField(name = "ip")
    public String ip;
    @JSONField(name = "port")
    public Integer port;
    @JSONField(name = "fileSize")
    public Integer fileSize;

    /**
     * Registration message: only code, uid and token are set.
     */
    public static SyrerixControlBean NewRegister(String uid, String token) {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_2S_REGISTER_REQ;
        bean.uid = uid;
        bean.token = token;
        return bean;
    }

    /**
     * Carries both the client's local address and its NAT-mapped address, together with the device
     * target and its token, under the NAT request code.
     */
    public static SyrerixControlBean NewConnect(String cliIp, int cliPort,
                                                String cliNatIp, int cliNatPort,
                                                String devTarget, String devToken) {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_C2S_NAT_REQ;
        bean.cliIp = cliIp;
        bean.cliPort = cliPort;
        bean.cliNatIp = cliNatIp;
        bean.cliNatPort = cliNatPort;
        bean.devTarget = devTarget;
        bean.devToken = devToken;
        return bean;
    }

    /**
     * status is copied as given, with no range check.
     */
    public static SyrerixControlBean NewOnline(String devTarget, String devToken, int status) {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_2S_ONLINE;
        bean.devTarget = devTarget;
        bean.devToken = devToken;
        bean.status = status;
        return bean;
    }

    public static SyrerixControlBean NewProbeDevice(String cliId, String cliToken,
                                                    String devTarget, String devToken) {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_C2D_PROBE_REQ;
        bean.cliId = cliId;
        bean.cliToken = cliToken;
        bean.devTarget = devTarget;
        bean.devToken = devToken;
        return bean;
    }

    /**
     * Carries the same four identity fields as NewProbeDevice, plus status.
     */
    public static SyrerixControlBean NewProbeResponse(int status, String cliId, String cliToken,
                                                      String devTarget, String devToken) {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_D2C_PROBE_RSP;
        bean.status = status;
        bean.cliId = cliId;
        bean.cliToken = cliToken;
        bean.devTarget = devTarget;
        bean.devToken = devToken;
        return bean;
    }

    /**
     * Sets code to the literal 52 instead of a SyrerixProtocol constant, and sets no other field.
     */
    public static SyrerixControlBean NewUdpDynamicAdjustBitrate() {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = 52;
        return bean;
    }

    /**
     * Unlike NewConnect, this sends the device's address (devIp, devPort) in place of the client's
     * NAT address.
     */
    public static SyrerixControlBean NewRequestForwardId(String cliIp, int cliPort,
                                                         String devIp, int devPort,
                                                         String devTarget, String devToken) {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_C2S_FORWARD_ID_REQ;
        bean.cliIp = cliIp;
        bean.cliPort = cliPort;
        bean.devIp = devIp;
        bean.devPort = devPort;
        bean.devTarget = devTarget;
        bean.devToken = devToken;
        return bean;
    }

    /**
     * Here the target argument goes into the target field, whereas the SD card register and
     * date-list factories put their target argument into forwardId.
     */
    public static SyrerixControlBean NewRequestForward(String target, String forwardId, JSONObject content) {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_CMD_FORWARD;
        bean.target = target;
        bean.forwardId = forwardId;
        bean.content = content;
        return bean;
    }

    public static SyrerixControlBean NewRequestSdCardForward(String devTarget) {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_C2S_SDCARD_FORWARD_ID;
        bean.devTarget = devTarget;
        return bean;
    }

    /**
     * The target parameter is stored in forwardId, not in target.
     */
    public static SyrerixControlBean NewRequestSdCardRegister(String target) {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_C2S_NEW_REGISTER_FORWARD;
        bean.forwardId = target;
        return bean;
    }

    public static SyrerixControlBean NewRequestSdCardDateList(String target) {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_CMD_REQ_ALL_SDCARD_CONFIG;
        bean.forwardId = target;
        return bean;
    }

    /**
     * date is boxed from an int, so this message always carries it alongside forwardId.
     */
    public static SyrerixControlBean NewRequestSdCardDateAviFileList(String target, int date) {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_CMD_REQ_SDCARD_CONFIG;
        bean.date = date;
        bean.forwardId = target;
        return bean;
    }

    public static SyrerixControlBean NewRequestSdCardAviFileInfo(String devId, String target,
                                                                 int date, int hours, int minute) {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_CMD_REQ_SDCARD_AVI_INFO;
        bean.devId = devId;
        bean.forwardId = target;
        bean.date = date;
        bean.hours = hours;
        bean.minute = minute;
        return bean;
    }

    /**
     * Sets the same fields as NewRequestSdCardAviFileInfo and differs only in code. The same
     * devId, target, date, hours and minute therefore address the same file for both the info and
     * the stream request.
     */
    public static SyrerixControlBean NewRequestSdCardAviFileStream(String devId, String target,
                                                                 int date, int hours, int minute) {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_CMD_REQ_SDCARD_AVI_STREAM;
        bean.devId = devId;
        bean.forwardId = target;
        bean.date = date;
        bean.hours = hours;
        bean.minute = minute;
        return bean;
    }

    /**
     * time is sent as given in timerStamp; no clock is read here.
     */
    public static SyrerixControlBean NewTimestamp(long time) {
        SyrerixControlBean bean = new SyrerixControlBean();
        bean.code = SyrerixProtocol.CODE_C2D_TIMESTAMP;
        bean.timerStamp = time;
        return bean;
    }

}
