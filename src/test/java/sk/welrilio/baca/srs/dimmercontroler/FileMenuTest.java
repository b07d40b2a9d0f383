/*
 * Drives the File menu and the file dialogs end to end against the running view, using the virtual
 * 12-channel device and separate device processes started per serial. Each test changes a device,
 * saves it through a menu item and a file chooser, alters the device again, then loads the file
 * and compares a text fingerprint of the device with the one taken before saving. A menu click
 * runs through later(), which returns a latch. The test thread can then answer the chooser or
 * dialog that the click opens, and await() that latch before checking the result. The processes
 * kept in STAND_INS live for the rest of the class's run unless a test destroys one.
 */
package sk.welrilio.baca.srs.dimmercontroler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fileManager.FileDialogs;
import fileManager.FileManager;
import fileManager.KMP;
import sk.welrilio.baca.srs.dimmercontroler.common.Dimmer;
import sk.welrilio.baca.srs.dimmercontroler.common.DimmerChannel;

class FileMenuTest {

    /**
     * Keyed by serial so that a second standIn() call for the same serial reuses the running
     * process. Only 303 is removed and destroyed, to take that device offline.
     */
    private static final Map<Integer, Process> STAND_INS = new HashMap<>();

    @Test
    void setupSavedThenLoadedBringsBackTheVirtualDevice(@TempDir Path dir) throws Exception {
        DimmerControlerView view = TestApp.view();
        Dimmer d = virtualOn(view);
        try {
            TestApp.edt(() -> {
                DimmerChannel c = d.getChannel(3);
                c.setName("Spot".getBytes());
                c.setPreheat(12);
                c.setManual(34);
                c.setMode(3);
                c.setCurve(2);
                c.setDmx0Address(100);
                c.setDmx1Address(200);
                c.setArtnetAddress(300);
                d.setArtNetSetup((byte) 0x23, text("Short", 18), text("Long name", 64));
            });
            // Fingerprint of the state that goes into the file; the later assertNotEquals proves
            // the overwrite changed it, so the final equality can only come from the load.
            String saved = setup(d);
            File f = new File(dir.toFile(), "virtual");
            fileItem("saveSetupMenuItem", f);
            // The save chooser appends the type's extension to a bare name (see the FileDialogs
            // test), so the file actually written is virtual.setup.
            f = new File(dir.toFile(), "virtual.setup");

            TestApp.edt(() -> {
                // Overwrites all 12 channels, plus group, name and Art-Net setup, so every field
                // in the fingerprint differs from the saved one.
                for (int i = 0; i < 12; i++) {
                    DimmerChannel c = d.getChannel(i);
                    c.setName("X".getBytes());
                    c.setPreheat(1);
                    c.setManual(2);
                    c.setMode(1);
                    c.setCurve(1);
                    c.setDmx0Address(7);
                    c.setDmx1Address(8);
                    c.setArtnetAddress(9);
                }
                d.setGroup(text("FILES-V", 16));
                d.setName(text("changed", 16));
                d.setArtNetSetup((byte) 0x10, text("S2", 18), text("L2", 64));
            });
            assertNotEquals(saved, setup(d));
            // Reselects the virtual device before the load item is clicked.
            MainWindowTest.select(view, d);
            fileItem("loadSetupMenuItem", f);
            assertEquals(saved, setup(d));
        } finally {
            virtualOff(view);
        }
    }

    @Test
    void scenesSavedThenLoadedComeBackOnTheVirtualDevice(@TempDir Path dir) throws Exception {
        DimmerControlerView view = TestApp.view();
        Dimmer d = virtualOn(view);
        try {
            TestApp.edt(() -> {
                d.setSceneMode((short) 500, (short) 300, (byte) 0x45);
                // Fills all 16 scenes with distinct data. Scene s gets s*3 channels and bytes
                // s*12+i, so scene 1 holds 12..23 and scene 16 holds 192..203. No two scenes share
                // a value, and a load into the wrong scene would change the fingerprint.
                for (int s = 1; s <= 16; s++) {
                    byte[] v = new byte[12];
                    for (int i = 0; i < 12; i++) v[i] = (byte) (s * 12 + i);
                    d.setSceneValues(s, (short) (s * 3), v);
                }
            });
            String saved = scenes(d);
            // The name already carries .scn, so the chooser keeps it and f can be reused for the
            // load.
            File f = new File(dir.toFile(), "virtual.scn");
            fileItem("saveScnMenuItem", f);
            TestApp.edt(() -> {
                d.setSceneMode((short) 0, (short) 0, (byte) 0);
                for (int s = 1; s <= 16; s++) d.setSceneValues(s, (short) 0, new byte[12]);
            });
            assertNotEquals(saved, scenes(d));
            fileItem("loadScnMenuItem", f);
            assertEquals(saved, scenes(d));
        } finally {
            virtualOff(view);
        }
    }

