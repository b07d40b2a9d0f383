/*
 * Holds the state of one networked dimmer (firmware and module versions, identity bytes, network,
 * Art-Net and sACN settings, DMX input status, scenes and user curves) and serves its channels to
 * Swing as a table model, one row per channel. Received data is pushed in through the setters, and
 * the send methods build little-endian messages that start with the device type and a command
 * byte, then write them through a UDP channel opened lazily to socketAddress. When serialNm is
 * zero, several send methods store the values locally instead, and the rest do nothing. The change
 * flags are cleared when read, and drive UI refresh. Before each send the acknowledgement byte is
 * cleared; setAck fills it in and isAckReceived checks it, while resetTimer and isTimeout count
 * polling ticks toward a device timeout.
 */
package sk.welrilio.baca.srs.dimmercontroler.common;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.table.AbstractTableModel;

/**
 * Data models of single dimmer
 *
 */
public class Dimmer extends AbstractTableModel {

    private static final long serialVersionUID = 2139600980948532727L;

    /**
     * Number of isTimeout calls allowed after resetTimer before the device counts as timed out.
     */
    private static final int DeviceTimer = 30;

    /**
     * Public timing constants for callers that poll isAckReceived; this class does not use them
     * itself.
     */
    public static final int RespTimeout = 200;
    public static final int RespSleep = 10;

    /**
     * Upper bound on channels per device; it sizes the per-scene value rows and the active scene
     * target, so ddpChannels must not exceed it.
     */
    public final static int MaxChannels = 24;

    public final static int PHASES = 3;
    public final static int FIRST = 0;
    public final static int SECOND = 1;
    public final static int THIRD = 2;

    public final static int LenGroup = 16;
    public final static int LenName = 16;

    public final static int LenArtnetSName = 18;
    public final static int LenArtnetLName = 64;

    public final static int ScenesCount = 16;

    public final static int Dmx_Status_OK = 0;
    public final static int Dmx_Status_NC = 1;
    public final static int Dmx_Status_FA = 2;
    public final static int Dmx_Status_RDM = 3;
    public final static int Dmx_Status_HLC = 4;

    /**
     * Index matches the Dmx_Status_* constants; the final "xxx" entry is what getDmxStatusText
     * returns for any out-of-range status.
     */
    private static final String DmxStatusText[] = {"OK", "NC", "Fail", "RDM", "HLC", "xxx"};

    private boolean edit = false;

    private int devTimer; // device communication timeout

    private byte ack; // responding to Tx

    public final static String protocols[] = {"Autodetect", "Art-Net", "sACN"};

    //fw, bitmaps
    private Integer verFwMajor = 0;
    private Integer verFwMinor = 0;
    private Integer verBmpMajor = 0;
    private Integer verBmpMinor = 0;

    //switch module
    private Integer verSwitchMajor = 0;
    private Integer verSwitchMinor = 0;

    /**
     * Fixed-size identity buffers; the setters copy into them only when the given array has the
     * expected length, and an all-zero buffer is treated as not yet known by the info getters.
     */
    private byte[] MAC = new byte[6];
    private byte[] RDM_ID = new byte[6];
    private byte[] SN = new byte[5];

    /**
     * Zero means no real device is attached, so the send methods either store values locally or
     * skip sending.
     */
    private int serialNm; // serial number - one way to identify

    private byte ddpGroup[];
    private byte ddpName[];
    private String ddpGroupStr;
    private String ddpNameStr;
    /**
     * Set when a setter changes bytes, and cleared by the matching isUpdated method, so each
     * change is reported once.
     */
    private boolean updatedGroup = false;
    private boolean updatedName = false;

    private long upTime;

    private int ddpChannels;
    private int ddpTypeNo;

    private int phasesVoltage[];

    private int dmx0Status;
    private int dmx1Status;
    private int dmxArtStatus; //artnet
    private int dmx0StartAddress;
    private int dmx1StartAddress;
    private int dmxArtnetStartAddress;

    private int frequency;
    private int temperature;
    private int wdmxSignalStatus;

    private byte status; // connected modules and side
    private byte ip[] = new byte[4];
    private byte nm[] = new byte[4];
    private byte gw[] = new byte[4];

    private byte universe;

    private byte shortName[] = new byte[LenArtnetSName];
    private byte longName[] = new byte[LenArtnetLName];
    private String sNameStr;
    private String lNameStr;

    private long sAcnUniv = 0;

    private byte netSrc = -1; // default

    private short sceneLatch; //latch na scenu
    private short sceneFlash; //flash na scenu

    private byte sceneMode;
    //bits 0-5: speed
    //bits 6-7: mode

    private short[] sceneChannels = new short[ScenesCount]; // saved channels
    /**
     * One row of MaxChannels values per scene; only the first ddpChannels entries of a row are
     * written.
     */
    private byte sceneValues[][] = new byte[ScenesCount][MaxChannels]; //saved values
    private byte sceneActiveLatch;
    private short sceneActiveFlash;
    private byte[] sceneActiveTarget = new byte[MaxChannels];

    /**
     * Slot i holds i + 1 once scene i + 1 has been stored, and -1 while it is empty; the scene
     * getters use this to tell stored scenes from empty ones.
     */
    private int[] loadedSceneNumbers = new int[ScenesCount];
    private DefaultComboBoxModel<String> loadedScenes;

    /**
     * Keyed by zero-based channel index; null until addChannel or getChannel(int) first creates
     * it.
     */
    private Map<Integer, DimmerChannel> channels = null;

