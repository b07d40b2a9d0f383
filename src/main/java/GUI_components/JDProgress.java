package GUI_components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * One channel bar of the Status tab: the channel label on top, a vertical 0..255 output bar with
 * its shown text, an optional load bar beside it and the curve name below. Not a component
 * itself; getComponent gives the panel to add.
 */
public class JDProgress {

	private JPanel jPanel;
	private JLabel jLabel;
	private JLabel jLabelCurve;
	private JProgressBar jBarValue;
	private JProgressBar jBarLoad;

	public JDProgress() {
		jLabel = new JLabel("", SwingConstants.CENTER);
		jLabelCurve = new JLabel(" ", SwingConstants.CENTER);

		jBarValue = new JProgressBar(SwingConstants.VERTICAL, 0, 255);
		jBarValue.setStringPainted(true);
		jBarValue.setPreferredSize(new Dimension(22, 120));

		// The load bar stays hidden unless setVisibleLoad(true) is called.
		jBarLoad = new JProgressBar(SwingConstants.VERTICAL, 0, 100);
		jBarLoad.setPreferredSize(new Dimension(6, 120));
		jBarLoad.setVisible(false);

		jPanel = new JPanel(new BorderLayout(1, 1));
		jPanel.add(jLabel, BorderLayout.NORTH);
		jPanel.add(jBarValue, BorderLayout.CENTER);
		jPanel.add(jBarLoad, BorderLayout.EAST);
		jPanel.add(jLabelCurve, BorderLayout.SOUTH);
	}

	public Component getComponent() {
		return jPanel;
	}

	public void setLabelText(String text) {
		jLabel.setText(text);
	}

	/**
	 * value is the output level 0..255; shown is the text drawn on the bar.
	 */
	public void setValue1(int value, String shown) {
		jBarValue.setValue(value);
		jBarValue.setString(shown);
	}

	/**
	 * A null name clears the curve label.
	 */
	public void setCurveName(String name) {
		jLabelCurve.setText(name == null ? " " : name);
	}

	public void setValueLoad(int percent) {
		jBarLoad.setValue(percent);
	}

	public void setVisibleLoad(boolean visible) {
		jBarLoad.setVisible(visible);
	}

	public void setVisible(boolean visible) {
		jPanel.setVisible(visible);
	}
}