    @Test
    void backupsOfAllADeviceOrAGroupLoadTheTickedDevices(@TempDir Path dir) throws Exception {
        DimmerControlerView view = TestApp.view();
        Dimmer a = standIn(301, "FILES", "FileA");
        Dimmer b = standIn(302, "FILES", "FileB");
        Dimmer x = standIn(303, "FILES-X", "FileX");
        // Only these three device names are left ticked in the backup-all dialog, because other
        // tests' devices may also be in the tree.
        Set<String> mine = new HashSet<>(Arrays.asList(a.toString(), b.toString(), x.toString()));
        JTree tree = TestApp.onEdt(() -> TestApp.find(view.getComponent(), JTree.class, t -> true));

        File devFile = new File(dir.toFile(), "dev.bck");
        // Backup DEVICE from the device's popup must tick only that device. Backup GROUP below
        // must tick both FILES devices but not FileX, whose group is FILES-X.
        CountDownLatch done = later(TestApp.popupItem(tree, node(view, a), "Backup DEVICE")::doClick);
        JDialog dlg = TestApp.waitDialog("Backup device");
        assertEquals(set(a.toString()), ticked(dlg));
        TestApp.press(dlg, "OK");
        TestApp.choose(devFile);
        await(done);

        File grpFile = new File(dir.toFile(), "grp.bck");
        done = later(TestApp.popupItem(tree, MainWindowTest.group(view, "FILES"), "Backup GROUP")::doClick);
        dlg = TestApp.waitDialog("Backup device");
        assertEquals(set(a.toString(), b.toString()), ticked(dlg));
        TestApp.press(dlg, "OK");
        TestApp.choose(grpFile);
        await(done);

        File allFile = new File(dir.toFile(), "all.bck");
        MainWindowTest.select(view, a);
        done = later(TestApp.menuItem("saveBckMenuItem")::doClick);
        JDialog all = TestApp.waitDialog("Backup device");
        TestApp.edt(() -> {
            for (JCheckBox c : TestApp.findAll(all, JCheckBox.class, c -> true)) {
                // Backup from the File menu starts with every checkbox ticked.
                assertTrue(c.isSelected(), c.getText());
                // only this test's devices; others may be in the tree
                c.setSelected(mine.contains(c.getText()));
            }
        });
        TestApp.press(all, "OK");
        TestApp.choose(allFile);
        await(done);

        // the changes after the backup
        TestApp.edt(() -> {
            // Changes made after the three backups. Loading must undo them for ticked rows and
            // leave them for unticked ones.
            manual(a, 77);
            manual(b, 88);
        });
        TestApp.waitFor("changes applied", () -> a.getChannel(0).getManual() == 77 && b.getChannel(0).getManual() == 88);
        TestApp.edt(() -> a.sendArtnetSettings((byte) 0x12, text("Changed", 18), text("Changed long", 64)));
        TestApp.waitFor("Art-Net changed", () -> "Changed".equals(a.getArtNetShortNameStr()));
        // Kills the process behind 303 and waits until its device times out, so the backups that
        // list it must show it as disabled.
        STAND_INS.remove(303).destroy();
        TestApp.waitFor("303 offline", () -> x.getState() == -1 && x.isTimeout());

        // With no report the dialog is cancelled, so these calls only read which rows the file
        // offers and which are ticked.
        assertEquals(set("301 ticked"), loadBackup(devFile, null));
        assertEquals(set("301 ticked", "302 ticked"), loadBackup(grpFile, null));
        byte[] data = Files.readAllBytes(devFile.toPath());
        int at = KMP.indexOf(data, new byte[]{'Z', 35, 0x2D, 0x01, 0, 0}, 0);
        // The found pattern is followed by the serial low byte first (0x2D, 0x01 = 0x012D = 301).
        // Replacing the low byte gives 0x018F = 399, a serial with no device, which is offered
        // disabled and unticked.
        data[at + 2] = (byte) 0x8F; // 301 becomes 399
        File unknown = new File(dir.toFile(), "unknown.bck");
        Files.write(unknown.toPath(), data);
        assertEquals(set("399 disabled"), loadBackup(unknown, null));

        AtomicReference<String> report = new AtomicReference<>();
        // loadBackup unticks 302 before OK, so only 301 is loaded. 303 is offline and disabled, so
        // the report has three lines: one success and two skipped.
        assertEquals(set("301 ticked", "302 ticked", "303 disabled"), loadBackup(allFile, report));
        String[] lines = report.get().split("\n");
        assertEquals(3, lines.length, report.get());
        for (String l : lines) {
            if (l.contains("ID=301")) assertTrue(l.endsWith(" - load successfully"), l);
            else assertTrue((l.contains("ID: 302") || l.contains("ID: 303")) && l.endsWith(" - skipped"), l);
        }
        // 301 gets back its backed-up values: manual 0 and the short name it had before
        // sendArtnetSettings. 302 keeps the 88 set after the backup because it was unticked.
        TestApp.waitFor("301 restored", () -> a.getChannel(0).getManual() == 0 && "StandIn".equals(a.getArtNetShortNameStr()));
        assertEquals(88, b.getChannel(0).getManual());
    }

