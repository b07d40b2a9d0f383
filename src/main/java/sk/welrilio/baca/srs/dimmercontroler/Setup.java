/*
 * Builds a Swing setup panel for one selected dimmer device and keeps its fields in step with that
 * device. The constructor lays out six titled panels through initGUI, styles them, and starts with
 * every input disabled and dimm null. update() takes the selected device from AppInterface,
 * refreshes the fields the user has not edited, drives the send buttons from five changed* flags
 * and colors mismatching fields red. Key and combo handlers set those flags. Each send button
 * packs its fields into bytes, calls a Dimmer send method and polls isAckReceived for a command
 * code, reporting a missing reply through AppInterface before it clears its flag and disables
 * itself.
 */
package sk.welrilio.baca.srs.dimmercontroler;

import GUI_components.JTextFieldLimit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.PlainDocument;

import org.jdesktop.application.Application;

import sk.welrilio.baca.srs.dimmercontroler.common.AppInterface;
import sk.welrilio.baca.srs.dimmercontroler.common.Dimmer;

/**
 * Panel whose fields mirror the device held in dimm; all device access goes through that field and
 * the AppInterface passed to the constructor.
 */
public class Setup extends javax.swing.JPanel {

	private static final long serialVersionUID = 2811404273763415767L;
	/**
	 * Device the fields currently mirror; null while none is selected, and then every send handler
	 * only clears its flag and button.
	 */
	private Dimmer dimm;

	private JPanel jPanel1;
	private JTextField jTextFieldName;
	private JPanel jPanelInfo;
	private JSpinner jSpinnerAcnUniv;
	private JButton jButtonArtUpdate;
	private JTextField jTextFieldSName;
	private JTextArea jTextFieldLName;
	private JLabel jLabelSName;
	private JLabel jLabelLName;
	private JComboBox<String> jComboBoxSubnet;
	private JComboBox<String> jComboBoxPort;
	private JLabel jLabelSubnet;
	private JLabel jLabelPort;
	private JButton jButtonNetUpdate;
	private JTextField jTextFieldGw;
	private JTextField jTextFieldNm;
	private JButton jButtonGrpNameUpdate;
	private JTextField jTextFieldIp;
	private JLabel jLabelGw;
	private JLabel jLabelNm;
	private JLabel jLabelIp;
	private JTextField jTextFieldGrp;
	private JLabel jLabelName;
	private JLabel jLabelGrp;
	private JPanel jPanel3;
	private JPanel jPanel2;
	private JPanel jPanelACN;
	private JLabel jLabelAcnUniv;
	private JButton jButtonAcnUpdate;

	/**
	 * Supplies the selected device through getSelectedDevice and shows the not-responding error
	 * after a send gets no acknowledge.
	 */
	private AppInterface app;
	/**
	 * Supplies the font from getFontPurista that the constructor applies to every label, field,
	 * combo, button and border title.
	 */
	private DimmerFonts purista = new DimmerFonts();
	
