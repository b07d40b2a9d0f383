/*
 * Runs each device job of the main view end to end. Every test starts a separate device process
 * with TestApp.standIn, using a 5xx serial and a JOBS-* group, waits for it to appear under its
 * group in the device tree and opens a tab with show(). It then works the Swing components and
 * waits for the Dimmer object to change and for the process's log file target/standin-<serial>.log
 * to record the applied command. The per-test started map ties serials to processes, so
 * stopStandIns can end each process and clear an edit flag left set. Helpers imitate user input
 * where the panels react to it: type() follows setText with a key press, choose() fires action
 * events that carry a mouse modifier, and clickWhenEnabled() queues clicks whose handlers wait for
 * an acknowledgement.
 */
package sk.welrilio.baca.srs.dimmercontroler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.table.JTableHeader;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import GUI_components.MyCanvasCurve;
import sk.welrilio.baca.srs.dimmercontroler.common.Dimmer;

/**
 * Every device job end to end against the stand-in dimmer of stubs/ (serials 5xx, groups JOBS-*).
 */
class DeviceJobsTest {

    /** The stand-ins this test started, by serial. */
    private final Map<Integer, Process> started = new HashMap<>();

    /**
     * JUnit makes a new test instance for each method by default, so started holds only the
     * processes of the test that just ran.
     */
    @AfterEach
    void stopStandIns() throws Exception {
        for (Map.Entry<Integer, Process> e : started.entrySet()) {
            e.getValue().destroy();
            // Waits up to 5 s for each process to end before its Dimmer is checked.
            e.getValue().waitFor(5, TimeUnit.SECONDS);
            // leave no device in edit mode (the flag is shared by all channels)
            Dimmer d = TestApp.view().findNode(e.getKey());
            // The flag is cleared on the Swing thread, and only when the device is still known and
            // in edit mode.
            if (d != null && d.getEdit()) TestApp.edt(() -> d.setEdit(false));
        }
    }

    private Dimmer start(int serial, int channels, String group, String name) throws Exception {
        // The process is registered before the lookup, so stopStandIns ends it even if the wait
        // below fails.
        started.put(serial, TestApp.standIn(serial, channels, group, name));
        DimmerControlerView view = TestApp.view();
        Dimmer d = view.findNode(serial);
        // the first frame may still be on its way to the group node
        TestApp.waitFor("device in its group", () -> group.equals(d.getGroupStr()) && parentName(view, d).equals(group));
        return d;
    }

    private Process process(int serial) {
        return started.get(serial);
    }

    private static String parentName(DimmerControlerView view, Dimmer d) {
        DefaultMutableTreeNode n = node(view, d);
        // Gives an empty string while the device has no node or no parent, so the waits can
        // compare without null checks.
        return n == null || n.getParent() == null ? "" : n.getParent().toString();
    }

