/*
 * Provides the Swing panel for setting up the scenes of the device that the application has
 * selected, in two halves. The "Modes" half holds a speed combo, a mode combo and an
 * Off/Latch/Flash radio row for each scene. The "Values" half holds a scene selector and one
 * SceneChannel editor per channel. The constructor builds the widgets, and after that the outside
 * caller drives everything through update(), which binds the current Dimmer and copies its scene
 * mode, scene list and scene values into the widgets. User edits are compared with the device
 * state in checkSceneSettings, and the two send buttons pack the widgets into bitmasks and bytes
 * for the Dimmer, then poll for acknowledgement code 115. The editSceneMode flag and the Edit
 * checkbox keep update() from overwriting values the user is still changing.
 */
package sk.welrilio.baca.srs.dimmercontroler;

import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Application;

import sk.welrilio.baca.srs.dimmercontroler.common.AppInterface;
import sk.welrilio.baca.srs.dimmercontroler.common.Dimmer;

public class Scene extends javax.swing.JPanel{

    private static final long serialVersionUID = 7263622147374979433L;
	private javax.swing.JPanel jPanelModes;
	private javax.swing.JComboBox<String> jComboBoxSelectScene;
	private javax.swing.JLabel jLabelScnSelect;
	private javax.swing.JPanel jPanelScnSelect;
	private javax.swing.JScrollPane jPanelScnValues;
	private javax.swing.JButton jButtonSendSceneValues;
	private javax.swing.JCheckBox jCheckBoxEdit;
	private javax.swing.JPanel jPanelSceneValues;
	private javax.swing.JButton jButtonSendMode;
	private javax.swing.JScrollPane jPanelSceneModesSetup;
	private javax.swing.JComboBox<String> jComboBoxMode;
	private javax.swing.JComboBox<String> jComboBoxSpeed;
	private javax.swing.JLabel jLabelMode;
	private javax.swing.JLabel jLabelSpeed;
	/**
	 * Per-scene arrays indexed 0..Dimmer.ScenesCount-1. Index i corresponds to bit i of the latch
	 * and flash masks and to the row labelled "Scene i+1".
	 */
	private javax.swing.JPanel[] jPanelSceneMode;
	private javax.swing.ButtonGroup [] sceneMode;
	private javax.swing.JRadioButton [] jRadioBtnOff;
	private javax.swing.JRadioButton [] jRadioBtnLatch;
	private javax.swing.JRadioButton [] jRadioBtnFlash;
	/**
	 * One value editor per possible channel. Only the first dimm.getDdpChannels() of them are
	 * shown, and only those are read or written.
	 */
	private SceneChannel[] sceneChannel = new SceneChannel[Dimmer.MaxChannels];
	/**
	 * Device currently bound to the panel, or null when none is selected. It is set only through
	 * setDimmer and cleared by enableComponents(false).
	 */
	private Dimmer dimm;
	private AppInterface app;
	private DimmerFonts purista = new DimmerFonts();
	
