/*
 * Checks the main window: its tabs, menus and status bar, File > Exit, the virtual device from add
 * through edit to removal, the About box, and the device tree's moves and sort. Exit is tested in
 * a second JVM running ExitDriver, because it ends the process. The other tests share one view
 * from TestApp.view() and create devices under their own group names. select, group and addDevice
 * are package-level, so FileMenuTest uses them too. select waits until the view reports the device
 * as selected.
 */
package sk.welrilio.baca.srs.dimmercontroler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

import sk.welrilio.baca.srs.dimmercontroler.common.Dimmer;

class MainWindowTest {

    @Test
    void startShowsTreeTabsMenusAndStatusBar() throws Exception {
        DimmerControlerView view = TestApp.view();
        TestApp.edt(() -> {
            JTree tree = TestApp.find(view.getComponent(), JTree.class, t -> true);
            assertTrue(tree.isShowing());
            JTabbedPane tabs = TestApp.find(view.getComponent(), JTabbedPane.class, t -> true);
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTitleAt(i));
            assertEquals(Arrays.asList("Status", "Scene", "Setup", "User curves", "Logs"), titles);
            List<String> menus = new ArrayList<>();
            for (int i = 0; i < view.getMenuBar().getMenuCount(); i++) menus.add(view.getMenuBar().getMenu(i).getText());
            assertEquals(Arrays.asList("File", "Virtual", "Help"), menus);
            assertTrue(view.getStatusBar().isShowing());
        });
        assertEquals("Exit", TestApp.menuItem("exitMenuItem").getText());
    }

    @Test
    void fileExitEndsTheProgram() throws Exception {
        // Same Java, classpath and user.home as the test run, with Art-Net bound to 127.0.0.1.
        // Output goes to target/exit-driver.log.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + System.getProperty("user.home"), "-Dartnet.address=127.0.0.1",
                "-cp", System.getProperty("java.class.path"), ExitDriver.class.getName());
        pb.redirectErrorStream(true).redirectOutput(new File("target/exit-driver.log"));
        Process p = pb.start();
        // ExitDriver exits with 3 after 20 seconds if the click did nothing. Only an exit within
        // 20 seconds with code 0 shows that Exit ended the program itself.
        assertTrue(p.waitFor(20, TimeUnit.SECONDS), "the program did not end");
        assertEquals(0, p.exitValue());
    }

    @Test
    void virtualDeviceIsAddedEditedAndRemoved() throws Exception {
        DimmerControlerView view = TestApp.view();
        tab(view, "Status");
        TestApp.clickMenu("virtualDevNDP12");
        TestApp.waitFor("virtual device", () -> view.findNode(0) != null);
        Dimmer d = view.findNode(0);
        select(view, d);
        assertEquals(12, d.getDdpChannels());
        assertEquals("VIRTUAL", d.getGroupStr());
        assertEquals("NDP12", d.getNameStr());
        // The Status tab is filled later, so the test waits for jLabel2 to show the device type.
        TestApp.waitFor("status tab filled", () -> "DDP12".equals(label(view, "jLabel2").getText()));
        assertEquals("VIRTUAL/NDP12", TestApp.onEdt(() -> label(view, "jLabelGroupName").getText()));

        // a click on a cell starts the edit mode; the new name and manual value are typed in
        JTable table = TestApp.onEdt(() -> TestApp.named(view.getComponent(), JTable.class, "jTable1"));
        TestApp.edt(() -> {
            // A single click at (5,5) puts the device in edit mode, which getEdit() confirms
            // below.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
            // Row 2 is the third channel; column 1 holds the name and column 5 the manual value.
            type(table, 2, 1, "Lamp");
            type(table, 2, 5, "200");
        });
        assertTrue(d.getEdit());
        JButton send = TestApp.onEdt(() -> TestApp.named(view.getComponent(), JButton.class, "jButton1"));
        // Send ends edit mode and writes the typed values into channel 2. The table still shows
        // the new name afterwards.
        TestApp.edt(send::doClick);
        assertFalse(d.getEdit());
        assertEquals("Lamp", d.getChannel(2).getName());
        assertEquals(200, d.getChannel(2).getManual());
        assertEquals("Lamp", TestApp.onEdt(() -> table.getValueAt(2, 1)));

        TestApp.clickMenu("virtualDevNone");
        TestApp.waitFor("virtual device removed", () -> view.findNode(0) == null);
        // Removing the only VIRTUAL device also removes its group node.
        assertNull(group(view, "VIRTUAL"));

        // the removed device was selected: now none is, and the tab shown is cleared and disabled
        TestApp.waitFor("status cleared", () -> view.getSelectedDevice() == null && "x".equals(label(view, "jLabel2").getText()));
        assertFalse(TestApp.onEdt(table::isEnabled));
        TestApp.clickMenu("virtualDevNDP12");
        TestApp.waitFor("virtual device again", () -> view.findNode(0) != null);
        select(view, view.findNode(0));
        // The same clearing holds on the Setup tab: the group field is emptied and disabled.
        tab(view, "Setup");
        JTextField grp = TestApp.onEdt(() -> TestApp.named(view.getComponent(), JTextField.class, "jTextFieldGrp"));
        TestApp.waitFor("setup filled", () -> "VIRTUAL".equals(grp.getText()));
        TestApp.clickMenu("virtualDevNone");
        TestApp.waitFor("setup cleared", () -> view.getSelectedDevice() == null && grp.getText().isEmpty() && !grp.isEnabled());
    }

    /** Shows the tab with this title. */
    static void tab(DimmerControlerView view, String title) throws Exception {
        TestApp.edt(() -> {
            JTabbedPane tabs = TestApp.find(view.getComponent(), JTabbedPane.class, t -> true);
            tabs.setSelectedIndex(tabs.indexOfTab(title));
        });
    }

    /** Clicks the device's row in the tree. */
    static void select(DimmerControlerView view, Dimmer d) throws Exception {
        TestApp.edt(() -> {
            JTree tree = TestApp.find(view.getComponent(), JTree.class, t -> true);
            Enumeration<DefaultMutableTreeNode> e = view.getDeviceList();
            while (e.hasMoreElements()) {
                DefaultMutableTreeNode n = e.nextElement();
                // Compares by identity and selects every node that holds d.
                if (n.getUserObject() == d) tree.setSelectionPath(new TreePath(n.getPath()));
            }
        });
        TestApp.waitFor("device selected", () -> view.getSelectedDevice() == d);
    }

    private static void type(JTable table, int row, int col, String text) {
        // editCellAt must open an editor. stopCellEditing then commits the typed text to the
        // model.
        assertTrue(table.editCellAt(row, col));
        ((JTextField) table.getEditorComponent()).setText(text);
        table.getCellEditor().stopCellEditing();
    }

    private static JLabel label(DimmerControlerView view, String name) {
        return TestApp.named(view.getComponent(), JLabel.class, name);
    }

    @Test
    void helpAboutOpensTheAboutBox() throws Exception {
        TestApp.view();
        JMenuItem about = TestApp.menuItem("aboutMenuItem");
        TestApp.later(about::doClick);
        JDialog box = TestApp.waitDialog("About");
        assertTrue(box.isModal());
        assertFalse(TestApp.findAll(box, JLabel.class, l -> "Dimmer Controller".equals(l.getText())).isEmpty());
        TestApp.press(box, "Close");
        TestApp.waitFor("about box closed", () -> !box.isShowing());
    }

    @Test
    void treeMovesAndSortReorderDevicesAndGroups() throws Exception {
        DimmerControlerView view = TestApp.view();
        TestApp.edt(() -> {
            addDevice(view, 901, "TREE-B", "zeta");
            addDevice(view, 902, "TREE-B", "alpha");
            addDevice(view, 903, "TREE-A", "mid");
        });
        DefaultMutableTreeNode grpB = group(view, "TREE-B");
        // Devices stay in the order they were added until a move or a sort.
        assertEquals(Arrays.asList("zeta", "alpha"), names(grpB));

        // the popup's Move DOWN on the first device
        JTree tree = TestApp.onEdt(() -> TestApp.find(view.getComponent(), JTree.class, t -> true));
        // Move DOWN swaps the first two devices. Move UP on the device now at index 1 swaps them
        // back.
        click(TestApp.popupItem(tree, (DefaultMutableTreeNode) grpB.getChildAt(0), "Move DOWN"));
        assertEquals(Arrays.asList("alpha", "zeta"), names(grpB));
        click(TestApp.popupItem(tree, (DefaultMutableTreeNode) grpB.getChildAt(1), "Move UP"));
        assertEquals(Arrays.asList("zeta", "alpha"), names(grpB));

        // Ctrl+Down moves the selected device, Ctrl+Shift+Up its group
        TestApp.edt(() -> {
            tree.setSelectionRow(tree.getRowForPath(new TreePath(((DefaultMutableTreeNode) grpB.getChildAt(0)).getPath())));
            // Ctrl+Down moves the selected device, giving alpha, zeta.
            key(tree, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_DOWN);
        });
        assertEquals(Arrays.asList("alpha", "zeta"), names(grpB));
        int before = TestApp.onEdt(() -> grpB.getParent().getIndex(grpB));
        // Ctrl+Shift+Down moves the selected device's group one place down among the root's
        // children. Move GROUP UP from a device's popup takes it back to its old index.
        TestApp.edt(() -> key(tree, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_DOWN));
        assertEquals(before + 1, (int) TestApp.onEdt(() -> grpB.getParent().getIndex(grpB)));
        click(TestApp.popupItem(tree, (DefaultMutableTreeNode) grpB.getChildAt(0), "Move GROUP UP"));
        assertEquals(before, (int) TestApp.onEdt(() -> grpB.getParent().getIndex(grpB)));

        TestApp.clickMenu("sortMenuItem");
        TestApp.edt(() -> {
            TreeNode root = grpB.getParent();
            List<String> groups = new ArrayList<>();
            for (int i = 0; i < root.getChildCount(); i++) groups.add(root.getChildAt(i).toString());
            List<String> sorted = new ArrayList<>(groups);
            Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
            // Sort orders the groups case-insensitively, putting TREE-A before TREE-B. Within
            // TREE-B the devices stay alpha, zeta.
            assertEquals(sorted, groups);
            assertTrue(groups.indexOf("TREE-A") < groups.indexOf("TREE-B"));
        });
        assertEquals(Arrays.asList("alpha", "zeta"), names(grpB));

        // a selected device stays selected though an earlier row's text starts with its own
        TestApp.edt(() -> addDevice(view, 904, "TREE-B", "mi"));
        Dimmer mi = view.findNode(904);
        select(view, mi);
        Thread.sleep(500);
        assertSame(mi, view.getSelectedDevice());
        // a device without a group: Ctrl+Shift+Up has no group to move
        TestApp.edt(() -> addDevice(view, 905, "", "loose"));
        Dimmer loose = view.findNode(905);
        select(view, loose);
        TreeNode root = grpB.getParent();
        String rows = TestApp.onEdt(() -> Collections.list(root.children()).toString());
        TestApp.edt(() -> key(tree, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_UP));
        assertEquals(rows, TestApp.onEdt(() -> Collections.list(root.children()).toString()));
    }

    /** Creates a device the way the UDP reader does for a new serial. */
    static void addDevice(DimmerControlerView view, int serial, String group, String name) {
        // Asks the view for the device with this serial, then gives it a zero-padded 16-byte group
        // and name. update() refreshes the view.
        Dimmer d = view.getDimmer(serial);
        d.setGroup(Arrays.copyOf(group.getBytes(), 16));
        d.setName(Arrays.copyOf(name.getBytes(), 16));
        view.update();
    }

    static DefaultMutableTreeNode group(DimmerControlerView view, String name) throws Exception {
        return TestApp.onEdt(() -> {
            Enumeration<DefaultMutableTreeNode> e = view.getDeviceList();
            while (e.hasMoreElements()) {
                DefaultMutableTreeNode n = e.nextElement();
                // Only nodes that allow children are matched, and the name must equal the node's
                // text. Returns null when no such group exists.
                if (n.getAllowsChildren() && name.equals(n.toString())) return n;
            }
            return null;
        });
    }

    private static List<String> names(DefaultMutableTreeNode grp) throws Exception {
        return TestApp.onEdt(() -> {
            List<String> l = new ArrayList<>();
            for (int i = 0; i < grp.getChildCount(); i++) {
                // The device names under a group, in the tree's current order.
                l.add(((Dimmer) ((DefaultMutableTreeNode) grp.getChildAt(i)).getUserObject()).getNameStr());
            }
            return l;
        });
    }

    private static void click(JMenuItem item) throws Exception {
        TestApp.edt(item::doClick);
    }

    private static void key(JTree tree, int modifiers, int code) {
        // Sends the key press straight to the tree, with no character, so only the modifiers and
        // key code count.
        tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED));
    }
}
