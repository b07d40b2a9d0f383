/*
 * Receives UDP datagrams on a configurable port, splits them into frames that begin with the byte
 * 0xa5, and passes the decoded contents to dimmer objects and to a log through the application
 * interface. A background thread polls a non-blocking channel, places each datagram in one shared
 * little-endian buffer and calls parseRx. parseRx walks an 11-byte header and dispatches on the
 * packet type to parseLog, parseStatus or an acknowledgement handler. parseStatus reads a fixed
 * block of dimmer readings, then tagged parameter blocks until it meets an unknown tag. Set the
 * port and the application interface before calling init, which opens the channel and starts the
 * thread; a packet that runs short or carries bad lengths is dropped with a message.
 */
package sk.welrilio.baca.srs.dimmercontroler.reader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;

import sk.welrilio.baca.srs.dimmercontroler.common.AppInterface;
import sk.welrilio.baca.srs.dimmercontroler.common.Dimmer;
import sk.welrilio.baca.srs.dimmercontroler.common.DimmerChannel;

/**
 * Runs as its own thread; every parsing field below is touched only by that thread after init has
 * returned.
 */
public class UdpRead extends Thread {

    /**
     * Packet type codes compared against the first header byte after the start byte.
     */
    private static final int STATUS_PACKET = 0;
    private static final int LOG_PACKET = 1;
    private static final int ACK_PACKET = 2;

    private AppInterface appInterface = null;
    private int listenPort = 6666;
    private DatagramChannel ch;
    /**
     * Receive buffer shared by run and the parsers; a datagram longer than 5000 bytes is cut short
     * by DatagramChannel.receive, which discards the excess.
     */
    private ByteBuffer dst = ByteBuffer.allocate(5000);
    /**
     * Number of bytes in the current datagram; parsers compare the buffer position against it
     * before every field.
     */
    private int len;
    /**
     * Sender of the current datagram, stored on the dimmer by parseStatus.
     */
    private SocketAddress add;
    /**
     * Last byte scanned while searching for a frame start; 0xa5 means a header is being read.
     */
    private int sof = 0;
    /**
     * Header stage, matching the DATA_TYPE to HEAD_CRC indexes; any higher value means the payload
     * is next.
     */
    private int counter = 0;
    private int dataType = -1;

    private int serialNo = 0;
    private int dataSize = 0;
    private int headCrc = 0;

    /**
     * Order of header fields after the start byte; counter steps through them one by one.
     */
    private final int DATA_TYPE = 0;
    private final int ENCRYPTION = 1;
    private final int SERIAL_NO = 2;
    private final int DATA_SIZE = 3;
    private final int HEAD_CRC = 4;

    /**
     * Tag bytes that select a block inside a status payload, plus sub-tags for scene blocks.
     */
    public static final byte ParamChannelNames = 0x4E;
    public static final byte ParamManualValues = 0x4D;
    public static final byte ParamChannelModes = 0x44;
    public static final byte ParamChannelCurves = 0x43;
    public static final byte ParamChannelPreheat = 0x50;
    public static final byte ParamChannelValues = 0x56;
    public static final byte ParamChannelAValues = 0x58;
    public static final byte ParamChannelAddress = 'x';
    public static final byte ParamEthernetSetup = 0x45;
    public static final byte ParamArtnetSetup = 0x41;
    public static final byte ParamSceneSetup = 0x53;
    public static final byte SubParamSceneSetup = 0x73;
    public static final byte SubParamSceneData = 0x64;
    public static final byte SubParamSceneTarget = 0x74;
    public static final byte ParamVer = 0x57;
    public static final byte ParamACN = 0x55;
    public static final byte ParamLimit = 0x4C;
    public static final byte ParamUserCurve = 0x52;
    public static final byte ParamIDs = 0x49;
    public static final byte ParamNetCfg = 0x47;
    public static final byte ParamDEVICE = 0x5A;


    public void setAppInterface(AppInterface appInterface) {
        this.appInterface = appInterface;
    }

