/*
 * Pins the byte-level rules under the live jobs with plain JUnit and no Android runtime. It covers
 * A-law encoding and decoding of 16-bit PCM, and the packet header written, wrapped in a Netty
 * buffer and parsed back. It also covers refusal of bad lengths, the gain on PCM samples,
 * ASCII-digit recording names, and a large WebSocket frame.
 */
package com.syrerix;

import com.syrerix.audio.G711Codec;
import com.syrerix.audio.SyrerixAudioManager;
import com.syrerix.bean.SyrerixSdCardConfigBean;
import com.syrerix.net.SyrerixProtocol;
import com.syrerix.net.SyrerixWebClient;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okio.ByteString;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules that the live jobs rest on: G711 A-law, the packet header and the PCM gain. */
public class RulesTest {

    /**
     * Writes each sample as 16-bit little-endian PCM, low byte first: 1000 is 0x03E8 and becomes
     * E8 03, and -1 becomes FF FF.
     */
    private static byte[] pcm(int... samples) {
        byte[] out = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            out[2 * i] = (byte) samples[i];
            out[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return out;
    }

    @Test
    public void g711EncodesAndDecodesKnownSamplesAndEdges() {
        byte[] alaw = G711Codec.G711aEncoder(pcm(1000, 0, -1, -1000, 32767, -32768, 4095, 4096), 0, 16);
        assertArrayEquals(new byte[]{(byte) 0xFA, (byte) 0xD5, 0x55, 0x7A, (byte) 0xAA, 0x2A, (byte) 0x9A, (byte) 0x85}, alaw);
        // Decoding does not restore the input exactly, because A-law steps grow with loudness. So
        // 1000 comes back as 1008, and the two extremes come back as 32256 and -32256.
        assertArrayEquals(pcm(1008, 8, -8, -1008, 32256, -32256, 4032, 4224), G711Codec.G711aDecoder(alaw, 0, alaw.length));
        assertNull(G711Codec.G711aEncoder(pcm(1, 2), 0, 3)); // half a sample
    }

    @Test
    public void protocolHeaderIsWrittenAndReadBack() {
        SyrerixProtocol sent = SyrerixProtocol.NewPcmProtoObj(new byte[]{1, 2, 3}, "AbCd1234", 77);
        byte[] bytes = sent.toBytes();
        // The asserted layout is payload length 3 as a little-endian int, then a four-byte block
        // holding cmd 4 and dealFlag 1. Next come the eight ASCII bytes of the forward id and
        // pkgId 77 little-endian, then the payload, for 23 bytes in all.
        assertArrayEquals(new byte[]{3, 0, 0, 0, 4, 0, 0, 1, 'A', 'b', 'C', 'd', '1', '2', '3', '4', 77, 0, 0, 0, 1, 2, 3}, bytes);
        ByteBuf buf = SyrerixProtocol.Proto2ByteBuf(sent);
        assertEquals(Unpooled.wrappedBuffer(bytes), buf);

        SyrerixProtocol read = SyrerixProtocol.ByteBuf2Proto(buf);
        assertEquals(4, read.getCmd());
        assertEquals(1, read.getDealFlag());
        assertEquals(77, read.getPkgId());
        assertArrayEquals("AbCd1234".getBytes(), read.getForwardId());
        assertArrayEquals(new byte[]{1, 2, 3}, read.getPayload());
        // NewProtocolHeader reads the same pkgId straight from a byte array range, with no
        // ByteBuf.
        assertEquals(77, SyrerixProtocol.NewProtocolHeader(bytes, 0, bytes.length).getPkgId());

        SyrerixProtocol json = SyrerixProtocol.ByteBuf2Proto(SyrerixProtocol.Proto2ByteBuf(SyrerixProtocol.NewControlProtoObj("{\"code\":20}", null)));
        assertEquals(0, json.getDealFlag());
        // With a null forward id, the control packet carries eight ASCII zeros and dealFlag 0.
        assertArrayEquals("00000000".getBytes(), json.getForwardId());
        assertEquals("{\"code\":20}", new String(json.getPayload()));
    }

    @Test
    public void protocolRefusesTruncatedAndOverlongLengths() {
        byte[] bytes = SyrerixProtocol.NewPingProtoObj(null).toBytes();
        // The ping's 20 bytes are all header, and 19 of them are too few to parse.
        assertNull(SyrerixProtocol.ByteBuf2Proto(Unpooled.wrappedBuffer(bytes, 0, 19)));
        bytes[0] = 1; // says one payload byte, none follows
        assertNull(SyrerixProtocol.ByteBuf2Proto(Unpooled.wrappedBuffer(bytes)));
        // With byte 3 set to 0x80, the little-endian length reads 0x80000001, a negative int,
        // which must be refused rather than used as a size.
        bytes[3] = (byte) 0x80; // negative length
        assertNull(SyrerixProtocol.ByteBuf2Proto(Unpooled.wrappedBuffer(bytes)));
    }

    @Test
    public void amplifyRaisesByHalfAndClampsLoudSamples() {
        byte[] data = pcm(1000, -1000, 30000, -30000, 32767);
        SyrerixAudioManager.instance().amplifyPCMData(data);
        // Samples are multiplied by 1.5, so 1000 gives 1500. 30000 would give 45000, and like
        // 32767 it is clamped to 32512; negatives clamp to -32512.
        assertArrayEquals(pcm(1500, -1500, 32512, -32512, 32512), data);
    }

    @Test
    public void recordingNamesUseAsciiDigitsInAnyLocale() {
        Locale saved = Locale.getDefault();
        // Persian formats numbers with its own digits by default, so this locale shows whether the
        // names are built in a locale-free way.
        Locale.setDefault(new Locale("fa"));
        try {
            SyrerixSdCardConfigBean bean = new SyrerixSdCardConfigBean();
            bean.parseDate("20240105", "1");
            bean.parseTime(0, "7", "5"); // minutes 0 and 2
            // Each name is the date followed by a two-digit hour and minute: 20240105, then 07,
            // then 00.
            assertEquals(Arrays.asList("202401050700", "202401050702"), bean.getDateTimeStringList(0));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test(timeout = 5000)
    public void webClientTakesFramesLongerThanItsBuffer() {
        // The proxy answers every WebSocket method with null, which is enough for the client to
        // hold a socket without a network.
        WebSocket ws = (WebSocket) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebSocket.class}, (p, m, a) -> null);
        Request request = new Request.Builder().url("http://127.0.0.1/").build();
        SyrerixWebClient client = new SyrerixWebClient(null);
        client.onOpen(ws, new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(101).message("").build());
        // The 3000-byte frame must be taken and the call must return; if it hangs, the 5000 ms
        // timeout fails the test.
        client.onMessage(ws, ByteString.of(new byte[3000]));
    }
}
