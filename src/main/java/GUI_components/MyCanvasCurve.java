package GUI_components;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Draws one curve: x is the index in the data, y the value, scaled to 255 when every value fits
 * a byte and to 65535 otherwise. Null data leaves the canvas empty.
 */
public class MyCanvasCurve extends JPanel {

	private static final long serialVersionUID = 4633096472315592281L;

	private int[] data;

	public MyCanvasCurve() {
		setBackground(Color.WHITE);
	}

	public void setData(int[] data) {
		this.data = data;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (data == null || data.length < 2) return;
		int max = 255;
		for (int v : data) {
			if (v > 255) max = 65535;
		}
		int w = getWidth() - 1;
		int h = getHeight() - 1;
		g.setColor(Color.LIGHT_GRAY);
		g.drawRect(0, 0, w, h);
		g.setColor(Color.BLUE);
		int last = data.length - 1;
		for (int i = 1; i < data.length; i++) {
			int x0 = (i - 1) * w / last;
			int x1 = i * w / last;
			int y0 = h - (int) ((long) data[i - 1] * h / max);
			int y1 = h - (int) ((long) data[i] * h / max);
			g.drawLine(x0, y0, x1, y1);
		}
	}
}
