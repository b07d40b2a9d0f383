/*
 * Launches the Swing application once per JVM through the framework's launch method and caches its
 * main view. It then gives tests helpers that drive that view. Each read or action on components
 * is sent to the event dispatch thread with invokeAndWait. Each wait polls a condition on that
 * thread until a deadline, sleeping on the calling thread in between. Component lookup walks
 * container trees depth-first, including JMenu contents, so named menu items and dialog buttons
 * can be found. popupItem and standIn retry until the GUI shows the result of work done outside
 * the test thread.
 */
package sk.welrilio.baca.srs.dimmercontroler;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.application.Application;

/**
 * Starts the program once for all GUI tests, as its main method does, and drives its windows.
 */
final class TestApp {

    /**
     * Null until the first call to view() completes; reads and writes happen under the class lock
     * of that synchronized method.
     */
    private static DimmerControlerView view;

    static synchronized DimmerControlerView view() throws Exception {
        if (view == null) {
            // The main frame is polled for afterwards instead of being taken as ready once launch
            // returns.
            Application.launch(DimmerControlerApp.class, new String[0]);
            waitFor("main frame", () -> findFrame() != null);
            // Fails with ClassCastException if the application's main view is of another class.
            view = (DimmerControlerView) DimmerControlerApp.getApplication().getMainView();
        }
        return view;
    }

    static JFrame frame() throws Exception {
        view();
        return DimmerControlerApp.getApplication().getMainFrame();
    }

    private static Frame findFrame() {
        for (Frame f : Frame.getFrames()) {
            // Only a showing frame whose title contains this text matches, so a hidden main frame
            // keeps the wait going.
            if (f.isShowing() && f.getTitle().contains("Dimmer Controller")) return f;
        }
        return null;
    }

