/*
 * Runs the main window of a dimmer control program: a tree of dimmer devices on the left, tabs for
 * the selected device on the right, and menus and a status bar around them. A UDP reader is
 * started at the end of construction and calls back through getDimmer and update. Both of these
 * move their work onto the Swing thread, where a 100 ms timer also runs timeoutCheck. That tick
 * marks silent devices offline, keeps the virtual test device alive, enables the File menu and
 * re-selects the current device. The hidden tree root holds ungrouped devices and one node per
 * group name; device nodes never allow children and carry a Dimmer as user object. selectedDimmer,
 * the node whose device the tabs show, is shared by the tree listeners, the timer, the menus and
 * update.
 */
package sk.welrilio.baca.srs.dimmercontroler;

import fileManager.FileDevBackupStruct;
import fileManager.FileManager;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.TaskMonitor;

import sk.welrilio.baca.srs.dimmercontroler.common.AppInterface;
import sk.welrilio.baca.srs.dimmercontroler.common.Dimmer;
import sk.welrilio.baca.srs.dimmercontroler.reader.UdpRead;

/**
 * The application's main frame.
 */
public class DimmerControlerView extends FrameView implements AppInterface {

    /**
     * Port passed to the UDP reader in getReader before its init call.
     */
    private static final int LISTEN_PORT = 6666;

    /**
     * Tree node of the device shown in the tabs, or null. It is set when a device is clicked in
     * the tree, and by getDimmer for the first device created. It is cleared when that node is
     * removed or when rebuilding its path throws. timeoutCheck enables the File menu only while it
     * is non-null, and the File menu actions read it without a null check.
     */
    private DefaultMutableTreeNode selectedDimmer = null;

    /**
     * Source of every font used here, taken at italic 11 or 12 point.
     */
    private DimmerFonts purista = new DimmerFonts();

    /**
     * Performs the setup, scene and backup file loads and saves requested by the File menu and the
     * backup dialogs.
     */
    private FileManager fManager = new FileManager();

    /**
     * The order of steps matters. Components must exist before fonts and the tree model are
     * applied. The status bar timers must be created before the task monitor listener that uses
     * them. The UDP reader is started last because it calls back into getDimmer and update, which
     * touch the tree and the tabs.
     */
    public DimmerControlerView(SingleFrameApplication app) {
        super(app);

        try {
            // Picks the fourth installed look and feel by index. Any exception, including an index
            // past the end of the list, only prints a message and keeps the current look and feel.
            UIManager.setLookAndFeel(UIManager.getInstalledLookAndFeels()[3].getClassName());
        } catch (Exception e) {
            System.err.println("Unable to set system look and feel");
        }

        initComponents();

        jTabbedPane1.setFont(purista.getFontPurista(Font.ITALIC, 12f));
        jTree1.setFont(purista.getFontPurista(Font.ITALIC, 12f));

        initTree();


        // device timeout check timer
        Timer devTimer = new Timer(100, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                timeoutCheck();
            }
        });
        // This is a Swing timer, so timeoutCheck runs every 100 ms on the event dispatch thread,
        // the same thread that handles clicks and the update calls passed on by the reader.
        devTimer.start();


        // status bar initialization - message timeout, idle icon and busy animation, etc
        ResourceMap resourceMap = getResourceMap();
        // Timeout in milliseconds from the resource map. The message handler below restarts this
        // one-shot timer on every message, so the label clears that long after the latest message.
        int messageTimeout = resourceMap.getInteger("StatusBar.messageTimeout");
        messageTimer = new Timer(messageTimeout, new ActionListener() {
            @Override

            public void actionPerformed(ActionEvent e) {
                statusMessageLabel.setText("");
            }
        });
        // One-shot, so each message is cleared once rather than on every period.
        messageTimer.setRepeats(false);
        int busyAnimationRate = resourceMap.getInteger("StatusBar.busyAnimationRate");
        // Loads the frames named StatusBar.busyIcons[0] to StatusBar.busyIcons[14], filling all 15
        // slots of busyIcons.
        for (int i = 0; i < busyIcons.length; i++) {
            busyIcons[i] = resourceMap.getIcon("StatusBar.busyIcons[" + i + "]");
        }
        busyIconTimer = new Timer(busyAnimationRate, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Steps through the frames and wraps around: after index 14 comes (14 + 1) % 15 =
                // 0.
                busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
                statusAnimationLabel.setIcon(busyIcons[busyIconIndex]);
            }
        });
        idleIcon = resourceMap.getIcon("StatusBar.idleIcon");
        statusAnimationLabel.setIcon(idleIcon);
        progressBar.setVisible(false);

        // connecting action tasks to status bar via TaskMonitor
        TaskMonitor taskMonitor = new TaskMonitor(getApplication().getContext());
        // Maps framework task events onto the status bar. "started" starts the animation and an
        // indeterminate bar, and "done" restores the idle icon and hides the bar. "message" shows
        // text until messageTimer fires, and "progress" switches the bar to a fixed value.
        taskMonitor.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                if ("started".equals(propertyName)) {
                    // If a task starts while the animation already runs, the animation keeps going
                    // instead of restarting at frame 0.
                    if (!busyIconTimer.isRunning()) {
                        statusAnimationLabel.setIcon(busyIcons[0]);
                        busyIconIndex = 0;
                        busyIconTimer.start();
                    }
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(true);
                } else if ("done".equals(propertyName)) {
                    busyIconTimer.stop();
                    statusAnimationLabel.setIcon(idleIcon);
                    progressBar.setVisible(false);
                    progressBar.setValue(0);
                } else if ("message".equals(propertyName)) {
                    String text = (String) (evt.getNewValue());
                    // A null message clears the label instead of showing "null".
                    statusMessageLabel.setText((text == null) ? "" : text);
                    messageTimer.restart();
                } else if ("progress".equals(propertyName)) {
                    // The progress value arrives as a boxed Integer and is unboxed here.
                    int value = (Integer) (evt.getNewValue());
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(value);
                }
            }
        });

        // If opening the reader throws IOException, it is only logged and the window still opens,
        // without live device data.
        getReader();    // udp reader service

        /* set frame icon */
        try {
            // loadImageIcon returns null for a missing resource, so getImage then throws. The
            // empty catch swallows that, and the frame keeps its default icon.
            super.getFrame().setIconImage(loadImageIcon(resourceMap.getString("Application.icon")).getImage());
        } catch (Exception e) {
        }
    }  /* DimmerControlerView */


