package sk.welrilio.baca.srs.dimmercontroler;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Logs tab: the log lines the devices send, in a read-only text area.
 */
public class Loggs extends JPanel {

	private static final long serialVersionUID = 8810546307341932870L;

	private JTextArea jTextArea = new JTextArea();

	public Loggs() {
		super(new BorderLayout());
		jTextArea.setEditable(false);
		jTextArea.setFont(new DimmerFonts().getFontPurista(Font.PLAIN, 12f));
		add(new JScrollPane(jTextArea), BorderLayout.CENTER);
	}

	/**
	 * Called by the UDP reader thread, so the text is appended on the Swing thread. The end of
	 * the log stays in view.
	 */
	public void addLog(final String log) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				jTextArea.append(log + "\n");
				jTextArea.setCaretPosition(jTextArea.getDocument().getLength());
			}
		});
	}
}