    private static DefaultMutableTreeNode node(DimmerControlerView view, Dimmer d) {
        // Walks every node from getDeviceList and matches the Dimmer by identity, returning null
        // when no node holds it.
        Enumeration<DefaultMutableTreeNode> e = view.getDeviceList();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode n = e.nextElement();
            if (n.getUserObject() == d) return n;
        }
        return null;
    }

    /** Selects the device in the tree and shows the tab with this title. */
    private static <T extends Component> T show(Dimmer d, String tab, Class<T> panel) throws Exception {
        DimmerControlerView view = TestApp.view();
        MainWindowTest.select(view, d);
        MainWindowTest.tab(view, tab);
        // The panel is the first component of the requested class inside the first JTabbedPane of
        // the main window.
        T p = TestApp.onEdt(() -> TestApp.find(TestApp.find(view.getComponent(), JTabbedPane.class, t -> true), panel, c -> true));
        TestApp.waitFor(tab + " showing", p::isShowing);
        // the panel takes the selected device on its next update (status frames come each second)
        for (String f : new String[] {"dimmer", "dimm"}) {
            try {
                // Only field names that the panel class itself declares are waited on; a panel
                // with neither field is returned as soon as it shows.
                panel.getDeclaredField(f);
            } catch (NoSuchFieldException e) {
                continue;
            }
            // The field is read by reflection until it holds this very Dimmer object.
            TestApp.waitFor(tab + " on the device", () -> field(p, f, Dimmer.class) == d);
        }
        return p;
    }

    private static String text(Component root, String name) throws Exception {
        // Finds the label by component name and reads its text on the Swing thread.
        return TestApp.onEdt(() -> TestApp.named((java.awt.Container) root, JLabel.class, name).getText());
    }

    private static List<String> standInLines(int serial, String prefix) throws java.io.IOException {
        List<String> l = new ArrayList<>();
        // The whole log is reread on each call, so counts include every line the process has
        // written so far.
        for (String s : Files.readAllLines(Paths.get("target/standin-" + serial + ".log"))) {
            if (s.startsWith(prefix)) l.add(s);
        }
        return l;
    }

    /** Waits until the stand-in has printed this many lines starting with prefix. */
    private static void waitLines(int serial, String prefix, int count) throws Exception {
        TestApp.waitFor(count + " lines " + prefix, () -> {
            try {
                return standInLines(serial, prefix).size() >= count;
            } catch (java.io.IOException e) {
                // A log that is missing or cannot be read counts as not reached yet, so the wait
                // keeps polling.
                return false;
            }
        });
    }

    /** Types into a Setup field as a user does: new text, then a key press. */
    private static void type(JTextComponent f, String text) throws Exception {
        TestApp.edt(() -> {
            f.setText(text);
            // setText fires no key event, so a VK_END press is dispatched to give the field the
            // key event a user's typing would.
            f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED));
        });
    }

    /** Chooses a combo box item as a mouse click does: the action event carries modifiers. */
    private static void choose(JComboBox<?> c, int index) throws Exception {
        TestApp.edt(() -> {
            // setSelectedIndex already fires the combo's own action event without modifiers; each
            // listener is then called once more with BUTTON1_DOWN_MASK, as a mouse pick would be.
            c.setSelectedIndex(index);
            for (ActionListener l : c.getActionListeners()) {
                l.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, "comboBoxChanged", InputEvent.BUTTON1_DOWN_MASK));
            }
        });
    }

    /** Clicks a button whose handler waits for the ack, once it is enabled. */
    private static void clickWhenEnabled(JButton b) throws Exception {
        // The click goes through TestApp.later because its handler waits for the device's answer
        // while the test thread has to keep polling.
        TestApp.waitFor(b.getName() + " enabled", b::isEnabled);
        TestApp.later(b::doClick);
    }

    /** Sends one datagram to the program's status port on this machine. */
    private static void sendToProgram(byte[] data) throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            // Port 6666 on loopback is the program's status port; the socket is closed after the
            // single send.
            s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 6666));
        }
    }

    private static void click(Component c, int x, int y) throws Exception {
        // A lone MOUSE_CLICKED event at (x, y), with no press or release; the status tests click
        // the table at (5, 5) to enter edit mode.
        TestApp.edt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false)));
    }

    // ---------------------------------------------------------------- jobs

    @Test
    void statusFrameListsDeviceUnderItsGroupFillsStatusTabAndSilenceShowsItOffline() throws Exception {
        DimmerControlerView view = TestApp.view();
        // a status frame cut short after 20 data bytes is dropped, not filled up from an earlier datagram
        byte[] filler = new byte[1000];
        Arrays.fill(filler, (byte) 'G');
        // The 1000-byte filler goes first; the cut frame sent next carries only 20 data bytes, and
        // serial 599 must never be listed.
        sendToProgram(filler);
        ByteBuffer cut = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian header: byte 0xA5, two zero bytes, serial 599 as an int, the short 20 and
        // a zero short, 11 bytes, followed by 20 filler bytes for a 31-byte datagram.
        cut.put((byte) 0xA5).put((byte) 0).put((byte) 0).putInt(599).putShort((short) 20).putShort((short) 0);
        sendToProgram(cut.put(filler, 0, 20).array());
        // The real device is started after the cut frame, so findNode(599) is checked once a valid
        // device has been listed.
        Dimmer d = start(501, 12, "JOBS-DISC", "Disc");
        assertNull(TestApp.onEdt(() -> view.findNode(599)));
        Status status = show(d, "Status", Status.class);
        // The tab fills on the next status frame, so the test waits on the type label and then
        // reads the other labels directly.
        TestApp.waitFor("status tab filled", () -> "DDP12".equals(TestApp.named(status, JLabel.class, "jLabel2").getText()));
        assertEquals("127.0.0.1", text(status, "jLabel4"));
        assertEquals("JOBS-DISC/Disc", text(status, "jLabelGroupName"));
        assertEquals("230 V", text(status, "jLabelL1V"));
        assertEquals("231 V", text(status, "jLabelL2V"));
        assertEquals("229 V", text(status, "jLabelL3V"));
        assertEquals("50 Hz", text(status, "jLabelFVal"));
        assertTrue(text(status, "jLabelTVal").startsWith("35 "));
        assertEquals("NC", text(status, "jLabelDmxStA"));
        assertEquals("NC", text(status, "jLabelDmxStB"));
        assertEquals("OK", text(status, "jLabelArtSt"));
        // The uptime must be exactly two digits followed by s.
        assertTrue(text(status, "jLabelUptimeVal").matches("\\d\\ds"), text(status, "jLabelUptimeVal"));
        TestApp.edt(() -> {
            JTable table = TestApp.named(status, JTable.class, "jTable1");
            assertEquals(12, table.getRowCount());
            assertEquals("Ch01", table.getValueAt(0, 1));
            assertEquals(255, table.getValueAt(0, 3));
            assertEquals(12, table.getValueAt(11, 7));
            assertEquals("Linear", table.getValueAt(0, 13));
            // Only showing bars with maximum 255 are counted, one for each of the 12 channels.
            List<JProgressBar> bars = TestApp.findAll(status, JProgressBar.class, b -> b.isShowing() && b.getMaximum() == 255);
            assertEquals(12, bars.size());
            assertEquals("00", bars.get(0).getString());
        });

        // silent for 3 s: state -1, drawn greyed
        process(501).destroy();
        // Once the process is destroyed no more frames arrive, and the device's state must drop to
        // -1.
        TestApp.waitFor("device offline", () -> d.getState() == -1);
        TestApp.edt(() -> {
            JTree tree = TestApp.find(view.getComponent(), JTree.class, t -> true);
            DefaultMutableTreeNode n = node(view, d);
            // Asks the tree's renderer for this node's component; a disabled component is how the
            // offline device is drawn greyed.
            Component c = tree.getCellRenderer().getTreeCellRendererComponent(tree, n, false, false, true, 0, false);
            assertFalse(c.isEnabled());
        });
    }

    @Test
    void logsTabShowsTheDevicesLogFrames() throws Exception {
        Dimmer d = start(502, 4, "JOBS-LOG", "Logger");
        Setup setup = show(d, "Setup", Setup.class);
        // A rename through the Setup tab makes the device print a log frame, which the Logs tab
        // must then show.
        type(TestApp.onEdt(() -> TestApp.named(setup, JTextField.class, "jTextFieldName")), "LogLine");
        clickWhenEnabled(TestApp.onEdt(() -> TestApp.named(setup, JButton.class, "jButtonGrpNameUpdate")));
        // The rename has to reach the Dimmer before the Logs tab is opened.
        TestApp.waitFor("renamed", () -> "LogLine".equals(d.getNameStr()));
        Loggs logs = show(d, "Logs", Loggs.class);
        TestApp.waitFor("log line", () -> TestApp.find(logs, JTextArea.class, t -> true).getText().contains("Applied group/name JOBS-LOG/LogLine"));
    }

    @Test
    void userCurvesTabListsTheCurvesAndDrawsTheChosenOne() throws Exception {
        Dimmer d = start(503, 4, "JOBS-CURVE", "Curves");
        UserCurve uc = show(d, "User curves", UserCurve.class);
        @SuppressWarnings("unchecked")
        JComboBox<String> combo = TestApp.onEdt(() -> TestApp.find(uc, JComboBox.class, c -> true));
        // The combo fills from the device, so the test waits for its three entries.
        TestApp.waitFor("three curves", () -> combo.getItemCount() == 3);
        assertEquals("User 1", combo.getItemAt(0));
        assertEquals("User 3", combo.getItemAt(2));
        TestApp.edt(() -> combo.setSelectedIndex(2));
        // the next status frame draws it: curve 8 is 255 - i
        TestApp.waitFor("curve drawn", () -> {
            int[] data = canvasData(uc);
            return data != null && data[0] == 255 && data[255] == 0;
        });
        // Index 1 is drawn on a later status frame as well, and the test checks two points of its
        // data array.
        TestApp.edt(() -> combo.setSelectedIndex(1));
        TestApp.waitFor("square root curve drawn", () -> {
            int[] data = canvasData(uc);
            return data != null && data[64] == 128 && data[255] == 255;
        });
    }

    private static int[] canvasData(UserCurve uc) {
        // Reads the canvas's private data array; the waits allow for it being null.
        return field(TestApp.find(uc, MyCanvasCurve.class, c -> true), "data", int[].class);
    }

    @Test
    void statusEditCellsAndHeaderThenSendIsAckedAndShownCancelDropsTheEdit() throws Exception {
        Dimmer d = start(504, 6, "JOBS-EDIT", "Editor");
        Status status = show(d, "Status", Status.class);
        JTable table = TestApp.onEdt(() -> TestApp.named(status, JTable.class, "jTable1"));
        TestApp.waitFor("table filled", () -> table.getRowCount() == 6 && Integer.valueOf(255).equals(table.getValueAt(0, 3)));

        // The table click puts the Dimmer into edit mode at once, before anything is sent.
        click(table, 5, 5);
        assertTrue(d.getEdit());
        TestApp.edt(() -> {
            // Enter in a cell's focused editor fires its action and keeps the value; the key's
            // release reaches the table, focused again, which reopens the editor
            table.changeSelection(0, 3, false, false);
            assertTrue(table.editCellAt(0, 3));
            JTextField editor = (JTextField) table.getEditorComponent();
            editor.setText("100");
            editor.postActionEvent();
            table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
            assertEquals(Arrays.asList(0, 3), Arrays.asList(table.getEditingRow(), table.getEditingColumn()));
            // cell() commits each value, so the name Lamp in row 1 and 128 in row 2, column 5 join
            // the pending edit.
            cell(table, 1, 1, "Lamp");
            cell(table, 2, 5, "128");
        });
        // a header click sets one value for all channels; addresses run on from the entered one
        header(table, 7, "DMXA", "20");
        // DMXA 20 in column 7 numbers the 6 channels 20 to 25, so the last row holds 25.
        assertEquals(25, TestApp.onEdt(() -> table.getValueAt(5, 7)));

        // jButton1 sends the pending edits; the wait then checks that the acknowledged values
        // reach the Dimmer and that edit mode ends.
        clickWhenEnabled(TestApp.onEdt(() -> TestApp.named(status, JButton.class, "jButton1")));
        TestApp.waitFor("acked and reported back", () -> !d.getEdit() && d.getChannel(0).getLimit() == 100
                && "Lamp".equals(d.getChannel(1).getName()) && d.getChannel(5).get0DmxAddress() == 25);
        // Each applied command appears as its own log line of the device process.
        waitLines(504, "Applied limits", 1);
        waitLines(504, "Applied channel status", 1);
        TestApp.waitFor("table shows the device values", () -> Integer.valueOf(100).equals(table.getValueAt(0, 3))
                && Integer.valueOf(20).equals(table.getValueAt(0, 7)) && Integer.valueOf(128).equals(table.getValueAt(2, 5)));
        TestApp.waitFor("bar follows the output", () -> "50".equals(
                TestApp.findAll(status, JProgressBar.class, b -> b.isShowing() && b.getMaximum() == 255).get(2).getString()));

        // addresses stop at 512; Cancel drops the edit and the device's own values come back
        click(table, 5, 5);
        // A second edit renames channel 4 to Gone and numbers DMXB from 510.
        TestApp.edt(() -> cell(table, 3, 1, "Gone"));
        header(table, 9, "DMXB", "510");
        // Column 9 counts up from 510 but stops at 512: rows 0 to 2 hold 510, 511 and 512, and
        // every later row stays at 512.
        assertEquals(Arrays.asList(510, 511, 512, 512), TestApp.onEdt(() -> Arrays.asList(table.getValueAt(0, 9),
                table.getValueAt(1, 9), table.getValueAt(2, 9), table.getValueAt(5, 9))));
        // Cancel is clicked directly on the Swing thread and clears edit mode at once, with no ack
        // to wait for.
        TestApp.edt(TestApp.named(status, JButton.class, "jButtonCancel")::doClick);
        assertFalse(d.getEdit());
        // The device's own values return: name Ch04 in row 3 and 6 in column 9 of the last row.
        TestApp.waitFor("values back from the device", () -> "Ch04".equals(table.getValueAt(3, 1))
                && Integer.valueOf(6).equals(table.getValueAt(5, 9)));
        // There is still only one channel status line, so Cancel sent nothing to the device.
        assertEquals(1, standInLines(504, "Applied channel status").size());
    }

    /** Clicks the column header and enters one value for all channels in its box. */
    private static void header(JTable table, int col, String title, String value) throws Exception {
        JTableHeader header = table.getTableHeader();
        // The click lands 3 pixels inside the column's header rectangle and is queued with
        // TestApp.later, because it opens a box that this thread then fills in.
        Rectangle r = TestApp.onEdt(() -> header.getHeaderRect(col));
        TestApp.later(() -> header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                r.x + 3, r.y + 3, 1, false)));
        JDialog box = TestApp.waitDialog(title);
        TestApp.edt(() -> TestApp.find(box, JTextField.class, t -> true).setText(value));
        TestApp.press(box, "OK");
        TestApp.waitFor("header box closed", () -> !box.isShowing());
    }

    private static void cell(JTable table, int row, int col, String text) {
        // Fails the test if the cell cannot be edited.
        assertTrue(table.editCellAt(row, col));
        ((JTextField) table.getEditorComponent()).setText(text);
        // stopCellEditing commits the text to the table instead of leaving it in the editor.
        table.getCellEditor().stopCellEditing();
    }

    @Test
    void identifyFromStatusButtonAndTreePopupReachesTheDevices() throws Exception {
        DimmerControlerView view = TestApp.view();
        Dimmer a = start(505, 2, "JOBS-ID", "IdA");
        Dimmer b = start(506, 2, "JOBS-ID", "IdB");
        Status status = show(a, "Status", Status.class);
        // The Status tab's Identify button reaches device 505 only, and its log line names the
        // serial, group and name.
        TestApp.edt(TestApp.named(status, JButton.class, "jButtonIdentify")::doClick);
        waitLines(505, "Identify: dimmer 505 JOBS-ID/IdA", 1);

        JTree tree = TestApp.onEdt(() -> TestApp.find(view.getComponent(), JTree.class, t -> true));
        // IDENTIFY DEVICE from the tree popup of b's node.
        JMenuItem identify = TestApp.popupItem(tree, node(view, b), "IDENTIFY DEVICE");
        TestApp.edt(identify::doClick);
        waitLines(506, "Identify: dimmer 506", 1);
        // 505 still has just one Identify line, so the device-level item reached only 506.
        assertEquals(1, standInLines(505, "Identify:").size());

        // IDENTIFY GROUP on a's node reaches both JOBS-ID devices, so each log gets its second
        // Identify line.
        identify = TestApp.popupItem(tree, node(view, a), "IDENTIFY GROUP");
        TestApp.edt(identify::doClick);
        waitLines(505, "Identify:", 2);
        waitLines(506, "Identify:", 2);
    }

    @Test
    void sceneModesAndSceneValuesAreSentAndAcked() throws Exception {
        Dimmer d = start(507, 4, "JOBS-SCN", "Scenes");
        Scene scene = show(d, "Scene", Scene.class);
        JButton sendMode = TestApp.onEdt(() -> TestApp.named(scene, JButton.class, "jButtonSendMode"));
        TestApp.edt(() -> {
            List<JRadioButton> radios = TestApp.findAll(scene, JRadioButton.class, r -> true);
            // Radio buttons come three per scene in findAll order: 3 + 1 is the second button of
            // scene 2 and 6 + 2 the third button of scene 3.
            radios.get(3 + 1).doClick(); // scene 2: Latch
            radios.get(6 + 2).doClick(); // scene 3: Flash
        });
        // choose() lets the combo handlers see mouse-like events; speed item 5 and mode item 2
        // come back as the acknowledged values.
        choose(field(scene, "jComboBoxSpeed", JComboBox.class), 5);
        choose(field(scene, "jComboBoxMode", JComboBox.class), 2);
        clickWhenEnabled(sendMode);
        TestApp.waitFor("scene setup acked", () -> d.getSceneLatch() == 2 && d.getSceneFlash() == 4
                && d.getSceneSpeed() == 5 && d.getSceneMode() == 2);
        // The send button turns off again once the ack has arrived.
        TestApp.waitFor("send button off", () -> !sendMode.isEnabled());

        // values of scene 3: channel 1 at 200, channel 2 left out, channel 3 at 0
        JComboBox<?> select = field(scene, "jComboBoxSelectScene", JComboBox.class);
        // The select combo fills from the device with 16 scenes, and index 2 is scene 3.
        TestApp.waitFor("scenes listed", () -> select.getItemCount() == 16);
        TestApp.edt(() -> select.setSelectedIndex(2));
        TestApp.edt(TestApp.named(scene, JCheckBox.class, "jCheckBoxEdit")::doClick);
        TestApp.edt(() -> {
            List<JCheckBox> en = TestApp.findAll(scene, JCheckBox.class, c -> "En.".equals(c.getText()));
            List<JSlider> sliders = TestApp.findAll(scene, JSlider.class, s -> true);
            // Each En. box is clicked only when its state differs from the wanted one, so the
            // result does not depend on what the device reported before.
            if (!en.get(0).isSelected()) en.get(0).doClick();
            sliders.get(0).setValue(200);
            if (en.get(1).isSelected()) en.get(1).doClick();
            if (!en.get(2).isSelected()) en.get(2).doClick();
            sliders.get(2).setValue(0);
        });
        clickWhenEnabled(TestApp.onEdt(() -> TestApp.named(scene, JButton.class, "jButtonSendSceneValues")));
        // Mask 0b101 holds channels 1 and 3 with channel 2 left out, and 200 is compared as the
        // signed byte that the array stores.
        TestApp.waitFor("scene values acked", () -> d.getSceneValues(3) != null && d.getSceneChannels(3) == 0b101
                && d.getSceneValues(3)[0] == (byte) 200);
        waitLines(507, "Applied scene 3", 1);
        // shown again from the device: channel 3 is in the scene with 0
        TestApp.waitFor("scene shown", () -> {
            List<JCheckBox> en = TestApp.findAll(scene, JCheckBox.class, c -> "En.".equals(c.getText()));
            return en.get(0).isSelected() && !en.get(1).isSelected() && en.get(2).isSelected()
                    && TestApp.findAll(scene, JSlider.class, s -> true).get(0).getValue() == 200;
        });

        // channel 1 left out while editing, then another device and back: the loaded value ticks
        // channel 1 and frees its slider with it
        TestApp.edt(TestApp.named(scene, JCheckBox.class, "jCheckBoxEdit")::doClick);
        // With the Edit box clicked again, channel 1's En. box is unticked.
        TestApp.edt(TestApp.findAll(scene, JCheckBox.class, c -> "En.".equals(c.getText())).get(0)::doClick);
        DimmerControlerView view = TestApp.view();
        // A second device, serial 512, is added to the same group so the Scene tab can switch away
        // and back.
        TestApp.edt(() -> MainWindowTest.addDevice(view, 512, "JOBS-SCN", "Other"));
        show(view.findNode(512), "Scene", Scene.class);
        // Switching back loads d's scene into the panel again, which must tick channel 1 and
        // enable its slider.
        show(d, "Scene", Scene.class);
        TestApp.waitFor("channel 1 loaded", () -> TestApp.findAll(scene, JCheckBox.class, c -> "En.".equals(c.getText())).get(0).isSelected());
        assertTrue(TestApp.onEdt(() -> TestApp.findAll(scene, JSlider.class, s -> true).get(0).isEnabled()));
    }

    /** The panel's unnamed component held in this field. */
    private static <T> T field(Object panel, String name, Class<T> type) {
        try {
            // The field is looked up on the panel's runtime class, so only fields that this class
            // declares itself are found.
            Field f = panel.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return type.cast(f.get(panel));
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    @Test
    void setupGroupNameMovesTheDeviceToItsNewGroup() throws Exception {
        DimmerControlerView view = TestApp.view();
        Dimmer d = start(508, 2, "JOBS-OLD", "Mover");
        Setup setup = show(d, "Setup", Setup.class);
        JTextField grp = TestApp.onEdt(() -> TestApp.named(setup, JTextField.class, "jTextFieldGrp"));
        TestApp.waitFor("setup filled", () -> "JOBS-OLD".equals(grp.getText()));
        type(grp, "JOBS-NEW");
        JTextField name = TestApp.onEdt(() -> TestApp.named(setup, JTextField.class, "jTextFieldName"));
        type(name, "Moved");
        JButton send = TestApp.onEdt(() -> TestApp.named(setup, JButton.class, "jButtonGrpNameUpdate"));
        clickWhenEnabled(send);
        // Group and name go out with one click; the device's node must then sit under JOBS-NEW
        // with the new name.
        TestApp.waitFor("device in the new group", () -> "JOBS-NEW".equals(parentName(view, d)) && "Moved".equals(d.getNameStr()));
        // The JOBS-OLD group node must disappear from the tree once its only device has moved
        // away.
        TestApp.waitFor("old group removed", () -> {
            Enumeration<DefaultMutableTreeNode> e = view.getDeviceList();
            while (e.hasMoreElements()) {
                if ("JOBS-OLD".equals(e.nextElement().toString())) return false;
            }
            return true;
        });

        // 14 accented letters are 28 bytes in UTF-8: the first 15 go out, then the terminator
        TestApp.waitFor("name field shows the device", () -> "Moved".equals(name.getText()));
        // Each of these 14 letters takes two bytes in UTF-8, and 15 bytes hold 7 whole letters, so
        // only the first 7 are checked.
        type(name, "\u010c\u0161\u0165\u017e\u00fd\u00e1\u00ed\u00e9\u00fa\u00f4\u00e4\u0148\u013e\u0155");
        clickWhenEnabled(send);
        TestApp.waitFor("accented name sent", () -> d.getNameStr().startsWith("\u010c\u0161\u0165\u017e\u00fd\u00e1\u00ed"));
    }

    @Test
    void setupNetworkRejectsAnInvalidIpAndSendsAValidOne() throws Exception {
        Dimmer d = start(509, 2, "JOBS-NET", "Net");
        Setup setup = show(d, "Setup", Setup.class);
        JTextField ip = TestApp.onEdt(() -> TestApp.named(setup, JTextField.class, "jTextFieldIp"));
        JButton send = TestApp.onEdt(() -> TestApp.named(setup, JButton.class, "jButtonNetUpdate"));
        TestApp.waitFor("setup filled", () -> "127.0.0.1".equals(ip.getText()));
        assertEquals("Net", TestApp.onEdt(() -> TestApp.named(setup, JTextField.class, "jTextFieldName").getText()));

        type(ip, "10.0.0.256");
        clickWhenEnabled(send);
        JDialog box = TestApp.waitDialog("DimmerControlerApp Error");
        assertTrue(TestApp.onEdt(() -> TestApp.find(box, JOptionPane.class, o -> true).getMessage().toString()).contains("10.0.0.256"));
        TestApp.press(box, "OK");
        TestApp.waitFor("error box closed", () -> !box.isShowing());

        type(ip, "10.0.0.5");
        clickWhenEnabled(send);
        TestApp.waitFor("network acked", () -> "10.0.0.5".equals(d.getIpAddr()));
        // One network line in total shows the rejected address never reached the device.
        assertEquals(1, standInLines(509, "Applied network settings").size());
    }

    @Test
    void setupArtnetSacnAndProtocolAreSentAndAcked() throws Exception {
        Dimmer d = start(510, 2, "JOBS-ART", "Art");
        Setup setup = show(d, "Setup", Setup.class);
        JTextField sName = TestApp.onEdt(() -> TestApp.named(setup, JTextField.class, "jTextFieldSName"));
        // The short name StandIn comes from the device and shows that the Setup tab has been
        // filled.
        TestApp.waitFor("setup filled", () -> "StandIn".equals(sName.getText()));
        // Art-Net: port, subnet and both names in one send
        choose(field(setup, "jComboBoxPort", JComboBox.class), 3);
        choose(field(setup, "jComboBoxSubnet", JComboBox.class), 2);
        type(sName, "Front");
        type(TestApp.onEdt(() -> TestApp.named(setup, JTextArea.class, "jTextFieldLName")), "Front of house");
        clickWhenEnabled(TestApp.onEdt(() -> TestApp.named(setup, JButton.class, "jButtonArtUpdate")));
        // The ack must bring all four Art-Net values back to the Dimmer.
        TestApp.waitFor("art-net acked", () -> d.getArtNetPort() == 3 && d.getArtNetSubnet() == 2
                && "Front".equals(d.getArtNetShortNameStr()) && "Front of house".equals(d.getArtNetLongNameStr()));

        // sACN: shown because the device reports a universe
        JSpinner univ = TestApp.onEdt(() -> TestApp.named(setup, JSpinner.class, "jSpinnerAcnUniv"));
        // The sACN controls are only waited for, because the tab shows them once the device
        // reports a universe.
        TestApp.waitFor("sACN shown", univ::isShowing);
        TestApp.edt(() -> univ.setValue(7));
        clickWhenEnabled(TestApp.onEdt(() -> TestApp.named(setup, JButton.class, "jButtonAcnUpdate")));
        TestApp.waitFor("sACN acked", () -> d.getSAcnUniverse() == 7);

        // protocol
        choose(field(setup, "jComboBoxProtocol", JComboBox.class), 2);
        clickWhenEnabled(TestApp.onEdt(() -> TestApp.named(setup, JButton.class, "jButtonProtocolSend")));
        // Protocol item 2 is acknowledged as net source 2.
        TestApp.waitFor("protocol acked", () -> d.getNetSrc() == 2);
    }

    @Test
    void sendToADeviceThatDoesNotAckShowsNotResponding() throws Exception {
        Dimmer d = start(511, 2, "JOBS-MUTE", "Mute");
        Status status = show(d, "Status", Status.class);
        JTable table = TestApp.onEdt(() -> TestApp.named(status, JTable.class, "jTable1"));
        TestApp.waitFor("table filled", () -> table.getRowCount() == 2);
        Process p = process(511);
        // The process is ended and confirmed gone before the send, so nothing can acknowledge the
        // edit.
        p.destroy();
        assertTrue(p.waitFor(5, TimeUnit.SECONDS));
        click(table, 5, 5);
        // The send is queued with TestApp.later because its handler waits for the ack that never
        // comes, while this thread waits for the error dialog.
        TestApp.later(TestApp.named(status, JButton.class, "jButton1")::doClick);
        JDialog box = TestApp.waitDialog("Error");
        String msg = TestApp.onEdt(() -> TestApp.find(box, JOptionPane.class, o -> true).getMessage().toString());
        assertTrue(msg.contains("Not responding"), msg);
        TestApp.press(box, "OK");
        TestApp.waitFor("box closed", () -> !box.isShowing());
        // After the Not responding box is closed, the device must be out of edit mode too.
        assertFalse(d.getEdit());
    }
}