/*
 * GetJTree Pop-up menu for Dimmer
 */
    private JPopupMenu getJTreePopupDevice(DefaultMutableTreeNode dev) {
        // Builds a fresh popup for the right-clicked node each time. For a device, node is the
        // device and grp is its parent, which is the hidden root when the device has no group. For
        // a group, both are that group and only the group items are added. The listeners capture
        // node and grp, so they act on the clicked node even if the selection changes afterwards.
        JPopupMenu popup = new JPopupMenu();
        DefaultMutableTreeNode node;
        DefaultMutableTreeNode grp;
        if (dev.getAllowsChildren() == false) {
            node = dev;
            grp = (DefaultMutableTreeNode) dev.getParent();
        } else {
            grp = node = dev;
        }


        // ---------- Menu 1.
        JMenuItem identify = new JMenuItem("IDENTIFY DEVICE: " + dev.toString());
        identify.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                DefaultMutableTreeNode n;
                // On a group, identify goes to each child in order and stops at the first child
                // that is itself a group. On a device, only that device is sent identify.
                if (node.getAllowsChildren() == true) {
                    Enumeration<DefaultMutableTreeNode> e = node.children();
                    while (e.hasMoreElements()) {
                        n = e.nextElement();
                        if (n.getAllowsChildren() == true) {
                            break; // is group
                        }
                        ((Dimmer) n.getUserObject()).sendIdentify();
                    }
                } else {
                    ((Dimmer) node.getUserObject()).sendIdentify();
                }
            }
        });

        // ---------- Menu 2.
        JMenuItem moveUp = new JMenuItem("Move UP");
        // Moves the node one place up among its siblings. jTreeShift ignores a move past either
        // end.
        moveUp.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                jTreeShift(true, node);
            }
        });

        // ---------- Menu 3.
        JMenuItem moveDW = new JMenuItem("Move DOWN");
        moveDW.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                jTreeShift(false, node);
            }
        });
        // Opens the backup dialog with only this device ticked; the file name becomes the device's
        // node text, trimmed.
        JMenuItem backup = new JMenuItem("Backup DEVICE: " + node.toString());
        backup.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                makeBackup(node);
            }
        });


        // ---------- Menu 4. - Group
        JMenuItem identifyGrp = new JMenuItem("IDENTIFY GROUP: " + grp.toString());
        // Sends identify to the devices directly under grp, stopping at the first child that is a
        // group. For an ungrouped device, grp is the hidden root, so this reaches the root's
        // ungrouped devices instead.
        identifyGrp.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                DefaultMutableTreeNode n;
                if (grp != null) {
                    Enumeration<DefaultMutableTreeNode> e = grp.children();
                    while (e.hasMoreElements()) {
                        n = e.nextElement();
                        if (n.getAllowsChildren() == true) {
                            break; // is group
                        }
                        ((Dimmer) n.getUserObject()).sendIdentify();
                    }
                }
            }
        });

        // ---------- Menu 5. - Group
        JMenuItem moveUpGrp = new JMenuItem("Move GROUP UP");
        moveUpGrp.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (grp != null) {
                    jTreeShift(true, grp);
                }
            }
        });

        // ---------- Menu 6. - Group
        JMenuItem moveDwGrp = new JMenuItem("Move GROUP DOWN");
        moveDwGrp.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (grp != null) {
                    jTreeShift(false, grp);
                }
            }
        });
        // Opens the backup dialog with every device whose group text equals the group node's text,
        // ignoring case, ticked. For the hidden root, the text compared is "Devices".
        JMenuItem backupGrp = new JMenuItem("Backup GROUP: " + grp.toString());
        backupGrp.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                makeBackup(grp);
            }
        });


        // ---------- Shortcut keys
        KeyStroke ctrl_up = KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.CTRL_MASK);
        // The key listener added in initTree acts on the same Ctrl and Ctrl+Shift arrow
        // combinations; here they are shown beside the items.
        KeyStroke ctrl_dw = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.CTRL_MASK);
        KeyStroke ctrl_shift_up = KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK);
        KeyStroke ctrl_shift_dw = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK);
        moveUp.setAccelerator(ctrl_up);
        moveDW.setAccelerator(ctrl_dw);
        moveUpGrp.setAccelerator(ctrl_shift_up);
        moveDwGrp.setAccelerator(ctrl_shift_dw);

        // ---------- fonts
        identify.setFont(purista.getFontPurista(Font.ITALIC, 11f));
        moveUp.setFont(purista.getFontPurista(Font.ITALIC, 11f));
        moveDW.setFont(purista.getFontPurista(Font.ITALIC, 11f));
        backup.setFont(purista.getFontPurista(Font.ITALIC, 11f));
        identifyGrp.setFont(purista.getFontPurista(Font.ITALIC, 11f));
        moveUpGrp.setFont(purista.getFontPurista(Font.ITALIC, 11f));
        moveDwGrp.setFont(purista.getFontPurista(Font.ITALIC, 11f));
        backupGrp.setFont(purista.getFontPurista(Font.ITALIC, 11f));


        // The device section is added only when a device was clicked, so a group gets just the
        // group section.
        if (dev.getAllowsChildren() == false) {
            popup.add(identify);
            popup.add(moveUp);
            popup.add(moveDW);
            popup.add(backup);
            popup.addSeparator();
        }
        popup.add(identifyGrp);
        popup.add(moveUpGrp);

        popup.add(moveDwGrp);
        popup.add(backupGrp);

        return popup;
    }  /* getJTreePopupDevice */
/*
 * initTree()
 */


    private void initTree() {
        // Only one node can be selected at a time, so selectedDimmer follows a single device.
        jTree1.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        jTree1.addKeyListener(new KeyAdapter() {

            @Override   // - shortcuts for work with jTree
            public void keyPressed(KeyEvent evt) {
                // Ctrl+Up and Ctrl+Down move the selected device among its siblings, and adding
                // Shift moves its parent group instead. Nothing happens until a device has been
                // selected. For an ungrouped device the parent is the hidden root, which
                // jTreeShift leaves in place.
                if (evt.isControlDown() && selectedDimmer != null) {
                    if (evt.getKeyCode() == KeyEvent.VK_UP) {
                        if (evt.isShiftDown()) {
                            jTreeShift(true, (DefaultMutableTreeNode) selectedDimmer.getParent());
                        } else {
                            jTreeShift(true, selectedDimmer);
                        }
                    } else if (evt.getKeyCode() == KeyEvent.VK_DOWN) {
                        if (evt.isShiftDown()) {
                            jTreeShift(false, (DefaultMutableTreeNode) selectedDimmer.getParent());
                        } else {
                            jTreeShift(false, selectedDimmer);
                        }
                    }
                }
            }
        });

        jTree1.addMouseListener(new MouseAdapter() {  // - mouse events for jTree

            // Selects the node under the pointer before showing its popup, so a right-clicked
            // device also becomes selectedDimmer through the selection listener. A click on empty
            // space shows nothing.
            private void myPopupEvent(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();
                JTree tree = (JTree) e.getSource();
                TreePath path = tree.getPathForLocation(x, y);
                if (path == null) {
                    return;
                }
                tree.setSelectionPath(path);
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();

                getJTreePopupDevice(node).show(tree, x, y);
            }

            // Both press and release are checked because platforms differ on which of the two
            // events reports the popup trigger.
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    myPopupEvent(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    myPopupEvent(e);
                }
            }
        });


        jTree1.addTreeSelectionListener(new TreeSelectionListener() {

            @Override
            public void valueChanged(TreeSelectionEvent evt) {
                jTree1ValueChanged(evt);

            }
        });
        jTree1.setCellRenderer(new DeviceRenderer());
        // A row height of zero or less lets the cell renderer set each row's height.
        jTree1.setRowHeight(-1);


        /* jTree model */
        DefaultTreeModel model = (DefaultTreeModel) jTree1.getModel();
        // The root is the parent of ungrouped devices and of every group node. It is hidden, so
        // both appear as top-level entries.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Devices");
        model.setRoot(root);
        jTree1.setRootVisible(false);

    }  /* initTree */

