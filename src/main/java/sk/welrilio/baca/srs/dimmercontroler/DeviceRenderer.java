package sk.welrilio.baca.srs.dimmercontroler;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import sk.welrilio.baca.srs.dimmercontroler.common.Dimmer;

/**
 * Cell renderer of the device tree. A device's text, "IP\n name", is drawn on two lines, and a
 * device that timed out (state -1) is drawn greyed as offline. Group nodes are drawn as usual.
 */
public class DeviceRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = -2358413379834565120L;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		Object obj = ((DefaultMutableTreeNode) value).getUserObject();
		if (obj instanceof Dimmer) {
			Dimmer d = (Dimmer) obj;
			// HTML breaks the text into its two lines; the tree then asks for the taller row.
			String text = d.toString().replace("&", "&amp;").replace("<", "&lt;");
			setText("<html>" + text.replace("\n", "<br>") + "</html>");
			setEnabled(tree.isEnabled() && d.getState() != -1);
		}
		return this;
	}
}
