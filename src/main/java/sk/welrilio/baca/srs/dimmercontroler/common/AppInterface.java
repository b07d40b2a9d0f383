/*
 * Callbacks the dimmer classes use to reach the application: logging, the selected or looked-up
 * device, the device tree, a refresh and a no-response error report.
 */
package sk.welrilio.baca.srs.dimmercontroler.common;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

public interface AppInterface {
	public void addLog(String str);
	public Dimmer getSelectedDevice();
	public Dimmer findNode(int serialNo);
	public Dimmer getDimmer(int index);
	public Enumeration<DefaultMutableTreeNode> getDeviceList();
	public void update();
	public void errMessage_NotResponding(Dimmer dim, byte errCode);
}