/*
 * loadImageIcon
 */
    private ImageIcon loadImageIcon(String path) {
        // Resolves the path as a class resource. A missing resource prints a message and returns
        // null, which each caller must handle.
        java.net.URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    @Action
    public void showAboutBox() {
        // Builds a new about box on every call and centres it on the main frame.
        JFrame mainFrame = DimmerControlerApp.getApplication().getMainFrame();
        JDialog aboutBox = new DimmerControlerAboutBox(mainFrame);
        aboutBox.setLocationRelativeTo(mainFrame);
        aboutBox.setVisible(true);
    }

    private JFrame artNetConsole;

    @Action
    public void showArtNetConsoleBox() {
        JFrame mainFrame = DimmerControlerApp.getApplication().getMainFrame();
        // The console window is created once and reused. initArtNet runs on every show, not only
        // on the first. The cast is sound because only an ArtNetConsoleBox is ever assigned to
        // artNetConsole.
        if (artNetConsole == null) {
            artNetConsole = new ArtNetConsoleBox(mainFrame);
        }
        artNetConsole.setLocationRelativeTo(mainFrame);
        ((ArtNetConsoleBox) artNetConsole).initArtNet();
        artNetConsole.setVisible(true);
    }

    /*
     * virtualNDP12 - debug Virtual NDP12 device
     */
    private void virtualNDP12() {
        // Creates or reuses the device with serial number 0 and fills it as a 12-channel test
        // device. It gets group VIRTUAL and name NDP12, every value, curve and mode zero, and
        // every address equal to its channel number. Then vStart is set, so each timer tick keeps
        // the device alive and refreshes the view. It runs from the menu on the event dispatch
        // thread, so getDimmer creates the tree node directly, before the group is set.
        int chann = 12;
        Dimmer d = getDimmer(0);

        d.setDdpChannels(chann);
        d.setDdpTypeNo(chann);

        // These are fixed-length text fields: the unused tail stays zero, and insertToGroup's trim
        // later strips those zero bytes from the group name.
        byte grp[] = new byte[Dimmer.LenGroup];
        for (int i = 0; i < grp.length; i++) {
            grp[i] = 0;
        }
        grp[0] = 'V';
        grp[1] = 'I';
        grp[2] = 'R';
        grp[3] = 'T';
        grp[4] = 'U';
        grp[5] = 'A';
        grp[6] = 'L';
        d.setGroup(grp);

        byte name[] = new byte[Dimmer.LenName];
        for (int i = 0; i < name.length; i++) {
            name[i] = 0;
        }
        name[0] = 'N';
        name[1] = 'D';
        name[2] = 'P';
        name[3] = '1';
        name[4] = '2';
        d.setName(name);

        byte scnVal[] = new byte[chann];
        byte chName[] = new byte[5];
        chName[0] = 'C';
        chName[1] = 'h';
        chName[2] = '0';
        chName[3] = '0';
        chName[4] = 0;
        for (int i = 0; i < chann; i++) {
            scnVal[i] = 0;
            d.getChannel(i).setChannelNo(i + 1);
            d.getChannel(i).setDmx0Address(i + 1);
            d.getChannel(i).setDmx1Address(i + 1);
            d.getChannel(i).setArtnetAddress(i + 1);

            d.getChannel(i).setDmx0Value(0);
            d.getChannel(i).setDmx1Value(0);
            d.getChannel(i).setArtnetValue(0);
            d.getChannel(i).setManual(0);
            d.getChannel(i).setPreheat(0);
            d.getChannel(i).setValue(0);
            d.getChannel(i).setCurve(0);
            d.getChannel(i).setMode(0);
            // Builds two-digit channel names. Channel 7 gives '0' + 0 and '0' + 7, so "Ch07";
            // channel 12 gives "Ch12". The fifth byte stays zero.
            int ch = i + 1;
            chName[2] = (byte) ('0' + ch / 10);
            chName[3] = (byte) ('0' + ch % 10);
            d.getChannel(i).setName(chName);
        }

        // Scenes are numbered from 1 up to ScenesCount, and each is given all-zero values for the
        // 12 channels.
        for (int i = 0; i < Dimmer.ScenesCount; i++) {
            d.setSceneValues(i + 1, (short) 0, scnVal);
        }
        d.setSceneMode((short) 0, (short) 0, (byte) 0);

        vStart = true;
    }  /* virtualNDP12 */
    /**
     * vStart is the state requested from the menu. vStatus is the state timeoutCheck last acted
     * on, which lets it notice the switch from running to stopped exactly once.
     */
    private boolean vStart = false;
    private boolean vStatus = false;

/*
 * virtualStop - debug Virtual NDP12 device
 */
    private void virtualStop() {
        // Only clears the request. The device itself is removed on the next timer tick by
        // virtualRemove.
        vStart = false;
    }  /* virtualStop */
/*
 * virtualRemove - debug Virtual NDP12 device - remove virtual devices (serial number 0)
 */

    private void virtualRemove() {
        // Removes every device with serial number 0, the number the virtual device uses, and drops
        // the selection if it pointed at one. If anything was removed, the model is reloaded and
        // groups left empty, such as VIRTUAL, are deleted.
        DefaultTreeModel model = (DefaultTreeModel) jTree1.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        DefaultMutableTreeNode node = null;
        Enumeration<DefaultMutableTreeNode> e = root.depthFirstEnumeration();
        boolean updated = false;
        Dimmer x = null;

        while (e.hasMoreElements()) {
            node = e.nextElement();
            if (node.getAllowsChildren() == false) {
                x = (Dimmer) node.getUserObject();
                if (x.getSerialNm() == 0) {
                    System.out.println("remove device \"" + node.toString() + "\"");
                    node.removeFromParent();
                    if (node == selectedDimmer) selectedDimmer = null;
                    updated = true;
                }
            }
        }
        if (updated == true) {
            model.reload();
            delUnusedGroup();
        }
    }  /* virtualRemove */


    // Declare File menu
    JMenuItem saveSetupMenuItem = new JMenuItem();
    /**
     * The six load and save items are fields rather than locals like the other menu items, so
     * setFileMenuEnable can switch them as a selection appears or clears.
     */
    JMenuItem saveScnMenuItem = new JMenuItem();
    JMenuItem saveBckMenuItem = new JMenuItem();
    JMenuItem loadSetupMenuItem = new JMenuItem();
    JMenuItem loadScnMenuItem = new JMenuItem();
    JMenuItem loadBckMenuItem = new JMenuItem();

    /**
     * Called on every timer tick with whether a device is selected, and once while the menu is
     * built, to start disabled.
     */
    private void setFileMenuEnable(boolean en) {
        saveBckMenuItem.setEnabled(en);
        saveScnMenuItem.setEnabled(en);
        saveSetupMenuItem.setEnabled(en);
        loadBckMenuItem.setEnabled(en);
        loadScnMenuItem.setEnabled(en);
        loadSetupMenuItem.setEnabled(en);
    }
/*
 * getFileMenu - full  JMenuItems
 */

    private JMenu getFileMenu() {
        // Builds the File menu. The setup and scene items act on the selected device and read
        // selectedDimmer directly, relying on the items staying disabled until a device is
        // selected. The last three items are wired to framework actions found by name in this
        // view's action map.
        ResourceMap resourceMap = Application.getInstance(DimmerControlerApp.class).getContext().getResourceMap(DimmerControlerView.class);
        ActionMap actionMap = Application.getInstance(DimmerControlerApp.class).getContext().getActionMap(DimmerControlerView.class, this);

        JMenu fileMenu = new JMenu();
        JMenuItem exitMenuItem = new JMenuItem();
        JMenuItem sortMenuItem = new JMenuItem();
        JMenuItem artNetConsoleMenuItem = new JMenuItem();


        // file menu - Save setup
        saveSetupMenuItem.setText(resourceMap.getString("saveSetupMenuItem.text")); // NOI18N
        saveSetupMenuItem.setName("saveSetupMenuItem"); // NOI18N
        // Ctrl+S saves the setup; with Shift added, Ctrl+Shift+S saves the scenes.
        saveSetupMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK));
        saveSetupMenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                System.out.println("Save setup...");
                fManager.saveDimmerSetup((Dimmer) selectedDimmer.getUserObject());
            }
        });
        fileMenu.add(saveSetupMenuItem);

        // file menu - Save scene
        saveScnMenuItem.setText(resourceMap.getString("saveScnMenuItem.text")); // NOI18N
        saveScnMenuItem.setName("saveScnMenuItem"); // NOI18N
        saveScnMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK));
        saveScnMenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                System.out.println("Save scenes...");
                fManager.saveDimmerScenes((Dimmer) selectedDimmer.getUserObject());
            }
        });
        fileMenu.add(saveScnMenuItem);

        // file menu - Save backup
        saveBckMenuItem.setText(resourceMap.getString("saveBckMenuItem.text")); // NOI18N
        saveBckMenuItem.setName("saveBckMenuItem"); // NOI18N
        saveBckMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK));
        saveBckMenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                System.out.println("Save backup...");
                // With no node given, the backup dialog ticks every device and the backup file
                // name is empty.
                makeBackup(null);
            }
        });
        fileMenu.add(saveBckMenuItem);

        // separator
        fileMenu.addSeparator();

        // file menu - Load setup
        loadSetupMenuItem.setText(resourceMap.getString("loadSetupMenuItem.text")); // NOI18N
        loadSetupMenuItem.setName("loadSetupMenuItem"); // NOI18N
        loadSetupMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_MASK));
        loadSetupMenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                System.out.println("Load setup...");
                // Load_ErrChann means the file's channel count differs from the device's.
                if (fManager.loadDimmerSetup((Dimmer) selectedDimmer.getUserObject()) == FileManager.Load_ErrChann) {
                    System.err.println("ERROR: " + selectedDimmer.toString() + ":Loaded file has different numbers of channels");
                }
            }
        });
        fileMenu.add(loadSetupMenuItem);

        // file menu - Load scenes
        loadScnMenuItem.setText(resourceMap.getString("loadScnMenuItem.text")); // NOI18N
        loadScnMenuItem.setName("loadScnMenuItem"); // NOI18N
        loadScnMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK));
        loadScnMenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                System.out.println("Load scenes...");

                // Same channel-count check and message as for loading a setup.
                if (fManager.loadDimmerScenes((Dimmer) selectedDimmer.getUserObject()) == FileManager.Load_ErrChann) {
                    System.err.println("ERROR: " + selectedDimmer.toString() + ":Loaded file has different numbers of channels");
                }
            }
        });

        fileMenu.add(loadScnMenuItem);

        // file menu - Load backup
        loadBckMenuItem.setText(resourceMap.getString("loadBckMenuItem.text")); // NOI18N
        loadBckMenuItem.setName("loadBckMenuItem"); // NOI18N
        loadBckMenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                // This item has no accelerator; the whole flow is in actionLoadBackup.
                actionLoadBackup();
            }
        });
        fileMenu.add(loadBckMenuItem);

        // separator
        fileMenu.addSeparator();

        // file menu - Sort devices and groups in TreeJ 
        sortMenuItem.setText(resourceMap.getString("sortMenuItem.text")); // NOI18N
        sortMenuItem.setName("sortMenuItem"); // NOI18N
        sortMenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                System.out.println("Sort devices");
                // Reorders the whole tree in place and reloads it; see sort.
                sortTree();
            }
        });
        fileMenu.add(sortMenuItem);

        // file menu - separator
        fileMenu.addSeparator();

        // file menu - ArtNet Console
        artNetConsoleMenuItem.setAction(actionMap.get("showArtNetConsoleBox")); // NOI18N
        // Ctrl+Shift+A opens the console through the showArtNetConsoleBox action.
        artNetConsoleMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK));
        artNetConsoleMenuItem.setName("artNetConsoleMenuItem"); // NOI18N
        fileMenu.add(artNetConsoleMenuItem);

        // separator
        fileMenu.addSeparator();

        // file menu - Exit
        exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
        // Exit uses the framework's "quit" action rather than a listener of its own.
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        fileMenu.add(exitMenuItem);
        fileMenu.setText(resourceMap.getString("fileMenu.text"));
        fileMenu.setName("fileMenu");

        // File menu - disable if no selected device
        setFileMenuEnable(false);
        //======
        // fonts for File menu

        fileMenu.setFont(purista.getFontPurista(Font.ITALIC, 11f));
        saveSetupMenuItem.setFont(purista.getFontPurista(Font.ITALIC, 11f));
        saveScnMenuItem.setFont(purista.getFontPurista(Font.ITALIC, 11f));
        saveBckMenuItem.setFont(purista.getFontPurista(Font.ITALIC, 11f));
        loadSetupMenuItem.setFont(purista.getFontPurista(Font.ITALIC, 11f));
        loadScnMenuItem.setFont(purista.getFontPurista(Font.ITALIC, 11f));
        loadBckMenuItem.setFont(purista.getFontPurista(Font.ITALIC, 11f));
        sortMenuItem.setFont(purista.getFontPurista(Font.ITALIC, 11f));
        artNetConsoleMenuItem.setFont(purista.getFontPurista(Font.ITALIC, 11f));
        exitMenuItem.setFont(purista.getFontPurista(Font.ITALIC, 11f));

        return fileMenu;
    }  /* getFileMenu */