    /**
     * Opens the UDP channel on first use and connects it to socketAddress. On later calls it
     * reopens a closed channel, for example one closed by setSocketAddress, and reconnects one
     * that is not connected. Every failure is printed and returns null instead of throwing.
     */
    private DatagramChannel getChannel() {
        if (channel == null) {
            try {
                channel = DatagramChannel.open();
                channel.connect(socketAddress);
            } catch (Exception ex) {
                System.err.println("ERR:\n DatagramChannel getChannel()\n" + ex + "\n\n");
                return null;
            }
        } else {
            // setSocketAddress closes the channel without clearing the field, so a closed channel
            // here means it must be reopened to the new address.
            if (!channel.isOpen()) {
                try {
                    channel = DatagramChannel.open();
                    channel.connect(socketAddress);
                } catch (Exception ex) {
                    System.err.println("ERR:\n DEVICE " + toString() + " cannot open socket.\n" + ex + "\n\n");
                    return null;
                }
            }
            if (!channel.isConnected()) {
                try {
                    channel.connect(socketAddress);
                } catch (Exception ex) {
                    System.err.println("ERR:\n DEVICE " + toString() + " cannot open socket.\n" + ex + "\n\n");
                    return null;
                }
            }
        }
        return channel;
    }

    /**
     * Prints the summary and then each channel in index order; every index below ddpChannels must
     * already exist in the map.
     */
    public void debug() {
        System.out.println(("channels: " + ddpChannels
                + "\ttype: " + ddpTypeNo
                + "\tvoltage: " + phasesVoltage[0] + "V, " + phasesVoltage[1] + "V, " + phasesVoltage[2] + "V "
                + "\tdmx0 status: " + dmx0Status
                + "\tdmx1 status: " + dmx1Status
                + "\ttemperature: " + temperature
                + "\twdmx signal: " + wdmxSignalStatus));
        for (int i = 0; i < ddpChannels; i++) {
            if (channels != null) {
                channels.get(i).debug();
            }
        }
    }

    /**
     * Starts every DMX input at "not connected" with start address 1, and marks all scene slots
     * empty.
     */
    public Dimmer() {
        phasesVoltage = new int[PHASES];
        ddpGroup = new byte[LenGroup];
        ddpName = new byte[LenName];

        for (int i = 0; i < LenGroup; i++) {
            ddpGroup[i] = 0;
        }
        for (int i = 0; i < LenName; i++) {
            ddpName[i] = 0;
        }
        for (int i = 0; i < ScenesCount; i++) {
            loadedSceneNumbers[i] = -1;
        }

        dmx0Status = Dmx_Status_NC;
        dmx1Status = Dmx_Status_NC;
        dmxArtStatus = Dmx_Status_NC;
        dmx0StartAddress = 1;
        dmx1StartAddress = 1;
        dmxArtnetStartAddress = 1;
    }

    public String[] getCURVES_SHORT() {
        // The available curve names depend on the firmware version, so the lookup is delegated
        // with the current major and minor numbers.
        return DimmerChannel.getCurvesShort(verFwMajor, verFwMinor);
    }

    public String[] getCURVES() {
        return DimmerChannel.getCurves(verFwMajor, verFwMinor);
    }

    public void setVerFw(int major, int minor) {
        verFwMajor = major;
        verFwMinor = minor;
    }

    public int getVerFw_major() {
        return verFwMajor;
    }

    public int getVerFw_minor() {
        return verFwMinor;
    }

    public void setVerBmp(int major, int minor) {
        verBmpMajor = major;
        verBmpMinor = minor;
    }

    public void setVerSwitch(int major, int minor) {
        verSwitchMajor = major;
        verSwitchMinor = minor;
    }

    public int getSwitchVerFw_major() {
        return verSwitchMajor;
    }

    public int getSwitchVerFw_minor() {
        return verSwitchMinor;
    }

    public void setSn(byte[] sn) {
        if (sn.length == SN.length) {
            for (int i = 0; i < SN.length; i++) {
                SN[i] = sn[i];
            }
        }
    }

    public void setMac(byte[] mac) {
        if (mac.length == MAC.length) {
            for (int i = 0; i < MAC.length; i++) {
                MAC[i] = mac[i];
            }
        }
    }

    public void setRdmId(byte[] id) {
        // Copies the six ID bytes only when the given array has exactly six bytes, and otherwise
        // ignores the call.
        if (id.length == MAC.length) {
            for (int i = 0; i < RDM_ID.length; i++) {
                RDM_ID[i] = id[i];
            }
        }
    }

    /**
     * Returns "major.minor." with a trailing dot, for example "3.4." for firmware 3.4, or an empty
     * string while the major version is still 0.
     */
    public String getInfoVerFw() {
        String str = "";
        if (verFwMajor > 0) {
            str += String.format("%d.%d.", verFwMajor, verFwMinor);
        }
        return str;
    }

    public String getInfoVerBmp() {
        String str = "";
        if (verBmpMajor > 0) {
            str += String.format("%d.%d.", verBmpMajor, verBmpMinor);
        }
        return str;
    }

    public String getInfoVerSwitch() {
        String str = "";
        if (verSwitchMajor > 0) {
            str += String.format("%d.%d.", verSwitchMajor, verSwitchMinor);
        }
        return str;
    }

    /**
     * The serial bytes print as hex with no separators and are shown when any byte is nonzero; the
     * first byte takes at least one digit and the others always two.
     */
    public String getInfoSn() {
        String str = "";
        if (SN[0] != 0x00 || SN[1] != 0x00 || SN[2] != 0x00 || SN[3] != 0x00 || SN[4] != 0x00) {
            str += String.format("%1X%02X%02X%02X%02X", SN[0], SN[1], SN[2], SN[3], SN[4]);
        }
        return str;
    }

