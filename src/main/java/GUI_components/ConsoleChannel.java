package GUI_components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One output channel of the ArtNet console: the channel address on top, a vertical 0..255
 * slider, then the slider value, the scene checkbox and an editable channel name. The panel is
 * about 50 pixels wide so that many channels fit in a row.
 */
public class ConsoleChannel extends JPanel {

	private static final long serialVersionUID = 6042273829519186671L;
	// Width of the slider, and so of the whole column apart from its border
	private static final int CHANNEL_WIDTH = 46;
	private static final int SLIDER_HEIGHT = 140;

	private JLabel addressLabel;
	private JSlider slider;
	private JLabel valueLabel;
	private JCheckBox scnCheck;
	private JTextField nameField;

	public ConsoleChannel() {
		super(new BorderLayout());
		setBorder(BorderFactory.createEtchedBorder());

		addressLabel = new JLabel("0", SwingConstants.CENTER);
		valueLabel = new JLabel("0", SwingConstants.CENTER);

		slider = new JSlider();
		slider.setUI(new SliderUI(slider));
		slider.setOrientation(SwingConstants.VERTICAL);
		slider.setMinimum(0);
		slider.setMaximum(255);
		slider.setValue(0);
		slider.setMinorTickSpacing(32);
		slider.setPaintTicks(true);
		slider.setPaintTrack(true);
		// A fixed size keeps every column the same width whatever the font is
		slider.setPreferredSize(new Dimension(CHANNEL_WIDTH, SLIDER_HEIGHT));
		slider.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				valueLabel.setText(String.valueOf(slider.getValue()));
			}
		});

		scnCheck = new JCheckBox();
		scnCheck.setHorizontalAlignment(SwingConstants.CENTER);
		scnCheck.setToolTipText("Include in scenes");

		// Three columns is narrower than the slider, so the name does not widen the panel
		nameField = new JTextField(3);
		nameField.setHorizontalAlignment(JTextField.CENTER);
		nameField.setToolTipText("Channel name");

		JPanel info = new JPanel(new GridLayout(3, 1));
		info.add(valueLabel);
		info.add(scnCheck);
		info.add(nameField);

		add(addressLabel, BorderLayout.NORTH);
		add(slider, BorderLayout.CENTER);
		add(info, BorderLayout.SOUTH);
	}

	public void setAddress(int address) {
		addressLabel.setText(String.valueOf(address));
	}

	public int getValue() {
		return slider.getValue();
	}

	/**
	 * The slider keeps the value within 0..255.
	 */
	public void setValue(int value) {
		slider.setValue(value);
	}

	public boolean isScnEnabled() {
		return scnCheck.isSelected();
	}

	public void setScnEnabled(boolean enabled) {
		scnCheck.setSelected(enabled);
	}

	/**
	 * Returns the channel name typed by the user, or an empty string.
	 */
	@Override
	public String getName() {
		// JPanel's constructor may ask before the name field exists
		if (nameField == null)
			return super.getName();
		return nameField.getText();
	}

	/**
	 * Shows the name in the channel's name field.
	 */
	@Override
	public void setName(String name) {
		if (nameField == null)
			super.setName(name);
		else
			nameField.setText(name);
	}

	/**
	 * Sets the font of the panel and of all its parts.
	 */
	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// JPanel's constructor sets the look-and-feel font before the parts exist
		applyFont(addressLabel, font);
		applyFont(slider, font);
		applyFont(valueLabel, font);
		applyFont(scnCheck, font);
		applyFont(nameField, font);
	}

	private static void applyFont(Component c, Font font) {
		if (c != null)
			c.setFont(font);
	}
}