	public Setup(AppInterface app) {
		super();
		this.app = app;
		// initGUI must run first: every component field is null until it creates them, and the
		// font calls below dereference them.
		initGUI();
		// Set fonts
		jButtonArtUpdate.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jButtonGrpNameUpdate.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jButtonNetUpdate.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jLabelGrp.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jLabelName.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jLabelIp.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jLabelNm.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jLabelGw.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jLabelPort.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jLabelSubnet.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jLabelSName.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jLabelLName.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jTextFieldGrp.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jTextFieldName.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jTextFieldIp.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jTextFieldNm.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jTextFieldGw.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jTextFieldSName.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jTextFieldLName.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jComboBoxPort.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jComboBoxSubnet.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		((TitledBorder)jPanel1.getBorder()).setTitleFont(purista.getFontPurista(Font.ITALIC,12.0F));
		((TitledBorder)jPanel2.getBorder()).setTitleFont(purista.getFontPurista(Font.ITALIC,12.0F));
		((TitledBorder)jPanel3.getBorder()).setTitleFont(purista.getFontPurista(Font.ITALIC,12.0F));
		((TitledBorder)jPanelACN.getBorder()).setTitleFont(purista.getFontPurista(Font.ITALIC,12.0F));
		((TitledBorder)jPanelInfo.getBorder()).setTitleFont(purista.getFontPurista(Font.ITALIC,12.0F));
		((TitledBorder)jPanelProtocol.getBorder()).setTitleFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jLabelAcnUniv.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jButtonAcnUpdate.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jSpinnerAcnUniv.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jLabelInfo.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jComboBoxProtocol.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		jButtonProtocolSend.setFont(purista.getFontPurista(Font.ITALIC,12.0F));
		// ArtNet port/subnet values
		String[] items = new String[16];
		// Both combos list the strings 0 to 15, so a selected index equals its numeric value; the
		// Art-Net send and update() rely on this and use getSelectedIndex directly as the port and
		// subnet.
		for(int i = 0; i < 16; i++) items[i] = String.valueOf(i);
		// Each combo gets its own model over the shared array, so a selection in one does not move
		// the other.
		ComboBoxModel<String> jComboBoxAPortModel = 
			new DefaultComboBoxModel<>(items);
		ComboBoxModel<String> jComboBoxASubnetModel = 
				new DefaultComboBoxModel<>(items);
		jComboBoxPort.setModel(jComboBoxAPortModel);
		jComboBoxSubnet.setModel(jComboBoxASubnetModel);
		// Index 0 is selected so that a valid port and subnet exist before any device is shown.
		jComboBoxPort.setSelectedIndex(0);
		jComboBoxSubnet.setSelectedIndex(0);
		// sACN panel hidden until the device reports a universe
		jPanelACN.setVisible(false);
		// Set TextField limits
		((PlainDocument)jTextFieldName.getDocument()).setDocumentFilter(new JTextFieldLimit(15));
		((PlainDocument)jTextFieldGrp.getDocument()).setDocumentFilter(new JTextFieldLimit(15));
		((PlainDocument)jTextFieldSName.getDocument()).setDocumentFilter(new JTextFieldLimit(17));
		((PlainDocument)jTextFieldLName.getDocument()).setDocumentFilter(new JTextFieldLimit(63));
		// Disable all items (until device is connected)
		enableComponents(false);
	}

	
	/**
	 * Creates every component, wires each listener to its private handler and arranges the panels
	 * with GroupLayout. Any exception is printed and construction continues. The labels and
	 * buttons get their captions only from the resource injection at the end.
	 */
	private void initGUI() {
		try {
			GroupLayout thisLayout = new GroupLayout(this);
			this.setLayout(thisLayout);
			this.setPreferredSize(new Dimension(939, 443));
			this.setSize(919, 443);
			{
				jPanelACN = new JPanel();
				GroupLayout jPanelAcnLayout = new GroupLayout(jPanelACN);
				jPanelACN.setLayout(jPanelAcnLayout);
				jPanelACN.setBorder(BorderFactory.createTitledBorder("sACN"));
				{
					jButtonAcnUpdate = new JButton();
					jButtonAcnUpdate.setName("jButtonAcnUpdate");
					jButtonAcnUpdate.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							jButtonAcnUpdateActionPerformed(evt);
						}
					});
				}
				{
					jLabelAcnUniv = new JLabel();
					jLabelAcnUniv.setName("jLabelAcnUniv");
				}
				{
					jSpinnerAcnUniv = new JSpinner();
					// The universe spinner runs from 1 to 63999 in steps of 1. Its "0" editor
					// pattern shows plain digits with no grouping separator, so the editor text
					// can be parsed directly by the listeners and by the sACN send.
					jSpinnerAcnUniv.setModel(new SpinnerNumberModel(1,1,63999, 1));
					jSpinnerAcnUniv.setEditor(new JSpinner.NumberEditor(jSpinnerAcnUniv,"0"));
					jSpinnerAcnUniv.setName("jSpinnerAcnUniv");
					// Any value change marks the sACN setting as edited, but only while a device
					// is selected.
					jSpinnerAcnUniv.addChangeListener(new ChangeListener() {						
						@Override
						public void stateChanged(ChangeEvent evt) {
							jSpinnerAcnUnivChangePerformed(evt);
						}
					});
					((JSpinner.NumberEditor)jSpinnerAcnUniv.getEditor())
						.getTextField().addKeyListener(new KeyListener() {
							// Last editor text that parsed to a value from 1 to 63998; keyReleased
							// puts it back when the typed value goes above 63999.
							private String back;
							@Override
							public void keyPressed(KeyEvent evt) {
								// Snapshot taken before the key takes effect. Text that fails to
								// parse, such as an empty editor, ends in the catch, and back
								// keeps its older value.
								try {
									String back1 = ((JSpinner.NumberEditor)jSpinnerAcnUniv.getEditor()).getTextField().getText();
									Long i = Long.parseLong(((JSpinner.NumberEditor)jSpinnerAcnUniv.getEditor()).getTextField().getText());
									if(i != null) if(( i > 0) && (i < 63999)) back = back1;
								} catch(Exception e) {
								}
							}
							@Override
							public void keyReleased(KeyEvent evt) {
								// After the key, a value above 63999 reverts to back and one below
								// 1 becomes "1". For example, typing 7 after 9999 gives 99997,
								// which reverts to 9999. Any key other than Escape then marks the
								// universe as edited and enables its send button.
								try {
									Long i = Long.parseLong(((JSpinner.NumberEditor)jSpinnerAcnUniv.getEditor()).getTextField().getText());									
									if(i != null) {
										if(i > 63999 ) ((JSpinner.NumberEditor)jSpinnerAcnUniv.getEditor()).getTextField().setText(back);
										if(i < 1 ) ((JSpinner.NumberEditor)jSpinnerAcnUniv.getEditor()).getTextField().setText("1");
										if(evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
											changedAcn = false;
											jButtonAcnUpdate.setEnabled(false);
										} else {
											changedAcn = true;
											jButtonAcnUpdate.setEnabled(true);											
										}
									}
								} catch(Exception e) {									
								}
							}
							@Override
							public void keyTyped(KeyEvent evt) {
								// Characters outside 0-9 are replaced with char 0, so signs,
								// letters and separators are turned into a null character here.
								if(evt.getKeyChar() < '0' || evt.getKeyChar() > '9') 
									evt.setKeyChar((char)0);
							}
						});
				}
				// The spinner is pushed to the right by a stretchable gap, while the update button
				// spans the column with minimum 0 and preferred width 82.
				jPanelAcnLayout.setHorizontalGroup(jPanelAcnLayout.createSequentialGroup()
					.addComponent(jLabelAcnUniv, GroupLayout.PREFERRED_SIZE, 58, GroupLayout.PREFERRED_SIZE)
					.addGap(7)
					.addGroup(jPanelAcnLayout.createParallelGroup()
				    .addGroup(jPanelAcnLayout.createSequentialGroup()
					.addGap(0, 0, Short.MAX_VALUE)
					.addComponent(jSpinnerAcnUniv, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE))
				    .addComponent(jButtonAcnUpdate, GroupLayout.Alignment.LEADING, 0, 82, Short.MAX_VALUE))
					.addContainerGap());
				jPanelAcnLayout.setVerticalGroup(jPanelAcnLayout.createSequentialGroup()
					.addGroup(jPanelAcnLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jSpinnerAcnUniv, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelAcnUniv, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(16)
					.addComponent(jButtonAcnUpdate, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(73, Short.MAX_VALUE));
			}
			{
				jPanel1 = new JPanel();
				GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
				jPanel1.setLayout(jPanel1Layout);
				jPanel1.setBorder(BorderFactory.createTitledBorder("Group/Name"));
				{
					jLabelGrp = new JLabel();
					jLabelGrp.setName("jLabelGrp");
				}
				{
					jLabelName = new JLabel();
					jLabelName.setName("jLabelName");
				}
				{
					jTextFieldGrp = new JTextField();
					jTextFieldGrp.setName("jTextFieldGrp");
					// The group and name fields share one flag. Their send button is enabled
					// later, when update() copies changedGroupName into it.
					jTextFieldGrp.addKeyListener(new KeyAdapter() {
						public void keyPressed(KeyEvent evt) {
							jTextFieldGrpKeyTyped(evt);
						}
					});
				}
				{
					jTextFieldName = new JTextField();
					jTextFieldName.setName("jTextFieldName");
					jTextFieldName.addKeyListener(new KeyAdapter() {
						public void keyPressed(KeyEvent evt) {
							jTextFieldNameKeyTyped(evt);
						}
					});
				}
				{
					jButtonGrpNameUpdate = new JButton();
					jButtonGrpNameUpdate.setName("jButtonGrpNameUpdate");
					jButtonGrpNameUpdate.setSize(86, 29);
					jButtonGrpNameUpdate.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							jButtonGrpNameUpdateActionPerformed(evt);
						}
					});
				}
				jPanel1Layout.setHorizontalGroup(jPanel1Layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(jPanel1Layout.createParallelGroup()
						.addComponent(jLabelGrp, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelName, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(jPanel1Layout.createParallelGroup()
						.addGroup(jPanel1Layout.createSequentialGroup()
							.addComponent(jTextFieldName, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)
							.addGap(0, 0, Short.MAX_VALUE))
						.addGroup(jPanel1Layout.createSequentialGroup()
							.addComponent(jTextFieldGrp, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)
							.addGap(0, 0, Short.MAX_VALUE))
						.addComponent(jButtonGrpNameUpdate, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE))
					.addContainerGap());
				jPanel1Layout.setVerticalGroup(jPanel1Layout.createSequentialGroup()
					.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jTextFieldGrp, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelGrp, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jTextFieldName, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelName, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jButtonGrpNameUpdate, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE));
			}
			{
				jPanel2 = new JPanel();
				GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
				jPanel2.setLayout(jPanel2Layout);
				jPanel2.setBorder(BorderFactory.createTitledBorder("Network"));
				{
					jLabelIp = new JLabel();
					jLabelIp.setName("jLabelIp");
				}
				{
					jLabelNm = new JLabel();
					jLabelNm.setName("jLabelNm");
				}
				{
					jLabelGw = new JLabel();
					jLabelGw.setName("jLabelGw");
				}
				{
					jTextFieldIp = new JTextField();
					jTextFieldIp.setName("jTextFieldIp");
					// The IP, netmask and gateway handlers enable the network send button at once,
					// unlike the Group/Name fields, which wait for update().
					jTextFieldIp.addKeyListener(new KeyAdapter() {
						public void keyPressed(KeyEvent evt) {
							jTextFieldIpKeyTyped(evt);
						}
					});
				}
				{
					jTextFieldNm = new JTextField();
					jTextFieldNm.setName("jTextFieldNm");
					jTextFieldNm.addKeyListener(new KeyAdapter() {
						public void keyPressed(KeyEvent evt) {
							jTextFieldNmKeyTyped(evt);
						}
					});
				}
				{
					jTextFieldGw = new JTextField();
					jTextFieldGw.setName("jTextFieldGw");
					jTextFieldGw.addKeyListener(new KeyAdapter() {
						public void keyPressed(KeyEvent evt) {
							jTextFieldGwKeyTyped(evt);
						}
					});
				}
				{
					jButtonNetUpdate = new JButton();
					jButtonNetUpdate.setName("jButtonNetUpdate");
					jButtonNetUpdate.setSize(86, 29);
					jButtonNetUpdate.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							jButtonNetUpdateActionPerformed(evt);
						}
					});
				}
				jPanel2Layout.setHorizontalGroup(jPanel2Layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(jPanel2Layout.createParallelGroup()
						.addGroup(GroupLayout.Alignment.LEADING, jPanel2Layout.createSequentialGroup()
							.addComponent(jLabelIp, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.addGap(8))
						.addComponent(jLabelNm, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelGw, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(18)
					.addGroup(jPanel2Layout.createParallelGroup()
						.addGroup(jPanel2Layout.createSequentialGroup()
							.addComponent(jTextFieldIp, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE))
						.addGroup(jPanel2Layout.createSequentialGroup()
							.addComponent(jTextFieldNm, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE))
						.addGroup(jPanel2Layout.createSequentialGroup()
							.addComponent(jTextFieldGw, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE))
						.addGroup(jPanel2Layout.createSequentialGroup()
							.addComponent(jButtonNetUpdate, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap(17, Short.MAX_VALUE));
				jPanel2Layout.setVerticalGroup(jPanel2Layout.createSequentialGroup()
					.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jTextFieldIp, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelIp, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jTextFieldNm, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelNm, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jTextFieldGw, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelGw, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jButtonNetUpdate, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE));
			}
			{
				jPanel3 = new JPanel();
				GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
				jPanel3.setLayout(jPanel3Layout);
				jPanel3.setBorder(BorderFactory.createTitledBorder("Art-Net"));
				{
					jLabelPort = new JLabel();
					jLabelPort.setName("jLabelPort");
				}
				{
					jLabelSubnet = new JLabel();
					jLabelSubnet.setName("jLabelSubnet");
				}
				{
					jComboBoxPort = new JComboBox<>();
					// Combo selections reach handlers that ignore events with no modifier bits or
					// with no device selected.
					jComboBoxPort.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							jComboBoxPortActionPerformed(evt);
						}
					});
				}
				{
					jComboBoxSubnet = new JComboBox<>();
					jComboBoxSubnet.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							jComboBoxSubnetActionPerformed(evt);
						}
					});
				}
				{
					jLabelLName = new JLabel();
					jLabelLName.setName("jLabelLName");
				}
				{
					jLabelSName = new JLabel();
					jLabelSName.setName("jLabelSName");
				}
				{
					// The long Art-Net name is a wrapping JTextArea with an etched border. Its
					// colors are copied from the short-name field at the end of initGUI so that it
					// looks like the other text fields.
					jTextFieldLName = new JTextArea();
					Border border = BorderFactory.createEtchedBorder();
					jTextFieldLName.setBorder(border);
					jTextFieldLName.setLineWrap(true);
					jTextFieldLName.setName("jTextFieldLName");
					// Like the short-name field, any key press except Escape marks the Art-Net
					// group as edited.
					jTextFieldLName.addKeyListener(new KeyAdapter() {
						public void keyPressed(KeyEvent evt) {
							jTextFieldLNameKeyTyped(evt);
						}
					});
				}
				{
					jTextFieldSName = new JTextField();
					jTextFieldSName.setName("jTextFieldSName");
					jTextFieldSName.addKeyListener(new KeyAdapter() {
						public void keyPressed(KeyEvent evt) {
							jTextFieldSNameKeyTyped(evt);
						}
					});
				}
				{
					jButtonArtUpdate = new JButton();
					jButtonArtUpdate.setName("jButtonArtUpdate");
					jButtonArtUpdate.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							jButtonArtUpdateActionPerformed(evt);
						}
					});
				}
				jPanel3Layout.setHorizontalGroup(jPanel3Layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(jPanel3Layout.createParallelGroup()
						.addGroup(GroupLayout.Alignment.LEADING, jPanel3Layout.createSequentialGroup()
							.addComponent(jLabelPort, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.addGap(37))
						.addGroup(GroupLayout.Alignment.LEADING, jPanel3Layout.createSequentialGroup()
							.addComponent(jLabelSubnet, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.addGap(22))
						.addGroup(GroupLayout.Alignment.LEADING, jPanel3Layout.createSequentialGroup()
							.addComponent(jLabelLName, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED))
						.addComponent(jLabelSName, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(26)
					.addGroup(jPanel3Layout.createParallelGroup()
						.addGroup(GroupLayout.Alignment.LEADING, jPanel3Layout.createSequentialGroup()
							.addComponent(jComboBoxPort, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.addGap(0, 68, Short.MAX_VALUE))
						.addGroup(GroupLayout.Alignment.LEADING, jPanel3Layout.createSequentialGroup()
							.addComponent(jComboBoxSubnet, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.addGap(0, 68, Short.MAX_VALUE))
						.addGroup(jPanel3Layout.createSequentialGroup()
							.addComponent(jTextFieldLName, GroupLayout.PREFERRED_SIZE, 153, GroupLayout.PREFERRED_SIZE)
							.addGap(0, 0, Short.MAX_VALUE))
						.addGroup(jPanel3Layout.createSequentialGroup()
							.addComponent(jTextFieldSName, GroupLayout.PREFERRED_SIZE, 153, GroupLayout.PREFERRED_SIZE)
							.addGap(0, 0, Short.MAX_VALUE))
						.addComponent(jButtonArtUpdate, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 153, GroupLayout.PREFERRED_SIZE))
					.addContainerGap());
				jPanel3Layout.setVerticalGroup(jPanel3Layout.createSequentialGroup()
					.addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jComboBoxPort, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelPort, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jComboBoxSubnet, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelSubnet, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jTextFieldSName, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelSName, GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(jPanel3Layout.createParallelGroup()
						.addComponent(jTextFieldLName, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 63, GroupLayout.PREFERRED_SIZE)
						.addGroup(GroupLayout.Alignment.LEADING, jPanel3Layout.createSequentialGroup()
							.addComponent(jLabelLName, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.addGap(46)))
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(jButtonArtUpdate, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE));
			}
			{
				jPanelInfo = new JPanel();
				GroupLayout jPanelInfoLayout = new GroupLayout(jPanelInfo);
				jPanelInfo.setLayout(jPanelInfoLayout);
				jPanelInfo.setBorder(BorderFactory.createTitledBorder("Info"));
				{
					jLabelInfo = new JLabel();
					jLabelInfo.setName("jLabelInfo");
				}
				jPanelInfoLayout.setHorizontalGroup(jPanelInfoLayout.createSequentialGroup()
					.addComponent(jLabelInfo, 0, 233, Short.MAX_VALUE));
				jPanelInfoLayout.setVerticalGroup(jPanelInfoLayout.createSequentialGroup()
					.addComponent(jLabelInfo, 0, 161, Short.MAX_VALUE));
			}
			{
				jPanelProtocol = new JPanel();
				GroupLayout jPanelProtocolLayout = new GroupLayout(jPanelProtocol);
				jPanelProtocol.setLayout(jPanelProtocolLayout);
				jPanelProtocol.setBorder(BorderFactory.createTitledBorder("Protocol"));
				{
					// Protocol choices come from Dimmer.protocols. The selected index is the value
					// that gets sent and the value that update() compares with getNetSrc.
					ComboBoxModel<String> jComboBoxProtocolModel = 
							new DefaultComboBoxModel<>(Dimmer.protocols);
					jComboBoxProtocol = new JComboBox<>();
					jComboBoxProtocol.setModel(jComboBoxProtocolModel);
					jComboBoxProtocol.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							jComboBoxProtocolActionPerformed(evt);
						}
					});
				}
				{
					jButtonProtocolSend = new JButton();
					jButtonProtocolSend.setName("jButtonProtocolSend");
					jButtonProtocolSend.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							jButtonProtocolSendActionPerformed(evt);
						}
					});
				}
				jPanelProtocolLayout.setHorizontalGroup(jPanelProtocolLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(jPanelProtocolLayout.createParallelGroup()
						.addComponent(jComboBoxProtocol, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 135, GroupLayout.PREFERRED_SIZE)
						.addComponent(jButtonProtocolSend, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 135, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(12, Short.MAX_VALUE));
				jPanelProtocolLayout.setVerticalGroup(jPanelProtocolLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(jComboBoxProtocol, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, 1, GroupLayout.PREFERRED_SIZE)
					.addComponent(jButtonProtocolSend, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap());
			}
			// Vertical layout uses four top-aligned columns: Info, Art-Net, Group/Name over
			// Network, and sACN over Protocol. Each column is padded by a stretchable gap, and the
			// bottom container gap is fixed at 125.
			thisLayout.setVerticalGroup(thisLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(thisLayout.createParallelGroup()
					.addGroup(GroupLayout.Alignment.LEADING, thisLayout.createSequentialGroup()
						.addComponent(jPanelInfo, GroupLayout.PREFERRED_SIZE, 234, GroupLayout.PREFERRED_SIZE)
						.addGap(0, 72, Short.MAX_VALUE))
					.addGroup(GroupLayout.Alignment.LEADING, thisLayout.createSequentialGroup()
						.addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, 243, GroupLayout.PREFERRED_SIZE)
						.addGap(0, 63, Short.MAX_VALUE))
					.addGroup(GroupLayout.Alignment.LEADING, thisLayout.createSequentialGroup()
						.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 134, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, 166, GroupLayout.PREFERRED_SIZE)
						.addGap(0, 0, Short.MAX_VALUE))
					.addGroup(GroupLayout.Alignment.LEADING, thisLayout.createSequentialGroup()
						.addComponent(jPanelACN, GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jPanelProtocol, GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE)
						.addGap(0, 63, Short.MAX_VALUE)))
				.addContainerGap(125, 125));
			// Horizontal order, left to right: Info (245), the Group/Name and Network column
			// (212), Art-Net (273), and the sACN and Protocol column (171).
			thisLayout.setHorizontalGroup(thisLayout.createSequentialGroup()
				.addComponent(jPanelInfo, GroupLayout.PREFERRED_SIZE, 245, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(thisLayout.createParallelGroup()
					.addComponent(jPanel1, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 212, GroupLayout.PREFERRED_SIZE)
					.addComponent(jPanel2, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 212, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, 273, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(thisLayout.createParallelGroup()
					.addComponent(jPanelACN, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 171, GroupLayout.PREFERRED_SIZE)
					.addComponent(jPanelProtocol, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 171, GroupLayout.PREFERRED_SIZE)));
			
			// Swing Application Framework resource injection sets texts and other properties from
			// this class's resource map, matched by component name. That is why most components
			// get setName calls; the unnamed combos receive nothing from it.
			Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after the try block, so the long-name area takes the short-name field's colors even
		// if injection failed.
		jTextFieldLName.setBackground(jTextFieldSName.getBackground());
		jTextFieldLName.setForeground(jTextFieldSName.getForeground());
	}
	
	/**
	 * Edit flags, one per send button. True means the user changed that group since the last send
	 * or sync, which stops update() from overwriting the group and keeps its button enabled.
	 * Escape, a finished send, device values that match, or a device change clears the flag.
	 */
	private boolean changedGroupName = false;
	private boolean changedNetwork = false;
	private boolean changedArtnet = false;
	private boolean changedAcn = false;
	private boolean changedProto = false;
	
	/**
	 * Any key press except one whose key char equals VK_ESCAPE marks group/name as edited; this
	 * flag is shared with the name field.
	 */
	private void jTextFieldGrpKeyTyped(KeyEvent evt) {
		if(evt.getKeyChar() == KeyEvent.VK_ESCAPE) changedGroupName = false;
		else changedGroupName = true;
	}
	
	private void jTextFieldNameKeyTyped(KeyEvent evt) {
		if(evt.getKeyChar() == KeyEvent.VK_ESCAPE) changedGroupName = false;
		else changedGroupName = true;
	}
	
	private static String IPPATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
		               "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
				       "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
		               "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$"; 
	private JLabel jLabelInfo;
	private JButton jButtonProtocolSend;
	private JComboBox<String> jComboBoxProtocol;
	private JPanel jPanelProtocol;
	/**
	 * Compiled once and shared by all checks.
	 */
	static final Pattern pat = Pattern.compile(IPPATTERN);
	
	/**
	 * Uses matches(), so the whole string must fit: trailing spaces or a missing octet fail.
	 */
	static boolean checkStringIP( String ip ) {
		Matcher m = pat.matcher(ip);		
		return m.matches();
	}
	
	private void jTextFieldIpKeyTyped(KeyEvent evt) {
		changedNetwork = true;
		jButtonNetUpdate.setEnabled(true);
		if(evt.getKeyChar() == KeyEvent.VK_ESCAPE) changedNetwork = false;		
		if(jTextFieldIp.getText().length() > 14) evt.setKeyChar((char)0);
	}
	
	private void jTextFieldNmKeyTyped(KeyEvent evt) {
		changedNetwork = true;
		jButtonNetUpdate.setEnabled(true);
		if(evt.getKeyChar() == KeyEvent.VK_ESCAPE) changedNetwork = false;
		if(jTextFieldNm.getText().length() > 14) evt.setKeyChar((char)0);
	}
	
	private void jTextFieldGwKeyTyped(KeyEvent evt) {
		changedNetwork = true;
		jButtonNetUpdate.setEnabled(true);
		if(evt.getKeyChar() == KeyEvent.VK_ESCAPE) changedNetwork = false;
		if(jTextFieldGw.getText().length() > 14) evt.setKeyChar((char)0);
	}
	
	private void jTextFieldSNameKeyTyped(KeyEvent evt) {
		if(evt.getKeyChar() == KeyEvent.VK_ESCAPE) changedArtnet = false;
		else changedArtnet = true;
	}
	
	private void jTextFieldLNameKeyTyped(KeyEvent evt) {
		if(evt.getKeyChar() == KeyEvent.VK_ESCAPE) changedArtnet = false;
		else changedArtnet = true;
	}
	
	//// Send buttons
	private void invalidSetupMsg(String message) {
		// Modal error dialog titled with the application class name plus " Error". The send
		// handlers return right after it, leaving their flag and button set so the user can
		// correct the value.
		JOptionPane.showMessageDialog(this,
				message,                                			
				(DimmerControlerApp.class.getSimpleName() + " Error"),
				JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Copies group and name text into zero-filled buffers of Dimmer.LenGroup and Dimmer.LenName
	 * bytes, cutting off longer text, and then sends both and waits for ack code 110. getBytes
	 * uses the platform default charset, so a non-ASCII character may take more than one byte.
	 */
	private void jButtonGrpNameUpdateActionPerformed(ActionEvent evt) {
		// Group name update action
		if( dimm != null) {
			byte g[] = new byte[Dimmer.LenGroup];
			byte n[] = new byte[Dimmer.LenName];
			byte tmp[] = jTextFieldGrp.getText().getBytes();
			for(int i = 0; i < Dimmer.LenGroup; i++) g[i] = 0;
			for(int i = 0; i < tmp.length && i < Dimmer.LenGroup; i++) g[i] = tmp[i];
			tmp = jTextFieldName.getText().getBytes();
			for(int i = 0; i < Dimmer.LenName; i++) n[i] = 0;
			for(int i = 0; i < tmp.length && i < Dimmer.LenName; i++) n[i] = tmp[i];
			// Index 15 is cleared after the copy, so a 16th text byte never reaches the device at
			// that position; each buffer must have at least 16 bytes.
			g[15] = 0;
			n[15] = 0;
			boolean status = false;
			dimm.sendGroupName(g, n);
			// Polls isAckReceived with the command code, sleeping Dimmer.RespSleep before each
			// check, at most Dimmer.RespTimeout times. An interrupted sleep is ignored and polling
			// goes on. The handler returns only after the ack or the last poll; the other send
			// buttons repeat this loop.
			int cnt = 0;
			// Wait up to 2 s for the acknowledge
			while((cnt < Dimmer.RespTimeout) && !status) {
				try { Thread.sleep(Dimmer.RespSleep); } catch(Exception e) {	}
				// The same code is passed to errMessage_NotResponding so the error names the
				// command that went unanswered.
				status = dimm.isAckReceived((byte) 110);
				cnt++;
			}
			if(!status) app.errMessage_NotResponding(dimm,(byte) 110);
		}
		// The flag and button are cleared even when no device was selected or no ack arrived, so a
		// failed send is not repeated by itself.
		changedGroupName = false;
		jButtonGrpNameUpdate.setEnabled(false);
	}

	private byte[] getInetAddress(String address){
		byte param[] = new byte[4];
	    String[] parse = address.split("\\.");
	    for(int i = 0; i < parse.length; i++) {
	    	// Parsed in radix 10, so an octet written "010" gives 10.
	    	int digit = Integer.valueOf(parse[i],10);
	    	param[i] = (byte)digit;
	    }
	    return param;
	}
	
	/**
	 * Validates all three addresses in the order IP, NM, GW before sending anything. The first bad
	 * one shows a dialog and returns early, leaving the network flag and button set.
	 */
	private void jButtonNetUpdateActionPerformed(ActionEvent evt) {
		// Network setting update action
		if(dimm != null) {
			if(!checkStringIP(jTextFieldIp.getText())) {
				invalidSetupMsg("Incorrect IP:\n   " + jTextFieldIp.getText());
				return;
			}
			if(!checkStringIP(jTextFieldNm.getText())) {
				invalidSetupMsg("Incorrect NM:\n   " + jTextFieldNm.getText());
				return;
			}
			if(!checkStringIP(jTextFieldGw.getText())) {
				invalidSetupMsg("Incorrect GW:\n   " + jTextFieldGw.getText());
				return;
			}
			// create call params
			byte ip[] = getInetAddress(jTextFieldIp.getText());
			byte nm[] = getInetAddress(jTextFieldNm.getText());
			byte gw[] = getInetAddress(jTextFieldGw.getText());
			boolean status = false;
			//Received Msg - cmdWord: 0x65 
			dimm.sendNetworkSettings(ip, nm, gw);
			int cnt = 0;
			while((cnt < Dimmer.RespTimeout) && !status) {
				try { Thread.sleep(Dimmer.RespSleep); } catch(Exception e) {	}
				status = dimm.isAckReceived((byte) 101);
				cnt++;
			}
			if(!status) app.errMessage_NotResponding(dimm, (byte) 101);
		}
		changedNetwork = false;
		jButtonNetUpdate.setEnabled(false);
	}
	
	private void jButtonArtUpdateActionPerformed(ActionEvent evt) {
		// Artnet setting update action
		if(dimm != null) {
			// Port and subnet become one universe byte: the subnet fills the high nibble and the
			// port the low nibble, so port 5 and subnet 3 give 0x35 (53). Both indices are at most
			// 15 from the 16-item models, so the two nibbles never overlap.
			int port = jComboBoxPort.getSelectedIndex();
			int subnet = jComboBoxSubnet.getSelectedIndex();
			// getSelectedIndex returns -1 when the combo has no selection; that case is rejected
			// with a dialog before anything is sent.
			if(port < 0) {
				invalidSetupMsg("Incorrect port setup:\n   " + port);
				return;
			}
			if(subnet < 0) {
				invalidSetupMsg("Incorrect subnet setup:\n   " + subnet);
				return;
			}
			//Received Msg - cmdWord: 0x61 
			byte universum = (byte)(port | ((subnet << 4) & 0xF0));
			
			// Names are copied into zero-filled buffers, leaving the last byte of each untouched,
			// so every buffer ends in a 0 byte. A buffer of length N holds at most N-1 text bytes,
			// and longer text is cut off.
			byte sName[] = new byte[Dimmer.LenArtnetSName];
			byte lName[] = new byte[Dimmer.LenArtnetLName];
			for(int i = 0; i < sName.length; i++) sName[i] = 0;
			for(int i = 0; i < lName.length; i++) lName[i] = 0;
			byte tmp[] = jTextFieldSName.getText().getBytes();
			for(int i = 0; i < tmp.length && i < sName.length - 1; i++) sName[i] = tmp[i];
			tmp = jTextFieldLName.getText().getBytes();
			for(int i = 0; i < tmp.length && i < lName.length - 1; i++) lName[i] = tmp[i];
			boolean status = false;
			dimm.sendArtnetSettings(universum, sName, lName);
			int cnt = 0;
			while((cnt < Dimmer.RespTimeout) && !status) {
				try { Thread.sleep(Dimmer.RespSleep); } catch(Exception e) {	}
				status = dimm.isAckReceived((byte) 97);
				cnt++;
			}
			if(!status) app.errMessage_NotResponding(dimm,(byte) 97);
		}
		changedArtnet = false;
		jButtonArtUpdate.setEnabled(false);
	}
	
	/**
	 * Reads the universe from the editor text rather than the spinner model, so the shown digits
	 * are what is sent. shortValue keeps the low 16 bits, so values above 32767 arrive as negative
	 * shorts; for example, 40000 becomes -25536.
	 */
	private void jButtonAcnUpdateActionPerformed(ActionEvent evt) {
		// sACN Universe update action
		if(dimm != null) {
			// Read spinner value
			Integer i = 
				Integer.valueOf(((JSpinner.NumberEditor)jSpinnerAcnUniv.getEditor())
						.getTextField().getText());
			if(i != null) {
				boolean status = false;
				//Received Msg - cmdWord: 0x55 
				dimm.sendAcnSettings(i.shortValue());
				int cnt = 0;
				while((cnt < Dimmer.RespTimeout) && !status) {
					try { Thread.sleep(Dimmer.RespSleep); } catch(Exception e) {	}
					status = dimm.isAckReceived((byte) 85);
					cnt++;
				}
				if(!status) app.errMessage_NotResponding(dimm,(byte) 85);
			}
		}
		changedAcn = false;
		jButtonAcnUpdate.setEnabled(false);
	}
	
	/**
	 * Only indices 0 to 2 are sent, as one byte, and the handler then waits for ack code 71. A
	 * selection outside that range sends nothing but still clears the flag and button.
	 */
	private void jButtonProtocolSendActionPerformed(ActionEvent evt) {
		// Protocol selection update action
		if(dimm != null) {
			int protocol = jComboBoxProtocol.getSelectedIndex();
			if(protocol > -1 && protocol < 3 ) {
				boolean status = false;
				//Received Msg - cmdWord: 0x47
				dimm.sendNetCfg((byte)protocol);
				int cnt = 0;
				while((cnt < Dimmer.RespTimeout) && !status) {
					try { Thread.sleep(Dimmer.RespSleep); } catch(Exception e) {	}
					status = dimm.isAckReceived((byte) 71);
					cnt++;
				}
				if(!status) app.errMessage_NotResponding(dimm,(byte) 71);
			}
		}
		changedProto = false;
		jButtonProtocolSend.setEnabled(false);
	}

	
	// Selection command 
	private void jComboBoxSubnetActionPerformed(ActionEvent evt) {
		// Art-Net combo selections count as edits only when the event carries modifier bits and a
		// device is selected. Events with a zero modifier mask are ignored entirely.
		if(evt != null) {
			if(evt.getModifiers() > 0) {
				if(dimm != null) {
					changedArtnet = true;
					jButtonArtUpdate.setEnabled(true);
				}
			}
		}
	}
	
	private void jComboBoxPortActionPerformed(ActionEvent evt) {
		if(evt != null) {
			if(evt.getModifiers() > 0) {
				if(dimm != null) {
					changedArtnet = true;
					jButtonArtUpdate.setEnabled(true);
				}
			}
		}
	}
	
	/**
	 * Only sets the flag; the sACN button follows it on the next update().
	 */
	private void jSpinnerAcnUnivChangePerformed(ChangeEvent evt) {
		if(evt != null && dimm != null) {
			changedAcn = true;
		}
	}
	
	/**
	 * Unlike the Art-Net combos, this does not enable the button directly; update() enables it
	 * from changedProto.
	 */
	private void jComboBoxProtocolActionPerformed(ActionEvent evt) {
		if(evt != null) {
			if(evt.getModifiers() > 0) {
				if(dimm != null) {
					changedProto = true;
				}
			}
		}
	}
	
	/**
	 * true enables only the inputs and leaves buttons, texts and dimm as they are. false also
	 * disables the five send buttons, blanks the text fields, resets the combos to index 0, clears
	 * every edit flag and drops the device, so the next update() picks the selection up afresh.
	 */
	public void enableComponents(boolean value) {
		jTextFieldGrp.setEnabled(value);
		jTextFieldName.setEnabled(value);
		jTextFieldIp.setEnabled(value);
		jTextFieldNm.setEnabled(value);
		jTextFieldGw.setEnabled(value);
		jComboBoxPort.setEnabled(value);
		jComboBoxSubnet.setEnabled(value);
		jTextFieldSName.setEnabled(value);
		jTextFieldLName.setEnabled(value);
		jSpinnerAcnUniv.setEnabled(value);
		jComboBoxProtocol.setEnabled(value);
		if(!value) {
			jButtonGrpNameUpdate.setEnabled(value);
			jButtonNetUpdate.setEnabled(value);
			jButtonArtUpdate.setEnabled(value);
			jButtonAcnUpdate.setEnabled(value);
			jButtonProtocolSend.setEnabled(value);
			jTextFieldGrp.setText("");
			jTextFieldName.setText("");
			jTextFieldIp.setText("");
			jTextFieldNm.setText("");
			jTextFieldGw.setText("");
			jComboBoxPort.setSelectedIndex(0);
			jComboBoxSubnet.setSelectedIndex(0);
			jTextFieldSName.setText("");
			jTextFieldLName.setText("");
			jComboBoxProtocol.setSelectedIndex(0);
			changedArtnet = false;
			changedGroupName = false;
			changedNetwork = false;
			changedAcn = false;
			changedProto = false;
			dimm = null;
		}
	}
	
	/**
	 * Shows the device's firmware version string in the Info label; dimm must not be null.
	 */
	private void updateInfo() 
	{
		jLabelInfo.setText(dimm.getVerFw());
	}

	/**
	 * Switches to another device or to none. enableComponents runs first because its false branch
	 * sets dimm to null; then the new device is stored, every flag and button is reset so no edit
	 * carries over, and the Info label is filled when a device is present.
	 */
	private void setDimmer(Dimmer dimmer) {
		enableComponents(dimmer != null);
		dimm = dimmer;
		changedArtnet = false;
		jButtonArtUpdate.setEnabled(false);
		changedGroupName = false;
		jButtonGrpNameUpdate.setEnabled(false);
		changedNetwork = false;
		jButtonNetUpdate.setEnabled(false);
		changedAcn = false;
		jButtonAcnUpdate.setEnabled(false);
		changedProto = false;
		jButtonProtocolSend.setEnabled(false);
		if(dimm != null) updateInfo();
	}
	
	/**
	 * Syncs the panel with the device selected in the application and does nothing while the panel
	 * is not showing. For each group it compares field text with the device value. A full match
	 * clears that group's edit flag; an unedited group is overwritten with device values, while an
	 * edited one is kept. Finally the buttons follow the flags and each differing field is drawn
	 * in colorEdit.
	 */
	public void update() {
		// Only update on-screen components
		if(!isShowing()) return;
		// Only eqProto has an initializer; both branches below assign every other comparison
		// before it is read.
		boolean eqGrp, eqName, eqNetIP, eqNetNM, eqNetGW,
			eqASName,eqALName,eqAPort,eqASub, eqAcn, eqProto = false;
		// Reference comparison: a different selected device, or a change to or from null, resets
		// the panel through setDimmer before any field is read.
		if(dimm != app.getSelectedDevice()) setDimmer(app.getSelectedDevice());
		if(dimm != null) {
			// Group/Name group
			eqGrp = jTextFieldGrp.getText()
				.equals(dimm.getGroupStr());
			eqName = jTextFieldName.getText()
				.equals(dimm.getNameStr());
			// Matching values mean the device now holds what the user typed, or the edit was
			// undone, so the flag is dropped and the button goes off at the end.
			if(eqGrp && eqName) changedGroupName = false;
			// Dimmer update does not overwrite set-up data
			if(!changedGroupName) {
				if(!eqGrp) jTextFieldGrp.setText(dimm.getGroupStr());
				if(!eqName) jTextFieldName.setText(dimm.getNameStr());
			}
			// Update: Network group
			eqNetIP = jTextFieldIp.getText()
				.equals(dimm.getIpAddr());
			eqNetNM = jTextFieldNm.getText()
				.equals(dimm.getNmAddr());
			eqNetGW = jTextFieldGw.getText()
				.equals(dimm.getGwAddr());
			if(eqNetIP && eqNetNM && eqNetGW) changedNetwork = false;
			// Dimmer update does not overwrite set-up data
			if(!changedNetwork) {
				if(!eqNetIP) jTextFieldIp.setText(dimm.getIpAddr());
				if(!eqNetNM) jTextFieldNm.setText(dimm.getNmAddr());
				if(!eqNetGW) jTextFieldGw.setText(dimm.getGwAddr());
			}
			// Update: Artnet group
			eqASName = jTextFieldSName.getText()
				.equals(dimm.getArtNetShortNameStr());
			eqALName = jTextFieldLName.getText()
				.equals(dimm.getArtNetLongNameStr());
			// Combo indices compare directly with the device port and subnet because each index
			// equals its value, 0 to 15.
			eqAPort = jComboBoxPort.getSelectedIndex() == dimm.getArtNetPort();
			eqASub = jComboBoxSubnet.getSelectedIndex() == dimm.getArtNetSubnet();
			if(eqASName && eqALName && eqAPort && eqASub) changedArtnet = false;
			// Dimmer update does not overwrite set-up data
			if(!changedArtnet) {
				if(!eqAPort) jComboBoxPort.setSelectedIndex(dimm.getArtNetPort());
				if(!eqASub) jComboBoxSubnet.setSelectedIndex(dimm.getArtNetSubnet());
				if(!eqASName) jTextFieldSName.setText(dimm.getArtNetShortNameStr());
				if(!eqALName) jTextFieldLName.setText(dimm.getArtNetLongNameStr());
			}						
			// Update: ACN universe group
			eqAcn = ((JSpinner.NumberEditor)jSpinnerAcnUniv.getEditor()).getTextField().getText()
				.equals(String.valueOf(dimm.getSAcnUniverse()));
			// The editor text is compared with the decimal form of the device universe, so "12"
			// matches universe 12; an edited value that matches clears the flag.
			if(eqAcn) changedAcn = false;
			// Dimmer update does not overwrite set-up data
			if(!changedAcn && !eqAcn) ((JSpinner.NumberEditor)jSpinnerAcnUniv.getEditor()).getTextField()
								.setText(String.valueOf(dimm.getSAcnUniverse()));
			// A reported universe of 0 hides the sACN panel and any other value shows it.
			if(dimm.getSAcnUniverse() == 0) jPanelACN.setVisible(false); // Not sACN
			else jPanelACN.setVisible(true); // sACN implemented
			// Update: Protocol selection
			final byte netSrc = dimm.getNetSrc();
			// A negative protocol source hides the Protocol panel and counts as matching, so the
			// combo keeps its normal color.
			if(netSrc < 0) {
				// Protocol source not reported by the device
				jPanelProtocol.setVisible(false);
				eqProto = true;
			} else {
				jPanelProtocol.setVisible(true);
				eqProto = netSrc == jComboBoxProtocol.getSelectedIndex();
				if(eqProto) changedProto = false;
				// Dimmer update does not overwrite set-up data
				if(!changedProto) {
					// The selection moves only for a source within the combo's item count, so an
					// unknown source index leaves the combo as it is, still drawn as differing.
					if(netSrc < jComboBoxProtocol.getItemCount() && !eqProto) 
						jComboBoxProtocol.setSelectedIndex(netSrc);
				}
			}
		   // The Info label is refreshed on every update while the panel is visible and a device
		   // is selected.
		   updateInfo(); // Info update
		} else {
			// With no device, every comparison is treated as equal, so all fields are drawn in
			// colorNorm. The flags, already cleared by enableComponents(false) or never set, turn
			// every button off.
			eqGrp = eqName = eqNetIP = eqNetNM = eqNetGW =
				eqASName = eqALName = eqAPort = eqASub = eqAcn = eqProto = true; // Disable color alert
		}
		// Buttons are driven from the flags here, so a handler that only sets a flag sees its
		// button change on the next update() call.
		jButtonGrpNameUpdate.setEnabled(changedGroupName); //// All update buttons
		jButtonNetUpdate.setEnabled(changedNetwork);
		jButtonArtUpdate.setEnabled(changedArtnet);
		jButtonAcnUpdate.setEnabled(changedAcn);
		jButtonProtocolSend.setEnabled(changedProto);
		jTextFieldGrp.setForeground( (eqGrp) ? colorNorm : colorEdit);
		jTextFieldName.setForeground((eqName) ? colorNorm : colorEdit);		
		jTextFieldIp.setForeground((eqNetIP) ? colorNorm : colorEdit);
		jTextFieldNm.setForeground( (eqNetNM) ? colorNorm : colorEdit);
		jTextFieldGw.setForeground((eqNetGW) ? colorNorm : colorEdit);
		jTextFieldSName.setForeground((eqASName) ? colorNorm : colorEdit);
		jTextFieldLName.setForeground((eqALName) ? colorNorm : colorEdit);
		jComboBoxPort.setForeground((eqAPort) ? colorNorm : colorEdit);
		jComboBoxSubnet.setForeground((eqASub) ? colorNorm : colorEdit);
		jSpinnerAcnUniv.setForeground( (eqAcn) ? colorNorm : colorEdit);
		jComboBoxProtocol.setForeground((eqProto) ? colorNorm : colorEdit);
	}
	
	/**
	 * Foreground colors: red marks a field whose value differs from the device and black one that
	 * matches.
	 */
	private final static Color colorEdit = Color.RED;
	private final static Color colorNorm = Color.BLACK;
	
}