    @Test
    void setupOrScenesOfAnotherChannelCountOrFileTypeAreRefused(@TempDir Path dir) throws Exception {
        DimmerControlerView view = TestApp.view();
        // A 4-channel device, while the files below come from the 12-channel virtual device.
        Dimmer s = standIn(304, "FILES-R", "FileR");
        Dimmer v = virtualOn(view);
        try {
            File setup = new File(dir.toFile(), "v12.setup");
            File scn = new File(dir.toFile(), "v12.scn");
            fileItem("saveSetupMenuItem", setup);
            fileItem("saveScnMenuItem", scn);
            String names = TestApp.onEdt(() -> s.getChannel(0).getName());

            MainWindowTest.select(view, s);
            // The refusal shows only as a message on System.err, so the output is captured. The
            // channel name read before must be unchanged after both refused loads.
            String err = stderr(() -> fileItem("loadSetupMenuItem", setup));
            assertTrue(err.contains(":Loaded file has different numbers of channels"), err);
            err = stderr(() -> fileItem("loadScnMenuItem", scn));
            assertTrue(err.contains(":Loaded file has different numbers of channels"), err);
            assertEquals(names, TestApp.onEdt(() -> s.getChannel(0).getName()));

            FileManager fm = new FileManager();
            AtomicReference<Integer> rc = new AtomicReference<>();
            // A scene file given to loadDimmerSetup makes it return 3 instead of loading.
            CountDownLatch done = later(() -> rc.set(fm.loadDimmerSetup(v)));
            TestApp.choose(scn);
            await(done);
            assertEquals(3, rc.get());
        } finally {
            virtualOff(view);
        }
    }

    @Test
    void fileDialogsProposeAndAddTheExtensionAndGiveNullWhenCancelled(@TempDir Path dir) throws Exception {
        TestApp.view();
        FileDialogs fd = new FileDialogs();
        AtomicReference<File> r = new AtomicReference<>();

        // Type 2 proposes the trimmed name plus .bck ("rig.bck") and offers the bck filter only.
        // Choosing the bare name "mine" then returns mine.bck.
        CountDownLatch done = later(() -> r.set(fd.saveFile(null, 2, " rig ")));
        JFileChooser chooser = chooser();
        TestApp.edt(() -> {
            assertEquals("rig.bck", chooser.getSelectedFile().getName());
            assertEquals(1, chooser.getChoosableFileFilters().length);
            assertArrayEquals(new String[]{"bck"}, ((FileNameExtensionFilter) chooser.getFileFilter()).getExtensions());
        });
        TestApp.choose(new File(dir.toFile(), "mine"));
        await(done);
        assertEquals(new File(dir.toFile(), "mine.bck"), r.get());

        // Type 0 keeps a chosen name that already has its own extension.
        done = later(() -> r.set(fd.saveFile(null, 0, "x")));
        TestApp.choose(new File(dir.toFile(), "kept.txt"));
        await(done);
        assertEquals(new File(dir.toFile(), "kept.txt"), r.get());

        done = later(() -> r.set(fd.saveFile(null, 1, "x")));
        JFileChooser c1 = chooser();
        TestApp.edt(c1::cancelSelection);
        await(done);
        assertNull(r.get());

        // r is preset to a non-null value, so the null after cancel proves that readFile returned
        // null rather than leaving r untouched.
        r.set(dir.toFile());
        done = later(() -> r.set(fd.readFile(null, 0)));
        JFileChooser c2 = chooser();
        TestApp.edt(c2::cancelSelection);
        await(done);
        assertNull(r.get());
    }