/*
 * getVirtualDevMenu - Debug Virtual NDP12 device
 */

    private JMenu getVirtualDevMenu() {
        // Builds the debug menu of virtual devices. Its two radio items share one button group, so
        // picking one unticks the other, and None starts selected. Picking NDP12 starts the
        // virtual device and picking None stops it.
        ResourceMap resourceMap = Application.getInstance(DimmerControlerApp.class).getContext().getResourceMap(DimmerControlerView.class);
        JMenu virtualMenu = new JMenu();
        ButtonGroup group = new ButtonGroup();
        JRadioButtonMenuItem vDevNoneMenuItem = new JRadioButtonMenuItem();
        JRadioButtonMenuItem vDevNDP12MenuItem = new JRadioButtonMenuItem();

        virtualMenu.setText(resourceMap.getString("virtualMenu.text"));
        virtualMenu.setName("virtualMenu");

        vDevNoneMenuItem.setText(resourceMap.getString("virtualDevNone.text"));
        vDevNoneMenuItem.setName("virtualDevNone");

        vDevNoneMenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                System.out.println("Stop virtual device");
                virtualStop();
            }
        });
        group.add(vDevNoneMenuItem);
        virtualMenu.add(vDevNoneMenuItem);

        vDevNDP12MenuItem.setText(resourceMap.getString("virtualDevNDP12.text"));
        vDevNDP12MenuItem.setName("virtualDevNDP12");

        vDevNDP12MenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                System.out.println("Virtual NDP12 selected");
                virtualNDP12();
            }
        });
        group.add(vDevNDP12MenuItem);
        virtualMenu.add(vDevNDP12MenuItem);

        vDevNoneMenuItem.setSelected(true);
        vDevNDP12MenuItem.setSelected(false);
        // set Fonts
        virtualMenu.setFont(purista.getFontPurista(Font.ITALIC, 11f));
        vDevNoneMenuItem.setFont(purista.getFontPurista(Font.ITALIC, 11f));
        vDevNDP12MenuItem.setFont(purista.getFontPurista(Font.ITALIC, 11f));

        return virtualMenu;
    }  /* getVirtualDevMenu */

/*
 * getHelpMenu
 */
    private JMenu getHelpMenu() {
        // Builds the Help menu, whose one item runs the showAboutBox action.
        ResourceMap resourceMap = Application.getInstance(DimmerControlerApp.class).getContext().getResourceMap(DimmerControlerView.class);
        ActionMap actionMap = Application.getInstance(DimmerControlerApp.class).getContext().getActionMap(DimmerControlerView.class, this);

        JMenu helpMenu = new JMenu();
        JMenuItem aboutMenuItem = new JMenuItem();

        helpMenu.setText(resourceMap.getString("helpMenu.text"));
        helpMenu.setName("helpMenu");
        aboutMenuItem.setAction(actionMap.get("showAboutBox"));
        aboutMenuItem.setName("aboutMenuItem");
        helpMenu.add(aboutMenuItem);
        // set Fonts
        helpMenu.setFont(purista.getFontPurista(Font.ITALIC, 11f));
        aboutMenuItem.setFont(purista.getFontPurista(Font.ITALIC, 11f));
        return helpMenu;
    }  /* getHelpMenu */
