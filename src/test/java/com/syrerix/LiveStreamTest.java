/*
 * Runs the live-stream modules end to end from script lines against a local relay that knows one
 * device, DEV1 with code 1234. Each test checks the page's output lines, the relay's log or what
 * Robolectric's audio shadows saw. startStream builds the AVModule call, and connect sends it and
 * waits for the code 100 event. Every test ends with stopStream, since the device manager holds
 * one device at a time. Talk tests count relay talk packets, and the voice-changer test reads the
 * talk audio the relay writes to a WAV file.
 */
package com.syrerix;

import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrerix.audio.G711Codec;
import com.syrerix.example.SyrerixHost;
import com.syrerix.net.SyrerixStreamClient;
import com.syrerix.widget.SyrerixLiveStreamView;
import com.syrerix.widget.SyrerixVideoWidget;

import io.netty.buffer.ByteBuf;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.RelayStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The live jobs through the AV, audio and video parts, against the relay and device stand-in. */
public class LiveStreamTest extends PluginPage {
    /**
     * Shared by every test; tests needing other relay options start their own and close it in
     * finally.
     */
    private static RelayStandIn relay;

    @BeforeClass
    public static void startRelay() throws Exception {
        // Port 0 lets the relay take a free port, read back through port(); DEV1:1234 is its one
        // device and that device's code.
        relay = new RelayStandIn("--port", "0", "--device", "DEV1:1234").start();
    }

    @AfterClass
    public static void stopRelay() {
        relay.close();
    }

    @After
    public void stopStream() throws Exception {
        // Runs even after a failed test so the manager's device slot is free; the wait lets the
        // stop's follow-up work run.
        run("Syrerix-AVModule.stopStream \"DEV1\"", "wait 300");
    }

    private static String startStream(int port, String code) {
        // code goes into tarPwd: "1234" matches the relay's device and "4321" does not.
        return "Syrerix-AVModule.startStream {\"host\":\"127.0.0.1\",\"tcpPort\":" + port
                + ",\"uid\":\"u1\",\"pwd\":\"p1\",\"devicesCode\":\"DEV1\",\"tarPwd\":\"" + code + "\"}";
    }

    private void connect(RelayStandIn server) throws Exception {
        run(startStream(server.port(), "1234"));
        // Allows up to 15 s for the code 100 event, the last progress step of a successful connect
        // here.
        await("{\"code\":100}", 15000);
    }

    private List<String> events() {
        List<String> events = new ArrayList<>();
        // Copies under page's lock, keeping only liveConnectEvent payloads: "event
        // liveConnectEvent: {"code":25}" becomes {"code":25}.
        synchronized (page) {
            for (String line : page) {
                if (line.startsWith("event liveConnectEvent: ")) {
                    events.add(line.substring("event liveConnectEvent: ".length()));
                }
            }
        }
        return events;
    }

    private static void awaitRelay(RelayStandIn server, String text) throws Exception {
        // Polls the relay log every 20 ms for up to 250 rounds, about 5 s, then asserts with the
        // whole log in the message.
        for (int i = 0; i < 250 && server.lines().stream().noneMatch(line -> line.contains(text)); i++) {
            Thread.sleep(20);
        }
        assertTrue(text + " in " + server.lines(), server.lines().stream().anyMatch(line -> line.contains(text)));
    }

    @Test
    public void connectsInStepsOnceUntilStopped() throws Exception {
        connect(relay);
        // A second start while connected adds one code 101 event and no new progress.
        run(startStream(relay.port(), "1234"));
        await("{\"code\":101}", 2000);
        assertEquals(Arrays.asList("{\"code\":25}", "{\"code\":50}", "{\"code\":75}", "{\"code\":100}", "{\"code\":101}"), events());

        run("Syrerix-AVModule.stopStream \"DEV1\"", "wait 500");
        page.clear();
        // After the stop and a cleared page the same four steps come again without 101, so
        // stopping freed the slot.
        connect(relay);
        assertEquals(Arrays.asList("{\"code\":25}", "{\"code\":50}", "{\"code\":75}", "{\"code\":100}"), events());
    }