    static void waitFor(String what, BooleanSupplier cond) throws Exception {
        // Ten-second deadline; cond runs on the event thread each round, so it may read Swing
        // state, while the 50 ms sleep stays on the calling thread.
        long end = System.currentTimeMillis() + 10000;
        while (!onEdt(cond::getAsBoolean)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /**
     * Must not be called on the event thread itself, since invokeAndWait throws there. An
     * Exception thrown by c is caught inside the task and rethrown here unchanged. An Error such
     * as the AssertionError from find is not caught, so it arrives wrapped by invokeAndWait
     * instead.
     */
    static <T> T onEdt(Callable<T> c) throws Exception {
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Exception> e = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.set(c.call());
            } catch (Exception ex) {
                e.set(ex);
            }
        });
        if (e.get() != null) throw e.get();
        return r.get();
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Runs later on the Swing thread, for actions that open a modal dialog. */
    static void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    /**
     * A JMenu's items are reached through getMenuComponents as well as its children, but only one
     * level deep: the items of a submenu inside a menu are not searched.
     */
    static <T extends Component> List<T> findAll(Container root, Class<T> type, Predicate<T> p) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && p.test(type.cast(c))) found.add(type.cast(c));
            if (c instanceof JMenu) {
                for (Component m : ((JMenu) c).getMenuComponents()) {
                    if (type.isInstance(m) && p.test(type.cast(m))) found.add(type.cast(m));
                }
            }
            if (c instanceof Container) found.addAll(findAll((Container) c, type, p));
        }
        return found;
    }

    /**
     * Returns the first match in depth-first order, so among duplicates the earliest-added
     * component wins.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> p) {
        List<T> all = findAll(root, type, p);
        if (all.isEmpty()) throw new AssertionError("no " + type.getSimpleName() + " found");
        return all.get(0);
    }

    static <T extends Component> T named(Container root, Class<T> type, String name) {
        return find(root, type, c -> name.equals(c.getName()));
    }

    static JMenuItem menuItem(String name) throws Exception {
        // frame() runs on the event thread here, so view() must already have been called from a
        // test thread. Otherwise its waitFor would call invokeAndWait from the event thread.
        return onEdt(() -> named(frame().getJMenuBar(), JMenuItem.class, name));
    }

    /** Clicks a menu item and waits until its action has run. */
    static void clickMenu(String name) throws Exception {
        JMenuItem item = menuItem(name);
        // doClick runs the listeners during this invokeAndWait. If the action opens a modal
        // dialog, this call blocks until the dialog closes, so such actions go through later
        // instead.
        edt(item::doClick);
    }

    static JDialog waitDialog(Predicate<JDialog> p) throws Exception {
        AtomicReference<JDialog> d = new AtomicReference<>();
        // The condition runs on the event thread and records the first match in Window.getWindows
        // order before reporting success.
        waitFor("dialog", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && p.test((JDialog) w)) {
                    d.set((JDialog) w);
                    return true;
                }
            }
            return false;
        });
        return d.get();
    }

    static JDialog waitDialog(String title) throws Exception {
        return waitDialog(d -> title.equals(d.getTitle()));
    }

    /** Clicks the button with this text in the dialog. */
    static void press(Container dialog, String text) throws Exception {
        // The text must match exactly; only the first such button in depth-first order is clicked.
        AbstractButton b = onEdt(() -> find(dialog, AbstractButton.class, c -> text.equals(c.getText())));
        edt(b::doClick);
    }

    /** Approves file in the file chooser that the program opens. */
    static void choose(File file) throws Exception {
        // Any showing dialog that contains a JFileChooser matches, whatever its title.
        JDialog d = waitDialog(dl -> !findAll(dl, JFileChooser.class, c -> true).isEmpty());
        edt(() -> {
            JFileChooser chooser = find(d, JFileChooser.class, c -> true);
            chooser.setSelectedFile(file);
            // approveSelection closes the chooser's dialog, so the program's open or save call
            // returns with this file selected.
            chooser.approveSelection();
        });
    }

    /**
     * Right-clicks the node's row in the device tree until the program's popup shows (the UDP
     * reader may reload the tree meanwhile), then returns its item whose text starts with text.
     * The popup is hidden again; the caller clicks the item.
     */
    static JMenuItem popupItem(JTree tree, DefaultMutableTreeNode node, String text) throws Exception {
        // The row is looked up again on every attempt, because expanding or reloading the tree
        // moves it; -1 means the path is not visible and no click is sent that round.
        TreePath path = new TreePath(node.getPath());
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            JPopupMenu popup = onEdt(() -> {
                int row = tree.getRowForPath(path);
                if (row >= 0) {
                    Rectangle r = tree.getRowBounds(row);
                    // A button-3 press flagged as a popup trigger, 5 px inside the row's bounds.
                    // dispatchEvent delivers it at once, so a popup the listeners open on press is
                    // already up when the selection path is read.
                    tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                            InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
                }
                // An open JPopupMenu is the first element of the menu selection path; an empty
                // path means no popup opened.
                MenuElement[] sel = MenuSelectionManager.defaultManager().getSelectedPath();
                return sel.length > 0 && sel[0] instanceof JPopupMenu ? (JPopupMenu) sel[0] : null;
            });
            if (popup != null) {
                return onEdt(() -> {
                    // The items stay in the popup's component tree after hiding, so find still
                    // reaches them.
                    popup.setVisible(false);
                    return find(popup, JMenuItem.class, m -> m.getText().startsWith(text));
                });
            }
            // Gives up after ten seconds, retrying every 100 ms.
            if (System.currentTimeMillis() > end) throw new AssertionError("no popup for " + node);
            Thread.sleep(100);
        }
    }

    /**
     * Starts the stand-in dimmer of stubs/ (its own JVM, ended with this one) and waits until the
     * program lists it.
     */
    static Process standIn(int serial, int channels, String group, String name) throws Exception {
        // The program is started first so that it is running to receive the status frames.
        DimmerControlerView v = view();
        // A separate JVM from the same Java home runs the source file directly. The relative paths
        // assume the project root is the working directory, and output goes to a file per serial,
        // e.g. target/standin-42.log.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/DimmerStandIn.java", "" + serial, "" + channels, group, name)
                .redirectErrorStream(true).redirectOutput(new File("target/standin-" + serial + ".log")).start();
        // Ends the child process when this JVM shuts down normally, since the process object is
        // not otherwise stopped.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        long end = System.currentTimeMillis() + 30000;
        // Polls findNode on the event thread for up to 30 s. It fails early if the child has
        // exited, as it does with status 1 for serial 0 or a channel count outside 1..24.
        while (onEdt(() -> v.findNode(serial) == null)) {
            if (System.currentTimeMillis() > end || !p.isAlive()) throw new AssertionError("stand-in " + serial + " not listed");
            Thread.sleep(100);
        }
        return p;
    }

    /**
     * Not instantiable; all members are static.
     */
    private TestApp() {
    }
}