    public String getInfoMAC() {
        String str = "";
        if (MAC[0] != 0x00 && MAC[1] != 0x00 && MAC[2] != 0x00 && MAC[3] != 0x00 && MAC[4] != 0x00 && MAC[5] != 0x00) {
            str += String.format("%02X:%02X:%02X:%02X:%02X:%02X", MAC[0], MAC[1], MAC[2], MAC[3], MAC[4], MAC[5]);
        }
        return str;
    }

    public String getInfoRdm() {
        String str = "";
        if (RDM_ID[0] != 0x00 && RDM_ID[1] != 0x00 && RDM_ID[2] != 0x00 && RDM_ID[3] != 0x00 && RDM_ID[4] != 0x00 && RDM_ID[5] != 0x00) {
            str += String.format("%02X%02X%02X%02X%02X%02X", RDM_ID[0], RDM_ID[1], RDM_ID[2], RDM_ID[3], RDM_ID[4], RDM_ID[5]);
        }
        return str;
    }

    /**
     * Builds an HTML label, so it can be shown in a multi-line Swing component; each known item is
     * followed by a blank line, and unknown items are left out.
     */
    public String getVerFw() {
        String str = "<HTML>";
        if (verFwMajor > 0) {
            str += String.format("Firmware ver. %d.%d.<br><br>", verFwMajor, verFwMinor);
        }
        if (SN[0] != 0x00) {
            str += String.format("Serial nm. %s<br><br>", getSerialNm());
        }
        if (verBmpMajor > 0) {
            str += String.format("Bitmaps ver. %d.%d.<br><br>", verBmpMajor, verBmpMinor);
        }
        if (verSwitchMajor > 0) {
            str += String.format("Switch module ver. %d.%d.<br><br>", verSwitchMajor, verSwitchMinor);
        }
        if (MAC[0] != 0x00 && MAC[1] != 0x00 && MAC[2] != 0x00 && MAC[3] != 0x00 && MAC[4] != 0x00 && MAC[5] != 0x00) {
            str += String.format("MAC: %02X:%02X:%02X:%02X:%02X:%02X<br><br>", MAC[0], MAC[1], MAC[2], MAC[3], MAC[4], MAC[5]);
        }
        if (RDM_ID[0] != 0x00 && RDM_ID[1] != 0x00 && RDM_ID[2] != 0x00 && RDM_ID[3] != 0x00 && RDM_ID[4] != 0x00 && RDM_ID[5] != 0x00) {
            str += String.format("RDM ID: %02X:%02X:%02X:%02X:%02X:%02X<br><br>", RDM_ID[0], RDM_ID[1], RDM_ID[2], RDM_ID[3], RDM_ID[4], RDM_ID[5]);
        }
        return str + "</HTML>";
    }

    public void setSerialNm(int sn) {
        serialNm = sn;
    }

    public int getSerialNm() {
        return serialNm;
    }

    public void setUpTime(long up) {
        upTime = up;
    }

    /**
     * Treats upTime as milliseconds. Minutes are zero-padded only after an hour part, and seconds
     * are always padded: 3723000 gives sec 3723, min 62 and hod 1, so the text is "1h 02m 03s",
     * while 5000 gives "05s".
     */
    public String getUpTimeStr() {

        String str = "";
        long sec = upTime / 1000;
        long min = sec / 60;
        long hod = min / 60;

        if (hod > 0) {
            str += hod + "h ";
        }
        if (min > 0 || hod > 0) {
            if (hod > 0 && min % 60 < 10) {
                str += "0";
            }
            str += min % 60 + "m ";
        }
        if (sec % 60 < 10) {
            str += "0";
        }
        str += (sec % 60) + "s";


        return str;
    }

    public int getDdpChannels() {
        return ddpChannels;
    }

    /**
     * Statuses at or above the table length map to "xxx"; the status must not be negative, because
     * it is used as an array index.
     */
    private String getDmxStatusText(int st) {
        if (st >= DmxStatusText.length) {
            st = DmxStatusText.length - 1;
        }
        return DmxStatusText[st];
    }

    public String getDmx0StatusText() {
        return getDmxStatusText(getDmx0Status());
    }

    public String getDmx1StatusText() {
        return getDmxStatusText(getDmx1Status());
    }

    public String getDmxArtStatusText() {
        return getDmxStatusText(getDmxArtStatus());
    }

    /**
     * Sends nothing when serialNm is zero. Errors are printed, not thrown, so callers find out
     * about a failed send only through a missing acknowledgement.
     */
    private void sendData(ByteBuffer data) {
        if (serialNm != 0) {
            try {
                // Clearing first makes isAckReceived reflect only a reply to this message, not an
                // earlier one.
                clearAck();

                getChannel();
                if (channel != null) {
                    channel.socket().setBroadcast(true);

                    // Writing a duplicate leaves the caller's buffer position unchanged; the write
                    // sends from position to limit, which is the whole allocated buffer.
                    channel.write(data.duplicate());
                    System.out.println("Send to dimmer: " + socketAddress.toString() + " / " + channel.socket().getLocalSocketAddress());
                } else {
                    System.out.println("Channel == null");
                }
            } catch (Exception e) {
                System.err.println("\nERR:\n Send error:\n" + e + "\n\nsocket=" + socketAddress.toString());
            }
        }
    }