/*
 * Load Backup file menu action
 */

    private void actionLoadBackup() {
        // ok starts at 1, which is not OK_OPTION (0), so nothing loads when no IDs come back from
        // the file. The option dialog returns the index of the pressed custom button, so OK at
        // index 0 equals OK_OPTION, while Cancel (1) and closing the dialog (-1) do not.
        System.out.println("Load backup...");
        int ok = 1;
        int id[] = fManager.loadDimmerBackupID(this);
        if (id != null) {
            ok = JOptionPane.showOptionDialog(mainPanel, getBackupSelectionID(null, id), "Load backup device", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, buttonsOkCancel, null);
        }
        if (ok == JOptionPane.OK_OPTION) {
            mainPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // checkArrayId was filled by getBackupSelectionID while the dialog was built, so the
            // load sees the user's ticks. The wait cursor stays on for the whole load, which runs
            // on the event dispatch thread.
            String message = fManager.loadDimmerBackup(this, false, checkArrayId);
            mainPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            // An empty status message means there is nothing to report, so no box is shown.
            if (message.isEmpty() == false) {
                JOptionPane.showMessageDialog(mainPanel, message, "InfoBox: Load backup status", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }
    // OK and Cancel buttons
    private static final Object[] buttonsOkCancel = {
        "OK", "Cancel"
    };
    /**
     * Backup selection panel, built once and reused. checkArray is rebuilt on every
     * getBackupSelection call and read by makeBackup.
     */
    private JPanel jPanelBck;
    private JScrollPane jScrollBck;
    private JButton bckBtnSelAll;
    private JButton bckBtnSelNone;
    private ArrayList<FileDevBackupStruct> checkArray;

    /*
     * Create Backup selection from selected device in GUI
     */
    private void makeBackup(DefaultMutableTreeNode devSel) {
        // The panel argument is evaluated before the dialog opens, so checkArray holds this
        // dialog's boxes when saveDimmerBackup reads them. The file name is the node text trimmed,
        // so a node shown as "Stage " gives "Stage"; a null node gives "".
        int value = JOptionPane.showOptionDialog(mainPanel, getBackupSelection(devSel), "Backup device", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, buttonsOkCancel, null);
        String fileName;
        if (value == JOptionPane.OK_OPTION) {
            fileName = "";
            if (devSel != null) {
                fileName = devSel.toString().trim();
            }
            System.out.println("Backup filename = " + fileName);
            fManager.saveDimmerBackup(checkArray, fileName);
        }
    }  /* makeBackup */

    private JPanel getBackupSelection(DefaultMutableTreeNode devSel) {
        // The buttons, the scroll pane and the layout are created on the first call only. The list
        // of boxes is replaced on every call.
        if (jPanelBck == null) {

            bckBtnSelAll = new JButton("Select all");
            bckBtnSelAll.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (checkArray != null) {
                        for (FileDevBackupStruct d : checkArray) {
                            d.check.setSelected(true);
                        }
                    }
                }
            });
            bckBtnSelNone = new JButton("Unselect all");
            bckBtnSelNone.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (checkArray != null) {
                        for (FileDevBackupStruct d : checkArray) {
                            d.check.setSelected(false);
                        }
                    }
                }
            });
            JPanel btn = new JPanel();
            btn.setLayout(new GridLayout(0, 2));
            btn.add(bckBtnSelAll);
            btn.add(bckBtnSelNone);

            jScrollBck = new JScrollPane();
            jScrollBck.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

            // -----
            jPanelBck = new JPanel();
            GroupLayout bckLayout = new GroupLayout(jPanelBck);
            jPanelBck.setLayout(bckLayout);
            bckLayout.setHorizontalGroup(
                    bckLayout.createSequentialGroup().addGroup(bckLayout.createParallelGroup(
                    GroupLayout.Alignment.LEADING).addComponent(btn).addComponent(jScrollBck)));
            bckLayout.setVerticalGroup(bckLayout.createSequentialGroup().addComponent(
                    btn).addComponent(jScrollBck));

        }
        if (jScrollBck != null) {
            if (jScrollBck.getViewport().getComponentCount() > 0) {
                jScrollBck.getViewport().remove(jScrollBck.getComponent(0));
            }
            JPanel tmp = new JPanel();
            tmp.setLayout(new GridLayout(0, 1));
            // Each box is paired with its Dimmer, so the save step can tell which devices were
            // ticked.
            checkArray = new ArrayList<FileDevBackupStruct>();
            Dimmer x;
            DefaultMutableTreeNode node;
            // The enumeration also yields group nodes and the root, so only nodes that disallow
            // children are listed. The visit order is depth-first, with children before their
            // parent.
            Enumeration<DefaultMutableTreeNode> e = getDeviceList();
            while (e.hasMoreElements()) {
                node = e.nextElement();
                if (node.getAllowsChildren() == false) {
                    x = (Dimmer) node.getUserObject();
                    JCheckBox check = new JCheckBox();
                    check.setText(x.toString());
                    boolean checkSel;
                    // Ticking rule: with no node given, every device is ticked. With a group, a
                    // device is ticked when its group string equals the group node's text ignoring
                    // case, so a node "Stage" ticks a device whose group is "STAGE". With a
                    // device, only that same node is ticked.
                    if (devSel != null) {
                        if (devSel.getAllowsChildren() == true) {
                            if (devSel.toString().compareToIgnoreCase(x.getGroupStr()) == 0) {
                                checkSel = true;
                            } else {
                                checkSel = false;
                            }
                        } else {
                            if (devSel.equals(node)) {
                                checkSel = true;
                            } else {
                                checkSel = false;
                            }
                        }
                    } else {
                        checkSel = true;
                    }
                    check.setSelected(checkSel);
                    tmp.add(check);
                    FileDevBackupStruct dev = new FileDevBackupStruct();
                    dev.check = check;
                    dev.dimm = x;
                    checkArray.add(dev);
                }
            }
            jScrollBck.getViewport().add(tmp);
        }
        return jPanelBck;
    }  /* getBackupSelection */
    /**
     * Same structure as the backup selection fields, but for the device IDs read from a backup
     * file before loading.
     */
    private JPanel jPanelBckId;
    private JScrollPane jScrollBckId;
    private JButton bckBtnSelAllId;
    private JButton bckBtnSelNoneId;
    private ArrayList<FileDevBackupStruct> checkArrayId;

    /*
     * Create Backup selection from device IDs of the loaded backup file
     */
    private JPanel getBackupSelectionID(DefaultMutableTreeNode devSel, int[] id) {
        // Lists one box per ID read from the backup file, matched by serial number against the
        // devices in the tree. The panel is built once; the list is rebuilt on each call.
        if (jPanelBckId == null) {

            bckBtnSelAllId = new JButton("Select all");
            bckBtnSelAllId.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (checkArrayId != null) {
                        for (FileDevBackupStruct d : checkArrayId) {
                            d.check.setSelected(true);
                        }
                    }
                }
            });
            bckBtnSelNoneId = new JButton("Unselect all");
            bckBtnSelNoneId.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (checkArrayId != null) {
                        for (FileDevBackupStruct d : checkArrayId) {
                            d.check.setSelected(false);
                        }
                    }
                }
            });
            JPanel btn = new JPanel();
            btn.setLayout(new GridLayout(0, 2));
            btn.add(bckBtnSelAllId);
            btn.add(bckBtnSelNoneId);

            jScrollBckId = new JScrollPane();
            jScrollBckId.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

            // -----
            jPanelBckId = new JPanel();
            GroupLayout bckLayout = new GroupLayout(jPanelBckId);
            jPanelBckId.setLayout(bckLayout);
            bckLayout.setHorizontalGroup(bckLayout.createSequentialGroup().addGroup(bckLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(btn).addComponent(jScrollBckId)));
            bckLayout.setVerticalGroup(bckLayout.createSequentialGroup().addComponent(btn).addComponent(jScrollBckId));

        }
        if (jScrollBckId != null) {
            if (jScrollBckId.getViewport().getComponentCount() > 0) {
                jScrollBckId.getViewport().remove(jScrollBckId.getComponent(0));
            }
            JPanel tmp = new JPanel();
            tmp.setLayout(new GridLayout(0, 1));
            checkArrayId = new ArrayList<FileDevBackupStruct>();
            Dimmer d;
            for (int i = 0; i < id.length; i++) {
                JCheckBox check = new JCheckBox();
                // Labels follow the match. An unknown ID reads "ID: 1234 not found" and is
                // disabled and unticked. A matched device appends its text, with line breaks
                // turned into spaces, and is ticked, unless it has timed out, in which case it
                // gets " OFFLINE!" and is disabled.
                String str = "ID: " + id[i];
                d = findNode(id[i]);
                if (d == null) {
                    str += " not found";
                    check.setEnabled(false);
                } else {
                    str += " - " + d.toString().replace('\n', ' ');
                    if (d.isTimeout() == true) {
                        str += " OFFLINE!";
                        check.setEnabled(false);
                    } else {
                        check.setSelected(true);
                    }
                }
                check.setText(str);
                tmp.add(check);
                FileDevBackupStruct dev = new FileDevBackupStruct();
                dev.check = check;
                // dimm stays null for IDs with no matching device; those boxes are also disabled.
                dev.dimm = d;
                checkArrayId.add(dev);
            }
            jScrollBckId.getViewport().add(tmp);
        }
        return jPanelBckId;
    }  /* getBackupSelectionID */
