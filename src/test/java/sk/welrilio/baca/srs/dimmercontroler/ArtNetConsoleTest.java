package sk.welrilio.baca.srs.dimmercontroler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.jdesktop.application.Application;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import GUI_components.ConsoleChannel;
import sk.welrilio.baca.srs.dimmercontroler.common.SceneValues;

class ArtNetConsoleTest {

    /**
     * One receiving socket shared by all tests, opened once and closed after the last test.
     */
    private static DatagramSocket in;

    /**
     * Bound on the standard Art-Net UDP port on loopback; if another process holds the port, the
     * bind throws and no test can run.
     */
    @BeforeAll
    static void bind() throws Exception {
        in = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 6454));
        // The 200 ms read timeout lets packet() recheck its 5 s deadline between reads instead of
        // blocking for good.
        in.setSoTimeout(200);
    }

    @AfterAll
    static void unbind() {
        in.close();
    }

    @Test
    void sliderValueIsSentOnChosenPortAndSubnet() throws Exception {
        ArtNetConsoleBox box = open();
        TestApp.edt(() -> {
            // Port index 3 and subnet index 5 apply only after jButtonSetupArtNet is clicked; the
            // expected universe byte 0x53 has the subnet in the high nibble and the port in the
            // low nibble.
            combo(box, 0).setSelectedIndex(3);
            combo(box, 1).setSelectedIndex(5);
            button(box, "jButtonSetupArtNet").doClick();
            // DMX data starts at byte 18 and addresses are 1-based, so channel 10 is at offset 18
            // + 9 and channel 512 at 18 + 511.
            slider(box, 10).setValue(200);
            slider(box, 512).setValue(7);
        });
        // The predicate demands both the new universe and the new channel 10 value, so older
        // packets still in flight are skipped.
        byte[] p = packet(d -> (d[14] & 0xff) == 0x53 && (d[18 + 9] & 0xff) == 200);
        // ArtDmx layout checked here: the 8-byte ID, opcode 0x5000 stored low byte first, protocol
        // version 14, the universe at byte 14 with net 0 at byte 15, a big-endian length of 512,
        // then 512 data bytes, 530 bytes in all.
        assertEquals(18 + 512, p.length);
        assertArrayEquals("Art-Net\0".getBytes(), Arrays.copyOf(p, 8));
        assertArrayEquals(new byte[] {0x00, 0x50, 0, 14}, Arrays.copyOfRange(p, 8, 12));
        assertEquals(0, p[15]);
        assertArrayEquals(new byte[] {2, 0}, Arrays.copyOfRange(p, 16, 18));
        assertEquals(7, p[18 + 511]);
        // The combos go back to index 0 without Set, and the next packet with channel 10 at 0 must
        // still carry universe 0x53; channel 10 is also zeroed for later tests.
        TestApp.edt(() -> {
            combo(box, 0).setSelectedIndex(0);
            combo(box, 1).setSelectedIndex(0);
            slider(box, 10).setValue(0);
        });
        // the combos alone change nothing until Set is pressed
        assertEquals(0x53, packet(d -> (d[18 + 9] & 0xff) == 0)[14] & 0xff);
        close(box);
    }

    @Test
    void addInsertReplaceAndRemoveEditTheSceneList() throws Exception {
        // With no saved setup, the list starts with only the Default scene.
        ArtNetConsoleBox box = openFresh();
        JList<SceneValues> list = TestApp.onEdt(() -> list(box));
        TestApp.edt(() -> {
            // Channel 1 set to 11 before Add shows up as element 0 of scene A's values array.
            slider(box, 1).setValue(11);
            addScene(box, "A");
            assertEquals(Arrays.asList("Default", "A"), names(list));
            assertEquals(1, list.getSelectedIndex());
            assertEquals(11, list.getModel().getElementAt(1).getValues()[0]);

            // Insert places the new scene before the selected one and selects it: with Default
            // selected at 0, B lands at 0 and Default moves to 1.
            list.setSelectedIndex(0);
            nameField(box).setText("B");
            button(box, "jButtonSInsert").doClick();
            assertEquals(Arrays.asList("B", "Default", "A"), names(list));
            assertEquals(0, list.getSelectedIndex());

            // Replace overwrites the selected entry in place with the current name and slider
            // values, and the selection stays on it.
            list.setSelectedIndex(2);
            slider(box, 1).setValue(77);
            nameField(box).setText("C");
            button(box, "jButtonSReplace").doClick();
            assertEquals(Arrays.asList("B", "Default", "C"), names(list));
            assertEquals(2, list.getSelectedIndex());
            assertEquals(77, list.getModel().getElementAt(2).getValues()[0]);

            // Removing index 1 of [B, Default, C] leaves [B, C] with index 0 selected, so the
            // second Remove takes B.
            list.setSelectedIndex(1);
            button(box, "jButtonSRemove").doClick();
            assertEquals(Arrays.asList("B", "C"), names(list));
            assertEquals(0, list.getSelectedIndex());
            button(box, "jButtonSRemove").doClick();
            assertEquals(Arrays.asList("C"), names(list));

            // without a selection Insert, Replace and Remove do nothing
            list.clearSelection();
            // Each button is clicked once with no selection, and the list must still hold only C.
            for (String b : new String[] {"jButtonSInsert", "jButtonSReplace", "jButtonSRemove"}) button(box, b).doClick();
            assertEquals(Arrays.asList("C"), names(list));
            // Channel 1 goes back to 0 so this value does not carry into other tests.
            slider(box, 1).setValue(0);
        });
        close(box);
    }

    @Test
    void deleteAndCtrlArrowsRemoveAndMoveTheSelectedScene() throws Exception {
        // Ctrl+Up and Ctrl+Down move the selected scene by one place and keep it selected; at
        // either end the key changes nothing, which the repeated presses check.
        ArtNetConsoleBox box = openFresh();
        JList<SceneValues> list = TestApp.onEdt(() -> list(box));
        TestApp.edt(() -> {
            addScene(box, "A");
            addScene(box, "B");
            key(list, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_UP);
            assertEquals(Arrays.asList("Default", "B", "A"), names(list));
            assertEquals(1, list.getSelectedIndex());
            // Trace: B at 1 moves to 0, then the second press at the top leaves the list as it is.
            key(list, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_UP);
            key(list, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_UP);
            assertEquals(Arrays.asList("B", "Default", "A"), names(list));
            assertEquals(0, list.getSelectedIndex());
            // From B at 0, the first two presses give [Default, B, A] and then [Default, A, B];
            // the third press, at the bottom, changes nothing.
            key(list, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_DOWN);
            key(list, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_DOWN);
            key(list, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_DOWN);
            assertEquals(Arrays.asList("Default", "A", "B"), names(list));
            assertEquals(2, list.getSelectedIndex());
            // Delete with no modifiers removes B at index 2, and the selection moves to the new
            // last item at 1.
            key(list, 0, KeyEvent.VK_DELETE);
            assertEquals(Arrays.asList("Default", "A"), names(list));
            assertEquals(1, list.getSelectedIndex());
        });
        close(box);
    }

    @Test
    void loadFadesTickedChannelsToTheSceneAndLeavesUntickedOnes() throws Exception {
        ArtNetConsoleBox box = open();
        TestApp.edt(() -> {
            // Speed 100 lands a fade in one step, and Select All ticks every channel before scene
            // L stores 255, 100 and 40.
            speed(box).setValue(100);
            button(box, "jButtonSelAll").doClick();
            slider(box, 1).setValue(255);
            slider(box, 2).setValue(100);
            slider(box, 3).setValue(40);
            addScene(box, "L");
            slider(box, 1).setValue(0);
            slider(box, 2).setValue(0);
            slider(box, 3).setValue(30);
            // Channel 3 is unticked after the scene is stored, so Load must leave its 30 alone;
            // the name field is emptied to show that Load writes the scene's name back into it.
            check(box, 3).setSelected(false);
            nameField(box).setText("");
            button(box, "jButtonSLoad").doClick();
        });
        // The fade runs after the click's task returns, so the test waits for the ticked targets
        // off the Swing thread.
        TestApp.waitFor("ticked channels faded", () -> slider(box, 1).getValue() == 255 && slider(box, 2).getValue() == 100);
        TestApp.edt(() -> {
            assertEquals(30, slider(box, 3).getValue());
            assertEquals("L", nameField(box).getText());
            // Channel 3 is ticked again and channels 1 to 3 are zeroed so that later tests start
            // from the usual state.
            check(box, 3).setSelected(true);
            for (int c = 1; c <= 3; c++) slider(box, c).setValue(0);
        });
        close(box);
    }

    @Test
    void selectAllAndDeselectAllTickEveryChannel() throws Exception {
        ArtNetConsoleBox box = open();
        TestApp.edt(() -> {
            // Channel 7 is set to the opposite state before each bulk button, so the loop over all
            // 512 boxes proves that the button itself sets them.
            check(box, 7).setSelected(true);
            button(box, "jButtonDeselAll").doClick();
            for (int c = 1; c <= 512; c++) assertFalse(check(box, c).isSelected(), "channel " + c);
            check(box, 7).setSelected(true);
            button(box, "jButtonSelAll").doClick();
            for (int c = 1; c <= 512; c++) assertTrue(check(box, c).isSelected(), "channel " + c);
        });
        close(box);
    }

    @Test
    void fadeSpeedSetsTheStepsAndDirection() throws Exception {
        ArtNetConsoleBox box = open();
        // The listener records every value channel 4's slider takes, including each step in
        // between during a fade.
        JSlider s = TestApp.onEdt(() -> slider(box, 4));
        List<Integer> seen = new ArrayList<>();
        javax.swing.event.ChangeListener l = e -> seen.add(s.getValue());
        TestApp.edt(() -> {
            s.addChangeListener(l);
            // Select All makes sure channel 4 is ticked, because Load moves only ticked channels.
            button(box, "jButtonSelAll").doClick();
        });
        // 100 lands on the target in one step
        fade(box, seen, 0, 200, 100);
        assertEquals(Arrays.asList(200), seen);
        // a lower speed takes many steps, here downwards
        fade(box, seen, 200, 0, 90);
        // At speed 90 the fade from 200 to 0 must take more than five steps, each lower than the
        // one before, and end exactly at 0.
        assertTrue(seen.size() > 5, "steps " + seen);
        for (int i = 1; i < seen.size(); i++) assertTrue(seen.get(i) < seen.get(i - 1), "steps " + seen);
        assertEquals(0, (int) seen.get(seen.size() - 1));
        // The listener is removed so seen stops growing once the test is done.
        TestApp.edt(() -> s.removeChangeListener(l));
        close(box);
    }

    @Test
    void visibleChannelsDialogHidesAndShowsChannels() throws Exception {
        ArtNetConsoleBox box = open();
        // OK applies an untick of channel 5 and hides it while channel 6 stays visible; Cancel
        // drops the untick of 6; the last round shows channel 5 again.
        visible(box, 5, false, "OK");
        assertFalse(TestApp.onEdt(() -> channel(box, 5).isVisible()));
        assertTrue(TestApp.onEdt(() -> channel(box, 6).isVisible()));
        visible(box, 6, false, "Cancel");
        assertTrue(TestApp.onEdt(() -> channel(box, 6).isVisible()));
        visible(box, 5, true, "OK");
        assertTrue(TestApp.onEdt(() -> channel(box, 5).isVisible()));
        close(box);
    }

    @Test
    void closeSavesAndReopenRestoresTheSetup() throws Exception {
        ArtNetConsoleBox box = openFresh();
        assertEquals(Arrays.asList("Default"), TestApp.onEdt(() -> names(list(box))));
        TestApp.edt(() -> {
            // Universe 0/0 is applied with Set, then the combos move to 7 and 2 without Set; after
            // reopening, those combo indexes come back and packets use universe byte 0x27.
            combo(box, 0).setSelectedIndex(0);
            combo(box, 1).setSelectedIndex(0);
            button(box, "jButtonSetupArtNet").doClick();
            combo(box, 0).setSelectedIndex(7);
            combo(box, 1).setSelectedIndex(2);
            speed(box).setValue(37);
            slider(box, 300).setValue(255);
            addScene(box, "Keep");
            slider(box, 300).setValue(0);
            // Hiding channel 500 and naming channel 300 Spot are further settings that the close
            // must save.
            channel(box, 500).setVisible(false);
            nameOf(box, 300).setText("Spot");
        });
        close(box);
        // reset() puts the combos, speed, visibility and name on the hidden frame back to
        // defaults, so the checks after reopening can pass only if the values come from the saved
        // file.
        reset(box);
        open();
        // The reopened frame is checked through the same box reference, and the packet read right
        // after this block must carry universe 0x27 without Set being pressed.
        TestApp.edt(() -> {
            assertEquals(7, combo(box, 0).getSelectedIndex());
            assertEquals(2, combo(box, 1).getSelectedIndex());
            assertEquals(37, speed(box).getValue());
            assertEquals(Arrays.asList("Default", "Keep"), names(list(box)));
            assertEquals(-1, list(box).getModel().getElementAt(1).getValues()[299]);
            assertFalse(channel(box, 500).isVisible());
            assertEquals("Spot", nameOf(box, 300).getText());
        });
        // the restored universe is used without pressing Set
        packet(d -> (d[14] & 0xff) == 0x27);
        close(box);
        // A second close and open must still give exactly Default and Keep, so saving a restored
        // setup neither loses nor repeats scenes.
        open();
        assertEquals(Arrays.asList("Default", "Keep"), TestApp.onEdt(() -> names(list(box))));
        close(box);
        reset(box);
        // Defaults are restored and the setup file deleted, so other tests open a console without
        // this setup.
        new File(setupFile()).delete();
    }

    private static void reset(ArtNetConsoleBox box) throws Exception {
        TestApp.edt(() -> {
            combo(box, 0).setSelectedIndex(0);
            combo(box, 1).setSelectedIndex(0);
            speed(box).setValue(50);
            channel(box, 500).setVisible(true);
            nameOf(box, 300).setText("");
        });
    }

    // ---- helpers ----

    private static ArtNetConsoleBox open() throws Exception {
        // Shows the main view, opens the console from its menu item and returns the window once a
        // showing ArtNetConsoleBox exists.
        TestApp.view();
        TestApp.clickMenu("artNetConsoleMenuItem");
        TestApp.waitFor("console shown", () -> console() != null);
        return TestApp.onEdt(ArtNetConsoleTest::console);
    }

    /** Opens the console without a saved setup. */
    private static ArtNetConsoleBox openFresh() throws Exception {
        TestApp.view();
        // Deleting the file before opening makes the console start from its built-in scene list.
        new File(setupFile()).delete();
        return open();
    }

    /**
     * Path of the saved setup file in the Swing Application Framework's local storage directory.
     */
    private static String setupFile() {
        return Application.getInstance().getContext().getLocalStorage().getDirectory() + File.separator + "ArtNetSetup.bin";
    }

    /**
     * Returns the first showing ArtNetConsoleBox among all frames, or null while none is showing,
     * which open() and the tests poll on.
     */
    private static ArtNetConsoleBox console() {
        for (Frame f : Frame.getFrames()) {
            if (f instanceof ArtNetConsoleBox && f.isShowing()) return (ArtNetConsoleBox) f;
        }
        return null;
    }

    /**
     * Waits until the frame is no longer showing; closeSavesAndReopenRestoresTheSetup relies on
     * this close to save the setup.
     */
    private static void close(ArtNetConsoleBox box) throws Exception {
        TestApp.edt(() -> button(box, "closeButton").doClick());
        TestApp.waitFor("console closed", () -> !box.isShowing());
    }

    private static JButton button(ArtNetConsoleBox box, String name) {
        return TestApp.named(box, JButton.class, name);
    }

    @SuppressWarnings("unchecked")
    private static JList<SceneValues> list(ArtNetConsoleBox box) {
        // The console holds one scene list, so the first JList found is the one used.
        return TestApp.find(box, JList.class, l -> true);
    }

    /** 0: port, 1: subnet (the port row is the upper one). */
    @SuppressWarnings("rawtypes")
    private static JComboBox combo(ArtNetConsoleBox box, int i) {
        // Sorting by y makes index 0 the upper port combo and index 1 the subnet combo, whatever
        // order findAll returns them in.
        List<JComboBox> c = TestApp.findAll(box, JComboBox.class, x -> true);
        c.sort(Comparator.comparingInt(JComboBox::getY));
        return c.get(i);
    }

    private static JSlider speed(ArtNetConsoleBox box) {
        return TestApp.named(box, JSlider.class, "jSliderSpeed");
    }

    private static JTextField nameField(ArtNetConsoleBox box) {
        return TestApp.named(box, JTextField.class, "jTextFieldSceneName");
    }

    private static ConsoleChannel channel(ArtNetConsoleBox box, int address) {
        // Address n is the (n - 1)th ConsoleChannel in findAll order, so addresses 1 to 512 cover
        // the whole universe.
        return TestApp.findAll(box, ConsoleChannel.class, c -> true).get(address - 1);
    }

    private static JSlider slider(ArtNetConsoleBox box, int address) {
        // Each channel strip is searched for its first slider; check and nameOf take its first
        // checkbox and first text field the same way.
        return TestApp.find(channel(box, address), JSlider.class, c -> true);
    }

    private static JCheckBox check(ArtNetConsoleBox box, int address) {
        return TestApp.find(channel(box, address), JCheckBox.class, c -> true);
    }

    private static JTextField nameOf(ArtNetConsoleBox box, int address) {
        return TestApp.find(channel(box, address), JTextField.class, c -> true);
    }

    /**
     * The scene is built from the current slider values, appended to the list and selected, as the
     * scene list test shows.
     */
    private static void addScene(ArtNetConsoleBox box, String name) {
        nameField(box).setText(name);
        button(box, "jButtonSAdd").doClick();
    }

    /**
     * Names come from SceneValues.toString, in list model order.
     */
    private static List<String> names(JList<SceneValues> list) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) l.add(list.getModel().getElementAt(i).toString());
        return l;
    }

    private static void key(JList<?> list, int modifiers, int code) {
        // The KEY_PRESSED event goes straight to the list, so no keyboard focus is needed; no
        // release or typed event follows.
        list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED));
    }

    /** Stores value for channel 4 as a scene and loads it; call on the Swing thread. */
    private static void loadValue(ArtNetConsoleBox box, int value) {
        JSlider s = slider(box, 4);
        int now = s.getValue();
        // The target is stored by moving the slider to value, adding scene F<value> and then
        // moving the slider back, so Load starts its fade from the old value.
        s.setValue(value);
        addScene(box, "F" + value);
        s.setValue(now);
        // Each call adds one more scene; Load fades to that scene because it was just added and
        // selected.
        button(box, "jButtonSLoad").doClick();
    }

    /** Fades channel 4 from one value to another at the speed and waits till it lands. */
    private static void fade(ArtNetConsoleBox box, List<Integer> seen, int from, int to, int speed) throws Exception {
        // seen is cleared after loadValue, because moving the slider to the target and back has
        // already fired change events that are not part of the fade.
        TestApp.edt(() -> {
            slider(box, 4).setValue(from);
            speed(box).setValue(speed);
            loadValue(box, to);
            seen.clear();
        });
        // Waits for the fade's last step, which arrives after the Swing task has returned.
        TestApp.waitFor("fade to " + to, () -> slider(box, 4).getValue() == to);
    }

    private static void visible(ArtNetConsoleBox box, int address, boolean tick, String answer) throws Exception {
        JButton b = TestApp.onEdt(() -> button(box, "jButtonChVisible"));
        // The click is queued with TestApp.later instead of run through TestApp.edt, so this
        // thread is free to find and answer the dialog that the click opens.
        TestApp.later(b::doClick);
        JDialog d = TestApp.waitDialog("Visible channels");
        // Dialog checkboxes use the same 1-based addressing as channel(), in findAll order.
        TestApp.edt(() -> TestApp.findAll(d, JCheckBox.class, c -> true).get(address - 1).setSelected(tick));
        TestApp.press(d, answer);
        TestApp.waitFor("dialog closed", () -> !d.isShowing());
    }

    /** Reads the console's packets until one matches. */
    private static byte[] packet(Predicate<byte[]> p) throws Exception {
        // One 1024-byte buffer is reused for every read; a 530-byte ArtDmx packet fits in it.
        DatagramPacket dp = new DatagramPacket(new byte[1024], 1024);
        // drop what was sent before
        in.setSoTimeout(1);
        // With a 1 ms timeout every queued datagram is read and dropped until a read times out,
        // and then the 200 ms timeout is restored.
        try {
            while (true) in.receive(dp);
        } catch (SocketTimeoutException e) {
            in.setSoTimeout(200);
        }
        // Reads for up to 5 s, and each 200 ms timeout only leads back to the deadline check.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            try {
                in.receive(dp);
            } catch (SocketTimeoutException e) {
                continue;
            }
            // Only the received length is copied, because the reused buffer can still hold bytes
            // from a longer earlier datagram.
            byte[] d = Arrays.copyOf(dp.getData(), dp.getLength());
            // Datagrams shorter than a full 512-channel packet are skipped before the predicate
            // runs, so predicates can index the DMX data without range checks.
            if (d.length >= 18 + 512 && p.test(d)) return d;
        }
        throw new AssertionError("no matching Art-Net packet");
    }
}
