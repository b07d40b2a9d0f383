package fileManager;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File choosers of the File menu. type 0 is a setup, 1 scenes and 2 a backup; each type has its
 * own file filter and extension.
 */
public class FileDialogs {

    private static final String[] EXTENSIONS = {"setup", "scn", "bck"};
    private static final String[] DESCRIPTIONS = {"Dimmer setup", "Dimmer scenes", "Dimmer backup"};

    private JFileChooser getChooser(int type) {
        JFileChooser chooser = new JFileChooser();
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(new FileNameExtensionFilter(
                DESCRIPTIONS[type] + " (*." + EXTENSIONS[type] + ")", EXTENSIONS[type]));
        return chooser;
    }

    /**
     * Proposes name with the type's extension and adds the extension when the chosen name has
     * none. Returns null when cancelled.
     */
    public File saveFile(Component parent, int type, String name) {
        JFileChooser chooser = getChooser(type);
        if (name != null && !name.trim().isEmpty()) {
            chooser.setSelectedFile(new File(name.trim() + "." + EXTENSIONS[type]));
        }
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        if (!file.getName().contains(".")) {
            file = new File(file.getPath() + "." + EXTENSIONS[type]);
        }
        return file;
    }

    /**
     * Returns null when cancelled.
     */
    public File readFile(Component parent, int type) {
        JFileChooser chooser = getChooser(type);
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return chooser.getSelectedFile();
    }
}
