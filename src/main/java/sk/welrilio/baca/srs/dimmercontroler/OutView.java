package sk.welrilio.baca.srs.dimmercontroler;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import sk.welrilio.baca.srs.dimmercontroler.common.AppInterface;
import sk.welrilio.baca.srs.dimmercontroler.common.Dimmer;

/**
 * Output values of the selected device, one label per channel.
 */
public class OutView extends JPanel {

	private static final long serialVersionUID = -2887453165478904125L;

	private AppInterface app;
	private JLabel[] out = new JLabel[Dimmer.MaxChannels];

	public OutView(AppInterface app) {
		super(new GridLayout(0, 6, 5, 5));
		this.app = app;
		for (int i = 0; i < out.length; i++) {
			out[i] = new JLabel();
			add(out[i]);
		}
	}

	/**
	 * Like the tabs, does nothing while the panel is not showing.
	 */
	public void update() {
		if (!isShowing()) return;
		Dimmer dimm = app.getSelectedDevice();
		for (int i = 0; i < out.length; i++) {
			if (dimm != null && i < dimm.getDdpChannels()) {
				out[i].setText((i + 1) + ": " + dimm.getChannelValueStr(i));
				out[i].setVisible(true);
			} else {
				out[i].setVisible(false);
			}
		}
	}
}