// ---
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JTree jTree1;
    private Loggs loggs1;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JLabel statusAnimationLabel;
    private javax.swing.JLabel statusMessageLabel;
    private javax.swing.JPanel statusPanel; // - tabs from Builder
    private Status status1;
    private Scene scene1;
    private Setup setup1;
    private OutView outView1;
    private UserCurve userCurveView1;

    /**
     * Builds the split pane, with the tree on the left and the device tabs on the right, then the
     * menu bar and the status bar, and hands them to the framework frame. The tab panels receive
     * this view in their constructors.
     */
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        jSplitPane1 = new javax.swing.JSplitPane();
        jSplitPane1.setName("jSplitPane1");
        jSplitPane1.setMinimumSize(new java.awt.Dimension(200, 100));
        jSplitPane1.setOneTouchExpandable(true);
        jSplitPane1.setContinuousLayout(true);
        jSplitPane1.setEnabled(true);
        jSplitPane1.setDividerSize(7);
        jScrollPane1 = new javax.swing.JScrollPane();
        jTree1 = new javax.swing.JTree();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        status1 = new Status(this);
        scene1 = new Scene(this);
        setup1 = new Setup(this);
        outView1 = new OutView(this);
        userCurveView1 = new UserCurve(this);
        loggs1 = new Loggs();
        menuBar = new javax.swing.JMenuBar();
        statusPanel = new javax.swing.JPanel();
        javax.swing.JSeparator statusPanelSeparator = new javax.swing.JSeparator();
        statusMessageLabel = new javax.swing.JLabel();
        statusAnimationLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();

        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setLayout(new java.awt.BorderLayout());
        jScrollPane1.setName("jScrollPane1"); // NOI18N
        jTree1.setName("jTree1"); // NOI18N
        jScrollPane1.setViewportView(jTree1);
        jSplitPane1.setLeftComponent(jScrollPane1);
        jTabbedPane1.setName("jTabbedPane1"); // NOI18N
        status1.setName("status1"); // NOI18N
        ResourceMap resourceMap = Application.getInstance(DimmerControlerApp.class).getContext().getResourceMap(DimmerControlerView.class);
        // Tab titles come from the resource map. The order is Status, Scene, Setup, user curves,
        // then logs.
        jTabbedPane1.addTab(resourceMap.getString("status1.TabConstraints.tabTitle"), status1); // NOI18N
        scene1.setName("Scene");
        jTabbedPane1.addTab(resourceMap.getString("scene1.TabConstraints.tabTitle"), scene1); // NOI18N
        setup1.setName("Setup");
        jTabbedPane1.addTab(resourceMap.getString("setup1.TabConstraints.tabTitle"), setup1); // NOI18N
        outView1.setName("OutView");
        userCurveView1.setName("UserCurves");
        jTabbedPane1.addTab(resourceMap.getString("userCurveView1.TabConstraints.tabTitle"), userCurveView1); // NOI18N
        loggs1.setName("loggs1");
        jTabbedPane1.addTab(resourceMap.getString("loggs1.TabConstraints.tabTitle"), loggs1); // NOI18N
        jSplitPane1.setRightComponent(jTabbedPane1);

        mainPanel.add(jSplitPane1, java.awt.BorderLayout.CENTER);
        menuBar.setName("menuBar"); // NOI18N
        // Building each menu also sets its fonts and the File menu's starting disabled state.
        menuBar.add(getFileMenu());
        menuBar.add(getVirtualDevMenu());
        menuBar.add(getHelpMenu());

        statusPanel.setName("statusPanel"); // NOI18N
        statusPanelSeparator.setName("statusPanelSeparator"); // NOI18N
        statusMessageLabel.setName("statusMessageLabel"); // NOI18N
        statusAnimationLabel.setHorizontalAlignment(SwingConstants.LEFT);
        statusAnimationLabel.setName("statusAnimationLabel"); // NOI18N
        progressBar.setName("progressBar"); // NOI18N
        GroupLayout statusPanelLayout = new GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        // The separator spans the top of the bar, the message sits on the left, and the progress
        // bar and animation icon sit on the right.
        statusPanelLayout.setHorizontalGroup(statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(statusPanelSeparator, GroupLayout.DEFAULT_SIZE, 814, Short.MAX_VALUE).addGroup(statusPanelLayout.createSequentialGroup().addContainerGap().addComponent(statusMessageLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 630, Short.MAX_VALUE).addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(statusAnimationLabel).addContainerGap()));
        statusPanelLayout.setVerticalGroup(statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(statusPanelLayout.createSequentialGroup().addComponent(statusPanelSeparator, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(statusPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(statusMessageLabel).addComponent(statusAnimationLabel).addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGap(3, 3, 3)));

        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);

    }
    private final Timer messageTimer;
    private final Timer busyIconTimer;
    private final Icon idleIcon;
    /**
     * Fifteen animation frames. The constructor's loading loop and the modulo steps in the
     * animation timer and in update both use this length.
     */
    private final Icon[] busyIcons = new Icon[15];
    private int busyIconIndex = 0;
    /**
     * Created on the first getReader call, which the constructor makes.
     */
    private UdpRead udpRead = null;

    /**
     * Runs on every timer tick so the tree selection returns to selectedDimmer after getDimmer
     * picks the first device or update moves a node to another group. Setting the path fires the
     * selection listener, which confirms the same node.
     */
    private void jTreeSelectDimmer() {
        if (selectedDimmer != null) {
            try {
                // The selected node's own path; it is selected again only when the tree's selection
                // differs. Any exception here drops the selection so the next tick does not retry a
                // stale node.
                TreePath path = new TreePath(selectedDimmer.getPath());
                if (!path.equals(jTree1.getSelectionPath())) {
                    jTree1.expandPath(path);
                    jTree1.scrollPathToVisible(path);
                    jTree1.setSelectionPath(path);
                    System.out.println(" selected = " + path.toString());
                }
            } catch (Exception e2) {
                selectedDimmer = null;
            }
        }
    }   /* jTreeSelectDimmer */

    public UdpRead getReader() {
        // Reader
        if (udpRead == null) {
            // udpRead is assigned before init is called. So if init throws, that object is kept,
            // and later calls return it without calling init again.
            try {
                udpRead = new UdpRead();
                udpRead.setAppInterface(this);
                udpRead.setListenPort(LISTEN_PORT);
                udpRead.init();
            } catch (IOException ex) {
                Logger.getLogger(DimmerControlerView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return udpRead;
    }  /* getReader */
/*
 * sortTree - dimmer tree sort 
 */

    public void sortTree() {
        // Sorts the whole tree from the root, then reloads the model so the view redraws with the
        // new order.
        DefaultTreeModel model = (DefaultTreeModel) jTree1.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        model.reload(sort(root));
    }  /* sortTree */

    /**
     * Reorders node's children by their text, ignoring case, then moves groups ahead of devices.
     * It recurses into every child that has children, and repeats the whole pass once per child.
     * Every change is made through insert, so the nodes are reordered in place and node itself is
     * returned.
     */
    private DefaultMutableTreeNode sort(DefaultMutableTreeNode node) {

        DefaultMutableTreeNode child;
        DefaultMutableTreeNode prevNode;

        System.out.println("SORT: " + node.getChildCount());

        for (int x = 0; x < node.getChildCount(); x++) {
            for (int i = 0; i <= node.getChildCount() - 1; i++) {

                child = (DefaultMutableTreeNode) node.getChildAt(i);
                String nt = child.getUserObject().toString();
                for (int j = i + 1; j <= node.getChildCount() - 1; j++) {

                    prevNode = (DefaultMutableTreeNode) node.getChildAt(j);
                    String np = prevNode.getUserObject().toString();
                    System.out.println(nt + " " + np);

                    if (nt.compareToIgnoreCase(np) > 0) {
                        // insert first removes the node from its parent, so this pair swaps the
                        // two positions. With [A, B, C], i = 0 and j = 2: A goes to index 2,
                        // giving [B, C, A]; then C goes to index 0, giving [C, B, A]. The local
                        // child still names the node now at j, so later comparisons in this inner
                        // loop use its text.
                        node.insert(child, j);
                        node.insert(prevNode, i);
                    }
                }
                if (child.getChildCount() > 0) {
                    System.out.println(" >>SORT: " + node.getChildCount());
                    sort(child);
                }
            }
            // move groups before single devices
            for (int i = 0; i < node.getChildCount() - 1; i++) {
                child = (DefaultMutableTreeNode) node.getChildAt(i);
                for (int j = i + 1; j <= node.getChildCount() - 1; j++) {
                    prevNode = (DefaultMutableTreeNode) node.getChildAt(j);
                    // isLeaf is true for any node without children, so devices, and any group left
                    // empty, move behind groups that have children.
                    if (prevNode.isLeaf() == false && child.isLeaf() == true) {
                        node.insert(child, j);
                        node.insert(prevNode, i);
                    }
                }
            }

        }
        return node;
    }  /* sort */

    /*
     * jTreeShift(boolean) - dimmer tree mode shift up/down 
     *   up =  UP = TRUE, DOWN = FALSE
     *   node = jTree node for shift
     */
    private void jTreeShift(boolean up, DefaultMutableTreeNode node) {
        // Moves node one place among its siblings. A move past either end does nothing, and so
        // does a request for the hidden root.
        DefaultTreeModel model = (DefaultTreeModel) jTree1.getModel();
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
        // The hidden root, the group of devices that have none, is not moved.
        if (parent == null) return;

        int children = parent.getChildCount();
        int pos = parent.getIndex(node);
        System.out.println(" Children = " + children + " pos=" + pos);
        if (up == true) {
            if (pos > 0) {
                System.out.println(" old pos = " + pos);
                // insert removes the node first, so moving C up in [A, B, C] (pos 2) gives [A, C,
                // B]. Moving A down (pos 0 to 1) gives [B, A, C].
                parent.insert(node, pos - 1);

                // The reload redraws the tree; the next timer tick expands all rows and restores
                // the selection from selectedDimmer.
                model.reload();
            }
        } else {
            if (pos < (children - 1)) {
                System.out.println(" old pos = " + pos);
                parent.insert(node, pos + 1);

                model.reload();
            }
        }
    }  /* jTreeShift */

    /**
     * Called from the selection listener added in initTree.
     */
    private void jTree1ValueChanged(javax.swing.event.TreeSelectionEvent evt) {

        TreePath treePath = evt.getPath();

        try {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
            // Only device nodes become the selection; clicking a group keeps the last selected
            // device, and a cleared tree selection, as after a removal, selects nothing.
            if (evt.isAddedPath() && node.getAllowsChildren() == false) {
                selectedDimmer = node;

            }

        } catch (java.lang.ClassCastException e) {
            System.out.println("DCV exception:" + e);
        }

    }

    @Override
    public Dimmer getSelectedDevice() {

        // Returns the device in the selected node, or null before any device has been selected.
        if (selectedDimmer != null) {
            return (Dimmer) selectedDimmer.getUserObject();
        } else {
            return null;
        }
    }

    @Override
    public Enumeration<DefaultMutableTreeNode> getDeviceList() {
        // Callers must skip group nodes and the root themselves, because the enumeration includes
        // them.
        DefaultTreeModel model = (DefaultTreeModel) jTree1.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();

        return root.depthFirstEnumeration();
    }

    @Override
    public Dimmer findNode(int serialNm) {

        // A linear depth-first search; it returns the first device with that serial number, or
        // null when none matches.
        DefaultTreeModel model = (DefaultTreeModel) jTree1.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        DefaultMutableTreeNode node = null;
        Dimmer x = null;

        Enumeration<DefaultMutableTreeNode> e = root.depthFirstEnumeration();
        while (e.hasMoreElements()) {
            node = e.nextElement();
            if (node.getAllowsChildren() == false) {
                x = (Dimmer) node.getUserObject();
                if (serialNm == x.getSerialNm()) {
                    return x;
                }
            }
        }
        return null;
    }  /* findNode */

    /*
     * Expand all nodes in tree
     */
    public void expandAll() {
        // getRowCount grows as rows expand, so rows revealed during the loop are expanded too.
        for (int row = 0; row < jTree1.getRowCount(); row++) {
            jTree1.expandRow(row);
        }
    }
/*
 * getDimmer 
 */

    @Override
    public Dimmer getDimmer(int serialNm) {
        // Returns the device with this serial number, creating its node the first time. An
        // ungrouped device goes under the root, and the first device ever created becomes the
        // selection.
        Dimmer dimmer = null;
        if ((dimmer = findNode(serialNm)) == null) {
            // The UDP reader calls this from its own thread; a new device joins the tree on the
            // Swing thread, where the device timer changes the tree too.
            if (!SwingUtilities.isEventDispatchThread()) {
                // The one-element array carries the result out of the Runnable. invokeAndWait
                // blocks the reader thread until the Swing thread has run the same lookup again,
                // so a device added in between is found rather than created twice. If the wait
                // throws, null is returned.
                final Dimmer[] added = new Dimmer[1];
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            added[0] = getDimmer(serialNm);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return added[0];
            }
            dimmer = new Dimmer();
            dimmer.setSerialNm(serialNm);
            DefaultMutableTreeNode node = insertToGroup(dimmer);
            System.out.println("new Dimmer " + serialNm);
            if (selectedDimmer == null) {
                selectedDimmer = node;
            }
        }
        // Every call, new device or not, resets the device's timer and sets state 0. This clears
        // the -1 offline state that timeoutCheck sets.
        dimmer.resetTimer();
        dimmer.setState((byte) 0);
        return dimmer;
    }

    /*
     * timeoutCheck - dimmer set OFFLINE by timer
     */
    public void timeoutCheck() {
        // With nothing selected, the File menu and the setup, status and scene tabs are disabled.
        // With a selection, only the File menu is enabled here.
        if (selectedDimmer == null) {
            setFileMenuEnable(false); // disable File menu
            setup1.enableComponents(false);
            status1.enableComponents(false);
            scene1.enableComponents(false);
        } else {
            setFileMenuEnable(true); // enable File menu
        }
        /* virtual device */
        if (vStart == true) { // start
            // While the virtual device is running, each tick refreshes it through getDimmer, so it
            // never times out, and redraws the view.
            vStatus = vStart;
            getDimmer(0);
            update();
        } else {    // inactive
            // vStatus still true means the virtual device has just been stopped. The device is
            // removed once, and vStatus stops a repeat on later ticks.
            if (vStatus == true) {  // start -> inactive
                vStatus = vStart;
                virtualRemove();
                update();
            }
        }
        /* virtual device */

        DefaultTreeModel model = (DefaultTreeModel) jTree1.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        DefaultMutableTreeNode node = null;
        Dimmer x = null;

        Enumeration<DefaultMutableTreeNode> e = root.depthFirstEnumeration();
        while (e.hasMoreElements()) {
            node = e.nextElement();
            if (node.getAllowsChildren() == false) {
                x = (Dimmer) node.getUserObject();
                // State -1 marks a device offline. The check makes update run once per switch to
                // offline, not on every tick. resetTimer restarts the timeout count for the
                // offline device.
                if (x.isTimeout() == true) {
                    if (x.getState() != -1) {
                        x.setState((byte) -1);
                        x.resetTimer();
                        update();
                    }
                }
            }
        }
        expandAll();
        jTreeSelectDimmer();
    }  /* timeoutCheck */
/*
 * delUnusedGroup - delete group with 0 devices
 */

    private void delUnusedGroup() {
        // Removes every group node that has no children and reloads only if one was removed. The
        // hidden root also allows children, but with no parent its removeFromParent call changes
        // nothing.
        DefaultTreeModel model = (DefaultTreeModel) jTree1.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        DefaultMutableTreeNode node = null;
        Enumeration<DefaultMutableTreeNode> e = root.depthFirstEnumeration();
        boolean updated = false;

        while (e.hasMoreElements()) {
            node = e.nextElement();
            if (node.getAllowsChildren() == true) {
                if (node.getChildCount() == 0) {
                    node.removeFromParent();
                    updated = true;
                    System.out.println("remove group \"" + node.toString() + "\"");
                }
            }
        }
        if (updated == true) {
            model.reload();
        }
    }  /* delUnusedGroup */
/*
 * getGroup 
 */

    private DefaultMutableTreeNode getGroup(String grp) {
        // Finds a group node by name, ignoring case, and returns null when no node matches.
        DefaultTreeModel model = (DefaultTreeModel) jTree1.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        DefaultMutableTreeNode node = null;
        Enumeration<DefaultMutableTreeNode> e = root.depthFirstEnumeration();
        while (e.hasMoreElements()) {
            node = e.nextElement();
            if (node.getAllowsChildren() == true) {
                if (grp.equalsIgnoreCase(node.toString())) {
                    return node;
                }
            }
        }
        return null;
    }  /* getGroup */
/*
 * insertToGroup - insert device to the group
 */

    private DefaultMutableTreeNode insertToGroup(Dimmer dimm) {
        // Wraps the device in a new node that cannot have children and files it under its group,
        // creating the group node if none exists. An empty group name puts it directly under the
        // root.
        DefaultTreeModel model = (DefaultTreeModel) jTree1.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();

        // trim strips characters up to the space character, including zero bytes, so a group field
        // holding "VIRTUAL" followed by zeros yields "VIRTUAL".
        String grp = new String(dimm.getGroup()).trim();

        DefaultMutableTreeNode node = new DefaultMutableTreeNode(dimm);
        node.setAllowsChildren(false);
        if (grp.isEmpty()) {
            root.add(node);
            System.out.println("dimm empty group \"" + grp + "\"");
        } else {
            DefaultMutableTreeNode group = getGroup(grp);
            if (group == null) {
                group = new DefaultMutableTreeNode(grp);
            }
            group.add(node);
            // add first removes a node from its old parent, so an existing group is moved to the
            // end of the root's children rather than added twice.
            root.add(group);

            System.out.println("dimm group \"" + grp + "\"");
        }
        // Setting the same root again fires a structure change, so the tree shows the new node.
        model.setRoot(root);
        expandAll();
        return node;
    }  /* insertToGroup */
/*
 * update
 */

    @Override
    public void update() {
        // The UDP reader calls this from its own thread; the tabs and the tree are changed on the
        // Swing thread, where the device timer changes them too.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
            return;
        }
        if (getSelectedDevice() != null) {
            // The device's busy icon index is wrapped by the frame count, so any value picks one
            // of the 15 frames; for example, 17 shows frame 2.
            statusAnimationLabel.setIcon(busyIcons[getSelectedDevice().getBusyIconIndex() % busyIcons.length]);
        }

        // Every tab refreshes from the current state, whether or not a device is selected.
        status1.update();
        setup1.update();
        scene1.update();
        outView1.update();
        userCurveView1.update();
        /* jTree1 update device name and group */

        DefaultTreeModel model = (DefaultTreeModel) jTree1.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        DefaultMutableTreeNode node = null;
        Dimmer x = null;

        try {
            Enumeration<DefaultMutableTreeNode> e = root.depthFirstEnumeration();
            while (e.hasMoreElements()) {
                node = e.nextElement();
                if (node.getAllowsChildren() == false) {
                    x = (Dimmer) node.getUserObject();
                    if (x.isUpdatedName() == true) {
                        // A changed name only needs that row redrawn.
                        model.reload(node);
                    }
                    if (x.isUpdatedGroup() == true) {
                        // A changed group needs a new node under the right group. The old node is
                        // removed first, and the selection is moved to the new node so it stays on
                        // the same device. Any exception stops this pass and is swallowed.
                        node.removeFromParent();
                        DefaultMutableTreeNode moved = insertToGroup(x);
                        if (node == selectedDimmer) selectedDimmer = moved;
                    }
                }
            }
        } catch (Exception e) {
        }
        /* jTree1 */
        delUnusedGroup();
    }  /* update */
/*
 * addLog - insert text Log to the Log JTextArea
 */

    @Override
    public void addLog(String log) {
        // Passes the text to the logs tab.
        loggs1.addLog(log);
    }

    @Override
    public void errMessage_NotResponding(Dimmer d, byte errCode) {
        // Shows an error dialog naming the device.
        String str = d.toString() + "\n\n Not responding.";
        JOptionPane.showMessageDialog(mainPanel, str, "Error", JOptionPane.ERROR_MESSAGE);
    }
}  /* DimmerControlerView */