    // ---- helpers

    private static Dimmer virtualOn(DimmerControlerView view) throws Exception {
        // The virtual device is the node found under serial 0. It is selected before it is
        // returned, so menu items act on it.
        TestApp.clickMenu("virtualDevNDP12");
        TestApp.waitFor("virtual device", () -> view.findNode(0) != null);
        Dimmer d = TestApp.onEdt(() -> view.findNode(0));
        MainWindowTest.select(view, d);
        return d;
    }

    private static void virtualOff(DimmerControlerView view) throws Exception {
        TestApp.clickMenu("virtualDevNone");
        TestApp.waitFor("virtual device removed", () -> view.findNode(0) == null);
    }

    private static Dimmer standIn(int serial, String group, String name) throws Exception {
        DimmerControlerView view = TestApp.view();
        // Starts the process only once per serial. It then waits until the device's name and
        // channel 0's name have both been reported, so callers never read an empty device.
        if (!STAND_INS.containsKey(serial)) STAND_INS.put(serial, TestApp.standIn(serial, 4, group, name));
        Dimmer d = TestApp.onEdt(() -> view.findNode(serial));
        TestApp.waitFor("stand-in " + serial + " reported", () -> name.equals(d.getNameStr()) && d.getChannel(0).getName() != null);
        return d;
    }

    /** Clicks a File menu item that opens a file chooser, approves f and waits for the action. */
    private static void fileItem(String name, File f) throws Exception {
        JMenuItem item = TestApp.menuItem(name);
        // Waits because a menu item may still be disabled until the selection is taken up.
        TestApp.waitFor(name + " enabled", item::isEnabled);
        CountDownLatch done = later(item::doClick);
        TestApp.choose(f);
        await(done);
    }

    /** Loads a backup by File > Load backup; returns the dialog's rows, then OK (report set) or Cancel. */
    private static Set<String> loadBackup(File f, AtomicReference<String> report) throws Exception {
        JMenuItem item = TestApp.menuItem("loadBckMenuItem");
        TestApp.waitFor("load backup enabled", item::isEnabled);
        CountDownLatch done = later(item::doClick);
        TestApp.choose(f);
        JDialog dlg = TestApp.waitDialog("Load backup device");
        Set<String> rows = TestApp.onEdt(() -> {
            Set<String> s = new HashSet<>();
            for (JCheckBox c : TestApp.findAll(dlg, JCheckBox.class, c -> true)) {
                // Checkbox text starts with "ID: ", so skipping 4 characters and taking the first
                // word gives the serial. "ID: 302 ..." becomes "302". The row reads as that serial
                // plus " disabled" and/or " ticked".
                String id = c.getText().substring(4).split(" ")[0];
                s.add(id + (c.isEnabled() ? "" : " disabled") + (c.isSelected() ? " ticked" : ""));
                // Always unticks 302, so an OK loads 301 but never 302.
                if (c.getText().startsWith("ID: 302")) c.setSelected(false);
            }
            return s;
        });
        if (report == null) {
            // Cancel returns the rows without loading. OK also waits for the status box and keeps
            // its message text.
            TestApp.press(dlg, "Cancel");
        } else {
            TestApp.press(dlg, "OK");
            JDialog box = TestApp.waitDialog("InfoBox: Load backup status");
            report.set(TestApp.onEdt(() -> (String) TestApp.find(box, JOptionPane.class, p -> true).getMessage()));
            TestApp.press(box, "OK");
        }
        await(done);
        return rows;
    }

