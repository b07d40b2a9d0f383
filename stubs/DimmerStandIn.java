// Stand-in for a dimmer device, written for running the controller without hardware.
// It sends a status frame every second to the controller on 127.0.0.1 and applies the
// commands the controller sends back, answering each one with an ack and a log frame.
// Run: java stubs/DimmerStandIn.java SERIAL CHANNELS GROUP NAME [CONTROLLER_PORT]

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class DimmerStandIn {

    private static final int STATUS = 0;
    private static final int LOG = 1;
    private static final int ACK = 2;
    private static final int SCENES = 16;

    private final int serial;
    private final int channels;
    private final long started = System.currentTimeMillis();
    private final DatagramSocket socket;
    private final InetSocketAddress controller;

    // device state, reported in every status frame
    private final byte[] group;
    private final byte[] name;
    private final byte[][] chName;
    private final int[] mode;
    private final int[] curve;
    private final int[] manual;
    private final int[] preheat;
    private final int[] limit;
    private final int[] dmxA;
    private final int[] dmxB;
    private final int[] artnet;
    private int artUniverse = 0;
    private final byte[] shortName = text("StandIn", 18);
    private final byte[] longName = text("Stand-in dimmer", 64);
    private int acnUniverse = 1;
    private int netSrc = 0;
    private final byte[] ip = {127, 0, 0, 1};
    private final byte[] nm = {(byte) 255, 0, 0, 0};
    private final byte[] gw = {0, 0, 0, 0};
    private int latch = 0;
    private int flash = 0;
    private int sceneSetup = 0;
    private final int[] sceneMask = new int[SCENES];
    private final byte[][] sceneValues;

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: java DimmerStandIn.java SERIAL CHANNELS GROUP NAME [CONTROLLER_PORT]");
            System.exit(1);
        }
        int serial = Integer.parseInt(args[0]);
        int channels = Integer.parseInt(args[1]);
        int port = args.length > 4 ? Integer.parseInt(args[4]) : 6666;
        if (serial == 0) {
            // the controller never sends commands to serial 0
            System.err.println("SERIAL must not be 0");
            System.exit(1);
        }
        if (channels < 1 || channels > 24) {
            // the controller keeps at most 24 channels
            System.err.println("CHANNELS must be 1..24");
            System.exit(1);
        }
        new DimmerStandIn(serial, channels, args[2], args[3], port).run();
    }

    DimmerStandIn(int serial, int channels, String grp, String nam, int port) throws IOException {
        this.serial = serial;
        this.channels = channels;
        group = text(grp, 16);
        name = text(nam, 16);
        chName = new byte[channels][];
        mode = new int[channels];
        curve = new int[channels];
        manual = new int[channels];
        preheat = new int[channels];
        limit = new int[channels];
        dmxA = new int[channels];
        dmxB = new int[channels];
        artnet = new int[channels];
        sceneValues = new byte[SCENES][channels];
        for (int i = 0; i < channels; i++) {
            chName[i] = text(String.format("Ch%02d", i + 1), 10);
            limit[i] = 255;
            dmxA[i] = i + 1;
            dmxB[i] = i + 1;
            artnet[i] = i + 1;
        }

        // loopback only, given as bytes so no name lookup happens
        InetAddress lo = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        socket = new DatagramSocket(new InetSocketAddress(lo, 0));
        socket.setSoTimeout(100);
        controller = new InetSocketAddress(lo, port);
    }

    void run() throws IOException {
        System.out.println("Dimmer stand-in " + serial + " (" + channels + " ch) listening on 127.0.0.1:"
                + socket.getLocalPort() + ", sending to 127.0.0.1:" + controller.getPort());
        byte[] buf = new byte[2048];
        long next = 0;
        while (true) {
            long now = System.currentTimeMillis();
            if (now >= next) {
                sendStatus();
                next = now + 1000;
            }
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (SocketTimeoutException e) {
                continue;
            }
            handle(ByteBuffer.wrap(buf, 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN));
        }
    }

    // A command: type number (short), command byte, payload. No frame header.
    private void handle(ByteBuffer in) {
        int cmd = -1;
        String what;
        try {
            in.getShort(); // type number, not checked
            cmd = in.get() & 0xff;
            what = apply(cmd, in);
        } catch (BufferUnderflowException e) {
            sendLog("Malformed command " + cmd);
            return;
        }
        if (what == null) {
            sendLog("Unknown command " + cmd);
            return;
        }
        send(ACK, new byte[]{'.', 1, (byte) cmd});
        sendLog("Applied " + what);
        sendStatus();
    }

    // Applies one command to the state, returns what was applied or null when unknown.
    private String apply(int cmd, ByteBuffer in) {
        switch (cmd) {
            case 100: {
                int n = in.get() & 0xff;
                for (int i = 0; i < n; i++) {
                    byte[] nam = new byte[10];
                    in.get(nam);
                    int ph = in.get() & 0xff;
                    int man = in.get() & 0xff;
                    int a = in.getShort() & 0xffff;
                    int b = in.getShort() & 0xffff;
                    int art = in.getShort() & 0xffff;
                    int md = in.get() & 0xff;
                    int cv = in.get() & 0xff;
                    if (i < channels) {
                        chName[i] = nam;
                        preheat[i] = ph;
                        manual[i] = man;
                        dmxA[i] = a;
                        dmxB[i] = b;
                        artnet[i] = art;
                        mode[i] = md;
                        curve[i] = cv;
                    }
                }
                return "channel status (" + n + " channels)";
            }
            case 110:
                in.get(group);
                in.get(name);
                return "group/name " + str(group) + "/" + str(name);
            case 101:
                in.get(ip);
                in.get(nm);
                in.get(gw);
                return "network settings";
            case 97:
                artUniverse = in.get() & 0xff;
                in.get(shortName);
                in.get(longName);
                return "Art-Net universe " + artUniverse + " " + str(shortName) + "/" + str(longName);
            case 85:
                if (in.get() == 2) {
                    acnUniverse = in.getShort() & 0xffff;
                }
                return "sACN universe " + acnUniverse;
            case 76: {
                int n = in.get() & 0xff;
                for (int i = 0; i < n; i++) {
                    int v = in.get() & 0xff;
                    if (i < channels) {
                        limit[i] = v;
                    }
                }
                return "limits";
            }
            case 115: {
                int sub = in.get() & 0xff;
                if (sub == 115) {
                    latch = in.getShort();
                    flash = in.getShort();
                    sceneSetup = in.get() & 0xff;
                    return "scene setup";
                }
                if (sub >= 1 && sub <= SCENES) {
                    sceneMask[sub - 1] = in.getShort() & 0xffff;
                    for (int i = 0; i < channels && in.hasRemaining(); i++) {
                        sceneValues[sub - 1][i] = in.get();
                    }
                    return "scene " + sub;
                }
                return null;
            }
            case 73:
                System.out.println("Identify: dimmer " + serial + " " + str(group) + "/" + str(name));
                return "identify";
            case 71:
                in.get(); // length, always 1
                netSrc = in.get() & 0xff;
                return "network source " + netSrc;
            default:
                return null;
        }
    }

    private void sendStatus() {
        ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        b.put(group).put(name);
        b.put((byte) channels).putShort((short) channels); // channel count is the type number
        b.putShort((short) 230).putShort((short) 231).putShort((short) 229); // phase voltages
        b.put((byte) 50).putShort((short) 35); // frequency, temperature
        b.put((byte) 0).put((byte) 1).put((byte) 1).put((byte) 0); // WDMX, DMX-A NC, DMX-B NC, Art-Net OK
        b.putShort((short) dmxA[0]).putShort((short) dmxB[0]).putShort((short) artnet[0]);
        b.putLong(System.currentTimeMillis() - started);

        b.put((byte) 'N');
        for (int i = 0; i < channels; i++) {
            b.put(chName[i]);
        }
        perChannel(b, 'D', mode);
        perChannel(b, 'C', curve);
        perChannel(b, 'V', manual); // output follows the manual value
        perChannel(b, 'M', manual);
        perChannel(b, 'P', preheat);
        addresses(b, '0', dmxA);
        addresses(b, '1', dmxB);
        addresses(b, '2', artnet);
        for (char c = '0'; c <= '3'; c++) {
            b.put((byte) 'X').put((byte) c).put(new byte[channels]); // no input values
        }
        b.put((byte) 'W').put((byte) 2).put((byte) 3).put((byte) 4); // firmware 3.4, before 'R'
        b.put((byte) 'U').put((byte) 2).putShort((short) acnUniverse);
        b.put((byte) 'G').put((byte) 1).put((byte) netSrc);
        b.put((byte) 'I').put((byte) 13);
        b.put((byte) 'M').put(new byte[]{0x02, 0x53, 0x49, 0x44, 0x4d, (byte) (serial | 1)}); // all nonzero
        b.put((byte) 'S').put(new byte[]{0x01, 0x23, 0x45, 0x67, (byte) (serial | 1)});
        b.put((byte) 'L').put((byte) channels);
        for (int i = 0; i < channels; i++) {
            b.put((byte) limit[i]);
        }
        for (int c = 6; c <= 8; c++) {
            // 0xFF then a short length: curve number + 256 one-byte points
            b.put((byte) 'R').put((byte) 0xFF).putShort((short) 257).put((byte) c);
            for (int i = 0; i < 256; i++) {
                b.put((byte) curvePoint(c, i));
            }
        }
        b.put((byte) 'A').put((byte) artUniverse).put(shortName).put(longName);
        b.put((byte) 'E').put(ip).put(nm).put(gw);
        b.put((byte) 'S').put((byte) 's');
        b.putShort((short) latch).putShort((short) flash).put((byte) sceneSetup);
        b.put((byte) 'S').put((byte) 't').put((byte) 0).putShort((short) 0).put(new byte[channels]);
        for (int s = 1; s <= SCENES; s++) {
            b.put((byte) 'S').put((byte) s).putShort((short) sceneMask[s - 1]).put(sceneValues[s - 1]);
        }
        b.put((byte) 0); // no more parameters

        byte[] data = new byte[b.position()];
        b.flip();
        b.get(data);
        send(STATUS, data);
    }

    // User curves 6, 7 and 8 ("User 1..3"): square, square root, inverted linear.
    private static int curvePoint(int c, int i) {
        if (c == 6) {
            return i * i / 255;
        }
        if (c == 7) {
            return (int) Math.round(Math.sqrt(i / 255.0) * 255);
        }
        return 255 - i;
    }

    private static void perChannel(ByteBuffer b, char param, int[] v) {
        b.put((byte) param);
        for (int i = 0; i < v.length; i++) {
            b.put((byte) v[i]);
        }
    }

    private static void addresses(ByteBuffer b, char input, int[] v) {
        b.put((byte) 'x').put((byte) input);
        for (int i = 0; i < v.length; i++) {
            b.putShort((short) v[i]);
        }
    }

    private void sendLog(String msg) {
        System.out.println(msg);
        send(LOG, msg.getBytes(StandardCharsets.US_ASCII));
    }

    // Frame: 0xA5, type, encryption, serial, data size, header CRC, data, data CRC.
    // The controller checks neither CRC, so both are sent as 0.
    private void send(int type, byte[] data) {
        ByteBuffer f = ByteBuffer.allocate(11 + data.length + 2).order(ByteOrder.LITTLE_ENDIAN);
        f.put((byte) 0xA5).put((byte) type).put((byte) 0).putInt(serial);
        f.putShort((short) (data.length + 2)).putShort((short) 0);
        f.put(data).putShort((short) 0);
        try {
            socket.send(new DatagramPacket(f.array(), f.position(), controller));
        } catch (IOException e) {
            System.err.println("Send failed: " + e);
        }
    }

    // Zero padded, always ending with at least one zero byte.
    private static byte[] text(String s, int len) {
        byte[] out = new byte[len];
        byte[] src = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(src, 0, out, 0, Math.min(src.length, len - 1));
        return out;
    }

    private static String str(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n, StandardCharsets.US_ASCII);
    }
}