    @Test
    public void reportsBadRequestUnknownDeviceAndUnreachableServer() throws Exception {
        // A null request answers -1 at once.
        run("Syrerix-AVModule.startStream null");
        assertEquals(Arrays.asList("{\"code\":-1}"), events());

        run(startStream(relay.port(), "4321"));
        await("{\"code\":400}", 5000);
        // A wrong code ends in 400 and never reaches the 75 step.
        assertFalse(events().contains("{\"code\":75}"));

        run("Syrerix-AVModule.stopStream \"DEV1\"", "wait 500");
        int closedPort;
        // The socket takes a free port and is closed, so nothing listens there and the connect
        // ends in 102.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        run(startStream(closedPort, "1234"));
        await("{\"code\":102}", 15000);
    }

    @Test
    public void connectsThroughTheRelayWhenTheDeviceDoesNotAnswer() throws Exception {
        // With relay-only the device never answers direct probes, so the connection has to go
        // through a forward id.
        RelayStandIn relayOnly = new RelayStandIn("--port", "0", "--device", "DEV1:1234", "--relay-only").start();
        try {
            connect(relayOnly);
            // The relay logs the device's 50 step as relayed.
            assertTrue(relayOnly.lines().stream().anyMatch(line -> line.startsWith("device 50") && line.endsWith("relayed=true")));
            // the forward probe ends with the device's answer: no failure 5 s later
            run("wait 5500");
            assertEquals(Arrays.asList("{\"code\":25}", "{\"code\":50}", "{\"code\":75}", "{\"code\":100}"), events());
        } finally {
            run("Syrerix-AVModule.stopStream \"DEV1\"", "wait 300");
            relayOnly.close();
        }
    }

    @Test
    public void framesReachTheViewDecoderAndTheDebugOverlay() throws Exception {
        // Static, so it is put back in finally for later tests.
        SyrerixDeviceManager.debugFlag = true;
        try {
            run("component syrerix-video");
            connect(relay);
            run("wait 2200");
            // Child 1 of the component's view is the debug overlay; the pattern needs fps and bps
            // above zero.
            TextView overlay = (TextView) ((ViewGroup) host.getView(0)).getChildAt(1);
            assertTrue(overlay.getText().toString(), overlay.getText().toString().matches("fps:[1-9]\\d* bps:[1-9]\\d* list_size:\\d+"));
        } finally {
            host.getActivity().setContentView(new View(host.getActivity())); // detached: its overlay timer, which reads the fps, stops
            SyrerixDeviceManager.debugFlag = false;
        }
    }

    @Test
    public void widgetDecodesFramesWhileItsSurfaceLives() throws Exception {
        // Made directly rather than by a component line, so its surfaces are created by hand.
        SyrerixVideoWidget widget = new SyrerixVideoWidget(host.getActivity());
        host.getActivity().setContentView(widget);
        SyrerixHost.surfaces(widget, true);
        connect(relay);
        run("wait 1500");
        assertTrue(SyrerixDeviceManager.instance().testFps() > 0);

        SyrerixHost.surfaces(widget, false);
        run("wait 1000");
        // The read in the first assertion reset the count, so 0 means nothing was decoded after
        // the surface was destroyed.
        assertEquals(0, SyrerixDeviceManager.instance().testFps());
    }

    @Test
    public void viewsBuiltFromALayoutBindTheirSurfaces() throws Exception {
        SyrerixDeviceManager.instance().UnBindSurface(); // no surface left bound by an earlier page
        AttributeSet attrs = Robolectric.buildAttributeSet().build();
        connect(relay);
        // Both views are built through their attribute-set constructors, as layout inflation
        // builds them.
        for (View view : new View[]{new SyrerixLiveStreamView(host.getActivity(), attrs), new SyrerixVideoWidget(host.getActivity(), attrs)}) {
            host.getActivity().setContentView(view);
            SyrerixHost.surfaces(view, true);
            // Clears the count left by the previous view so only this view's frames are measured.
            SyrerixDeviceManager.instance().testClearFps();
            run("wait 1500");
            assertTrue(view.getClass().getSimpleName(), SyrerixDeviceManager.instance().testFps() > 0);
            SyrerixHost.surfaces(view, false);
        }
    }