    private static Set<String> ticked(JDialog dlg) throws Exception {
        return TestApp.onEdt(() -> {
            Set<String> s = new HashSet<>();
            for (JCheckBox c : TestApp.findAll(dlg, JCheckBox.class, JCheckBox::isSelected)) s.add(c.getText());
            return s;
        });
    }

    private static DefaultMutableTreeNode node(DimmerControlerView view, Dimmer d) throws Exception {
        return TestApp.onEdt(() -> {
            Enumeration<DefaultMutableTreeNode> e = view.getDeviceList();
            while (e.hasMoreElements()) {
                DefaultMutableTreeNode n = e.nextElement();
                // Identity match, since the tree node holds the Dimmer object itself.
                if (n.getUserObject() == d) return n;
            }
            return null;
        });
    }

    private static JFileChooser chooser() throws Exception {
        // Waits for any dialog that contains a JFileChooser, whatever its title.
        JDialog d = TestApp.waitDialog(dl -> !TestApp.findAll(dl, JFileChooser.class, c -> true).isEmpty());
        return TestApp.onEdt(() -> TestApp.find(d, JFileChooser.class, c -> true));
    }

    private static void manual(Dimmer d, int value) {
        // Edit mode is on only while the change is set and sent. setProperty takes the value as
        // text, together with the device's firmware version.
        d.setEdit(true);
        d.getChannel(0).setProperty(DimmerChannel.CHANNEL_MANUAL, "" + value, d.getVerFw_major(), d.getVerFw_minor());
        d.sendStatus();
        d.setEdit(false);
    }

    /**
     * One string with group, Art-Net port, subnet and names, then, for each channel up to
     * getDdpChannels(), its name, preheat, manual, mode, curve, two DMX addresses and Art-Net
     * address. Two devices compare equal when these strings match.
     */
    private static String setup(Dimmer d) throws Exception {
        return TestApp.onEdt(() -> {
            StringBuilder s = new StringBuilder(d.getGroupNameStr());
            s.append('|').append(d.getArtNetPort()).append(',').append(d.getArtNetSubnet()).append(',')
                    .append(d.getArtNetShortNameStr()).append(',').append(d.getArtNetLongNameStr());
            for (int i = 0; i < d.getDdpChannels(); i++) {
                DimmerChannel c = d.getChannel(i);
                s.append('|').append(c.getName()).append(',').append(c.getPreheat()).append(',').append(c.getManual())
                        .append(',').append(c.getMode()).append(',').append(c.getCurve()).append(',').append(c.get0DmxAddress())
                        .append(',').append(c.get1DmxAddress()).append(',').append(c.getArtnetAddress());
            }
            return s.toString();
        });
    }

    private static String scenes(Dimmer d) throws Exception {
        return TestApp.onEdt(() -> {
            StringBuilder s = new StringBuilder();
            // Scene mode values, then per scene 1..16 its channel count and byte values.
            s.append(d.getSceneSetup()).append(',').append(d.getSceneFlash()).append(',').append(d.getSceneLatch());
            for (int i = 1; i <= 16; i++) {
                s.append('|').append(d.getSceneChannels(i)).append(Arrays.toString(d.getSceneValues(i)));
            }
            return s.toString();
        });
    }

    private static Set<String> set(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    private static byte[] text(String s, int len) {
        // Zero-pads or cuts the bytes to len: text("Short", 18) gives the 5 letters and 13 zero
        // bytes.
        return Arrays.copyOf(s.getBytes(), len);
    }

    private static CountDownLatch later(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        // The countdown sits in finally, so the latch opens even when the action throws and
        // await() does not hang.
        TestApp.later(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        return done;
    }

    private static void await(CountDownLatch done) throws Exception {
        // Fails the test if the action has not ended within 60 seconds.
        assertTrue(done.await(60, TimeUnit.SECONDS), "the action did not end");
    }

    /**
     * Lets stderr() take actions that throw checked exceptions, unlike Runnable.
     */
    private interface Action {
        void run() throws Exception;
    }

    /** Runs the action and returns what was printed to System.err meanwhile. */
    private static String stderr(Action action) throws Exception {
        PrintStream old = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies each byte to the buffer and to the old stream, so the output still appears while
        // it is captured. The old stream is restored in finally, even if the action fails.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                old.write(b);
            }
        }, true));
        try {
            action.run();
        } finally {
            System.setErr(old);
        }
        return out.toString();
    }
}