    public void sendStatus() {
        // Without a device, the channel settings are written back through getChannel(int) instead
        // of being sent; the map must hold an entry for every index below ddpChannels.
        if (serialNm == 0) {
            for (int i = 0; i < ddpChannels; i++) {
                //send channel names
                byte[] name = new byte[DimmerChannel.CHANNEL_NAMELEN];
                byte[] name1 = channels.get(i).getName().getBytes();

                for (int j = 0; j < name.length; j++) {
                    if (j < name1.length) {
                        name[j] = name1[j];
                    } else {
                        name[j] = 0x00;
                    }
                }
                // Forcing byte 9 to zero caps each name at nine characters, whatever the string's
                // length.
                name[9] = 0;

                getChannel(i).setName(name);
                getChannel(i).setPreheat((byte) channels.get(i).getPreheat());
                getChannel(i).setManual((byte) channels.get(i).getManual());
                getChannel(i).setDmx0Address((short) channels.get(i).get0DmxAddress());
                getChannel(i).setDmx1Address((short) channels.get(i).get1DmxAddress());
                getChannel(i).setArtnetAddress((short) channels.get(i).getArtnetAddress());
                getChannel(i).setMode((byte) channels.get(i).getMode());
                getChannel(i).setCurve((byte) channels.get(i).getCurve());
            }
        } else {
            // send data to dimmer

            Packet packet = new Packet();
            packet.setDataType(Packet.DDP_VALUES);

            // The layout is device type (short), command byte, channel count byte, then per
            // channel the name, preheat, manual, three DMX addresses as shorts, mode and curve.
            ByteBuffer x = ByteBuffer.allocate(10 * ddpChannels + 2 + 2 + 10 * ddpChannels); // dta len + vt
            x.order(ByteOrder.LITTLE_ENDIAN);
            x.clear();
            x.rewind();

            // Little-endian, so a type number of 0x0102 goes out as 02 01.
            x.putShort((short) ddpTypeNo);
            x.put((byte) 100);
            // The channel count is sent as one byte, so counts above 255 would wrap.
            x.put((byte) ddpChannels);
            for (int i = 0; i < ddpChannels; i++) {
                //send channel names
                byte[] name = new byte[DimmerChannel.CHANNEL_NAMELEN];
                byte[] name1 = channels.get(i).getName().getBytes();
                for (int j = 0; j < name.length; j++) {
                    if (j < name1.length) {
                        name[j] = name1[j];
                    } else {
                        name[j] = 0x00;
                    }
                }
                // Same nine-character cap as the local branch, so the device and the local copy
                // agree.
                name[9] = 0;
                x.put(name);

                x.put((byte) channels.get(i).getPreheat());
                x.put((byte) channels.get(i).getManual());
                x.putShort((short) channels.get(i).get0DmxAddress());
                x.putShort((short) channels.get(i).get1DmxAddress());
                x.putShort((short) channels.get(i).getArtnetAddress());
                x.put((byte) channels.get(i).getMode());
                x.put((byte) channels.get(i).getCurve());
            }

            // Rewinding sets the position back to 0, so sendData sends from the first byte.
            x.rewind();
            packet.setData(x.array());
            sendData(x);
        }
    }

    /**
     * Fresh little-endian buffer with position 0; each send method fills it with the device type
     * first and then its own fields.
     */
    private ByteBuffer getByteBuffer(int size) {
        ByteBuffer x = ByteBuffer.allocate(size);
        x.order(ByteOrder.LITTLE_ENDIAN);
        x.clear();
        x.rewind();
        return x;
    }

    /**
     * Both arrays are sent whole, one after the other, so their lengths fix the message length.
     */
    public void sendGroupName(byte[] grp, byte[] name) {
        if (serialNm == 0) {
            setGroup(grp);
            setName(name);
        } else {
            // send data to dimmer
            ByteBuffer x = getByteBuffer(2 + 1 + grp.length + name.length);//vt + typ + grp + nam

            x.putShort((short) ddpTypeNo);
            x.put((byte) 110);
            x.put(grp);
            x.put(name);

            x.rewind();

            sendData(x);
        }
    }

    /**
     * Has no local fallback: without a device the call does nothing, and setNetworkSetup is the
     * way to update the stored addresses.
     */
    public void sendNetworkSettings(byte[] ip, byte[] nm, byte[] gw) {
        if (serialNm != 0) {
            // send data to dimmer

            ByteBuffer x = getByteBuffer(2 + 1 + 4 * 3);//vt + typ + ip + nm + gw

            x.putShort((short) ddpTypeNo);
            x.put((byte) 101);
            x.put(ip);
            x.put(nm);
            x.put(gw);
            x.rewind();

            sendData(x);
        }
    }

    /**
     * The caller must pass names of exactly LenArtnetSName and LenArtnetLName bytes. A shorter
     * name leaves zero bytes at the end of the buffer; a longer one overflows the buffer and
     * throws.
     */
    public void sendArtnetSettings(byte universum, byte[] sName, byte[] lName) {
        if (serialNm == 0) {
            setArtNetSetup(universum, sName, lName);
        } else {
            // send data to dimmer
            ByteBuffer x = getByteBuffer(2 + 1 + 1 + LenArtnetSName + LenArtnetLName);//vt + typ + univ + sName + lName

            x.putShort((short) ddpTypeNo);
            x.put((byte) 97);
            x.put(universum);
            x.put(sName);
            x.put(lName);
            x.rewind();

            sendData(x);
        }
    }

