/*
 * Builds and drives one channel's column in a scene editor: a vertical 0..255 slider, a percentage
 * label, a checkbox that includes or excludes the channel, and a channel caption. getComponent
 * creates the widgets once and returns the same panel on every call. It must run before
 * setVisible, setComponentEnable, setValue or getValue, which use the fields it fills. The
 * checkbox decides whether the slider and label are live, and an excluded channel travels as -1 in
 * both getValue and setValue.
 */
package sk.welrilio.baca.srs.dimmercontroler;

import GUI_components.SliderUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SceneChannel {
	JPanel jPanel;
	JLabel jLabel;
	JCheckBox jCheck;
	JSlider jSlider;
	JLabel channel;
	
	private DimmerFonts purista = new DimmerFonts();
	
	/**
	 * channelNm is used only on the first call; later calls return the existing panel whatever
	 * number they pass.
	 */
	public Component getComponent(int channelNm) {
		if (this.jPanel==null) {
			this.channel = new JLabel( "Ch: " + channelNm);
			
			this.jLabel = new JLabel("0%");
			this.jLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
			this.jCheck = new JCheckBox("En.");
			this.jCheck.setSelected(true);
			jCheck.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					checkAction();
				}
			});
			
			this.jSlider = new JSlider();
			jSlider.setUI(new SliderUI(jSlider));
			this.jSlider.setMinorTickSpacing(25);
			this.jSlider.setPaintTicks(true);
			this.jSlider.setPaintLabels(true);
			this.jSlider.setPaintTrack(true);
			this.jSlider.setMaximum(255);
			this.jSlider.setMinimum(0);
			this.jSlider.setOrientation(SwingConstants.VERTICAL);
			this.jSlider.setValue(0);
			
			jSlider.addChangeListener(new ChangeListener() {
				
				@Override
				public void stateChanged(ChangeEvent e) {
					// Integer percent of the 0..255 range, rounded down: 128 gives 12800 / 255 =
					// 50, shown as "50%". The largest product, 25500, still fits in a short.
					short val = (short) jSlider.getValue();
					val*=100;
					val /= 255;
					jLabel.setText( val + "%");
				}
			});
			
			JPanel info = new JPanel();
			info.setLayout(new GridLayout(2, 1));
			info.add(jLabel);
			info.add(jCheck);
			
			this.jPanel = new JPanel();
			this.jPanel.setLayout(new BorderLayout());
			this.jPanel.add(info, BorderLayout.SOUTH);
			this.jPanel.add(this.jSlider, BorderLayout.CENTER);
			
			this.jPanel.add(channel, BorderLayout.NORTH);
			
			// The column starts disabled, with the box ticked and the slider at 0.
			this.setComponentEnable(false);
			
			this.jLabel.setFont(purista.getFontPurista(Font.ITALIC, 11));
			this.channel.setFont(purista.getFontPurista(Font.ITALIC, 11));
			this.jCheck.setFont(purista.getFontPurista(Font.ITALIC, 11));
			this.jSlider.setFont(purista.getFontPurista(Font.ITALIC, 11));
		}
		return this.jPanel;
	}
	
	private void checkAction() {
		// While the checkbox itself is disabled, the other widgets keep whatever
		// setComponentEnable gave them. Only an enabled box passes its tick on to the slider and
		// label.
		if (this.jCheck.isEnabled()) {
			boolean val = this.jCheck.isSelected();
			this.jLabel.setEnabled(val);
			this.jSlider.setEnabled(val);
		}
	}
	
	public void setVisible(boolean value) {
		this.jPanel.setVisible(value);
	}
	
	public void setComponentEnable(boolean value) {
		this.jSlider.setEnabled(value);
		this.jCheck.setEnabled(value);
		this.jLabel.setEnabled(value);
		// Re-applies the tick, so enabling the column still leaves the slider and label disabled
		// when the channel is unticked.
		this.checkAction();
	}
	
	public void setValue(short value) {
		// 0..255 is a set value. The -1 returned by getValue for an unchecked channel clears the
		// checkbox and shows "---%".
		if (value>=0 && value < 256) {
			this.jCheck.setSelected(true);
			this.jSlider.setValue(value);
			value *= 100;
			value /= 255;
			// For example, 200 becomes 20000 / 255 = 78, shown as "78%".
			this.jLabel.setText(value + "%");
		} else { 
			this.jCheck.setSelected(false);
			this.jSlider.setValue(0);
			// Set after the slider, because the slider's change listener writes "0%" when the
			// slider moves to 0.
			this.jLabel.setText("---%");
		}
		// The slider and label follow the box, as a click on it does.
		this.checkAction();
	}
	
	public short getValue() {
		if (this.jCheck.isSelected()) {
			return (short) this.jSlider.getValue();
		} else {
			return -1;
		}
	}
}
