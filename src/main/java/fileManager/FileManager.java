/*
 * Serializes a dimmer's configuration, channel settings and scenes into tagged binary records
 * behind a short text header, and replays such files onto devices. Each record is a tag byte, a
 * length byte and a little-endian payload. The getSetup_* builders produce record blocks that
 * writeSetup, writeBackup and saveDimmerScenes place after a header ending in the "\nDATA:\n"
 * marker. The load methods check the header text, position a ByteBuffer just past the marker and
 * either hand the records to parseData, which dispatches on the tag, pushes values to the Dimmer
 * and polls for acknowledgements, or read the untagged version-0 layout directly. Backup files
 * hold several device sections, each led by its own marker and found by byte search. The fields
 * loadDev and loadDevDescr carry parseData's last device back to loadDimmerBackup, and fileBck
 * lets loadDimmerBackupID pick a file that a later loadDimmerBackup call reuses.
 */
package fileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import sk.welrilio.baca.srs.dimmercontroler.common.AppInterface;
import sk.welrilio.baca.srs.dimmercontroler.common.Dimmer;
import sk.welrilio.baca.srs.dimmercontroler.common.DimmerChannel;

//save/load dimmer setup to/from file
public class FileManager {

    /**
     * Opens the save and open dialogs. The second argument passed here is 0 for setup files, 1 for
     * scene files and 2 for backup files, and a null result means no file was chosen.
     */
    private FileDialogs fDialog= new FileDialogs();

    /**
     * Result codes of the load methods and of parseData. NONE means no file was chosen, DONE means
     * the records were applied, and ErrChann means a record could not be applied to the device or
     * a send went unanswered. ErrHeader means the header lacks its type or NDP text, ErrFile means
     * an exception while reading, DevNotFound means the app has no node with the stored serial,
     * and Skipped means a backup section was left unselected.
     */
    public static final int Load_NONE = 0;
    public static final int Load_DONE = 1;
    public static final int Load_ErrChann = 2;
    public static final int Load_ErrHeader = 3;
    public static final int Load_ErrFile = 4;
    public static final int Load_DevNotFound = 5;
     public static final int Load_Skipped = 6;

    /**
     * Description of the device named by the last 'Z' record parseData handled, built as "ID="
     * plus the serial and the device text. loadDimmerBackup copies it into its report line for
     * each parsed section.
     */
    private String loadDevDescr;
    /**
     * Device that parseData last applied a 'Z' record to. It is null when the serial was not found
     * or the channel count differed, and loadDimmerBackup reads it after each section.
     */
    private Dimmer loadDev;
    /**
     * Backup file chosen by the last dialog in loadDimmerBackupID or loadDimmerBackup. It is kept
     * so that loadDimmerBackup can be called with chooseFile false to load the same file again.
     */
    private File fileBck;

    /**
     * Builds the device record block: a 'Z' record (serial, channel count, group, name) and an 'A'
     * Art-Net record. After these come an optional 'U' sACN record when the universe is above 0, a
     * 'G' network-source record when the source is not negative, and, only when serial is true, an
     * 'E' record with IP, netmask and gateway. The buffer is sized up front from the same
     * conditions, so the puts below must add up to that size. array() returns the whole backing
     * array, whose length is exactly the computed size.
     */
    private byte[] getSetup_config(Dimmer d, boolean serial) {
        int chann = d.getDdpChannels();
        int size = 0;
        size += 39; //param+len+sn+channels+group+name
        size += 86; //param+len+port+subnet+shortname+longname
        // Each optional record adds its 2-byte tag and length plus a payload: a short universe,
        // one source byte, or three 4-byte addresses. With both optional records present and
        // serial true, the size is 39+86+4+3+14 = 146.
        if (d.getSAcnUniverse() > 0) size += 2+2; //param+len+univ
        if (d.getNetSrc() >= 0) size += 2+1; //param+len+nSrc
        if (serial) size += 2+12; //param+len+net

        ByteBuffer data = ByteBuffer.allocate(size);
        data.order(ByteOrder.LITTLE_ENDIAN);
        data.clear();
        data.rewind();


        data.put((byte) 'Z'); //param
        data.put((byte) 35); //size
        // Setup files pass serial false and store 0 here, which parseData takes as "use the device
        // passed in" instead of looking the serial up. Backups store the real serial so that each
        // section can be matched to a node.
        if (serial) data.putInt(d.getSerialNm()); else data.putInt(0);

        // Cast to one byte. parseData compares it with getDdpChannels() and rejects the device on
        // a mismatch.
        data.put((byte) chann); //channels
        data.put(d.getGroup()); //group (16)
        data.put(d.getName()); //name (16)
        //artnet
        data.put((byte) 'A'); //param
        // 84 is the minimum payload length parseData accepts for this record: the port and subnet
        // bytes plus the short and long name arrays.
        data.put((byte) 84); //size
        // Port and subnet are written as separate bytes. parseData recombines them as subnet<<4 |
        // port into one universe byte.
        data.put(d.getArtNetPort());
        data.put(d.getArtNetSubnet());
        data.put(d.getArtNetShortName());
        data.put(d.getArtNetLongName());
        if (d.getSAcnUniverse() > 0) {
            //sACN
            data.put((byte) 'U'); //param
            data.put((byte) 2); //size
            // Stored as a little-endian short, so a universe of 300 is written as the bytes 0x2C
            // 0x01.
            data.putShort((short) d.getSAcnUniverse());
        }
        if (d.getNetSrc() >= 0) {
            //netSrc
            data.put((byte) 'G'); //param
            data.put((byte) 1); //size
            data.put(d.getNetSrc());
        }
        if (serial)  {
            //net
            data.put((byte) 'E'); //param
            data.put((byte) 12); //size
            // The size above reserves 12 bytes here, and parseData reads this record as three
            // 4-byte arrays.
            data.put(d.getNetIP());
            data.put(d.getNetNM());
            data.put(d.getNetGW());
        }
        return data.array();
     }