    /**
     * Handles a datagram that holds zero or more frames, each laid out as 0xa5, type, one ignored
     * byte, 4-byte serial, 2-byte payload size, 2-byte header CRC, then the payload. Bytes before
     * a start byte are skipped one at a time. If a field needs more bytes than remain, the rest is
     * compacted and this datagram is done.
     */
    private void parseRx() {
        sof = 0;
        while (dst.position() < len) {
            // The mask is needed because dst.get() sign-extends, so 0xa5 arrives as -91.
            if ((sof & 0xff) != 0xa5) {
                sof = dst.get();
                // Reset on each scanned byte so a new frame always begins at the DATA_TYPE stage.
                counter = 0;
                continue;
            }

            switch (counter) {
                case DATA_TYPE:
                    if ((len - dst.position()) < 1) {
                        dst.compact(); //next read
                        return;
                    }
                    dataType = dst.get();
                    counter++;
                    break;
                case ENCRYPTION:
                    if ((len - dst.position()) < 1) {
                        dst.compact(); //next read
                        return;
                    }
                    dst.get();
                    counter++;
                    break;
                case SERIAL_NO:
                    if ((len - dst.position()) < 4) {
                        dst.compact(); //next read
                        return;
                    }
                    serialNo = dst.getInt();
                    counter++;
                    break;
                case DATA_SIZE:
                    if ((len - dst.position()) < 2) {
                        dst.compact(); //next read
                        return;
                    }
                    // getShort is signed, so a size of 0x8000 or more comes out negative here.
                    dataSize = dst.getShort();
                    counter++;
                    break;
                case HEAD_CRC:
                    if ((len - dst.position()) < 2) {
                        dst.compact(); //next read
                        return;
                    }
                    headCrc = dst.getShort();
                    counter++;
                    break;
                default:
                    // For status packets this only checks that dataSize bytes are present;
                    // parseStatus then reads by its own layout rather than by dataSize.
                    if ((len - dst.position()) < dataSize) {
                        dst.compact(); //next read
                        return;
                    }

                    if (dataType == LOG_PACKET) {
                        // Log payload is text followed by a 2-byte CRC, e.g. dataSize 12 gives 10
                        // bytes of text; a dataSize below 2 makes this allocation throw, and run
                        // drops the packet.
                        byte[] tmp = new byte[dataSize - 2];
                        dst.get(tmp);
                        dst.getShort();  //crc
                        parseLog(tmp);
                    } else if (dataType == STATUS_PACKET) {
                        parseStatus();
                    } else if (dataType == ACK_PACKET) {
                        // Acknowledgement payload: '.', a length byte, and when that length is 1 a
                        // single ack byte for the dimmer found by serial number.
                        if (dst.get() == '.') {
                            byte size = dst.get();
                            if (size == 0x01) {
                                Dimmer dimmer = appInterface.findNode(serialNo);
                                if (dimmer != null) {
                                    dimmer.setAck(dst.get());
                                }
                            }
                        }
                    }
                    // Forces the scan to look for a fresh 0xa5 before the next frame in the same
                    // datagram.
                    sof = 0x00;
            }
        }
    }

