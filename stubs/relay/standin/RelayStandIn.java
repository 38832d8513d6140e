// Stand-in for the relay server and one camera device that the plugin's live client
// (com.syrerix.net.SyrerixStreamClient) talks to. A plain stand-in that lets the plugin's code
// run on loopback: no real camera, it streams generated JPEG frames and a G711 (A-law) tone.
//
//   java stubs/relay/standin/RelayStandIn.java --port P --device ID:CODE [--relay-only]
//        [--talk-out FILE] [--seconds N]
//
// Packets (TCP and UDP): 20-byte little-endian header payloadLen(int32) cmd(int16) msgFlag(byte)
// dealFlag(byte) forwardId(8 ASCII) pkgId(int32), then the payload. cmd 0 carries JSON.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.*;
import javax.imageio.stream.ImageOutputStream;

public class RelayStandIn {
    static { System.setProperty("java.awt.headless", "true"); }

    private static final int HDR = 20, CHUNK = 1400, W = 320, H = 240, WAV_HDR = 46;
    private static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN;
    private static final InetAddress LOOP = InetAddress.getLoopbackAddress();

    private final int wantPort, seconds;
    private final String devId, devCode, talkOut;
    private final boolean relayOnly;
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> forwardIds = ConcurrentHashMap.newKeySet();
    private final Set<Socket> tcpClients = ConcurrentHashMap.newKeySet();
    private final AtomicInteger talk = new AtomicInteger();
    private final Random random = new Random();

    private ServerSocket tcp;
    private DatagramSocket udp, dev, dead;
    private ScheduledExecutorService timer;
    private RandomAccessFile wav;
    private volatile boolean closed, started, audio = true, video = true, fonts = true;
    private volatile int grade = 3;
    private volatile InetSocketAddress peer;
    private volatile DatagramSocket peerVia;
    private int videoPkg, audioPkg, frameNo;
    private double phase;

    /** One parsed packet. */
    record Pkt(int cmd, int deal, String fwd, int pkgId, byte[] payload) {
        static Pkt parse(byte[] d, int n) {
            if (n < HDR) return null;
            ByteBuffer b = ByteBuffer.wrap(d, 0, n).order(LE);
            int len = b.getInt(), cmd = b.getShort(), msgFlag = b.get(), deal = b.get();
            byte[] f = new byte[8];
            int pkg = b.get(f).getInt();
            if (len < 0 || len > n - HDR) return null;
            return new Pkt(cmd, deal, new String(f, StandardCharsets.US_ASCII), pkg, Arrays.copyOfRange(d, HDR, HDR + len));
        }

        String text() { return new String(payload, StandardCharsets.UTF_8); }
    }

