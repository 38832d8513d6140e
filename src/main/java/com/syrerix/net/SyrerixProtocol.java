/*
 * Defines the network frame shared by app, servers and devices, plus the message, command,
 * resource-type and status codes carried in it. Each frame is a 20-byte little-endian header
 * (payloadLen, cmd, msgFlag, dealFlag, an 8-byte forwardId, pkgId) followed by payloadLen bytes.
 * Factory methods build outgoing JSON control, PCM, ping and heartbeat frames: a non-empty
 * forwardId gives dealFlag 1, while null or empty gives dealFlag 0 and the default id. Frames
 * become bytes via toBytes or Proto2ByteBuf, which write identical field order. Incoming data is
 * parsed by ByteBuf2Proto, or header-only by NewProtocolHeader. Instances sort by pkgId.
 */
package com.syrerix.net;

import com.syrerix.SyrerixLog;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class SyrerixProtocol implements Comparable<SyrerixProtocol> {
    private static final String TAG = "SyreRix";
    /**
     * Describes the payloadLen field: 4 bytes at offset 0 of the header.
     */
    public static final int LEN_FIELD_LEN = 4;
    public static final int LEN_FIELD_OFFSET = 0;
    /**
     * Header bytes after the length field: cmd 2 + msgFlag 1 + dealFlag 1 + forwardId 8 + pkgId 4
     * = 16, so 4 + 16 gives the 20-byte header below.
     */
    public static final int LEN_ADJUSTMENT = 16;
    /**
     * toBytes allocates this plus payloadLen, so a 10-byte payload gives a 30-byte frame.
     */
    public static final int LEN_HEADER_SIZE = 20;
    public static final int MJPEG_TAIL_OFFSET = 4;
    public static final int MJPEG_PADDING_LENGTH = 5;
    public static final int MAX_BUF_SIZE = 4096;

    //------协议头定义------
    private static final byte DEAL_FLAG_0 = 0;
    private static final byte DEAL_FLAG_1 = 1;
    private static final byte DEAL_FLAG_FF = (byte) 0xFF;
    private static final int DEFAULT_PKG_ID = 0;
    private static final byte DEFAULT_MSG_FLAG = (byte) 0x0;
    /**
     * Eight characters, so it fills the 8-byte forwardId slot exactly when no forward id is given.
     */
    private static final String DEFAULT_FORWARD_ID = "00000000";

    // 以下为云侧上报Message id
    public static final int CODE_2S_ONLINE = 52;             // 设备连接(apk--->主动)
    public static final int CODE_C2S_UDP_REQ = 20;           //#客户端主动请求UDP(apk--->被动)
    public static final int CODE_C2S_NAT_REQ = 10;           //#NAT侦测请求(apk--->主动)
    public static final int CODE_C2D_PROBE_REQ = 50;         //#NAT概率性侦测(apk--->主动)
    public static final int CODE_2S_REGISTER_REQ = 100;      //#设备向服务器注册
    public static final int CODE_C2D_TIMESTAMP = 54;         //#设备时间同步(apk--->被动)
    public static final int CODE_C2S_FORWARD_ID_REQ = 30;    //#向服务器请求文字对讲使用的forwardId(apk--->被动)
    public static final int CODE_C2S_SDCARD_FORWARD_ID = 36; //#向服务器请求sdcard回放功能使用的forwardId(apk--->被动)
    public static final int CODE_C2S_NEW_REGISTER_FORWARD = 110; //#发起长连接并携带用户ID（apk--->主动）

    // 以下为设备上报Message id
    public static final int CODE_S2_DEVICE_STATUS = 53;          //#设备在线状态上报(被动--->apk)
    public static final int CODE_S2D_NAT_REQ = 11;               //#NAT侦测请求(被动--->apk)
    public static final int CODE_D2S_NAT_RSP = 12;               //#NAT侦测应答(主动--->apk)
    public static final int CODE_S2_REGISTER_RSP = 101;          //#注册服务器应答 (被动--->apk)
    public static final int CODE_D2C_PROBE_RSP = 51;             //#NAT概率性侦测(被动--->apk)
    public static final int CODE_S2C_UDP_RSP = 21;               //#服务器向客户端返回UDP信息，不需要回复(被动--->apk)
    public static final int CODE_D2C_TIMESTAMP = 55;             //#设备返回当前时间(被动--->apk)
    public static final int CODE_S2C_FORWARD_ID_RSP = 31;        //#转发服务器响应apk文字对讲使用的forwardId(被动--->apk)
    public static final int CODE_D2C_FORWARD_ID_FAIL = 44;       //#设备请求转发服务器apk文字对讲使用的forwardId失败(被动--->apk)
    public static final int CODE_S2C_SDCARD_FORWARD_ID = 37;     //#服务器响应sdcard回放功能使用的forwardId(被动--->apk)
    public static final int CODE_S2C_NEW_REGISTER_FORWARD = 111; //#服务器响应长连接(被动--->apk)

    //#服务器响应控制指令 CODE_CMD_XXX:被动--->apk
    public static final int CODE_CMD_FORWARD = 301;                  //流控制指令转发(C->S命令转发指定设备，指令需要设备处理)
    public static final int CODE_CMD_REQ_ALL_SDCARD_CONFIG = 400;    //获取所有设备音视频录制信息昵称等JSONArray格式数据
    public static final int CODE_CMD_RSP_ALL_SDCARD_CONFIG = 401;    //设备响应客户端获取的所有设备音视频录制信息昵称等JSONArray格式数据
    public static final int CODE_CMD_REQ_SDCARD_CONFIG = 402;        //获取设备录制的音视频信息昵称等JSONObject格式数据
    public static final int CODE_CMD_RSP_SDCARD_CONFIG = 403;        //设备响应客户端获取的音视频信息昵称等JSONObject格式数据
    public static final int CODE_CMD_REQ_SDCARD_AVI_INFO = 404;      //查询设备回放的video信息
    public static final int CODE_CMD_RSP_SDCARD_AVI_INFO = 405;      //设备响应客户端查询video信息
    public static final int CODE_CMD_REQ_SDCARD_AVI_STREAM = 406;    //查询设备回放的视频数据
    public static final int CODE_CMD_RSP_SDCARD_AVI_STREAM = 407;    //设备响应客户端查询视频码流

    // 以下为设备上报Message id（以00开头，有落库操作）
    public static final int CODE_D2C_ALL_PICTURE = 104;
    public static final int CODE_D2C_ALL_AVIS = 105;
    public static final int CODE_D2C_ALL_PIC_AVI = 106;
    public static final int CODE_D2C_ALL_AVI_VIDEO_TIME_NODE = 107;

    //视频模式指令
    public static final int CODE_FORWARD_CLOSE_A_CLOSE_V = 0;
    public static final int CODE_FORWARD_OPEN_A_CLOSE_V = 1;
    public static final int CODE_FORWARD_CLOSE_A_OPEN_V = 2;
    public static final int CODE_FORWARD_OPEN_A_OPEN_V = 3;
    public static final int CODE_REQ_DEV_BASE_INFO = 4;
    public static final int CODE_RSP_DEV_BASE_INFO = 5;
    public static final int CODE_FORWARD_DYNAMIC_SPEED = 6;

    //------状态码定义------
    // Status Code
    public static final int STATUS_CODE_OFFLINE = 0;           // #00 == 设备offline
    public static final int STATUS_CODE_ONLINE = 1;            // #01 == 设备ready (online)
    public static final int STATUS_CODE_SUCCESS = 200;
    public static final int STATUS_CODE_DEV_OFFLINE = 400;     // #400 == 设备不在线
    public static final int STATUS_CODE_FAILURE = 500;

    //------资源类型定义------
    public static final short PROTOCOL_CMD_JSON = 0;
    public static final short PROTOCOL_CMD_JPEG = 1;
    public static final short PROTOCOL_CMD_RGB = 2;
    public static final short PROTOCOL_CMD_AAC = 3;
    public static final short PROTOCOL_CMD_PCM = 4;
    public static final short PROTOCOL_CMD_RAW = 5;           //h264/265的裸数据
    public static final short PROTOCOL_CMD_G711 = 6;
    public static final short PROTOCOL_CMD_AVI = 7;           //音视频文件
    public static final short PROTOCOL_CMD_XML = 8;

    public static final short PROTOCOL_CMD_HEARTBEAT = 100;
    public static final short PROTOCOL_CMD_PING = 101;        //状态监测 ping过去，pong回来
    public static final short PROTOCOL_CMD_PONG = 102;

    //-----协议头(小端, 共20字节)----
    // | payloadLen(4) | cmd(2) | msgFlag(1) | dealFlag(1) | forwardId(8) | pkgId(4) | payload(payloadLen) |
    private int payloadLen;
    private short cmd;
    private byte msgFlag;
    private byte dealFlag;
    /**
     * Written raw with no length prefix, so the layout holds only when it is 8 bytes;
     * ByteBuf2Proto and NewProtocolHeader read exactly 8.
     */
    private byte[] forwardId;
    private int pkgId;
    private byte[] payload;

    public byte[] toBytes() {
        // Sized to exactly header plus payloadLen, so a payload or forwardId longer than the
        // header implies throws BufferOverflowException. For example, payloadLen 3 with a 5-byte
        // payload fails, while a shorter one leaves trailing zero bytes.
        ByteBuffer buffer = ByteBuffer.allocate(LEN_HEADER_SIZE + payloadLen);
        // Little-endian, matching the LE reads and writes in Proto2ByteBuf, ByteBuf2Proto and
        // NewProtocolHeader.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(payloadLen); //payloadLen
        buffer.putShort(cmd); //cmd
        buffer.put(msgFlag); //msgFlag
        buffer.put(dealFlag); //dealFlag
        buffer.put(forwardId); //forwardId
        buffer.putInt(pkgId); //pkgId
        buffer.put(payload); //payload
        ((Buffer) buffer).flip();
        // array() returns the whole backing array of 20 + payloadLen bytes, independent of the
        // buffer's position.
        return buffer.array();
    }

    @Override
    public String toString() {
        // forwardId is decoded with the platform charset; flags print as two hex digits, e.g. a
        // dealFlag of 1 shows as 0x01.
        return "SyrerixProtocol:" + String.format(Locale.getDefault(), "payloadLen:%d,cmd:%d,msgFlag:0x%02x,dealFlag:0x%02x,forwardId:%s,pkgId:%d", payloadLen, cmd, msgFlag, dealFlag, new String(forwardId), pkgId);
    }

    // 根据pgkId id排序
    @Override
    public int compareTo(SyrerixProtocol o) {
        // Orders by ascending pkgId, e.g. packets with ids 3 and 1 sort as 1, 3.
        return this.getPkgId() - o.getPkgId();
    }

    public int getPayloadLen() {
        return payloadLen;
    }

    public void setPayloadLen(int payloadLen) {
        this.payloadLen = payloadLen;
    }

    public short getCmd() {
        return cmd;
    }

    public void setCmd(short cmd) {
        this.cmd = cmd;
    }

    public byte getMsgFlag() {
        return msgFlag;
    }

    public void setMsgFlag(byte msgFlag) {
        this.msgFlag = msgFlag;
    }

    public byte getDealFlag() {
        return dealFlag;
    }

    public void setDealFlag(byte dealFlag) {
        this.dealFlag = dealFlag;
    }

    public byte[] getForwardId() {
        return forwardId;
    }

    public void setForwardId(byte[] forwardId) {
        this.forwardId = forwardId;
    }

    public int getPkgId() {
        return pkgId;
    }

    public void setPkgId(int pkgId) {
        this.pkgId = pkgId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * 构造数据通道数据包
     *
     * @param payload 消息体
     * @return 数据通道数据包
     */
    public static SyrerixProtocol NewControlProtoObj(String payload, String forwardId) {
        SyrerixProtocol protocol = new SyrerixProtocol();
        // Uses the platform default charset, and payloadLen counts bytes, not characters: under
        // UTF-8 a two-character Chinese string yields 6 bytes.
        byte[] payloadBytes = payload.getBytes();
        protocol.cmd = PROTOCOL_CMD_JSON;
        protocol.payloadLen = payloadBytes.length;
        protocol.msgFlag = DEFAULT_MSG_FLAG;
        // A non-empty forwardId is used without a length check, so its byte length must be 8 to
        // keep the layout.
        if (forwardId != null && !forwardId.isEmpty()) {
            protocol.dealFlag = DEAL_FLAG_1;
            protocol.forwardId = forwardId.getBytes();
        } else {
            protocol.dealFlag = DEAL_FLAG_0;
            protocol.forwardId = DEFAULT_FORWARD_ID.getBytes();
        }
        // Control frames always carry package id 0.
        protocol.pkgId = DEFAULT_PKG_ID;
        protocol.payload = payloadBytes;
        return protocol;
    }

    /**
     * 构建语音对讲请求内容
     *
     * @param src PCM音频数据
     * @return 数据包对象
     */
    public static SyrerixProtocol NewPcmProtoObj(byte[] src, String forwardId, int pkgId) {
        SyrerixProtocol msg = new SyrerixProtocol();
        msg.cmd = PROTOCOL_CMD_PCM;
        // The caller's array is stored by reference, not copied, so it must stay unchanged until
        // the frame is serialized.
        msg.payloadLen = src.length;
        msg.msgFlag = DEFAULT_MSG_FLAG;
        if (forwardId != null && !forwardId.isEmpty()) {
            msg.dealFlag = DEAL_FLAG_1;
            msg.forwardId = forwardId.getBytes();
        } else {
            msg.dealFlag = DEAL_FLAG_0;
            msg.forwardId = DEFAULT_FORWARD_ID.getBytes();
        }
        // The caller supplies the sequence number that compareTo later orders by.
        msg.pkgId = pkgId;
        msg.payload = src;
        return msg;
    }

    /**
     * 状态监测ping包
     *
     * @return ping包
     */
    public static SyrerixProtocol NewPingProtoObj(String forwardId) {
        SyrerixProtocol protocol = new SyrerixProtocol();
        protocol.cmd = PROTOCOL_CMD_PING;
        // Header-only frame: payloadLen 0 together with an empty array keeps both serializers
        // consistent and yields exactly 20 bytes.
        protocol.payloadLen = 0;
        protocol.msgFlag = DEFAULT_MSG_FLAG;
        if (forwardId != null && !forwardId.isEmpty()) {
            protocol.dealFlag = DEAL_FLAG_1;
            protocol.forwardId = forwardId.getBytes();
        } else {
            protocol.dealFlag = DEAL_FLAG_0;
            protocol.forwardId = DEFAULT_FORWARD_ID.getBytes();
        }
        protocol.pkgId = DEFAULT_PKG_ID;
        protocol.payload = new byte[0];
        return protocol;
    }

    public static SyrerixProtocol NewHeartBeatProtoObj(String forwardId) {
        SyrerixProtocol protocol = new SyrerixProtocol();
        protocol.payloadLen = 0;
        protocol.cmd = SyrerixProtocol.PROTOCOL_CMD_HEARTBEAT;
        protocol.msgFlag = DEFAULT_MSG_FLAG;
        if (forwardId != null && !forwardId.isEmpty()) {
            protocol.dealFlag = DEAL_FLAG_1;
            // Unlike the other factories, a non-empty id whose length is not 8 is replaced by the
            // default id but keeps dealFlag 1, e.g. "abc" gives dealFlag 1 with the default id.
            if (8 != forwardId.length()) {
                protocol.forwardId = DEFAULT_FORWARD_ID.getBytes();
            } else {
                protocol.forwardId = forwardId.getBytes();
            }
        } else {
            protocol.dealFlag = DEAL_FLAG_0;
            protocol.forwardId = DEFAULT_FORWARD_ID.getBytes();
        }
        protocol.pkgId = DEFAULT_PKG_ID;
        protocol.payload = new byte[0];
        return protocol;
    }

    /**
     * 将协议对象转为netty ByteBuf
     *
     * @param msgProto 协议对象
     * @return ByteBuf
     */
    public static ByteBuf Proto2ByteBuf(SyrerixProtocol msgProto) {
        // 2048 is only the initial capacity; the heap buffer grows for larger payloads. The caller
        // owns the returned buffer and its release.
        ByteBuf out = Unpooled.buffer(2048);
        out.writeIntLE(msgProto.getPayloadLen());
        out.writeShortLE(msgProto.getCmd());
        out.writeByte(msgProto.getMsgFlag());
        out.writeByte(msgProto.getDealFlag());
        // Same order and endianness as toBytes; the payload array itself is written, so the
        // header's payloadLen has to match its length.
        out.writeBytes(msgProto.getForwardId());
        out.writeIntLE(msgProto.getPkgId());
        out.writeBytes(msgProto.getPayload());
        return out;
    }

    /**
     * 将netty收到的ByteBuf数据转为协议对象
     *
     * @param buf 收到的ByteBuf数据
     * @return 协议对象
     */
    public static SyrerixProtocol ByteBuf2Proto(ByteBuf buf) {
        SyrerixProtocol protocol = new SyrerixProtocol();
        try {
            // Each Netty read throws IndexOutOfBoundsException when too few bytes remain, so input
            // shorter than the 20-byte header ends in the catch and returns null.
            protocol.setPayloadLen(buf.readIntLE());
            protocol.setCmd(buf.readShortLE());
            protocol.setMsgFlag(buf.readByte());
            protocol.setDealFlag(buf.readByte());
            byte[] forwardId = new byte[8];
            buf.readBytes(forwardId);
            protocol.setForwardId(forwardId);
            protocol.setPkgId(buf.readIntLE());
            int payloadLen = protocol.getPayloadLen();
            // Rejects a negative or oversized length before allocating, e.g. payloadLen 100 with
            // 40 bytes left is logged and yields null; bytes beyond the payload stay unread in
            // buf.
            if (payloadLen < 0 || payloadLen > buf.readableBytes()) {
                throw new IndexOutOfBoundsException("payloadLen:" + payloadLen + ", readable:" + buf.readableBytes());
            }
            byte[] payload = new byte[payloadLen];
            buf.readBytes(payload);
            protocol.setPayload(payload);
        } catch (IndexOutOfBoundsException e) {
            SyrerixLog.e(TAG, "ByteBuf2Proto error:" + e.getMessage());
            return null;
        }
        return protocol;
    }

    /**
     * 将收到的帧数据头转为协议对象
     * @param data chunk data
     * @param offset offset
     * @param length length
     * @return 帧数据对象头
     */
    public static SyrerixProtocol NewProtocolHeader(byte[] data, int offset, int length) {
        // wrap positions the buffer at offset with limit offset + length; fewer than 20 bytes
        // raises BufferUnderflowException, which is not caught here.
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, length);
        SyrerixProtocol protocol = new SyrerixProtocol();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        protocol.payloadLen = buffer.getInt();
        protocol.cmd = buffer.getShort();
        protocol.msgFlag = buffer.get();
        protocol.dealFlag = buffer.get();
        protocol.forwardId = new byte[8];
        buffer.get(protocol.forwardId);
        protocol.pkgId = buffer.getInt();
        // Only header fields are filled; payload stays null and the payloadLen bytes after the
        // header remain for the caller to read.
        return protocol;
    }
}