    /**
     * Reads from the current buffer position: group and name bytes of fixed length, channel count,
     * type number, then readings in little-endian order. Afterwards tagged blocks follow until an
     * unknown tag, then a 2-byte trailer. Per-channel blocks use getDdpChannels as their length,
     * so the channel count read here decides how many bytes each block takes.
     */
    private void parseStatus() {
        byte[] ddpGrp = new byte[Dimmer.LenGroup];
        byte[] ddpName = new byte[Dimmer.LenName];
        int ddpChannels;
        int ddpType;

        dst.get(ddpGrp);
        dst.get(ddpName);

        ddpChannels = (dst.get() & 0xff);
        ddpType = (dst.getShort() & 0xffff);

        Dimmer dimmer = appInterface.getDimmer(serialNo);
        // On a missing dimmer the rest of the payload is left unread, and parseRx resumes its 0xa5
        // scan from this position.
        if (dimmer == null) {
            System.err.println("Dimmer fail");
            return;
        }
        dimmer.setSocketAddress(add);
        dimmer.setGroup(ddpGrp);
        dimmer.setName(ddpName);
        dimmer.setDdpChannels(ddpChannels);
        dimmer.setDdpTypeNo(ddpType);
        // Fixed block after the type: three 2-byte voltages, 1-byte frequency, 2-byte temperature,
        // four 1-byte status values, three 2-byte start addresses and an 8-byte uptime, 31 bytes
        // in all.
        dimmer.setPhasesVoltage(    // first 3 fix values
                Dimmer.FIRST, dst.getShort() & 0xffff);
        dimmer.setPhasesVoltage(Dimmer.SECOND, dst.getShort() & 0xffff);
        dimmer.setPhasesVoltage(Dimmer.THIRD, dst.getShort() & 0xffff);
        dimmer.setFrequency(dst.get() & 0xff);
        dimmer.setTemperature(dst.getShort() & 0xffff);
        dimmer.setWdmxSignalStatus(dst.get() & 0xff);
        dimmer.setDmx0Status(dst.get() & 0xff);
        dimmer.setDmx1Status(dst.get() & 0xff);
        dimmer.setDmxArtStatus(dst.get() & 0xff);
        dimmer.setDmx0StartAddress(dst.getShort() & 0xffff);
        dimmer.setDmx1StartAddress(dst.getShort() & 0xffff);
        dimmer.setDmxArtnetStartAddress(dst.getShort() & 0xffff);
        dimmer.setUpTime(dst.getLong());
        // Channels are numbered from 1, so index 0 gets channel number 1.
        for (int i = 0; i < dimmer.getDdpChannels(); i++) {
            dimmer.getChannel(i).setChannelNo(i + 1);
        }

        boolean exit = false;
        while (!exit) {
            // Tags are all below 0x80, so the sign extension of get() does not affect the
            // comparison.
            int param = dst.get();
            switch (param) {
                case ParamChannelNames:
                    byte[] name = new byte[DimmerChannel.CHANNEL_NAMELEN];
                    for (int i = 0; i < dimmer.getDdpChannels(); i++) {
                        dst.get(name);
                        dimmer.getChannel(i).setName(name);
                    }
                    break;

                case ParamChannelModes:
                    for (int i = 0; i < dimmer.getDdpChannels(); i++) {
                        dimmer.getChannel(i).setMode(dst.get() & 0xff);
                    }
                    break;

                case ParamChannelCurves:
                    for (int i = 0; i < dimmer.getDdpChannels(); i++) {
                        dimmer.getChannel(i).setCurve(dst.get() & 0xff);
                    }
                    break;

                case ParamChannelValues:
                    for (int i = 0; i < dimmer.getDdpChannels(); i++) {
                        dimmer.getChannel(i).setValue(dst.get() & 0xff);
                    }
                    break;

                case ParamManualValues:
                    for (int i = 0; i < dimmer.getDdpChannels(); i++) {
                        dimmer.getChannel(i).setManual(dst.get() & 0xff);
                    }
                    break;

                // A source byte '0', '1' or '2' picks which address set follows, two bytes per
                // channel; any other source reads nothing further, and the next byte is taken as a
                // tag.
                case ParamChannelAddress:
                    byte src = dst.get();
                    if (src == '0') {
                        for (int i = 0; i < dimmer.getDdpChannels(); i++) {
                            dimmer.getChannel(i).setDmx0Address(dst.getShort() & 0xffff);
                        }
                    } else if (src == '1') {
                        for (int i = 0; i < dimmer.getDdpChannels(); i++) {
                            dimmer.getChannel(i).setDmx1Address(dst.getShort() & 0xffff);
                        }
                    } else if (src == '2') {
                        for (int i = 0; i < dimmer.getDdpChannels(); i++) {
                            dimmer.getChannel(i).setArtnetAddress(dst.getShort() & 0xffff);
                        }
                    }
                    break;

                // Same source selection as the address block, with '3' added, but one byte per
                // channel.
                case ParamChannelAValues:
                    src = dst.get();
                    if (src == '0') {
                        for (int i = 0; i < dimmer.getDdpChannels(); i++) {
                            dimmer.getChannel(i).setDmx0Value(dst.get() & 0xff);
                        }
                    } else if (src == '1') {
                        for (int i = 0; i < dimmer.getDdpChannels(); i++) {
                            dimmer.getChannel(i).setDmx1Value(dst.get() & 0xff);
                        }
                    } else if (src == '2') {
                        for (int i = 0; i < dimmer.getDdpChannels(); i++) {
                            dimmer.getChannel(i).setArtnetValue(dst.get() & 0xff);
                        }
                    } else if (src == '3') {
                        for (int i = 0; i < dimmer.getDdpChannels(); i++) {
                            dimmer.getChannel(i).setSwitchValue(dst.get() & 0xff);
                        }
                    }
                    break;

                case ParamChannelPreheat:
                    for (int i = 0; i < dimmer.getDdpChannels(); i++) {
                        dimmer.getChannel(i).setPreheat(dst.get() & 0xff);
                    }
                    break;

                case ParamVer: {
                    // A length byte of 0x80 or more is negative as a signed byte, so this
                    // allocation throws and run drops the packet.
                    byte l = dst.get();
                    byte[] b = new byte[l];
                    dst.get(b);
                    if (l == 2) {
                        dimmer.setVerFw(b[0], b[1]);
                    } else if (l > 2) {
                        // Walks records whose first byte has a type in the high nibble and a
                        // length in the low nibble. For b = {0x02, a, b, 0x14, w, x, y, z}: at i=0
                        // type 0 length 2 sets firmware (a, b); i becomes 3, where type 0x10
                        // length 4 sets bmp (w | x<<8, y | z<<8); then i reaches 8 and the loop
                        // ends.
                        for (int i = 0; i < l; i++) {
                            int l1 = (b[i] & 0xf);
                            int t = b[i] & 0xf0;
                            if (t == 0 && l1 == 2) {
                                dimmer.setVerFw(b[i + 1], b[i + 2]);
                            }
                            if (t == 0x10 && l1 == 4) {
                                dimmer.setVerBmp(b[i + 1] & 0xff | ((b[i + 2] << 8) & 0xff00),
                                        b[i + 3] & 0xff | ((b[i + 4] << 8) & 0xff00));
                            }
                            if (t == 0x20 && l1 == 2) {
                                dimmer.setVerSwitch(b[i + 1], b[i + 2]);
                            }
                            // Skips the record data; the loop's own increment then steps over the
                            // record's type byte.
                            i += l1;
                        }
                    }
                }
                break;

                case ParamACN:
                    int l = dst.get();
                    byte[] b = new byte[l];
                    dst.get(b);
                    if (l == 2) {
                        // Two bytes read little-endian, e.g. {0x01, 0x02} gives 0x0201 = 513.
                        long univ = ((b[0] & 0xff)) | ((b[1] << 8) & 0xff00);
                        dimmer.setSAcnUniverse(univ);
                    }
                    break;

                case ParamNetCfg:
                    l = dst.get();
                    b = new byte[l];
                    dst.get(b);
                    // Only the first byte of the block is used; an empty block throws on b[0] and
                    // the packet is dropped.
                    dimmer.setNetSrc(b[0]);
                    break;

                case ParamIDs:
                    l = dst.get();
                    b = new byte[l];
                    dst.get(b);
                    // Records are a letter then data: 'M' and 'R' take 6 bytes, 'S' takes 5. An
                    // unknown letter ends this inner loop only, and the bytes already read into b
                    // are skipped either way.
                    for (int i = 0; i < l; i++) {
                        if (b[i] == 'M') {
                            byte[] m = new byte[6];
                            for (int j = 0; j < 6; j++) {
                                m[j] = b[j + i + 1];
                            }
                            dimmer.setMac(m);
                            i += 6;
                        } else if (b[i] == 'R') {
                            byte[] m = new byte[6];
                            for (int j = 0; j < 6; j++) {
                                m[j] = b[j + i + 1];
                            }
                            dimmer.setRdmId(m);
                            i += 6;
                        } else if (b[i] == 'S') {
                            byte[] m = new byte[5];
                            for (int j = 0; j < 5; j++) {
                                m[j] = b[j + i + 1];
                            }
                            dimmer.setSn(m);
                            i += 5;
                        } else {
                            break;
                        }
                    }
                    break;

                case ParamLimit:
                    l = dst.get();
                    b = new byte[l];
                    dst.get(b);
                    // Limits are applied only when the block holds exactly one byte per channel;
                    // otherwise they are read past and ignored.
                    if (l == dimmer.getDdpChannels()) {
                        for (int i = 0; i < dimmer.getDdpChannels(); i++) {
                            dimmer.getChannel(i).setLimit(b[i] & 0xff);
                        }
                    }
                    break;

                case ParamUserCurve:
                    // A length of 0xff means the real length follows as 2 bytes, which lets a
                    // block exceed 254 bytes.
                    l = dst.get() & 0xff;
                    if (l == 0xff) {
                        l = dst.getShort() & 0xffff;
                    }

                    if (l > 1) {
                        // The first byte picks the curve and is taken off the length. For example,
                        // length 0xff, then 513, then c leaves 512 bytes, read as 256 16-bit
                        // entries; a remaining length of exactly 256 is read as 256 single-byte
                        // entries instead.
                        int c = dst.get() & 0xff;
                        l--;
                        int[] curve = new int[256];
                        if (l == 256) {
                            for (int i = 0; i < l; i++) {
                                curve[i] = dst.get() & 0xff;
                            }
                        } else {
                            for (int i = 0; i < l / 2; i++) {
                                curve[i] = dst.getShort() & 0xffff;
                            }
                        }

                        dimmer.setUserCurveData(c, curve);
                    }
                    break;

                case ParamArtnetSetup:
                    // Universe byte followed by two name fields whose fixed lengths come from
                    // Dimmer.
                    byte univ = dst.get();
                    byte[] sName = new byte[Dimmer.LenArtnetSName];
                    byte[] lName = new byte[Dimmer.LenArtnetLName];
                    dst.get(sName);
                    dst.get(lName);

                    dimmer.setArtNetSetup(univ, sName, lName);
                    break;

                case ParamEthernetSetup:
                    // Three 4-byte values passed to setNetworkSetup in the order received.
                    byte[] ip = new byte[4];
                    byte[] nm = new byte[4];
                    byte[] gw = new byte[4];
                    dst.get(ip);
                    dst.get(nm);
                    dst.get(gw);
                    dimmer.setNetworkSetup(ip, nm, gw);
                    break;

                case ParamSceneSetup:
                    // Sub-tags 's' and 't' are above 16, so at most one of the three branches
                    // reads data; any other sub-tag reads nothing more.
                    byte subParam = dst.get();
                    if (subParam == SubParamSceneSetup) {
                        short sceneLatchUs = dst.getShort();
                        short sceneFlash = dst.getShort();
                        byte iiSceneSteps = dst.get();
                        dimmer.setSceneMode(sceneLatchUs, sceneFlash, iiSceneSteps);
                    }
                    if (subParam == SubParamSceneTarget) {
                        byte iiStart = dst.get();
                        short cnt = dst.getShort();

                        // Scene values take one byte per channel, whatever cnt says.
                        byte[] values = new byte[dimmer.getDdpChannels()];
                        dst.get(values);
                        dimmer.setSceneTarget(iiStart, cnt, values);

                    }
                    if (subParam > 0 && subParam < 17) {
                        short cnt = dst.getShort();
                        byte[] values = new byte[dimmer.getDdpChannels()];
                        dst.get(values);
                        dimmer.setSceneValues(subParam, cnt, values);

                    }

                    break;

                default:
                    // An unknown tag ends the block list; that tag byte is already consumed.
                    exit = true;
                    break;

            }
        }
        // Reads past the 2-byte trailer so the buffer position sits at the end of this payload
        // before parseRx continues.
        dst.getShort();


        // Both updates run only after every block is stored, so listeners see a complete status.
        dimmer.update();
        appInterface.update();
    }