    /**
     * A length byte of 2 precedes the universe, which is sent as a little-endian short.
     */
    public void sendAcnSettings(short universum) {
        if (serialNm == 0) {
            setSAcnUniverse(universum);
        } else {
            // send data to dimmer
            ByteBuffer x = getByteBuffer(2 + 1 + 1 + 2);//vt + typ + len + univ

            x.putShort((short) ddpTypeNo);
            x.put((byte) 85);
            x.put((byte) 0x02);
            x.putShort(universum);
            x.rewind();

            sendData(x);
        }
    }

    /**
     * The count is sent as one byte, so an array longer than 127 is sent with a negative count and
     * one longer than 255 wraps around.
     */
    public void sendLimits(byte[] limits) {
        if (serialNm != 0) {
            // send data to dimmer

            ByteBuffer x = getByteBuffer(2 + 2 + limits.length);//vt + typ + len + cha[]

            x.putShort((short) ddpTypeNo);
            x.put((byte) 76);
            x.put((byte) limits.length);
            x.put(limits);

            x.rewind();

            sendData(x);
        }
    }

    /**
     * The setup byte carries the scene speed in bits 0-5 and the mode in bits 6-7, as decoded by
     * getSceneSpeed and getSceneMode.
     */
    public void sendSceneSetup(short latch, short flash, byte setup) {
        if (serialNm == 0) {
            setSceneMode(latch, flash, setup);
        } else {
            // send data to dimmer

            ByteBuffer x = getByteBuffer(2 + 1 + 1 + 2 + 2 + 1);//vt + typ + scs + s-latch + s-flash + setup
            x.putShort((short) ddpTypeNo);
            x.put((byte) 115);
            x.put((byte) 115);
            x.putShort(latch);
            x.putShort(flash);
            x.put(setup);
            x.rewind();

            sendData(x);
        }
    }

    /**
     * The scene number here is one-based, matching setSceneValues, which indexes slots with scn -
     * 1.
     */
    public void sendSceneValues(byte scn, short channelsSetup, byte[] values) {
        if (serialNm == 0) {
            setSceneValues(scn, channelsSetup, values);
        } else {
            // send data to dimmer

            ByteBuffer x = getByteBuffer(2 + 1 + 1 + 2 + values.length);//vt + typ + scn + channels + cha[]
            x.putShort((short) ddpTypeNo);
            x.put((byte) 115);
            x.put(scn);
            x.putShort(channelsSetup);
            x.put(values);
            x.rewind();

            sendData(x);
        }
    }

    public void sendIdentify() {
        if (serialNm != 0) {
            ByteBuffer x = getByteBuffer(2 + 1 + 1);//vt + typ + ind
            x.putShort((short) ddpTypeNo);
            x.put((byte) 73);
            x.rewind();
            sendData(x);
        }
    }

    /**
     * A length byte of 1 precedes the single netSrc byte.
     */
    public void sendNetCfg(byte netSrc) {
        if (serialNm != 0) {
            // send data to dimmer

            ByteBuffer x = getByteBuffer(2 + 1 + 1 + 1);//vt + typ + len + netSrc
            x.putShort((short) ddpTypeNo);
            x.put((byte) 71);
            x.put((byte) 0x01);// len = 1 byte
            x.put(netSrc);
            x.rewind();

            sendData(x);
        }
    }

    public void setDdpChannels(int ddpChannels) {
        this.ddpChannels = ddpChannels;
    }

    public int getDdpTypeNo() {
        return ddpTypeNo;
    }

    public void setDdpTypeNo(int ddpTypeNo) {
        this.ddpTypeNo = ddpTypeNo;
    }

    public int getPhasesVoltage(int phase) {
        return phasesVoltage[phase];
    }

    /**
     * Pushes the flag to every existing channel row, and while it is true update() stops
     * refreshing the whole table, so a cell being edited is not rebuilt.
     */
    public void setEdit(boolean edit) {
        this.edit = edit;
        for (int i = 0; i < ddpChannels; i++) {
            if (channels != null) {
                channels.get(i).setEdit(edit);
            }
        }
    }

    public boolean getEdit() {
        return edit;
    }

    public void setPhasesVoltage(int phase, int voltage) {
        phasesVoltage[phase] = voltage;
    }

    public int getDmx0Status() {
        return dmx0Status;
    }

    public void setDmx0Status(int dmx0Status) {
        this.dmx0Status = dmx0Status;
    }

    public int getDmx1Status() {
        return dmx1Status;
    }

    public void setDmx1Status(int dmx1Status) {
        this.dmx1Status = dmx1Status;
    }

    public int getDmxArtStatus() {
        return dmxArtStatus;
    }

    public void setDmxArtStatus(int dmxAStatus) {
        this.dmxArtStatus = dmxAStatus;
    }

    public int getDmx0StartAddress() {
        return dmx0StartAddress;
    }

    public void setDmx0StartAddress(int dmxStartAddress) {
        this.dmx0StartAddress = dmxStartAddress;
    }

    public int getDmx1StartAddress() {
        return dmx1StartAddress;
    }

    public void setDmx1StartAddress(int dmxStartAddress) {
        this.dmx1StartAddress = dmxStartAddress;
    }

    public int getDmxArtnetStartAddress() {
        return dmxArtnetStartAddress;
    }