    /**
     * Builds the per-channel records in a fixed order: 'N' names, 'P' preheat, 'M' manual, three
     * 'x' address records, 'D' mode and 'C' curve. An 'L' limits record follows when channel 0's
     * limit is above -1. The 'x' records use source 0 and 1 for the dmx0 and dmx1 addresses and 2
     * for Art-Net. Each length is a single byte, so a record's byte count must fit in 0..255. For
     * 4 channels the size is 42 + 24 + 33 + 6 = 105 bytes.
     */
    private byte[] getSetup_channels(Dimmer d) {

        int chann = d.getDdpChannels();
        int size=2+chann*10; //N+nam
        // 8 is the tag and length of the four records P, M, D and C, each holding one byte per
        // channel.
        size+=8+chann*4; //P+M+D+C
        // 9 is three 'x' headers of tag, length and source byte. Each of those records carries one
        // short per channel.
        size+=9+chann*3*2; //xDmx
        // Only channel 0 decides whether limits are written, so either all channels' limits are
        // written or none are.
        if (d.getChannel(0).getLimit() > -1) size+=2+chann; //L

        ByteBuffer data = ByteBuffer.allocate(size);
        data.order(ByteOrder.LITTLE_ENDIAN);
        data.clear();
        data.rewind();

        data.put((byte) 'N'); //nam
        data.put((byte) (chann*10)); //len
        // Reused for every channel. Each pass overwrites its first 10 bytes, copying the name's
        // bytes and zero-padding a shorter name.
        byte[] name = new byte[DimmerChannel.CHANNEL_NAMELEN];
        for (int i=0; i<chann; i++) {
            // getBytes() uses the platform charset, so a character outside ASCII can take more
            // than one of the 10 bytes.
            byte[] name1 = d.getChannel(i).getName().getBytes();
            for (int j=0; j<10; j++) {
                if (j<name1.length) name[j] = name1[j]; else name[j] = 0;
            }
            // Byte 9 is forced to 0, so at most 9 name characters are kept. For example, "Stage
            // left" is stored as "Stage lef".
            name[9]=0;
            data.put(name);
        }

        data.put((byte) 'P'); //preheat
        data.put((byte) chann); //len
        int i=0;
        for (i=0; i<chann; i++) {
            data.put((byte) d.getChannel(i).getPreheat());
        }

        data.put((byte) 'M'); //Manual
        data.put((byte) chann); //len
         for (i=0; i<chann; i++) {
            data.put((byte) d.getChannel(i).getManual());
        }

        data.put((byte) 'x'); //xDmx
        // The length counts the source byte plus two bytes per channel, e.g. 9 for 4 channels.
        // parseData requires exactly chann*2+1.
        data.put((byte) (chann*2+1)); //len
        data.put((byte) 0);
         for (i=0; i<chann; i++) {
            data.putShort((short) d.getChannel(i).get0DmxAddress());
        }
         data.put((byte) 'x'); //xDmx
        data.put((byte) (chann*2+1)); //len
        data.put((byte) 1);
         for (i=0; i<chann; i++) {
            data.putShort((short) d.getChannel(i).get1DmxAddress());
        }
         data.put((byte) 'x'); //xDmx
        data.put((byte) (chann*2+1)); //len
        data.put((byte) 2);
         for (i=0; i<chann; i++) {
            data.putShort((short) d.getChannel(i).getArtnetAddress());
        }



        data.put((byte) 'D'); //D
        data.put((byte) chann); //len
         for (i=0; i<chann; i++) {
            data.put((byte) d.getChannel(i).getMode());
        }

        data.put((byte) 'C');
        data.put((byte) chann);
        for (i=0; i<chann; i++) {
            data.put((byte) d.getChannel(i).getCurve());
        }

        // Must use the same test as the size calculation above. Otherwise the puts would overflow
        // the buffer or leave unwritten zero bytes at its end.
        if (d.getChannel(0).getLimit() > -1) {
            data.put((byte) 'L'); //limits
            data.put((byte) chann); //len
            for (i=0; i<chann; i++) {
                data.put((byte) d.getChannel(i).getLimit());
            }
        }

        return data.array();
    }

    /**
     * Builds the scene block. It starts with an 'S' header record holding sub-tag 's', the channel
     * count, the setup byte, and the flash and latch shorts. One 'S' record follows per scene,
     * numbered from 1, each with the channel count, a short channel bitset and the first chann
     * value bytes. The size assumes 16 scenes, matching the scene numbers 1 to 16 that parseData
     * accepts; for 4 channels it is 9 + 10*16 = 169 bytes.
     */
    private byte[] getSetup_scenes(Dimmer d) {

        // Cast to byte because it goes into single-byte fields, and parseData compares it with a
        // byte.
        byte chann = (byte)d.getDdpChannels();
        int size = 7+2; //scenes header
        size += (chann+6)*16;
        ByteBuffer data = ByteBuffer.allocate(size);
        data.order(ByteOrder.LITTLE_ENDIAN);
        data.clear();
        data.rewind();

        data.put((byte) 'S'); //scn
        // Length 7 covers the sub-tag, channel count, setup byte and the two shorts (1+1+1+2+2).
        data.put((byte) 7); //len


        data.put((byte) 's'); //scn
        data.put(chann);
        data.put(d.getSceneSetup()); //scene setup
        data.putShort(d.getSceneFlash()); //flash
        data.putShort(d.getSceneLatch()); //latch

        for (int i=0; i<Dimmer.ScenesCount; i++) {
            data.put((byte) 'S'); //scn
            // chann+4 counts the scene number, the channel count, the 2-byte bitset and the chann
            // values.
            data.put((byte) (chann+4)); //len
            data.put((byte) (i+1)); //scn
            data.put(chann);
            data.putShort(d.getSceneChannels(i+1)); //bitset
            // Copies only the first chann bytes of the scene's value array.
            data.put(d.getSceneValues(i+1), 0, chann); //values
        }

        return data.array();
    }