	/**
	 * initGUI must run first because it creates the fields that the font calls and layout code
	 * below dereference.
	 */
	public Scene(AppInterface app) {
        this.app = app;
		initGUI();
		jButtonSendMode.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jButtonSendSceneValues.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jCheckBoxEdit.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jLabelMode.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jLabelScnSelect.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jLabelSpeed.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jComboBoxMode.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jComboBoxSelectScene.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jComboBoxSpeed.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		((javax.swing.border.TitledBorder)jPanelModes.getBorder()).setTitleFont(purista.getFontPurista(Font.ITALIC, 12f));
		((javax.swing.border.TitledBorder)jPanelSceneValues.getBorder()).setTitleFont(purista.getFontPurista(Font.ITALIC, 12f));

        // Holds one row per scene inside the scroll pane jPanelSceneModesSetup. The grid stacks
        // the rows vertically, one column wide.
        JPanel jScModes = new JPanel();

        jPanelSceneMode = new JPanel[Dimmer.ScenesCount];
		sceneMode = new ButtonGroup[Dimmer.ScenesCount];
		jRadioBtnOff = new JRadioButton[Dimmer.ScenesCount];
		jRadioBtnLatch = new JRadioButton[Dimmer.ScenesCount];
		jRadioBtnFlash =  new JRadioButton[Dimmer.ScenesCount];
        jScModes.setLayout(new GridLayout(Dimmer.ScenesCount, 1));
        jScModes.setBorder(BorderFactory.createEmptyBorder());
        jPanelSceneModesSetup.setBorder(BorderFactory.createEmptyBorder());
        JLabel[] scnLabels = new JLabel[Dimmer.ScenesCount];
		// Each scene row gets its own ButtonGroup, so Off, Latch and Flash are mutually exclusive
		// per scene but independent across scenes.
		for (int i=0; i<Dimmer.ScenesCount; i++) {
			sceneMode[i] = new javax.swing.ButtonGroup();
			jRadioBtnOff[i] = new JRadioButton("Off");
			jRadioBtnLatch[i] = new JRadioButton("Latch");
			jRadioBtnFlash[i] = new JRadioButton("Flash");
			sceneMode[i].add(jRadioBtnOff[i]);
			sceneMode[i].add(jRadioBtnLatch[i]);
			sceneMode[i].add(jRadioBtnFlash[i]);
			// Rows start at Off. setSelected does not fire ActionListeners, so this and the
			// programmatic selections in setSceneMode do not trigger checkSceneSettings.
			jRadioBtnOff[i].setSelected(true);
			// Only user clicks reach these listeners. Each click re-compares the whole mode setup
			// with the device.
			jRadioBtnOff[i].addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					jRadioButtonSceneModeActionPerformed(evt);
				}
			});
			jRadioBtnLatch[i].addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					jRadioButtonSceneModeActionPerformed(evt);
				}
			});
			jRadioBtnFlash[i].addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					jRadioButtonSceneModeActionPerformed(evt);
				}
			});
            // Labels are 1-based ("Scene 1" for index 0), matching the scene numbering used by
            // loadScene.
            scnLabels[i] = new JLabel("Scene "+(i+1)+":");
			jPanelSceneMode[i] = new JPanel();
			jPanelSceneMode[i].setLayout(new GridLayout(1,4));
            jPanelSceneMode[i].add(scnLabels[i]);
			jPanelSceneMode[i].add(jRadioBtnOff[i]);
			jPanelSceneMode[i].add(jRadioBtnLatch[i]);
			jPanelSceneMode[i].add(jRadioBtnFlash[i]);

            jScModes.add(jPanelSceneMode[i]);
			jRadioBtnOff[i].setFont(purista.getFontPurista(Font.ITALIC, 11f));
			jRadioBtnLatch[i].setFont(purista.getFontPurista(Font.ITALIC, 11f));
			jRadioBtnFlash[i].setFont(purista.getFontPurista(Font.ITALIC, 11f));
            scnLabels[i].setFont(purista.getFontPurista(Font.ITALIC, 11f));
		}
        jPanelSceneModesSetup.getViewport().add(jScModes);

		// Speed entries are labelled 64..127, but the selected index 0..63 is what gets sent and
		// compared. For example, choosing "69" means index 5, which fits in the low 6 bits of the
		// setup byte.
		String[] spd = new String[64];
		for (int i=0; i<64; i++) spd[i] = (i+64)+"";
		jComboBoxSpeed.setModel(new DefaultComboBoxModel<String>(spd));
		// Four modes give indices 0..3, which fit the top 2 bits of the setup byte built in
		// jButtonSendModeUpdateActionPerformed.
		String [] md = {"Off", "LTP/dimmer", "LTP/channel", "HTP/channel"};
		jComboBoxMode.setModel(new DefaultComboBoxModel<String>(md));
		// The mode send button stays off until checkSceneSettings finds a difference from the
		// device.
		jButtonSendMode.setEnabled(false);

        JPanel channPanel = new JPanel();
        // Editors are numbered from 1, so getComponent(1) belongs to sceneChannel[0].
        for (int i=0; i<Dimmer.MaxChannels; i++) {
			sceneChannel[i] = new SceneChannel();
            channPanel.add(sceneChannel[i].getComponent(i+1));
		}
        jPanelScnValues.getViewport().add(channPanel);
		// No device is bound at construction, so every control starts disabled until update()
		// binds one through setDimmer.
		enableComponents(false);
	}
	
	/**
	 * Builds the two titled sub-panels with GroupLayout and places them side by side: Modes at a
	 * fixed preferred width of 298, Values stretching to fill. Components that receive text from
	 * resources are given names that injectComponents matches against.
	 */
	private void initGUI() {
		try {
			GroupLayout thisLayout = new GroupLayout(this);
			this.setLayout(thisLayout);
			this.setPreferredSize(new java.awt.Dimension(10,10));
			this.setSize(919, 443);
			{
				jPanelModes = new JPanel();
				GroupLayout jPanelModesLayout = new GroupLayout(jPanelModes);
				jPanelModes.setLayout(jPanelModesLayout);
				jPanelModes.setBorder(BorderFactory.createTitledBorder("Modes"));
				{
					jLabelSpeed = new JLabel();
					jLabelSpeed.setName("jLabelSpeed");
				}
				{
					jPanelSceneModesSetup = new JScrollPane();
					// This titled border is replaced by an empty border in the constructor after
					// construction.
					jPanelSceneModesSetup.setBorder(BorderFactory.createTitledBorder(""));
				}
				{
					jButtonSendMode = new JButton();
					jButtonSendMode.setName("jButtonSendMode");
					jButtonSendMode.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(java.awt.event.ActionEvent evt) {
							jButtonSendModeUpdateActionPerformed(evt);
						}
					});
				}
				{
					jLabelMode = new JLabel();
					jLabelMode.setName("jLabelMode");
				}
				{
					jComboBoxSpeed = new JComboBox<String>();
                    // Both mode and speed combos share one handler, which re-runs the device
                    // comparison only for events that carry modifiers.
                    jComboBoxSpeed.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                            jComboBoxSceneActionPerformed(evt);
                        }
                    });
				}
				{
					jComboBoxMode = new JComboBox<String>();
                    jComboBoxMode.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                            jComboBoxSceneActionPerformed(evt);
                        }
                    });
				}
				jPanelModesLayout.setHorizontalGroup(jPanelModesLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(jPanelModesLayout.createParallelGroup()
					    .addGroup(jPanelModesLayout.createSequentialGroup()
					        .addGroup(jPanelModesLayout.createParallelGroup()
					            .addComponent(jLabelSpeed, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					            .addGroup(GroupLayout.Alignment.LEADING, jPanelModesLayout.createSequentialGroup()
					                .addComponent(jLabelMode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					                .addGap(79)))
					        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					        .addGroup(jPanelModesLayout.createParallelGroup()
					            .addGroup(GroupLayout.Alignment.LEADING, jPanelModesLayout.createSequentialGroup()
					                .addComponent(jComboBoxMode, 0, 140, Short.MAX_VALUE)
					                .addGap(6))
					            .addGroup(GroupLayout.Alignment.LEADING, jPanelModesLayout.createSequentialGroup()
					                .addComponent(jComboBoxSpeed, 0, 140, Short.MAX_VALUE)
					                .addGap(6))
					            .addGroup(GroupLayout.Alignment.LEADING, jPanelModesLayout.createSequentialGroup()
					                .addGap(0, 84, Short.MAX_VALUE)
					                .addComponent(jButtonSendMode, GroupLayout.PREFERRED_SIZE, 62, GroupLayout.PREFERRED_SIZE))))
					    .addComponent(jPanelSceneModesSetup, GroupLayout.Alignment.LEADING, 0, 268, Short.MAX_VALUE))
					.addGap(6));
				jPanelModesLayout.setVerticalGroup(jPanelModesLayout.createSequentialGroup()
					.addGroup(jPanelModesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					    .addComponent(jComboBoxSpeed, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
					    .addComponent(jLabelSpeed, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(jPanelModesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					    .addComponent(jComboBoxMode, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					    .addComponent(jLabelMode, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(17)
					.addComponent(jPanelSceneModesSetup, 0, 266, Short.MAX_VALUE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jButtonSendMode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap());
			}
			{
				jPanelSceneValues = new JPanel();
				GroupLayout jPanelSceneValuesLayout = new GroupLayout(jPanelSceneValues);
				jPanelSceneValues.setLayout(jPanelSceneValuesLayout);
				jPanelSceneValues.setBorder(BorderFactory.createTitledBorder("Values"));
				{
					jCheckBoxEdit = new JCheckBox();
					jCheckBoxEdit.setName("jCheckBoxEdit");
					jCheckBoxEdit.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(java.awt.event.ActionEvent evt) {
							checkBoxEditScene();
						}
					});
				}
				{
					jButtonSendSceneValues = new JButton();
					jButtonSendSceneValues.setName("jButtonSendSceneValues");
					jButtonSendSceneValues.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(java.awt.event.ActionEvent evt) {
							jButtonSendSceneActionPerformed(evt);
						}
					});
				}
				{
					jPanelScnValues = new JScrollPane();
				}
				{
					jPanelScnSelect = new JPanel();
					GroupLayout jPanelScnSelectLayout = new GroupLayout(jPanelScnSelect);
					jPanelScnSelect.setLayout(jPanelScnSelectLayout);
					{
						jLabelScnSelect = new JLabel();
						jLabelScnSelect.setName("jLabelScnSelect");
					}
					{
						// Placeholder model shown until update() installs the device's scene list.
						// Its text does not parse as a number, so loadScene ignores it.
						ComboBoxModel<String> jComboBoxSelectSceneModel =
								new DefaultComboBoxModel<String>(
                                        new String[] { "Select scene"});
						jComboBoxSelectScene = new JComboBox<String>();
						jComboBoxSelectScene.setModel(jComboBoxSelectSceneModel);
					}
					jPanelScnSelectLayout.setHorizontalGroup(jPanelScnSelectLayout.createSequentialGroup()
					    .addContainerGap()
					    .addComponent(jLabelScnSelect, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					    .addComponent(jComboBoxSelectScene, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
					    .addContainerGap(371, Short.MAX_VALUE));
					jPanelScnSelectLayout.setVerticalGroup(jPanelScnSelectLayout.createSequentialGroup()
					    .addGroup(jPanelScnSelectLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					        .addComponent(jComboBoxSelectScene, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					        .addComponent(jLabelScnSelect, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					    .addContainerGap(39, 39));
				}
				jPanelSceneValuesLayout.setHorizontalGroup(jPanelSceneValuesLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(jPanelSceneValuesLayout.createParallelGroup()
					    .addGroup(GroupLayout.Alignment.LEADING, jPanelSceneValuesLayout.createSequentialGroup()
					        .addComponent(jCheckBoxEdit, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					        .addGap(0, 444, Short.MAX_VALUE)
					        .addComponent(jButtonSendSceneValues, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE))
					    .addComponent(jPanelScnValues, GroupLayout.Alignment.LEADING, 0, 549, Short.MAX_VALUE)
					    .addComponent(jPanelScnSelect, GroupLayout.Alignment.LEADING, 0, 549, Short.MAX_VALUE))
					.addContainerGap());
				jPanelSceneValuesLayout.setVerticalGroup(jPanelSceneValuesLayout.createSequentialGroup()
					.addComponent(jPanelScnSelect, GroupLayout.PREFERRED_SIZE, 62, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(jPanelScnValues, 0, 273, Short.MAX_VALUE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(jPanelSceneValuesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					    .addComponent(jButtonSendSceneValues, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					    .addComponent(jCheckBoxEdit, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(8));
			}
			thisLayout.setVerticalGroup(thisLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(thisLayout.createParallelGroup()
				    .addComponent(jPanelModes, GroupLayout.Alignment.LEADING, 0, 419, Short.MAX_VALUE)
				    .addComponent(jPanelSceneValues, GroupLayout.Alignment.LEADING, 0, 419, Short.MAX_VALUE))
				.addContainerGap());
			thisLayout.setHorizontalGroup(thisLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jPanelModes, GroupLayout.PREFERRED_SIZE, 298, GroupLayout.PREFERRED_SIZE)
			    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
			    .addComponent(jPanelSceneValues, 0, 585, Short.MAX_VALUE)
				.addContainerGap());
			
			// Swing Application Framework injection sets properties such as text on components by
			// their setName values from this class's resource map. Components without names are
			// left as built here.
			Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(this);
		} catch (Exception e) {
			// Failures are printed and swallowed, so the constructor continues with whatever
			// initGUI managed to create.
			e.printStackTrace();
		}
	}
	
	/**
	 * Shared by all Off/Latch/Flash buttons of every scene. The event itself is not needed because
	 * the comparison reads all rows.
	 */
	private void jRadioButtonSceneModeActionPerformed(java.awt.event.ActionEvent evt) {
		checkSceneSettings();
	}
	
	private void jComboBoxSceneActionPerformed(java.awt.event.ActionEvent evt) {
		// Events with zero modifiers are ignored, so only events that carry modifier flags re-run
		// the comparison.
		if (evt!=null && evt.getModifiers()>0) checkSceneSettings();
	}
	
	/**
	 * While Edit is checked, the channel editors and the value send button are live and the scene
	 * selector is locked. Locking the selector stops the edited values from being retargeted to
	 * another scene. It reads dimm, so it relies on the checkbox being enabled only when a device
	 * is bound.
	 */
	private void checkBoxEditScene() {
		boolean val = jCheckBoxEdit.isSelected();
		jButtonSendSceneValues.setEnabled(val);
		for (int i=0; i<dimm.getDdpChannels(); i++)
			sceneChannel[i].setComponentEnable(val);
		jComboBoxSelectScene.setEnabled(!val);
	}
	
	/**
	 * Sends the latch and flash masks plus a packed setup byte, then waits for the device to
	 * acknowledge with code 115.
	 */
	private void jButtonSendModeUpdateActionPerformed(java.awt.event.ActionEvent evt) {
		short[] scn = getSceneModeSetup();
		int spd = jComboBoxSpeed.getSelectedIndex();
		int mode = jComboBoxMode.getSelectedIndex();
		// Setup byte layout: bits 0-5 hold the speed index and bits 6-7 hold the mode index. For
		// example, speed index 5 and mode index 2 give 5 | (2<<6) = 133, which is stored as byte
		// -123.
		byte setup = (byte) spd;
		mode = (mode<<6);
		setup |= (byte)mode;
		boolean status = false;
		dimm.sendSceneSetup(scn[0],scn[1], setup);
		int cnt=0;
		// Polls at most Dimmer.RespTimeout times, sleeping Dimmer.RespSleep between checks, and
		// stops early on the first acknowledgement. The worst-case wait is therefore the product
		// of the two.
		while (cnt<Dimmer.RespTimeout && !status) {
			try {Thread.sleep(Dimmer.RespSleep);} catch (Exception e) {}
			status = dimm.isAckReceived((byte)115);
			cnt++;
		}
		if (!status) app.errMessage_NotResponding(dimm,(byte)115);
		// Editing ends whether or not the device answered. This lets the next update() pull the
		// device's values back into the widgets through setSceneMode.
		editSceneMode = false;
		jButtonSendMode.setEnabled(editSceneMode);
	}
	
	/**
	 * Sends the edited channel values for the selected scene, then leaves edit mode so update()
	 * resumes loading values from the device.
	 */
	private void jButtonSendSceneActionPerformed(java.awt.event.ActionEvent evt) {
		// The scene number sent is the selected combo index plus one, so the first entry is sent
		// as scene 1.
		byte scn = (byte)jComboBoxSelectScene.getSelectedIndex();
		scn ++;
		// Bit i of channelsSetup marks channel i as part of the scene.
		short mask, channelsSetup=0;
		byte [] values = new byte[dimm.getDdpChannels()];
		for (int i=0; i<dimm.getDdpChannels(); i++) {
			mask = (short)(1 << i);
			// A negative editor value (-1, as written by loadScene) means the channel is excluded.
			// It is sent as 0 with its mask bit clear. For example, editors [200, -1, 10] give
			// channelsSetup 0b101 = 5 and values {(byte)200, 0, 10}.
			if (sceneChannel[i].getValue()<0) {
				values[i]=0;
			} else {
				values[i] = (byte)(sceneChannel[i].getValue()&0xff);
				channelsSetup |=mask;
			}
		}
		boolean status = false;
		dimm.sendSceneValues(scn, channelsSetup, values);
		int cnt=0;
		while (cnt<Dimmer.RespTimeout && !status) {
			try {Thread.sleep(Dimmer.RespSleep);} catch (Exception e) {}
			status = dimm.isAckReceived((byte)115);
			cnt++;
		}
		if (!status) app.errMessage_NotResponding(dimm,(byte)115);
		// setSelected does not fire the checkbox listener, so checkBoxEditScene is called directly
		// to disable the editors and the value send button and unlock the selector.
		jCheckBoxEdit.setSelected(false);
		checkBoxEditScene();
	}
	
	/**
	 * True while the mode widgets differ from the device. While it is true, setSceneMode leaves
	 * the radio buttons and combos alone so user changes are not overwritten.
	 */
	private boolean editSceneMode = false;
	
	/**
	 * Packs the radio rows into two masks: rc[0] holds scenes set to Latch and rc[1] holds scenes
	 * set to Flash, with bit i for scene i+1. For example, scene 1 on Latch and scene 3 on Flash
	 * give rc[0] = 0x0001 and rc[1] = 0x0004. Off scenes leave both bits clear.
	 */
	private short [] getSceneModeSetup() {
		short [] rc = new short[2];
		short mask;
		for (int i=0; i<Dimmer.ScenesCount; i++) {
			mask = (short)(1 << i);
			if (jRadioBtnLatch[i].isSelected()) rc[0] |= mask;
			if (jRadioBtnFlash[i].isSelected()) rc[1] |= mask;
		}
		return rc;
	}
	
	/**
	 * Does nothing without a bound device. Otherwise it sets editSceneMode, and the mode send
	 * button with it, to whether any of the latch mask, flash mask, mode index or speed index
	 * differs from the device's stored values.
	 */
	private void checkSceneSettings() {
		if (dimm != null) { 
			short [] setup = getSceneModeSetup();
			byte mode = (byte)jComboBoxMode.getSelectedIndex();
			byte speed = (byte)jComboBoxSpeed.getSelectedIndex();
			// Indices are narrowed to byte to compare with the byte values the Dimmer returns.
			if (setup[0] == dimm.getSceneLatch() && 
					setup[1] == dimm.getSceneFlash() && 
					mode == dimm.getSceneMode() &&
					speed == dimm.getSceneSpeed()) {
				editSceneMode = false;
			} else {
				editSceneMode = true;
			}
			jButtonSendMode.setEnabled(editSceneMode);
		}
	}
	
	/**
	 * Copies the device's scene mode into the widgets, but only while the user has no pending mode
	 * edit. It relies on dimm being non-null, which update() checks before calling.
	 */
	private void setSceneMode() {
		if (!editSceneMode) {
			short [] setup = getSceneModeSetup();
			short latch = dimm.getSceneLatch();
			short flash = dimm.getSceneFlash();
			byte mode = dimm.getSceneMode();
			byte speed = dimm.getSceneSpeed();
			// Radio rows are rebuilt only when either mask differs, so matching state causes no
			// widget churn.
			if (setup[0] != latch || setup[1] != flash) {
				short mask;
				for (int i=0; i<Dimmer.ScenesCount; i++) {
					mask = (short)(1 << i);
					jRadioBtnOff[i].setSelected(false);
					jRadioBtnLatch[i].setSelected(false);
					jRadioBtnFlash[i].setSelected(false);
					// If a scene's bit is set in both masks, Latch wins because it is tested
					// first. A scene with neither bit becomes Off.
					if ((latch & mask) != 0) {
						jRadioBtnLatch[i].setSelected(true);
					} else if ((flash & mask) != 0) {
						jRadioBtnFlash[i].setSelected(true);
					} else {
						jRadioBtnOff[i].setSelected(true);
					}
				}
			}
			if (jComboBoxMode.getSelectedIndex() != mode && jComboBoxMode.getItemCount() >= mode)
				jComboBoxMode.setSelectedIndex(mode);
			if (jComboBoxSpeed.getSelectedIndex() != speed && jComboBoxSpeed.getItemCount() >= speed)
				jComboBoxSpeed.setSelectedIndex(speed);
		}
	}
	
	/**
	 * Shows the editors for channels below the device's channel count and hides the rest, so a
	 * device with fewer channels shows fewer editors.
	 */
	private void setChannels() {
		if (dimm != null) {
			for (int i=0; i<Dimmer.MaxChannels; i++) {
				if (i<dimm.getDdpChannels()) { 
					sceneChannel[i].setVisible(true);
				} else {
					sceneChannel[i].setVisible(false);
				}
			}
		}
	}
	
	/**
	 * Fills the channel editors from the device's stored scene. Enabled channels get their byte as
	 * 0..255 via & 0xff, so a stored -56 shows as 200. Disabled channels get -1.
	 */
	private void loadScene() {
		int scnNm = -1;
		try {
			// The selected item must parse as a scene number. Anything else, such as the
			// placeholder text, leaves scnNm at -1 so nothing loads.
			scnNm = Integer.parseInt((String)jComboBoxSelectScene.getSelectedItem());
		} catch (Exception e) {}
		
		// Only scene numbers 1 to 16 are loaded. Bit i of the enables mask is channel i.
		if (scnNm>0 && scnNm < 17) { 
			short mask;
			short enables = dimm.getSceneChannels(scnNm);
			byte [] values = dimm.getSceneValues(scnNm);
			// With no stored values for this scene, the editors keep whatever they showed before.
			if (values == null) return;
			for (int i=0; i<dimm.getDdpChannels(); i++) {
				mask = (short)(1 << i);
				if ((enables & mask) != 0) {
					sceneChannel[i].setValue((short)(values[i]&0xff));
				} else {
					sceneChannel[i].setValue((short)-1);
				}
			}
		}
	}
	
	/**
	 * Enables or disables every control together. Disabling also unbinds the device by setting
	 * dimm to null, which makes checkSceneSettings and setChannels no-ops until a new device is
	 * bound.
	 */
	public void enableComponents(boolean value) {
		jComboBoxSpeed.setEnabled(value);
		jComboBoxMode.setEnabled(value);
		jCheckBoxEdit.setEnabled(value);
		jComboBoxSelectScene.setEnabled(value);
		jButtonSendMode.setEnabled(value);
		jButtonSendSceneValues.setEnabled(value);
		for (int i=0; i<Dimmer.ScenesCount; i++) {
			jRadioBtnFlash[i].setEnabled(value);
			jRadioBtnLatch[i].setEnabled(value);
			jRadioBtnOff[i].setEnabled(value);
		}
		if (!value) {
			for (int i=0; i<Dimmer.ScenesCount; i++) {
				jRadioBtnFlash[i].setSelected(false);
				jRadioBtnLatch[i].setSelected(false);
				jRadioBtnOff[i].setSelected(false);
			}
			dimm = null;
		}
	}
	
	private void setDimmer(Dimmer dimmer) {
		// Components are enabled only for a non-null dimmer. Passing null disables them and clears
		// dimm.
		enableComponents(dimmer != null);
		// Assigned after enableComponents, because enableComponents(false) clears dimm itself.
		dimm = dimmer;
		// enableComponents(true) has just enabled both send buttons. They are turned off again
		// here so a fresh device starts with no pending mode or value edit.
		editSceneMode = false;
		jButtonSendMode.setEnabled(editSceneMode);
		jCheckBoxEdit.setSelected(false);
		jButtonSendSceneValues.setEnabled(false);
		setChannels();
	}
	
	/**
	 * Periodic refresh entry point that works only while the panel is showing on screen. Order
	 * matters: bind the device first, then mode widgets, then the scene list, then values.
	 */
	public void update() {
		if (this.isShowing()) { 
			// Compares by reference. A different device, or null, rebinds through setDimmer, which
			// resets the edit state.
			if (dimm != app.getSelectedDevice()) 
				setDimmer(app.getSelectedDevice());
			if (dimm!=null) {
				setSceneMode();
				// The model is replaced only when the device hands out a different model object,
				// so the current selection survives repeated refreshes.
				if (jComboBoxSelectScene.getModel() != dimm.getScenesItems())  {
					jComboBoxSelectScene.setModel(dimm.getScenesItems());
				}
				// Values are reloaded from the device only while the user is not editing them.
				if (!jCheckBoxEdit.isSelected()) loadScene();
			}
		}
	}
	
}