    public void setDmxArtnetStartAddress(int dmxStartAddress) {
        this.dmxArtnetStartAddress = dmxStartAddress;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int freq) {
        frequency = freq;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getWdmxSignalStatus() {
        return wdmxSignalStatus;
    }

    public void setWdmxSignalStatus(int wdmxSignalStatus) {
        this.wdmxSignalStatus = wdmxSignalStatus;
    }

    /**
     * Replaces any channel already stored under the same index.
     */
    public void addChannel(int no, DimmerChannel channel) {
        if (channels == null) {
            channels = new HashMap<>();
        }
        channels.put(no, channel);
    }

    /**
     * Never returns null: a missing index gets a default DimmerChannel, which stays in the map and
     * then also counts for debug, sendStatus and the table.
     */
    public DimmerChannel getChannel(int no) {
        if (channels == null) {
            channels = new HashMap<>();
        }
        if (channels.get(no) == null) {
            channels.put(no, new DimmerChannel());
        }
        return channels.get(no);
    }

    public String getChannelValueStr(int no) {
        return getChannel(no).getValueStr(verFwMajor, verFwMinor, verSwitchMajor);
    }

    /**
     * A changed status raises the name flag, so the next isUpdatedName() call also reports status
     * changes to the table.
     */
    public void setState(byte st) {
        if (status != st) {
            status = st;
            updatedName = true; //for updating JTable
        }
    }

    public byte getState() {
        return status;
    }

    /**
     * The array must hold at least LenName bytes. ddpNameStr is rebuilt at the first zero byte
     * once the flag is set, even by an earlier change that was not yet read. For example, "Hall A"
     * followed by zeros gives "Hall A"; if none of the 16 bytes is zero, the string stays as it
     * was.
     */
    public void setName(byte[] name) {
        boolean upd = false;
        for (int i = 0; i < LenName; i++) {
            if (ddpName[i] != name[i]) {
                ddpName[i] = name[i];
                updatedName = true;
            }

            if (ddpName[i] == 0 && updatedName && !upd) {
                upd = true;
                ddpNameStr = new String(ddpName, 0, i);
            }
        }
    }

    public byte[] getName() {
        return ddpName;
    }

    public String getNameStr() {
        return ddpNameStr;
    }

    /**
     * Read-and-clear, so only the first caller after a change sees true.
     */
    public boolean isUpdatedName() {
        boolean rc = updatedName;
        updatedName = false;
        return rc;
    }

    /**
     * Same copy-and-rebuild rule as setName, applied to the group bytes and ddpGroupStr.
     */
    public void setGroup(byte[] group) {
        boolean upd = false;
        for (int i = 0; i < LenGroup; i++) {
            if (ddpGroup[i] != group[i]) {
                ddpGroup[i] = group[i];
                updatedGroup = true;
            }

            if (group[i] == 0 && updatedGroup && !upd) {
                upd = true;
                ddpGroupStr = new String(ddpGroup, 0, i);
            }
        }
    }

    public byte[] getGroup() {
        return ddpGroup;
    }

    public String getGroupStr() {
        return ddpGroupStr;
    }

    public boolean isUpdatedGroup() {
        boolean rc = updatedGroup;
        updatedGroup = false;
        return rc;
    }

    /**
     * Before any group or name has been set, both parts are null and this returns "null/null".
     */
    public String getGroupNameStr() {
        return ddpGroupStr + "/" + ddpNameStr;
    }

    private DatagramChannel channel = null;
    SocketAddress socketAddress = null;

    public SocketAddress getSocketAddress() {
        return socketAddress;
    }

    /**
     * When the address changes, or none was set before, the open channel is closed so the next
     * send reconnects to the new address; failures while closing are ignored.
     */
    public void setSocketAddress(SocketAddress socketAddress) {
        if (this.socketAddress == null || !this.socketAddress.equals(socketAddress)) {
            if (channel != null && channel.isOpen()) {
                try {
                    channel.close();
                } catch (Exception ex) {
                }
            }
            this.socketAddress = socketAddress;
            updatedName = true; // for updating JTable
        }
    }

    /**
     * Table model
     */
    @Override
    public String getColumnName(int col) {
        // Column names and count both come from DimmerChannel, so the table always shows that
        // class's property list.
        return DimmerChannel.getChannelPropertiesNames()[col];
    }

    @Override
    public int getRowCount() {
        return ddpChannels;
    }

    @Override
    public int getColumnCount() {
        return DimmerChannel.getChannelPropertiesNames().length;
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Requires a stored channel for the row, unlike getChannel(int), which would create one;
        // the firmware version is passed on so values can be shown in a version-specific way.
        return channels.get(row).getProperty(col, verFwMajor, verFwMinor, verSwitchMajor);
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Editability depends only on the column, so every row has the same editable cells.
        return DimmerChannel.isEditable(col);
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        // Fires a cell event only: a full-table event would clear the table's selection.
        channels.get(row).setProperty(col, value, verFwMajor, verFwMinor);
        fireTableCellUpdated(row, col);
    }


    /**
     * Copies the first four bytes of each array, which must each hold at least four.
     */
    public void setNetworkSetup(byte[] ip, byte[] nm, byte[] gw) {
        for (int i = 0; i < 4; i++) {
            this.ip[i] = ip[i];
            this.nm[i] = nm[i];
            this.gw[i] = gw[i];
        }
    }

    public byte[] getNetIP() {
        return ip;
    }

    public byte[] getNetNM() {
        return nm;
    }

    public byte[] getNetGW() {
        return gw;
    }

    public String getIP() {
        if (socketAddress != null) {
            String o = socketAddress.toString();
            return o.substring(1, o.indexOf(':'));
        } else {
            return "0.0.0.0";
        }
    }

    public void setNetSrc(byte b) {
        netSrc = b;
    }

    public byte getNetSrc() {
        return netSrc;
    }

    /**
     * Masking with 0xff turns the signed byte into its unsigned value, so byte -64 prints as 192.
     */
    public String getIpAddr() {
        String str = new String(
                (ip[0] & 0xff) + "." + (ip[1] & 0xff) + "." + (ip[2] & 0xff) + "." + (ip[3] & 0xff));
        return str;
    }

    public String getNmAddr() {
        String str = new String(
                (nm[0] & 0xff) + "." + (nm[1] & 0xff) + "." + (nm[2] & 0xff) + "." + (nm[3] & 0xff));
        return str;
    }

    public String getGwAddr() {
        String str = new String(
                (gw[0] & 0xff) + "." + (gw[1] & 0xff) + "." + (gw[2] & 0xff) + "." + (gw[3] & 0xff));
        return str;
    }

    /**
     * Each name is copied byte by byte, and its string is rebuilt at the first zero byte only when
     * this call changed a byte before that point. The arrays must hold at least 18 and 64 bytes.
     */
    public void setArtNetSetup(byte universe, byte[] shortName, byte[] longName) {
        this.universe = universe;
        boolean upd = false;
        boolean strDone = false;
        for (int i = 0; i < Dimmer.LenArtnetSName; i++) {
            if (this.shortName[i] != shortName[i]) {
                upd = true;
                this.shortName[i] = shortName[i];
            }

            if (shortName[i] == 0 && upd && !strDone) {
                sNameStr = new String(this.shortName, 0, i);
                strDone = true;
            }
        }
        upd = false;
        strDone = false;
        for (int i = 0; i < Dimmer.LenArtnetLName; i++) {
            if (this.longName[i] != longName[i]) {
                upd = true;
                this.longName[i] = longName[i];
            }

            if (longName[i] == 0 && upd && !strDone) {
                lNameStr = new String(this.longName, 0, i);
                strDone = true;
            }
        }
    }

    /**
     * The universe byte packs the subnet in the high nibble and the port in the low one; 0xA5
     * gives subnet 10 and port 5, because the mask removes the sign extension of the negative
     * byte.
     */
    public byte getArtNetPort() {
        return (byte) (universe & 0x0F);
    }

    public byte getArtNetSubnet() {
        return (byte) ((universe >> 4) & 0x0F);
    }

    public byte[] getArtNetShortName() {
        return shortName;
    }

    public String getArtNetShortNameStr() {
        return sNameStr;
    }

    public byte[] getArtNetLongName() {
        return longName;
    }

    public String getArtNetLongNameStr() {
        return lNameStr;
    }

    public long getSAcnUniverse() {
        return sAcnUniv;
    }

    /**
     * The value is logged only when it changes.
     */
    public void setSAcnUniverse(long univ) {
        if (sAcnUniv != univ) {
            sAcnUniv = univ;
            System.out.println("sAcn:" + univ);

        }
    }

    public void setSceneMode(short latch, short flash, byte mode) {

        sceneFlash = flash;
        sceneLatch = latch;
        sceneMode = mode;
    }

    public short getSceneLatch() {
        return sceneLatch;
    }

    public short getSceneFlash() {
        return sceneFlash;
    }

    /**
     * Example: a setup byte of 0x85 gives speed 5 (bits 0-5) and mode 2 (bits 6-7).
     */
    public byte getSceneSpeed() {
        return (byte) (sceneMode & 0x3f);
    }

    public byte getSceneMode() {
        return (byte) ((sceneMode >> 6) & 0x03);
    }

    public byte getSceneSetup() {
        return sceneMode;
    }

    /**
     * Counts the stored slots and then labels each one with its one-based number, so slots 0 and 2
     * give the items "1" and "3". Each call builds a new model object, so callers should fetch it
     * again through getScenesItems.
     */
    private void updateScenesModel() {
        int loaded = 0;
        for (int i = 0; i < ScenesCount; i++) {
            if (loadedSceneNumbers[i] > -1) {
                loaded++;
            }
        }

        String str[] = new String[loaded];

        int used = 0;
        for (int i = 0; i < ScenesCount; i++) {
            if (loadedSceneNumbers[i] != -1) {
                str[used++] = "" + (i + 1);
            }
        }
        loadedScenes = new DefaultComboBoxModel<>(str);
    }

    public DefaultComboBoxModel<String> getScenesItems() {
        if (loadedScenes == null) {
            updateScenesModel();
        }

        return loadedScenes;
    }

    /**
     * The scene number is one-based, from 1 to ScenesCount. Values must hold at least ddpChannels
     * bytes, and the combo model is rebuilt only the first time a slot is filled.
     */
    public void setSceneValues(int sceneNm, short channel, byte[] values) {
        sceneChannels[sceneNm - 1] = channel;

        for (int i = 0; i < ddpChannels; i++) {
            sceneValues[sceneNm - 1][i] = values[i];
        }

        if (loadedSceneNumbers[sceneNm - 1] != sceneNm) {
            loadedSceneNumbers[sceneNm - 1] = sceneNm;
            updateScenesModel();
        }

    }

    /**
     * Returns null for a scene never stored; otherwise it returns the stored row itself, so
     * changes the caller makes to it change the stored scene.
     */
    public byte[] getSceneValues(int scene) {

        if (loadedSceneNumbers[scene - 1] != scene) {
            return null;
        }

        return sceneValues[scene - 1];
    }

    public short getSceneChannels(int scene) {
        if (loadedSceneNumbers[scene - 1] != scene) {
            return 0;
        }
        return sceneChannels[scene - 1];
    }

    /**
     * The values array must hold at least ddpChannels bytes.
     */
    public void setSceneTarget(byte tLatch, short tFlash, byte[] tValues) {
        sceneActiveFlash = tFlash;
        sceneActiveLatch = tLatch;
        for (int i = 0; i < ddpChannels; i++) {
            sceneActiveTarget[i] = tValues[i];
        }
    }

    public byte getSceneActiveLatch() {
        return sceneActiveLatch;
    }

    public short getSceneActiveFlash() {
        return sceneActiveFlash;
    }

    public byte[] getSceneActiveTarget() {
        return sceneActiveTarget;
    }

    /**
     * Shows the active latch as two digits, then the 16 flash bits from bit 0 upward in groups of
     * four; latch 3 with flash 5 gives "03:1010 0000 0000 0000". If both values are zero, the
     * result is an empty string.
     */
    public String getSceneStatus() {
        String str = "";
        if (getSceneActiveFlash() > 0 || getSceneActiveLatch() > 0) {
            str = String.format("%02d:", getSceneActiveLatch());

            short mask = 1;

            for (int i = 0; i < ScenesCount; i++) {
                if (i == 4 || i == 8 || i == 12) {
                    str += " ";
                }
                if ((getSceneActiveFlash() & mask) == 0) {
                    str += '0';
                } else {
                    str += '1';
                }
                mask <<= 1;
            }

        }


        return str;

    }

    DefaultComboBoxModel<String> comboCurvesModel = new DefaultComboBoxModel<>();

    public DefaultComboBoxModel<String> getUserCurvesModel() {
        return comboCurvesModel;
    }

    /**
     * curveMin becomes the first curve number received, since any value below 999 replaces it and
     * immediately matches; later indexes into userCurve are counted from it.
     */
    private int curveMin = 999;
    private boolean curvesFound = false;

    /**
     * Curves are stored in arrival order relative to curveMin. A curve already present is
     * overwritten in place up to the shorter length; the next curve in sequence is appended, with
     * its name added to the combo. For example, after 5 and 6, curve 8 is dropped because 7 is
     * missing, and any number below curveMin is ignored.
     */
    public void setUserCurveData(int curve, int[] data) {
        if (!curvesFound) {
            if (curve < curveMin) {
                curveMin = curve;
            }
            if (curve == curveMin) {
                curvesFound = true;
                System.err.println(toString() + " 1. Curve = " + curve);
            }
        }
        if (curvesFound) {
            int uCurve = curve - curveMin;
            if (uCurve >= 0) {
                if (userCurve.size() > uCurve) {
                    for (int i = 0; i < data.length && i < userCurve.get(uCurve).length; i++) {
                        userCurve.get(uCurve)[i] = data[i];
                    }
                } else if (userCurve.size() == uCurve) {
                    // The caller's array is stored itself, so later overwrites copy into that same
                    // array.
                    userCurve.add(data);
                    comboCurvesModel.addElement(DimmerChannel.getCurves(verFwMajor, verFwMinor)[curve]);
                }
            }
        }
    }

    /**
     * The index counts from the first curve received, not from the device's curve number: 0 is
     * curveMin.
     */
    public int[] getUserCurveData(int curve) {
        if (userCurve.size() > curve) {
            return userCurve.get(curve);
        } else {
            return null;
        }
    }

    private ArrayList<int[]> userCurve = new ArrayList<>();

    /**
     * Acknowledgements exist from firmware 3.4 on, so 3.3 gives false while 3.4 and 4.0 give true.
     */
    public boolean isAckSupport() {
        if (verFwMajor > 3) {
            return true;
        }
        if (verFwMajor == 3 && verFwMinor >= 4) {
            return true;
        }

        return false;
    }

    public void setAck(byte ack) {
        System.out.println("Device " + this.toString() + " ACK=" + (ack & 0x00FF) + " " + (char) ack);
        this.ack = ack;
    }

    /**
     * Passing -1 accepts any nonzero acknowledgement, and any other value must match exactly.
     * Firmware without acknowledgement support always reports true, so callers waiting for a reply
     * do not wait for the timeout.
     */
    public boolean isAckReceived(byte chkACK) {
        if (isAckSupport()) {
            if (chkACK == -1) {
                if (ack != 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (ack == chkACK) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return true; // ACK not supported
        }
    }

    private void clearAck() {
        ack = 0;
    }

    @Override
    public String toString() {
        // Falls back to the serial number when the first name byte is zero; this text also appears
        // in every error and log message about the device.
        if (ddpName[0] != 0) {
            return getIP() + "\n " + new String(ddpName).trim();
        } else {
            return getIP() + "\n " + new String(" @ " + serialNm);
        }
    }

    public void resetTimer() {
        devTimer = DeviceTimer;
    }

    /**
     * Counts polling ticks down: after resetTimer, the first 30 calls return false and the 31st
     * returns true. Before any reset the counter is 0, so the first call already reports a
     * timeout.
     */
    public boolean isTimeout() {
        if (devTimer > 0) {
            devTimer--;
            return false;
        }
        return true;
    }

    /**
     * Skips the full-table refresh while editing, but still advances the busy-icon counter, so the
     * indicator keeps moving.
     */
    public void update() {
        if (!edit) {
            fireTableDataChanged();
        }
        busyIconIndex++;
    }

    private int busyIconIndex = 0;

    public int getBusyIconIndex() {
        return busyIconIndex;
    }

}