    public RelayStandIn(String... args) {
        int port = -1, secs = -1;
        String device = null, out = null;
        boolean relay = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(need(args, ++i));
                case "--device" -> device = need(args, ++i);
                case "--relay-only" -> relay = true;
                case "--talk-out" -> out = need(args, ++i);
                case "--seconds" -> secs = Integer.parseInt(need(args, ++i));
                default -> throw usage("unknown argument " + args[i]);
            }
        }
        if (port < 0 || port > 65535 || device == null || device.indexOf(':') <= 0) throw usage("need --port P and --device ID:CODE");
        wantPort = port; relayOnly = relay; talkOut = out; seconds = secs;
        devId = device.substring(0, device.indexOf(':'));
        devCode = device.substring(device.indexOf(':') + 1);
    }

    private static String need(String[] a, int i) {
        if (i >= a.length) throw usage("missing value for " + a[i - 1]);
        return a[i];
    }

    private static IllegalArgumentException usage(String why) {
        return new IllegalArgumentException(why + "\nusage: RelayStandIn --port P --device ID:CODE [--relay-only] [--talk-out FILE] [--seconds N]");
    }

    public synchronized RelayStandIn start() throws IOException {
        for (int attempt = 0; ; attempt++) { // TCP and UDP share the port number
            tcp = new ServerSocket();
            tcp.setReuseAddress(true);
            tcp.bind(new InetSocketAddress(wantPort));
            try { udp = new DatagramSocket(tcp.getLocalPort()); break; }
            catch (SocketException e) { tcp.close(); if (wantPort != 0 || attempt >= 20) throw e; }
        }
        dev = new DatagramSocket(new InetSocketAddress(LOOP, 0));
        if (relayOnly) dead = new DatagramSocket(new InetSocketAddress(LOOP, 0)); // never read
        if (talkOut != null) { wav = new RandomAccessFile(talkOut, "rw"); wav.setLength(0); wav.write(wavHeader()); }
        log("listening port " + port() + " device " + devId + " udp 127.0.0.1:" + dev.getLocalPort()
                + (relayOnly ? " relay-only dead 127.0.0.1:" + dead.getLocalPort() : ""));
        daemon("standin-tcp", this::acceptLoop);
        daemon("standin-udp-server", () -> udpLoop(udp, false));
        daemon("standin-udp-device", () -> udpLoop(dev, true));
        timer = Executors.newScheduledThreadPool(2, r -> { Thread t = new Thread(r, "standin-stream"); t.setDaemon(true); return t; });
        timer.scheduleAtFixedRate(() -> guard(this::sendFrame), 100, 100, TimeUnit.MILLISECONDS);
        timer.scheduleAtFixedRate(() -> guard(this::sendAudio), 80, 80, TimeUnit.MILLISECONDS);
        return this;
    }

    public int port() { return tcp.getLocalPort(); }

    public List<String> lines() {
        synchronized (lines) { return new ArrayList<>(lines); }
    }

    public int talkPackets() { return talk.get(); }

    public void close() {
        synchronized (this) { if (closed) return; closed = true; }
        if (timer != null) timer.shutdownNow();
        for (Closeable c : new Closeable[]{tcp, udp, dev, dead}) quietly(c);
        tcpClients.forEach(RelayStandIn::quietly);
        synchronized (this) { quietly(wav); }
        log("closed");
    }

    public static void main(String[] args) {
        RelayStandIn s;
        try {
            s = new RelayStandIn(args).start();
        } catch (IllegalArgumentException | IOException e) { System.err.println(e.getMessage()); System.exit(2); return; }
        try { if (s.seconds >= 0) Thread.sleep(s.seconds * 1000L); else Thread.currentThread().join(); }
        catch (InterruptedException ignored) { }
        finally { s.close(); }
    }

    // ---------------------------------------------------------------- server, TCP

    private void acceptLoop() {
        try {
            while (!closed) {
                Socket s = tcp.accept();
                tcpClients.add(s);
                daemon("standin-tcp-conn", () -> tcpConn(s));
            }
        } catch (IOException ignored) { } // closed
    }

    private void tcpConn(Socket s) {
        String from = String.valueOf(s.getRemoteSocketAddress());
        log("tcp open " + from);
        try (s; DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
            byte[] h = new byte[HDR];
            while (true) {
                in.readFully(h);
                int len = ByteBuffer.wrap(h).order(LE).getInt();
                if (len < 0 || len > (1 << 20)) break;
                byte[] all = Arrays.copyOf(h, HDR + len);
                in.readFully(all, HDR, len);
                Pkt p = Pkt.parse(all, all.length);
                if (p.cmd == 100) continue; // protocol heartbeat
                if (p.cmd != 0) log("tcp cmd " + p.cmd + " len " + len);
                else onTcpJson(s, p.text());
            }
        } catch (IOException ignored) { // closed by peer or by close()
        } finally {
            tcpClients.remove(s);
            log("tcp closed " + from);
            stopStream();
        }
    }

    private void onTcpJson(Socket s, String json) {
        String content = object(json, "content");
        String top = content == null ? json : json.replace(content, "{}");
        int code = (int) num(top, "code", -1);
        log("tcp " + code + " " + json);
        switch (code) {
            case 100 -> sendTcp(s, "{\"code\":101,\"status\":200}");
            case 10 -> {
                boolean ok = devId.equals(str(top, "devTarget")) && devCode.equals(str(top, "devToken"));
                int p = (relayOnly ? dead : dev).getLocalPort();
                sendTcp(s, ok ? "{\"code\":13,\"status\":200,\"devTarget\":" + q(devId) + ",\"devIp\":\"127.0.0.1\",\"devPort\":" + p
                        + ",\"devNatIp\":\"127.0.0.1\",\"devNatPort\":" + p + "}"
                        : "{\"code\":13,\"status\":400,\"devTarget\":" + q(str(top, "devTarget")) + "}");
            }
            case 52 -> {
                long status = num(top, "status", -1);
                if (status == 1) startStream();
                else if (status == 0) stopStream();
                sendTcp(s, "{\"code\":53,\"status\":" + (status < 0 ? 1 : status) + ",\"target\":" + q(devId) + "}");
            }
            case 30 -> {
                StringBuilder id = new StringBuilder();
                String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
                for (int i = 0; i < 8; i++) id.append(abc.charAt(random.nextInt(abc.length())));
                forwardIds.add(id.toString());
                log("server forwardId " + id);
                sendTcp(s, "{\"code\":31,\"status\":200,\"target\":" + q(devId) + ",\"forwardId\":" + q(id.toString()) + "}");
            }
            case 301 -> { if (content != null) deviceContent(content); }
            default -> { }
        }
    }

    private void sendTcp(Socket s, String json) {
        try { synchronized (s) { s.getOutputStream().write(packet(0, 0, json.getBytes(StandardCharsets.UTF_8))); } }
        catch (IOException e) { if (!closed) log("tcp send error " + e.getMessage()); }
    }

    // ---------------------------------------------------------------- server and device, UDP

    private void udpLoop(DatagramSocket sock, boolean device) {
        byte[] buf = new byte[65536];
        while (!closed) {
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try { sock.receive(dp); } catch (IOException e) { if (closed || sock.isClosed()) return; continue; }
            Pkt p = Pkt.parse(dp.getData(), dp.getLength());
            if (p == null) continue;
            InetSocketAddress from = (InetSocketAddress) dp.getSocketAddress();
            try { if (device) deviceTake(p, from, sock, false); else serverTake(p, from); }
            catch (RuntimeException e) { log("error " + e); }
        }
    }

    private void serverTake(Pkt p, InetSocketAddress from) {
        if (p.cmd == 100) return; // protocol heartbeat (keep-alive)
        if (p.deal == 1) {
            if (forwardIds.contains(p.fwd)) deviceTake(p, from, udp, true);
            else log("udp unknown forwardId " + p.fwd + " cmd " + p.cmd + " from " + from);
            return;
        }
        if (p.cmd != 0) { log("udp cmd " + p.cmd + " from " + from); return; }
        String json = p.text();
        long code = num(json, "code", -1);
        log("udp " + code + " " + json);
        if (code == 20) sendUdp(udp, from, 0, 0, ("{\"code\":21,\"status\":200,\"ip\":" + q(from.getAddress().getHostAddress())
                + ",\"port\":" + from.getPort() + "}").getBytes(StandardCharsets.UTF_8));
    }

    /** The device takes a packet that came to its own socket, or relayed through the server's. */
    private void deviceTake(Pkt p, InetSocketAddress from, DatagramSocket via, boolean relayed) {
        switch (p.cmd) {
            case 100 -> { }
            case 101 -> { log("device ping"); sendUdp(via, from, 102, 0, new byte[0]); }
            case 4 -> { log("device talk " + talk.incrementAndGet()); writeTalk(p.payload); }
            case 0 -> {
                String json = p.text();
                int code = (int) num(json, "code", -1);
                log("device " + code + " " + json + " from " + from + " relayed=" + relayed);
                if (code == 50) {
                    if (!from.equals(peer) || via != peerVia) log("device peer " + from + " relayed=" + relayed);
                    peer = from;
                    peerVia = via;
                    sendJson(via, from, "{\"code\":51,\"status\":200,\"devTarget\":" + q(devId) + "}");
                } else if (code == 54) {
                    sendJson(via, from, "{\"code\":55,\"status\":200,\"devId\":" + q(devId) + ",\"timerStamp\":"
                            + num(json, "timerStamp", 0) + ",\"speedGrade\":" + grade + "}");
                }
            }
            default -> log("device cmd " + p.cmd + " from " + from);
        }
    }

    /** Content handed over by a 301. */
    private void deviceContent(String c) {
        log("device content " + c);
        long code = num(c, "code", -1);
        if (code >= 0 && code <= 3) {
            audio = (code & 1) != 0;
            video = (code & 2) != 0;
            log("device mode audio=" + audio + " video=" + video);
        } else if (code == 6) {
            long adjust = num(c, "adjust", Long.MIN_VALUE), delta = num(c, "speedGrade", Long.MIN_VALUE);
            long g = adjust != Long.MIN_VALUE ? (adjust == 0 ? 3 : grade + Long.signum(adjust))
                    : delta != Long.MIN_VALUE ? grade + delta : grade;
            grade = (int) Math.max(0, Math.min(6, g));
            log("device grade " + grade);
        }
    }

    private synchronized void startStream() { if (!started) { started = true; log("device stream start -> " + peer); } }

    private synchronized void stopStream() { if (started) { started = false; log("device stream stop"); } }

    private void sendJson(DatagramSocket via, InetSocketAddress to, String json) {
        sendUdp(via, to, 0, 0, json.getBytes(StandardCharsets.UTF_8));
    }

    private void sendUdp(DatagramSocket s, InetSocketAddress to, int cmd, int pkg, byte[] payload) {
        byte[] b = packet(cmd, pkg, payload);
        try { s.send(new DatagramPacket(b, b.length, to)); }
        catch (IOException e) { if (!closed) log("udp send error " + e.getMessage()); }
    }

    private static byte[] packet(int cmd, int pkg, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(HDR + payload.length).order(LE);
        b.putInt(payload.length).putShort((short) cmd).put((byte) 0).put((byte) 0)
                .put("00000000".getBytes(StandardCharsets.US_ASCII)).putInt(pkg).put(payload);
        return b.array();
    }

    // ---------------------------------------------------------------- stream

    private void sendFrame() throws IOException {
        InetSocketAddress to = peer;
        DatagramSocket via = peerVia;
        if (!started || !video || to == null) return;
        byte[] jpg = jpeg(frameNo++, grade);
        byte[] all = Arrays.copyOf(jpg, jpg.length + 5); // JPEG, one pad byte 0, JPEG length LE
        ByteBuffer.wrap(all).order(LE).putInt(jpg.length + 1, jpg.length);
        for (int pos = 0; pos < all.length; ) {
            int n = Math.min(CHUNK, all.length - pos), rest = all.length - pos - n;
            if (rest > 0 && rest < 7) n -= 7 - rest; // the last chunk keeps at least 2 JPEG bytes
            sendUdp(via, to, 1, videoPkg++, Arrays.copyOfRange(all, pos, pos + n));
            pos += n;
        }
    }

    private void sendAudio() {
        InetSocketAddress to = peer;
        DatagramSocket via = peerVia;
        if (!started || !audio || to == null) return;
        byte[] a = new byte[640]; // 80 ms at 8000 Hz
        for (int i = 0; i < a.length; i++) {
            a[i] = alaw((short) (Math.sin(phase) * 8000));
            phase += 2 * Math.PI * 400 / 8000;
        }
        phase %= 2 * Math.PI;
        sendUdp(via, to, 4, audioPkg++, a);
    }

    private byte[] jpeg(int n, int g) throws IOException {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D gr = img.createGraphics();
        gr.setColor(new Color(20, 40, 70));
        gr.fillRect(0, 0, W, H);
        gr.setColor(Color.ORANGE);
        gr.fillOval((n * 8) % (W - 40), 100 + (int) (40 * Math.sin(n / 5.0)), 40, 40);
        for (int i = 0; i < 16; i++) { // frame counter in binary, bottom right
            gr.setColor(((n >> i) & 1) == 1 ? Color.WHITE : Color.DARK_GRAY);
            gr.fillRect(W - 14 - i * 12, H - 16, 10, 10);
        }
        if (fonts) try { gr.setColor(Color.WHITE); gr.drawString("frame " + n + " grade " + g, 10, 20); }
            catch (Throwable t) { fonts = false; } // no fonts on this machine
        gr.dispose();
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam prm = w.getDefaultWriteParam();
        prm.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        prm.setCompressionQuality((g + 2) / 9f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) { w.setOutput(ios); w.write(null, new IIOImage(img, null, null), prm); }
        finally { w.dispose(); }
        return out.toByteArray();
    }

    /** G.711 A-law encoding of one 16-bit sample. */
    static byte alaw(short pcm) {
        int v = pcm >> 3, mask = v >= 0 ? 0xD5 : 0x55; // 13-bit
        if (v < 0) v = -v - 1;
        int seg = 0;
        while (seg < 8 && v > (0x20 << seg) - 1) seg++; // segment ends 0x1F, 0x3F, ... 0xFFF
        if (seg >= 8) return (byte) (0x7F ^ mask);
        int a = (seg << 4) | ((seg < 2 ? v >> 1 : v >> seg) & 0x0F);
        return (byte) (a ^ mask);
    }

    // ---------------------------------------------------------------- talk WAV

    private static byte[] wavHeader() {
        ByteBuffer b = ByteBuffer.allocate(WAV_HDR).order(LE);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(WAV_HDR - 8).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(18).putShort((short) 6).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).putShort((short) 0)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0);
        return b.array();
    }

    private synchronized void writeTalk(byte[] alaw) {
        if (wav == null || closed) return;
        try {
            wav.seek(wav.length());
            wav.write(alaw);
            long data = wav.length() - WAV_HDR;
            wav.seek(4);
            wav.writeInt(Integer.reverseBytes((int) (data + WAV_HDR - 8)));
            wav.seek(WAV_HDR - 4);
            wav.writeInt(Integer.reverseBytes((int) data));
        } catch (IOException e) { log("talk write error " + e.getMessage()); }
    }

    // ---------------------------------------------------------------- small helpers

    private void log(String line) { lines.add(line); System.out.println(line); }

    private void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name); t.setDaemon(true); t.start();
    }

    private interface Job { void run() throws Exception; }

    private void guard(Job j) {
        try { j.run(); } catch (Exception e) { if (!closed) log("stream error " + e); }
    }

    private static void quietly(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException ignored) { }
    }

    private static long num(String json, String key, long def) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        return m.find() ? Long.parseLong(m.group(1)) : def;
    }

    private static String str(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    /** The nested object under key, braces included, or null. */
    private static String object(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\\{").matcher(json);
        if (!m.find()) return null;
        int start = m.end() - 1, depth = 0;
        boolean inStr = false;
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inStr) { if (c == '\\') i++; else if (c == '"') inStr = false; }
            else if (c == '"') inStr = true;
            else if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return json.substring(start, i + 1);
        }
        return null;
    }

    private static String q(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
