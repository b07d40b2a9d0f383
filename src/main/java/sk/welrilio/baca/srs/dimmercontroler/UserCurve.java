/*
 * Panel that shows the user-defined curves of the device selected in the application: a combo box
 * lists them and a canvas draws the chosen one. The constructor lays out the widgets and sets
 * their fonts. update pulls the current device from the AppInterface, puts that device's curve
 * list model into the combo box and hands the selected curve's data to the canvas. It hands null
 * when there is no device or no selection. Picking an entry does not redraw by itself; the canvas
 * changes on the next update call.
 */
package sk.welrilio.baca.srs.dimmercontroler;

import GUI_components.MyCanvasCurve;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import sk.welrilio.baca.srs.dimmercontroler.common.AppInterface;
import sk.welrilio.baca.srs.dimmercontroler.common.Dimmer;

public class UserCurve extends JPanel {

	private static final long serialVersionUID = -6220602439790480375L;
	
	public UserCurve(AppInterface app) {
		super();
		// Stored before initGUI so that update can reach the application once the panel is shown.
		this.app = app;
		initGUI();
		// Fonts are applied after initGUI, because initGUI creates the label and the combo box.
		this.lblNewLabel.setFont(purista.getFontPurista(Font.ITALIC, 12));

		this.comboBoxCurve.setFont(purista.getFontPurista(Font.ITALIC, 12));
	}

	   private void initGUI() {
		      try {
		         this.setPreferredSize(new Dimension(939, 443));
		         this.setSize(919, 443);
		         this.canvas = new MyCanvasCurve();
		         this.comboBoxCurve = new JComboBox<String>();
		         this.comboBoxCurve.addActionListener(new ActionListener() {
		            public void actionPerformed(ActionEvent e) {
		            }
		         });
		         this.lblNewLabel = new JLabel("Select curve:");
		         GroupLayout groupLayout = new GroupLayout(this);
		         // The canvas stretches while the combo box keeps its preferred width.
		         groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addComponent(this.canvas, GroupLayout.DEFAULT_SIZE, 916, Short.MAX_VALUE).addGroup(groupLayout.createSequentialGroup().addComponent(this.lblNewLabel).addGap(24).addComponent(this.comboBoxCurve, GroupLayout.PREFERRED_SIZE, 87, GroupLayout.PREFERRED_SIZE))).addGap(11)));
		         groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addGap(13).addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.comboBoxCurve, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(this.lblNewLabel)).addGap(18).addComponent(this.canvas, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE).addContainerGap()));
		         this.setLayout(groupLayout);
		      } catch (Exception e) {
		         e.printStackTrace();
		      }

		   }

		   public void update() {
		      // Skips all work while the panel is off screen, so the curve shown can be stale
		      // until update runs again while the panel is visible.
		      if (!this.isShowing()) {
		         return;
		      } else {
		         this.dimm = this.app.getSelectedDevice();
		         if (this.dimm != null) {
		            this.comboBoxCurve.setModel(this.dimm.getUserCurvesModel());
		            // An empty model or no chosen entry gives index -1, which clears the canvas
		            // instead of asking the device for curve data.
		            if (this.comboBoxCurve.getSelectedIndex() == -1) {
		               this.canvas.setData(null);
		            } else {
		               this.canvas.setData(this.dimm.getUserCurveData(this.comboBoxCurve.getSelectedIndex()));
		            }
		         } else {
		            this.canvas.setData(null);
		         }

		         super.repaint();
		      }
		   }
	
	private AppInterface app;

	/**
	 * Device used by the last update that ran while visible; null when none was selected.
	 */
	private Dimmer dimm;
	private JComboBox<String> comboBoxCurve;
	private JLabel lblNewLabel;
	private MyCanvasCurve canvas;
	
	private DimmerFonts purista = new DimmerFonts();
}