    /**
     * Writes a trace line to standard error. The parsers log every tag they read and their
     * decisions through it.
     */
    private void debug(String msg) {
        System.err.println("FileMAnager.parseData: "+msg);
    }

    /**
     * Reads one record at the buffer's position and returns the serial from a 'Z' record whose
     * length byte is at least 35. It returns 0 for any other tag, a shorter 'Z', or a section
     * saved with serial 0. It consumes the tag, length and serial bytes, so the caller repositions
     * the buffer before each section.
     */
    private int parseDataGetID(ByteBuffer data, int endPos) {

        byte param = data.get();
        debug("Param="+((char)param)+"("+param+")");

        //=================== device
        if (param == 'Z') {
            byte size = data.get();
            if (size >= 35) {
                int sn = data.getInt();
                debug("SN="+sn);
                return sn;
            }
        }
        return 0;
    }



    /**
     * Applies tagged records from the current position up to endPos, or to the end of the buffer,
     * to a device and returns a Load_ code. dev is the starting device, and a 'Z' record with a
     * serial above 0 replaces it with app.findNode's result. Callers that pass a device with a
     * null app must therefore supply records whose 'Z' serial is 0, as setup and scene files have.
     * Channel records only set a flag, and the status is sent once after the loop. An early return
     * leaves later records unapplied and skips the final sends and updates.
     */
    private int parseData(ByteBuffer data, int endPos, Dimmer dev, AppInterface app) {

       Dimmer d = dev;
       // Set by any record that changes channel properties through setProperty. It triggers the
       // single sendStatus after the loop.
       boolean sendChann = false;
       // Set by an 'E' record. The addresses it filled are sent once, after all records.
       boolean sendNet = false;
       byte nIP[] = new byte[4];
       byte nNM[] = new byte[4];
       byte nGW[] = new byte[4];

       // Stopping at endPos keeps a backup section from running into the next section's marker
       // bytes.
       while ((data.remaining() > 0) && (data.position() < endPos)) {

            byte param = data.get();
            debug("Param="+((char)param)+"("+param+")");
           // Set by records that send to the device at once. Such a record is followed by an ack
           // wait after the switch.
           boolean isSending = false;

            switch (param) {

                case 'Z': //header device
                    {
                    byte size = data.get();
                    // A shorter 'Z' record leaves d unchanged and reads nothing more, so the next
                    // byte is taken as a tag.
                    if (size >= 35) {
                        int sn = data.getInt();
                        debug("Device serial "+sn);
                        // Serial 0 keeps the device passed in. A positive serial is looked up
                        // among the app's nodes, and a miss leaves d null.
                        if (sn > 0) {
                            //search this device
                            d = app.findNode(sn);
                            if (d == null) debug("Device serial "+sn+" not found");
                        }
                        if (d != null) {
                            // Describes the device for the backup report, with newlines from
                            // toString flattened to spaces.
                            loadDevDescr="ID="+d.getSerialNm()+" ("+ d.toString().replace('\n',' ')+")";
                            int chann = data.get();
                            // The channel count must match the device, because every channel
                            // record is later checked against getDdpChannels().
                            if (d.getDdpChannels() == chann) {
                                d.setEdit(true);
                                byte ddpGrp[] = new byte[Dimmer.LenGroup];
                                byte ddpName[] = new byte[Dimmer.LenName];
                                data.get(ddpGrp);
                                data.get(ddpName);
                                d.sendGroupName(ddpGrp, ddpName);
                                isSending = true;
                                debug("Device "+d.getNameStr()+"/"+d.getGroupNameStr());
                            }
                            else {
                                // On a mismatch the group and name bytes are stepped over and d
                                // becomes null. The next record that needs a device then returns
                                // Load_ErrChann, and loadDev stays null.
                                debug("Device channel error "+d.getDdpChannels() + "!="+chann);
                                //skip this device, its group and name
                                data.position(data.position() + 32);
                                d=null;
                                }
                            loadDev=d;
                        }
                        else {
                            //device not found
                            loadDev =null;
                            // The description keeps the serial so the report can name the missing
                            // device. Serial 0 gives an empty text.
                            if (sn>0) loadDevDescr = "ID="+sn; else loadDevDescr="";
                            debug("Device not found");
                            return Load_DevNotFound;
                        }
                    }
                    }
                    break;

                case 'A': //Artnet setting
                    {
                    // The length is masked to 0..255 before the check. A missing device or a
                    // length under 84 ends loading with Load_ErrChann.
                    int size = data.get() & 0xff;
                    if ( (d != null) && (size >= 84) ) {
                        byte port = data.get();
                        byte subnet = data.get();
                        byte sName[] = new byte[Dimmer.LenArtnetSName];
                        byte lName[] = new byte[Dimmer.LenArtnetLName];
                        data.get(sName);
                        data.get(lName);
                        // Combines the two values into one universe byte: subnet 1 and port 3 give
                        // 0x13 = 19. Only the low 8 bits are sent.
                        int univ = subnet;
                        univ <<= 4;
                        univ |= port;
                        d.sendArtnetSettings((byte) (univ & 0xff), sName, lName);
                        isSending = true;
                    }
                    else {
                        return Load_ErrChann;
                        }
                    }
                    break;

                case 'N': //name
                    {
                    int size = data.get() & 0xff;
                    if (d != null) {
                        int chann = d.getDdpChannels();
                        // The length must be exactly 10 bytes per channel, e.g. 40 for 4 channels.
                        if (size == chann*10) {
                            sendChann = true;
                            d.setEdit(true);
                            byte name[] = new byte[DimmerChannel.CHANNEL_NAMELEN];
                            for (int i=0; i<chann; i++) {
                                // Reads CHANNEL_NAMELEN bytes per channel. trim() removes the zero
                                // padding as well as spaces, since it strips every character up to
                                // U+0020.
                                data.get(name);
                                d.getChannel(i).setProperty(DimmerChannel.CHANNEL_NAME, new String(name).trim(), d.getVerFw_major(), d.getVerFw_minor());
                            }
                        }
                        else {
                            return Load_ErrChann;
                        }
                    } else return Load_ErrChann;
                    }
                    break;

                case 'M': //manual
                    {
                    int size = data.get() & 0xff;
                    if (d != null) {
                        int chann = d.getDdpChannels();
                        if (size == chann) {
                            sendChann = true;
                            d.setEdit(true);
                            for (int i=0; i<chann; i++) {
                                byte manual = data.get();
                                // The signed byte is turned into decimal text, the form
                                // setProperty takes.
                                d.getChannel(i).setProperty(DimmerChannel.CHANNEL_MANUAL, manual+"", d.getVerFw_major(), d.getVerFw_minor());
                            }
                        }
                        else {
                            return Load_ErrChann;
                            }
                    } else return Load_ErrChann;
                    }
                    break;

                case 'P': //preheat
                    {
                        int size = data.get() & 0xff;
                        if (d != null) {
                            int chann = d.getDdpChannels();
                            if (size == chann) {
                                sendChann = true;
                                d.setEdit(true);
                                for (int i = 0; i < chann; i++) {
                                    byte preheat = data.get();
                                    d.getChannel(i).setProperty(DimmerChannel.CHANNEL_PREHEAT, preheat + "", d.getVerFw_major(), d.getVerFw_minor());
                                }
                            } else {
                                return Load_ErrChann;
                            }
                        } else return Load_ErrChann;
                    }
                    break;

                case 'L': //limits
                    {
                    int size = data.get() & 0xff;
                    if (d != null) {
                        int chann = d.getDdpChannels();
                        if (size == chann) {
                            sendChann = true;
                            d.setEdit(true);
                            byte limits[] = new byte[chann];
                            data.get(limits);
                            // All limits go to the device in one call, so this record waits for an
                            // ack like the other direct sends.
                            d.sendLimits(limits);
                            isSending = true;
                        }
                        else {
                            return Load_ErrChann;
                            }
                    } else return Load_ErrChann;
                    }
                    break;


                case 'D': //mode
                   {
                    int size = data.get() & 0xff;
                    if (d != null) {
                        int chann = d.getDdpChannels();
                        if (size == chann) {
                            sendChann = true;
                            d.setEdit(true);
                            for (int i=0; i<chann; i++) {
                                byte mode = data.get();
                                // The stored byte is an index into DimmerChannel.MODES, and the
                                // mode name, not the number, is passed on.
                                d.getChannel(i).setProperty(DimmerChannel.CHANNEL_MODE, DimmerChannel.MODES[mode], d.getVerFw_major(), d.getVerFw_minor());
                            }
                        }
                        else
                            return Load_ErrChann;
                    } else return Load_ErrChann;
                    }
                    break;

                case 'C': //curve
                    {
                    int size = data.get() & 0xff;
                    if (d != null) {
                        int chann = d.getDdpChannels();
                        if (size == chann) {
                            sendChann = true;
                            d.setEdit(true);
                            for (int i=0; i<chann; i++) {
                                byte curve = data.get();
                                // Likewise, the curve byte is an index into the device's curve
                                // list from getCURVES().
                                d.getChannel(i).setProperty(DimmerChannel.CHANNEL_CURVE, d.getCURVES()[curve], d.getVerFw_major(), d.getVerFw_minor());
                            }
                        }
                        else {
                            return Load_ErrChann;
                            }
                    } else return Load_ErrChann;
                    }
                    break;

                case 'U': //sACN setting
                    {
                    int size = data.get();
                    // Needs a device and at least 2 payload bytes. The universe is read as a
                    // little-endian short.
                    if ( (d != null) && (size >= 2) ) {
                        short univ = (short)(data.getShort() & 0xffff);
                        d.sendAcnSettings(univ);
                        isSending = true;
                    }
                    else {
                        return Load_ErrChann;
                    }
                    }
                    break;

                case 'G': //network source
                    {
                    int size = data.get();
                    // getSetup_config omits this record for a negative source, so a written file
                    // only carries values of 0 or more.
                    if ( (d != null) && (size >= 1) ) {
                        byte val = data.get();
                        d.sendNetCfg(val);
                        isSending = true;
                    }
                    else {
                        return Load_ErrChann;
                        }
                    }
                    break;

                case 'E': //network
                    {
                    // Handled even without a device: the three 4-byte addresses are kept and sent
                    // after the loop. Any bytes past the expected 12, or the whole payload when it
                    // is shorter than 12, are skipped so that the next tag is read from the right
                    // place.
                    int size = data.get() & 0xff;
                    if ( (size >= 12) ) {
                        data.get(nIP);
                        data.get(nNM);
                        data.get(nGW);
                        sendNet = true;
                        size-=12; //skip unknown rest of data
                    }
                    if (size > 0) {
                        byte dummy[] = new byte[size];
                        data.get(dummy);
                    }
                    }
                    break;

                case 'x': //address nodes
                   {
                    int size = data.get() &0xff;
                    if (d != null) {
                        int chann = d.getDdpChannels();
                        if (size == chann*2+1) {
                            // The source byte picks which address each short updates: 0 for dmx0,
                            // 1 for dmx1 and 2 for Art-Net.
                            int src = data.get();
                            sendChann = true;
                            d.setEdit(true);
                            for (int i=0; i<chann; i++) {
                                if (src == 0) { //dmx0
                                    short d0Addr=data.getShort();
                                    d.getChannel(i).setProperty(DimmerChannel.CHANNEL_DMX0, d0Addr +"", d.getVerFw_major(), d.getVerFw_minor());
                                }
                                if (src == 1) { //dmx1
                                    short d1Addr=data.getShort();
                                    d.getChannel(i).setProperty(DimmerChannel.CHANNEL_DMX1, d1Addr +"", d.getVerFw_major(), d.getVerFw_minor());
                                }
                                if (src == 2) { //artnet
                                    short aAddr=data.getShort();
                                    d.getChannel(i).setProperty(DimmerChannel.CHANNEL_ARTNET, aAddr +"", d.getVerFw_major(), d.getVerFw_minor());
                                }
                            }
                        }
                        else
                            return Load_ErrChann;
                    } else return Load_ErrChann;
                    }
                    break;


                case 'S':
                   {
                    // The payload is read field by field rather than skipped by this length. A
                    // sub-tag other than 's' or 1..16 therefore reads nothing further.
                    int size = data.get() &0xff;
                    if (d != null) {
                        int chann = d.getDdpChannels();
                        // Sub-tag 's' marks the scene setup header, while 1 to 16 are the scene
                        // numbers written by getSetup_scenes.
                        int sub = data.get();
                        if (sub == 's') { //header scenes
                            byte ch = data.get();
                            if ( (ch == chann) && (size>=7)) {
                                byte mode = data.get();
                                short flash = data.getShort();
                                short latch = data.getShort();
                                // sendSceneSetup takes latch before flash, the reverse of their
                                // order in the file.
                                d.sendSceneSetup(latch,flash,mode);
                                isSending = true;
                            }
                            else return Load_ErrChann;
                        }
                        else if ( (sub > 0) && (sub < 17) ) {
                            byte ch = data.get();
                            if (ch == chann) {
                                short channels = data.getShort();
                                byte values[] = new byte[chann];
                                data.get(values);
                                d.sendSceneValues((byte)sub, channels, values);
                                isSending = true;
                            }
                            else
                                return Load_ErrChann;

                        }
                    }
                    else
                        return Load_ErrChann;
                   }
                   break;

                default:
                    debug("not recognized");
                    // An unrecognized record is stepped over by its length byte instead of ending
                    // the load.
                    int size = data.get() & 0xff;
                    if (size > 0) {
                        byte dummy[] = new byte[size];
                        data.get(dummy);
                    }
            }

            // Polls up to Dimmer.RespTimeout times for the ack of the send just made, sleeping
            // Dimmer.RespSleep before each check. With no ack the load stops with Load_ErrChann.
            if (isSending) { //waiting for ack
                boolean status = false;
                int cnt=0;
                while ((cnt<Dimmer.RespTimeout) && (!status)) {
                    try { Thread.sleep(Dimmer.RespSleep); } catch (Exception e) {/*nothing*/}
                    status = d.isAckReceived((byte) -1);
                    cnt++;
                }
                if (!status) {
                    return Load_ErrChann;
                }
            }
        }

        // Sends all channel changes together, clears edit mode, then waits for the ack, checking
        // before each sleep.
        if (sendChann) {
            boolean status = false;
            d.sendStatus();
            d.setEdit(false);
            int cnt = 0;
            while ((cnt<Dimmer.RespTimeout) && (!status)) {
                status = d.isAckReceived((byte) -1);
                if (!status) try { Thread.sleep(Dimmer.RespSleep); } catch (Exception e) {/*nothing*/}
                cnt++;
            }
            if (!status) return Load_ErrChann;
        }

        // Network settings are sent last and without an ack wait.
        if (sendNet) {
            d.sendNetworkSettings(nIP, nNM, nGW);
        }

        // Refreshes the device, then calls the app's update when an app was given.
        if (d!=null) d.update();
        if (app!= null) app.update();

       return Load_DONE;
    }