    @Test
    public void deviceAudioIsDecodedAndPlayed() throws Exception {
        List<byte[]> played = new ArrayList<>();
        // Collects every buffer written to an AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        connect(relay);
        run("wait 1000");
        assertFalse(played.isEmpty());
        for (byte[] data : played) {
            assertEquals(1280, data.length); // 640 A-law bytes a packet, 16-bit PCM out
        }
    }

    @Test
    public void talkSendsTheMicrophoneUntilSilenced() throws Exception {
        connect(relay);
        // Silencing starts on AVModule and ends on AudioModule; the packet count must hold still
        // while silenced and grow while not.
        run("Syrerix-AVModule.userBeginSilent", "wait 300");
        int silenced = relay.talkPackets();
        run("wait 500");
        assertEquals(silenced, relay.talkPackets());

        run("Syrerix-AudioModule.userCancelSilent", "wait 600");
        assertTrue(relay.talkPackets() > silenced);
        run("Syrerix-AudioModule.userBeginSilent", "wait 300");
        silenced = relay.talkPackets();
        run("wait 500");
        assertEquals(silenced, relay.talkPackets());
        // Three Silent calls, each answering code 0, whichever module gets them.
        assertEquals(3, page.stream().filter(line -> line.endsWith("Silent: {\"code\":0}")).count());

        // Reads the client's private PCM buffer by reflection, checking its capacity stays within
        // 4096 bytes after many packets.
        Field streamClient = SyrerixDeviceManager.class.getDeclaredField("streamClient");
        Field pcmByteBuf = SyrerixStreamClient.class.getDeclaredField("pcmByteBuf");
        streamClient.setAccessible(true);
        pcmByteBuf.setAccessible(true);
        assertTrue(relay.talkPackets() > 10); // each 1280-byte buffer is sent twice
        assertTrue(((ByteBuf) pcmByteBuf.get(streamClient.get(SyrerixDeviceManager.instance()))).capacity() <= 4096);
    }

