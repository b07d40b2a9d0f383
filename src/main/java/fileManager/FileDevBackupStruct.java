package fileManager;

import javax.swing.JCheckBox;

import sk.welrilio.baca.srs.dimmercontroler.common.Dimmer;

/**
 * One row of the backup selection dialogs: the check box and the device it stands for.
 */
public class FileDevBackupStruct {
    public JCheckBox check;
    public Dimmer dimm;
}