    /**
     * Writes a single-device setup file. The text header holds the device type number,
     * type=setup_dat, fileVer=1 and the byte size of the records, followed by the \nDATA:\n
     * marker. The device block without serial or network follows, then the channel block. Always
     * returns 0, and write errors surface as IOException.
     */
    private int writeSetup(FileOutputStream fos, Dimmer d) throws IOException {

        byte[] config = getSetup_config(d, false);
        byte[] chann = getSetup_channels(d);
        String header ="NDP"+d.getDdpTypeNo()+" v.1.1"+"\ntype=setup_dat\nfileVer=1\nsize="+(config.length+chann.length)+"\nDATA:\n";

        fos.write(header.getBytes());
        fos.write(config);
        fos.write(chann);
        return 0;
    }


    /**
     * Writes a backup of every selected device. One header carries the count of selected devices.
     * Each selected device then gets the \nDATA:\n marker, its device block with serial and
     * network, its channel block and its scene block. With nothing selected nothing is written.
     * Always returns 0.
     */
    private int writeBackup(FileOutputStream fos, ArrayList<FileDevBackupStruct> dev) throws IOException {
        int dCount=0;
        for (FileDevBackupStruct d: dev) if (d.check.isSelected()) dCount++;

        if (dCount>0) {
            String header = "NDP v.1.1"+"\ntype=backup_dat\nfileVer=1\ndevices="+dCount+"\n";
            fos.write(header.getBytes());
            // The marker is written before each section, not once, because readers find sections
            // by searching for it.
            header="\nDATA:\n";
            for (FileDevBackupStruct d: dev) {
                if (!d.check.isSelected()) continue;
                byte[] config = getSetup_config(d.dimm, true);
                byte[] chann = getSetup_channels(d.dimm);
                byte[] scn = getSetup_scenes(d.dimm);
                fos.write(header.getBytes());
                fos.write(config);
                fos.write(chann);
                fos.write(scn);
            }
            return 0;
        }
        return 0;
    }