    @Test
    public void talkSendsAMicrophoneWhoseReadsReturnAtOnce() throws Exception {
        // A source that returns at once, with no pacing; talk packets must still go out.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return sizeInBytes;
            }
        });
        connect(relay);
        int before = relay.talkPackets();
        run("Syrerix-AVModule.userCancelSilent", "wait 600");
        assertTrue(relay.talkPackets() > before);
    }

    @Test
    public void voiceChangerAltersTheTalkAudio() throws Exception {
        // 640 samples of a 400 Hz sine at 8000 Hz, amplitude 8000, little-endian: 1280 bytes
        // holding exactly 32 cycles (400 × 640 / 8000). Every read therefore delivers the same
        // buffer, and its A-law form repeats every 640 bytes.
        byte[] tone = new byte[1280];
        ByteBuffer samples = ByteBuffer.wrap(tone).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 640; i++) {
            samples.putShort((short) (8000 * Math.sin(2 * Math.PI * 400 * i / 8000)));
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                System.arraycopy(tone, 0, audioData, offsetInBytes, sizeInBytes);
                try {
                    // 80 ms is the playing time of 1280 bytes at 16 bytes a millisecond.
                    Thread.sleep(80);
                } catch (InterruptedException ignored) {
                }
                return sizeInBytes;
            }
        });
        File wav = File.createTempFile("talk", ".wav");
        // --talk-out makes the relay write the talk audio it receives to the WAV file.
        RelayStandIn talkRelay = new RelayStandIn("--port", "0", "--device", "DEV1:1234", "--talk-out", wav.getPath()).start();
        try {
            connect(talkRelay);
            run("wait 500", "Syrerix-AVModule.userBeginSilent", "wait 300");
            // Taken before the pitch switch; the file keeps growing, so bytes past this length are
            // the changed audio.
            byte[] plain = Files.readAllBytes(wav.toPath());
            run("Syrerix-AVModule.switchPitchSemiTones true", "Syrerix-AVModule.userCancelSilent", "wait 1000",
                    "Syrerix-AVModule.userBeginSilent", "wait 300");
            byte[] changed = Files.readAllBytes(wav.toPath());

            // The 640 A-law bytes one unaltered buffer should become.
            byte[] expected = G711Codec.G711aEncoder(tone, 0, tone.length);
            // indexOf finds the chunk id "data"; the 8 skips that id and its 4-byte length.
            int data = new String(plain, "ISO-8859-1").indexOf("data") + 8; // the A-law samples follow the WAV header
            assertTrue(plain.length > data + 640);
            // Every full 640-byte block before the switch equals the plain tone.
            for (int at = data; at + 640 <= plain.length; at += 640) {
                assertArrayEquals(expected, Arrays.copyOfRange(plain, at, at + 640));
            }
            assertTrue(changed.length > plain.length + 640);
            // Every full block after the switch differs from it.
            for (int at = plain.length; at + 640 <= changed.length; at += 640) {
                assertFalse(Arrays.equals(expected, Arrays.copyOfRange(changed, at, at + 640)));
            }
        } finally {
            run("Syrerix-AVModule.stopStream \"DEV1\"", "wait 300");
            talkRelay.close();
        }
    }

    @Test
    public void streamModeAndQualityCommandsReachTheDevice() throws Exception {
        connect(relay);
        // Six commands for DEV1 and one for OTHER, which the device manager drops because OTHER is
        // not the connected device.
        run("Syrerix-AVModule.sendStopAVStream \"DEV1\"", "Syrerix-AVModule.sendStartAudioStream \"DEV1\"",
                "Syrerix-AVModule.sendStartAVStream \"DEV1\"", "Syrerix-AVModule.requestAdjustUp \"DEV1\"",
                "Syrerix-AVModule.requestAdjustDown \"DEV1\"", "Syrerix-AVModule.requestDeviceDefault \"DEV1\"",
                "Syrerix-AVModule.requestAdjustUp \"OTHER\"");
        // The default-quality command is the last one sent, so once the device has it all six have
        // arrived.
        awaitRelay(relay, "device content {\"devTarget\":\"DEV1\",\"code\":6,\"adjust\":0}");
        run("wait 200");
        List<String> commands = new ArrayList<>();
        List<String> states = new ArrayList<>();
        for (String line : relay.lines()) {
            // "tcp 301" lines log the commands passed through the relay: one per accepted command,
            // none for OTHER.
            if (line.startsWith("tcp 301 ")) {
                commands.add(line.substring(line.indexOf("\"content\":")));
            } else if (line.startsWith("device mode ") || line.startsWith("device grade ")) {
                states.add(line);
            }
        }
        String device = "\"content\":{\"devTarget\":\"DEV1\",";
        assertEquals(Arrays.asList(device + "\"code\":0,\"adjust\":0},\"target\":\"DEV1\"}",
                device + "\"code\":1,\"adjust\":0},\"target\":\"DEV1\"}",
                device + "\"code\":3,\"adjust\":0},\"target\":\"DEV1\"}",
                device + "\"code\":6,\"adjust\":1},\"target\":\"DEV1\"}",
                device + "\"code\":6,\"adjust\":-1},\"target\":\"DEV1\"}",
                device + "\"code\":6,\"adjust\":0},\"target\":\"DEV1\"}"), commands);
        // The device's state after each command: modes in order, then grade 4 after up, and 3
        // after down and after default.
        assertEquals(Arrays.asList("device mode audio=false video=false", "device mode audio=true video=false",
                "device mode audio=true video=true", "device grade 4", "device grade 3", "device grade 3"), states);
        // Seven code-0 answers match the seven calls, OTHER included.
        assertEquals(7, page.stream().filter(line -> line.endsWith(": {\"code\":0}")).count());
    }
}