    private void parseLog(byte[] tmp) {
        // Decodes with the platform default charset.
        appInterface.addLog(new String(tmp));
    }

    private boolean started = false;

    /**
     * Alternates between two actions: with no channel it opens, binds and sets started; with a
     * channel it closes it and leaves started false. If binding fails, the open channel stays, so
     * run's next call closes it and the call after that opens again, with a 1-second pause after
     * each failure.
     */
    private void initStart() {
        try {
            // Set here because the buffer's byte order defaults to big-endian, and every
            // multi-byte field is little-endian.
            dst.order(ByteOrder.LITTLE_ENDIAN);
            if (ch == null) {
                ch = DatagramChannel.open();
                ch.configureBlocking(false);
                ch.socket().bind(new InetSocketAddress(listenPort));
                System.out.println("UDP Reader started... UDP=" + listenPort);
                started = true;
            } else {
                ch.disconnect();
                ch.close();
                ch = null;
            }
        } catch (IOException e) {
            System.err.println("Cannot init UDP reader UDP=" + listenPort);
            started = false;
            try {
                Thread.sleep(1000);
            } catch (Exception e1) {
            }
        }

        System.out.println("UdpReader init end.");
    }

    @Override
    public void run() {
        try {
            // Loops forever, reopening the channel whenever started is false and polling for
            // datagrams otherwise. Only parse errors are caught inside the loop; any other
            // exception ends the thread.
            sleep(1000); // sleep 1 sec startup
        } catch (Exception e) {
        }

        try {
            while (true) {
                if (!started) {
                    initStart();
                    continue;
                }
                // clear resets position and limit so receive can fill the whole buffer again;
                // rewind adds nothing after clear.
                dst.clear();
                dst.rewind();
                add = ch.receive(dst);
                // A non-blocking receive returns null when no datagram is waiting, so the 1 ms
                // sleep stops the loop from spinning.
                if (add == null) {
                    sleep(1);
                    continue;
                }
                // Position after receive is the datagram length; flip then makes the bytes
                // readable from index 0.
                len = dst.position();
                dst.flip();

                try {
                    parseRx();
                } catch (BufferUnderflowException | IndexOutOfBoundsException | NegativeArraySizeException e) {
                    System.err.println("Malformed UDP packet from " + add + " dropped: " + e);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("UdpRead closed.");
    }

    /**
     * Opens the channel on the caller's thread first, so the bind attempt and its message happen
     * before the thread starts.
     */
    public void init() throws IOException {
        initStart();
        super.start();
    }

    /**
     * Takes effect at the next channel open, so call it before init.
     */
    public void setListenPort(int listenPort) {
        this.listenPort = listenPort;
    }
}