    /**
     * Asks for a target file with dialog kind 2 and a default name, then writes the backup. The
     * stream is closed by try-with-resources, and failures are only printed.
     */
    public void saveDimmerBackup(ArrayList<FileDevBackupStruct> devices, String fName) {
        if (devices != null) {

            File file = fDialog.saveFile(null, 2, fName);

            if (file != null) {
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    writeBackup(fos, devices);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

     /**
      * Loads a backup section by section and returns a report with one line per section ending in
      * a status such as " - load successfully". With chooseFile false the file from the previous
      * dialog is reused, and an empty string is returned when there is none. When devices is not
      * null it is matched to the sections by position, and its check boxes decide which sections
      * are applied; a null list applies them all. A header or read failure adds a single error
      * line.
      */
     public String loadDimmerBackup(AppInterface app, boolean chooseFile, ArrayList<FileDevBackupStruct> devices) {
        String rc = "";

        if (chooseFile) fileBck = fDialog.readFile(null, 2);
        else if (fileBck == null) return rc;

        if (fileBck != null) {
            try (FileInputStream fis = new FileInputStream(fileBck)) {
                byte[] data = new byte[(int) fileBck.length()];
                fis.read(data);
                // The split only serves to get the header text before the first marker for the
                // type check.
                String[] parts = new String(data).split("\nDATA:\n");

                if (parts[0].contains("type=backup_dat\n") && parts[0].contains("NDP")) { //ok
                    ByteBuffer dataBck = ByteBuffer.wrap(data);
                    dataBck.order(ByteOrder.LITTLE_ENDIAN);
                    dataBck.rewind();
                    int index = 0;
                    // KMP.indexOf searches the raw bytes for the marker starting at the given
                    // index and returns -1 when it is absent. Sections are delimited only by these
                    // matches.
                    int index1 = KMP.indexOf(data, "\nDATA:\n".getBytes(), index);
                    if (index1 != -1) {
                        int loadSt;
                        int devIndex = 0;
                        // Each pass handles the section after index1, ending at the next marker or
                        // at the end of the data for the last section. The loop variable is set to
                        // that marker's index, so the next search starts just past it.
                        for (int i = index1 + 1; i < data.length; i++) {
                            index = KMP.indexOf(data, "\nDATA:\n".getBytes(), i);
                            i = index;
                            // 7 is the marker length, so parsing starts at the first record byte
                            // of the section.
                            dataBck.position(index1 + 7);
                            boolean parse;
                            if (index == -1) {
                                parse = true;
                                if (devices != null) parse = devices.get(devIndex).check.isSelected();
                                if (parse) loadSt = parseData(dataBck, data.length, null, app);
                                else loadSt=Load_Skipped;
                            }
                            else {
                                parse = true;
                                if (devices != null) parse = devices.get(devIndex).check.isSelected();
                                if (parse) loadSt = parseData(dataBck, index, null, app);
                                else loadSt = Load_Skipped;
                            }
                            // A skipped section is reported by its check box text, any other by
                            // the description parseData left in loadDevDescr.
                            if ((loadSt == Load_Skipped) && (devices != null)) rc += " " + devices.get(devIndex).check.getText();
                            else {
                                rc += loadDevDescr;
                                // loadDev.toString() is read after a fixed 2000 ms pause rather
                                // than on any completion signal.
                                if (loadDev != null) {
                                    //wait for the device update to complete
                                    try { Thread.sleep(2000); } catch (Exception e) {/*nothing*/}
                                    rc += " " + loadDev.toString().replace('\n', ' ');
                                }
                            }

                            if (loadSt == Load_DONE){
                                // Even after Load_DONE, a device that reports a timeout is listed
                                // as a load error.
                                if (loadDev.isTimeout()) rc += " - load error";
                                else rc += " - load successfully";
                            }
                            else if (loadSt == Load_Skipped) rc+=" - skipped";
                            else if (loadSt == Load_ErrChann) rc += " - load error";
                            else if (loadSt == Load_DevNotFound) rc += " - not found";
                            else rc += " - load error";
                            rc += "\n";

                            // -1 means the section just handled was the last one.
                            if (index == -1) break;
                            index1 = index;
                            devIndex++;
                        }
                    }
                }
                else {
                    rc +="Header file damaged.\n";
                }

            } catch (Exception e) {
                e.printStackTrace();
                rc +="Read file error.\n";
            }

        }
        return rc;
    }

    /**
     * Asks for a backup file and stores it in fileBck for a later loadDimmerBackup(app, false,
     * ...). Returns the serial stored in each section, with 0 where none was stored. The array is
     * sized from the header's devices= count. It is null when no file is chosen, when the header
     * check fails, or when reading throws before the array is allocated.
     */
    public int [] loadDimmerBackupID(AppInterface app) {
        int rcIDs[]=null;

        fileBck = fDialog.readFile(null, 2);

        if (fileBck != null) {
            try (FileInputStream fis = new FileInputStream(fileBck)) {
                byte[] data = new byte[(int) fileBck.length()];
                fis.read(data);
                String[] parts = new String(data).split("\nDATA:\n");

                if (parts[0].contains("type=backup_dat\n") && parts[0].contains("NDP") && parts[0].contains("devices=")) { //ok
                    // 8 is the length of "devices=". The split removes the marker that follows, so
                    // the header part ends in "devices=3\n", and trimming leaves "3".
                    int beg=parts[0].indexOf("devices=")+8;
                    String nm=parts[0].substring(beg).trim();
                    System.err.println(" parse int:"+nm);
                    int devices=Integer.parseInt(nm);
                    rcIDs = new int[devices];
                    System.err.println(" parse int devices:"+devices);


                    ByteBuffer dataBck = ByteBuffer.wrap(data);
                    dataBck.order(ByteOrder.LITTLE_ENDIAN);
                    dataBck.rewind();
                    int index=0;
                    int index1 = KMP.indexOf(data, "\nDATA:\n".getBytes(), index);
                    System.err.println("\n\nDATA index="+index1);
                    if (index1 != -1) {

                        int rdID=0;

                        // Walks the sections as loadDimmerBackup does, but reads only the first
                        // record of each section for its serial.
                        for (int i = index1 + 1; i < data.length; i++) {
                            index = KMP.indexOf(data, "\nDATA:\n".getBytes(), i);
                            i = index;
                            dataBck.position(index1 + 7);
                            if (index == -1) {
                                int id = parseDataGetID(dataBck, data.length);
                                rcIDs[rdID++]=id;
                            }
                            else {
                                int id = parseDataGetID(dataBck, data.length);
                                rcIDs[rdID++]=id;
                            }
                            index1 = index;
                            if (index == -1) break;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return rcIDs;
    }


    /**
     * Writes the device's scene block to a file chosen with dialog kind 1, headed by type=scn_dat,
     * fileVer=1 and the block size. Errors are only printed.
     */
    public void saveDimmerScenes(Dimmer d) {

        if (d != null) {

            File file = fDialog.saveFile(null, 1, d.getNameStr());

            if (file != null) {
                try {
                    FileOutputStream fos = new FileOutputStream(file);

                    byte[] scn = getSetup_scenes(d);
                    String header ="NDP"+d.getDdpTypeNo()+" v.1.1"+"\ntype=scn_dat\nfileVer=1\nsize="+scn.length+"\nDATA:\n";

                    fos.write(header.getBytes());
                    fos.write(scn);
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


     /**
      * Returns Load_DONE when the file was applied, Load_ErrChann on a channel count mismatch,
      * Load_ErrHeader on a wrong header and Load_ErrFile on any exception. Returns Load_NONE when
      * nothing was chosen. For a version-1 file the result is parseData's Load_ constant.
      */
     public int loadDimmerScenes(Dimmer d) {

        int rc=Load_NONE;

        if (d != null) {

            File file = fDialog.readFile(null, 1);

            if (file != null) {
                try {
                    FileInputStream fis = new FileInputStream(file);
                    byte[] data = new byte[(int) file.length()];
                    fis.read(data);

                    String[] parts = new String(data).split("\nDATA:\n");
                    fis.close();

                    // The header must name the scene type and contain NDP. Anything else gives
                    // Load_ErrHeader without touching the device.
                    if (parts[0].contains("type=scn_dat\n") && parts[0].contains("NDP")) { //ok
                        ByteBuffer dataScn = ByteBuffer.wrap(data);
                        dataScn.order(ByteOrder.LITTLE_ENDIAN);
                        dataScn.rewind();
                        // Skips the header text and the 7-byte marker. This counts header
                        // characters as bytes, which holds for single-byte header text.
                        dataScn.position(parts[0].length() + 7);
                        // Files with fileVer=1 hold tagged records and go through parseData with
                        // no app, so the passed device is used throughout. Other files use the
                        // fixed version-0 layout below.
                        if (parts[0].contains("fileVer=1\n")) {
                            //version 1
                            rc = parseData(dataScn, dataScn.capacity(), d, null);
                        } else {
                            //version 0
                            byte chann = dataScn.get();
                            // Version 0 has no tags: a channel count, a fade type byte, and the
                            // flash and latch shorts, then for each scene a short channel bitset
                            // and chann value bytes. No ack is awaited here.
                            if (chann == d.getDdpChannels()) {
                                byte mode = dataScn.get();      //fade type
                                short flash = dataScn.getShort();     //flash
                                short latch = dataScn.getShort();     //latch
                                d.sendSceneSetup(latch, flash, mode);
                                byte[] values = new byte[chann];
                                short channel;
                                // Scene numbers are sent 1-based, as in getSetup_scenes.
                                for (byte i = 0; i < Dimmer.ScenesCount; i++) {
                                    channel = dataScn.getShort();
                                    dataScn.get(values);
                                    d.sendSceneValues((byte) (i + 1), channel, values);
                                }
                                rc=Load_DONE; //ok
                            } else {
                                rc=Load_ErrChann; //bad channel
                            }
                        }
                    } else {
                        rc=Load_ErrHeader;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    rc=Load_ErrFile;
                }
            }
         }
        return rc;
    }

    /**
     * Writes the device's setup to a file chosen with dialog kind 0, named after the device by
     * default.
     */
    public void saveDimmerSetup(Dimmer d) {

        if (d != null) {

            File file = fDialog.saveFile(null, 0, d.getNameStr());

            if (file != null) {
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    writeSetup(fos, d);
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


   /**
    * Returns Load_DONE when the file was applied, Load_ErrChann on a channel count mismatch,
    * Load_ErrHeader when the header lacks the setup type or "NDP", and Load_ErrFile on any
    * exception. Returns Load_NONE when nothing was chosen. For a version-1 file the result is
    * parseData's Load_ constant.
    */
   public int loadDimmerSetup(Dimmer d) {

        int rc=Load_NONE;

        if (d != null) {

            File file = fDialog.readFile(null, 0);

            if (file != null) {
                try {
                    FileInputStream fis = new FileInputStream(file);
                    byte[] data = new byte[(int) file.length()];
                    fis.read(data);

                    String[] parts = new String(data).split("\nDATA:\n");
                    fis.close();

                    // Same header test as for scene files, but with type=setup_dat.
                    if (parts[0].contains("type=setup_dat\n")  && parts[0].contains("NDP")) { //ok
                        ByteBuffer dataSetup = ByteBuffer.wrap(data);
                        dataSetup.order(ByteOrder.LITTLE_ENDIAN);
                        dataSetup.rewind();
                        // As in loadDimmerScenes, parsing starts right after the header and its
                        // marker.
                        dataSetup.position(parts[0].length()+7);
                        if (parts[0].contains("fileVer=1\n")) { //version 1
                            return parseData(dataSetup, dataSetup.capacity(), d, null);
                        }
                        else {
                            //version 0
                            byte chann = dataSetup.get();
                             // Version 0 layout: the channel count, group, name, Art-Net port,
                             // subnet and names, then per channel a name, preheat, manual, three
                             // address shorts, mode and curve.
                             if (chann == d.getDdpChannels()) {
                                byte dGroup[] = new byte[Dimmer.LenGroup];
                                byte dName[] = new byte[Dimmer.LenName];
                                dataSetup.get(dGroup);
                                dataSetup.get(dName);
                                 d.sendGroupName(dGroup, dName);

                                byte aPort = dataSetup.get();
                                byte aSubnet = dataSetup.get();
                                byte aSName[] = new byte[Dimmer.LenArtnetSName];
                                byte aLName[] = new byte[Dimmer.LenArtnetLName];
                                dataSetup.get(aSName);
                                dataSetup.get(aLName);
                                // Only the low 4 bits of port and subnet are kept here: port 3 and
                                // subnet 1 give 0x13.
                                byte aUniv = (byte) ((aPort & 0x0f) | ((aSubnet & 0x0f) << 4));
                                d.sendArtnetSettings(aUniv, aSName, aLName);

                                 d.setEdit(true);
                                byte[] name = new byte[DimmerChannel.CHANNEL_NAMELEN];
                                for (int i = 0; i < chann; i++) {
                                    //read name
                                    dataSetup.get(name);
                                    // Byte 9 is zeroed as in getSetup_channels, but the name is
                                    // passed on without trim, so its padding stays in the string.
                                    name[9] = 0;
                                    //read preheat
                                    byte preheat = dataSetup.get();
                                    //read manual
                                    byte manual = dataSetup.get();
                                    //read dmx settings
                                    short d0Addr = dataSetup.getShort();
                                    short d1Addr = dataSetup.getShort();
                                    short aAddr = dataSetup.getShort();
                                    //read mode
                                    byte mode = dataSetup.get();
                                    byte curve = dataSetup.get();
                                    // Values are applied per channel inside edit mode and go to
                                    // the device in one sendStatus after the loop.
                                    d.getChannel(i).setProperty(DimmerChannel.CHANNEL_NAME, new String(name), d.getVerFw_major(), d.getVerFw_minor());
                                    d.getChannel(i).setProperty(DimmerChannel.CHANNEL_PREHEAT, preheat + "", d.getVerFw_major(), d.getVerFw_minor());
                                    d.getChannel(i).setProperty(DimmerChannel.CHANNEL_MANUAL, manual + "", d.getVerFw_major(), d.getVerFw_minor());
                                    d.getChannel(i).setProperty(DimmerChannel.CHANNEL_DMX0, d0Addr + "", d.getVerFw_major(), d.getVerFw_minor());
                                    d.getChannel(i).setProperty(DimmerChannel.CHANNEL_DMX1, d1Addr + "", d.getVerFw_major(), d.getVerFw_minor());
                                    d.getChannel(i).setProperty(DimmerChannel.CHANNEL_ARTNET, aAddr + "", d.getVerFw_major(), d.getVerFw_minor());
                                    d.getChannel(i).setProperty(DimmerChannel.CHANNEL_MODE, DimmerChannel.MODES[mode], d.getVerFw_major(), d.getVerFw_minor());
                                    d.getChannel(i).setProperty(DimmerChannel.CHANNEL_CURVE, d.getCURVES()[curve], d.getVerFw_major(), d.getVerFw_minor());
                                }
                                d.sendStatus();
                                 d.setEdit(false);
                                return Load_DONE;
                            }
                            else {
                                 return Load_ErrChann;
                             }
                        }
                     }
                    else {
                          return Load_ErrHeader;
                    }
             } catch (Exception e) {
                        e.printStackTrace();
                        return Load_ErrFile;
             }
            }
         }
        return rc;
     }

}
