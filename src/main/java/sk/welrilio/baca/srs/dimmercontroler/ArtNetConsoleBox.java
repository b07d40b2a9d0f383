/*
 * A Swing window that drives 512 console channels as Art-Net output and keeps named scenes, each a
 * name plus one byte per channel. initArtNet must run before the window is used: it creates and
 * initialises the ArtNetConsole and the ArtNetConsoleProcess, then loadSetup fills the controls
 * from a binary file in the application's local storage. The scene buttons capture the current
 * channel values through getConsoleValues, and Load passes the selected scene and the slider speed
 * to the process. Closing the window, by button or frame, goes through closeArtNetConsoleBox,
 * which saves the setup with saveSetup and then destroys both objects.
 */
package sk.welrilio.baca.srs.dimmercontroler;

import GUI_components.ConsoleChannel;
import GUI_components.JTextFieldLimit;
import GUI_components.SliderUI;
import GUI_components.WrapLayout;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.text.PlainDocument;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import sk.welrilio.baca.srs.dimmercontroler.common.SceneValues;

public class ArtNetConsoleBox extends javax.swing.JFrame {

	private static final long serialVersionUID = -4985632210197256176L;
	/**
	 * Resource map of this class in the application context; initComponents reads the window title
	 * and the icon path from it.
	 */
	ResourceMap resourceMap = Application.getInstance(DimmerControlerApp.class).getContext().getResourceMap(ArtNetConsoleBox.class);
	/**
	 * Font provider used for every label, button, list, combo box and border title in the window.
	 */
	private DimmerFonts purista = new DimmerFonts();
	private ArtNetConsole artCon;
	private JButton jButtonSLoad;
	private JButton jButtonSRemove;
	private javax.swing.JSlider jSliderSpeed;
	private javax.swing.JTextField jTextFieldSceneName;
	private javax.swing.JList<SceneValues> jListScenes;
	private javax.swing.JScrollPane jScrollPaneConsole;
	private javax.swing.JButton jButtonDeselAll;
	private javax.swing.JButton jButtonSelAll;
	private javax.swing.JButton closeButton;
	private ArtNetConsoleProcess proc;
	private javax.swing.JPanel jPanelSetupArtnet;
	private javax.swing.JButton jButtonChVisible;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JButton jButtonSInsert;
	private javax.swing.JScrollPane jScrollPaneSceneList;
	private javax.swing.JButton jButtonSReplace;
	private javax.swing.JButton jButtonSAdd;
	private javax.swing.JPanel jPanelScenes;
	private javax.swing.JPanel jPanelConsole;
	private javax.swing.JButton jButtonSetupArtNet;
	private javax.swing.JComboBox<String> jComboBoxSubnet;
	private javax.swing.JComboBox<String> jComboBoxPort;
	private javax.swing.JLabel jLabelSubnet;
	private javax.swing.JLabel jLabelPort;	
	/**
	 * Scene model shared by jListScenes, the scene buttons, saveSetup and loadSetup. It is
	 * declared as ListModel, but every change casts it to DefaultComboBoxModel, so the instance
	 * created here must stay of that type.
	 */
	private ListModel<SceneValues> SceneList = new DefaultComboBoxModel<SceneValues>();
	/**
	 * Setup file ArtNetSetup.bin in the application's local storage directory, written on close
	 * and read by initArtNet.
	 */
	private String filename = Application.getInstance().getContext().getLocalStorage().getDirectory() + File.separator + "ArtNetSetup.bin";
	/**
	 * The file starts with this version byte, and loadSetup ignores a file whose first byte
	 * differs. Tagged records follow: 'C' with port index, subnet index and speed, one byte each;
	 * 'S' with a 16-bit name length, the name, a 16-bit data length and the data; 'v' with a
	 * 16-bit count and one byte per channel; 'n' with a 16-bit length, a 16-bit channel index and
	 * the name; 'E' ends the file. All 16-bit values are low byte first.
	 */
	private static final int SETUP_VER		= 1;
	private static final byte SETUP_config 		= 'C';
	private static final byte SETUP_chName 		= 'n';
	private static final byte SETUP_chVisible 	= 'v';
	private static final byte SETUP_scene 		= 'S';
	private static final byte SETUP_end 		= 'E';
	
	/**
	 * Writes the records in the order config, scenes, visibility, channel names, end.
	 * OutputStream.write(int) keeps only the low 8 bits, so the port and subnet indices (0..15)
	 * and the slider value (default range 0..100) each fit in their single byte.
	 */
	private void saveSetup(){
	    FileOutputStream fos = null;
		try {
				// The local-storage folder does not exist before the first save.
				new File(filename).getParentFile().mkdirs();
				fos = new FileOutputStream(filename);
			if (fos != null){
				fos.write(SETUP_VER);
				// ARTNET
			    fos.write(SETUP_config);
			    fos.write(jComboBoxPort.getSelectedIndex());
			    fos.write(jComboBoxSubnet.getSelectedIndex());
			    fos.write(jSliderSpeed.getValue());
			    // SCENE LIST
			    int scenes = SceneList.getSize();
			    for (int i = 0; i < scenes; i++) {
			    	fos.write(SETUP_scene);
			    	// SCENE NAME
			    	byte[] name = SceneList.getElementAt(i).toString().getBytes();
			    	// The length is split into low and high bytes. For example, 300 is written as
			    	// 0x2C then 0x01. Lengths above 65535 lose their upper bits.
			    	fos.write(name.length & 0xff);
			    	fos.write((name.length >> 8) & 0xff);
			    	fos.write(name);
			    	// SCENE DATA
			    	byte[] data = SceneList.getElementAt(i).getValues();
			    	fos.write(data.length & 0xff);
			    	fos.write((data.length >> 8) & 0xff);
			    	fos.write(data);
			    }
			    // VISIBLE CHANNELS
			    fos.write(SETUP_chVisible);
				// One byte per channel: 1 when the channel strip is visible, 0 when hidden. The
				// 512 entries give the length bytes 0x00, 0x02.
				byte[] data = new byte[conChannel.length];
				for (int i = 0; i < conChannel.length; i++) {
					data[i] = (byte) (conChannel[i].isVisible() ? 1 : 0);
				}
		    	fos.write(data.length & 0xff);
		    	fos.write((data.length >> 8) & 0xff);
		    	fos.write(data);
		    	// CHANNEL NAMES
			    for (int i = 0; i < conChannel.length; i++) {
			    	String name = conChannel[i].getName();
			    	if (name != null && name.length() > 0){
				    	byte[] data1 = conChannel[i].getName().getBytes();
				    	if (data1.length > 0){
					    	fos.write(SETUP_chName);
					    	int len = data1.length + 2;
					    	fos.write(len & 0xff);
					    	fos.write((len >> 8) & 0xff);
					    	fos.write(i & 0xff);
					    	fos.write((i >> 8) & 0xff);
					    	fos.write(data1);
				    	}
			    	}
			    }			    
			    // END OF FILE
			    fos.write(SETUP_end);
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The close sits outside the first try so it runs even after a write failed part way.
		try {
			if (fos != null)
				fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads records until the end marker. InputStream.read returns -1 at end of stream, which
	 * falls to the default case, so a file without 'E' still ends the loop. If the file is missing
	 * or has another version, the controls keep their current values. Afterwards the port and
	 * subnet are applied to artCon, and a zero scene is added if no scenes were read.
	 */
	private void loadSetup(){
		FileInputStream fis = null;
		// The window is reused, so the scenes read last time are dropped before the file is read
		// again.
		((DefaultComboBoxModel<SceneValues>)SceneList).removeAllElements();
		try {
			File f = new File(filename);
			if (f.exists()){
				fis = new FileInputStream(filename);
				if (fis != null)
					if (SETUP_VER == fis.read()){
						boolean read = true;
						while (read) {
							switch (fis.read()) {
							// The byte order must match saveSetup: port, subnet, speed. Setting
							// the slider fires its change listener, which forwards the speed to
							// proc.
							case SETUP_config:
								jComboBoxPort.setSelectedIndex(fis.read());
								jComboBoxSubnet.setSelectedIndex(fis.read());
								jSliderSpeed.setValue(fis.read());
								break;
							// The lengths are rebuilt low byte first. For example, bytes 0x2C 0x01
							// give 44 + 256 = 300 name bytes.
							case SETUP_scene:{
								int size = fis.read();
								size += (fis.read() << 8);
								byte[] name = new byte[size];
								fis.read(name);
								size = fis.read();
								size += (fis.read() << 8);
								byte[] data = new byte[size];
								fis.read(data);
								SceneValues v = new SceneValues();
								v.setName(new String(name));
								v.setValues(data);
								((DefaultComboBoxModel<SceneValues>)SceneList).addElement(v);
								}
								break;
							// The stored length includes the two channel-index bytes, hence size -
							// 2 for the name array.
							case SETUP_chName:{
								int size = fis.read();
								size += (fis.read() << 8);
								int chann = fis.read();
								chann += (fis.read() << 8);
								byte[] name = new byte[size - 2];
								fis.read(name);
								conChannel[chann].setName(new String(name));
								}
								break;
							// The loop position is used directly as the channel index. A count of
							// 512 covers every entry of conChannel.
							case SETUP_chVisible:{
								int size = fis.read();
								size += (fis.read() << 8);
								for (int i = 0; i < size; i++) {
									if (fis.read() > 0)
										conChannel[i].setVisible(true);
									else
										conChannel[i].setVisible(false);
								}
								}
								break;
							default:
								// SETUP_end, end of stream or unknown record
								read = false;
								break;
							}
						}
					}
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (fis != null)
				fis.close();
		} catch (IOException e) {
		}
		// Pushes the port and subnet just loaded, or left unchanged, to artCon, exactly as the
		// setup button does. This requires artCon, so loadSetup must run after initArtNet has
		// created it.
		jButtonSetupArtNetActionPerformed(null);
		// Guarantees at least one scene: "Default" with 512 zero channel values.
		if (SceneList.getSize() == 0){
			byte[] data = new byte[512];
			for (int i = 0; i < data.length; i++) {
				data[i] = 0;
			}
			SceneValues v = new SceneValues();
			v.setName("Default");
			v.setValues(data);
			((DefaultComboBoxModel<SceneValues>)SceneList).addElement(v);
		}
	    
	}
	/**
	 * Creates new form ArtNetConsoleBox
	 */
	public ArtNetConsoleBox(Frame parent) {
		// initComponents runs first because the root layout below places the scene panel, console
		// pane and buttons it creates. The Art-Net setup panel is then built here and laid out
		// beside them.
		this.setPreferredSize(new Dimension(705, 481));
		// Init components
		initComponents();
		// Both combo boxes offer the values 0..15. The selected index always equals the number
		// shown, and that index is what saveSetup stores and setArtNetUniverse receives.
		String[] val = new String[16];
		for (int i = 0; i < 16; i++) {
			val[i] = "" + i;
		}
		// Two separate models are needed because a DefaultComboBoxModel holds the selected item; a
		// shared model would tie port and subnet to the same selection.
		DefaultComboBoxModel<String> jComboBoxAPortModel = new DefaultComboBoxModel<>(val);
		DefaultComboBoxModel<String> jComboBoxASubnetModel = new DefaultComboBoxModel<>(val);
		JPanel root 	= new JPanel();
		GroupLayout rootLayout = new GroupLayout(root);
		root.setLayout(rootLayout);
		// jPanelSetupArtnet
		jPanelSetupArtnet = new JPanel();
		GroupLayout jPanelSetupArtnetLayout = new javax.swing.GroupLayout(jPanelSetupArtnet);
		jPanelSetupArtnet.setLayout(jPanelSetupArtnetLayout);
		jPanelSetupArtnet.setBorder(BorderFactory.createTitledBorder("Setup ArtNet output"));
		// jLabelPort
		jLabelPort = new javax.swing.JLabel();
		jLabelPort.setName("jLabelPort");
		// jLabelSubnet
		jLabelSubnet = new javax.swing.JLabel();
		jLabelSubnet.setName("jLabelSubnet");
		// jComboBoxPort
		jComboBoxPort =  new JComboBox<>();
		jComboBoxPort.setModel(jComboBoxAPortModel);
		// jComboBoxSubnet
		jComboBoxSubnet =  new JComboBox<>();
		jComboBoxSubnet.setModel(jComboBoxASubnetModel);
		// jButtonSetupArtNet
		jButtonSetupArtNet = new javax.swing.JButton();
		jButtonSetupArtNet.setName("jButtonSetupArtNet");
		// Applies the chosen port and subnet to the Art-Net console immediately.
		jButtonSetupArtNet.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSetupArtNetActionPerformed(evt);
			}
		});
		// jPanelSetupArtnetLayout
		jPanelSetupArtnetLayout.setHorizontalGroup(
				jPanelSetupArtnetLayout.createParallelGroup()
					.addComponent(jButtonSetupArtNet, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 158, GroupLayout.PREFERRED_SIZE)
					.addGroup(jPanelSetupArtnetLayout.createSequentialGroup()
					.addGroup(jPanelSetupArtnetLayout.createParallelGroup()
						.addComponent(jLabelPort, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelSubnet, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(jPanelSetupArtnetLayout.createParallelGroup()
							.addComponent(jComboBoxSubnet, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(jComboBoxPort, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))));
			
		jPanelSetupArtnetLayout.setVerticalGroup(
				jPanelSetupArtnetLayout.createSequentialGroup()
					.addGroup(jPanelSetupArtnetLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(jComboBoxPort, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelPort, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGroup(jPanelSetupArtnetLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(jComboBoxSubnet, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabelSubnet, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jButtonSetupArtNet,  GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
					.addGap(0,6, Short.MAX_VALUE));
		// rootLayout
		rootLayout.setVerticalGroup(
				rootLayout.createSequentialGroup()
					.addGroup(rootLayout.createParallelGroup()
						.addGroup(Alignment.LEADING, rootLayout.createSequentialGroup()
							.addComponent(jPanelSetupArtnet,  GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE)
							.addComponent(jPanelScenes,  0, 328, Short.MAX_VALUE))
						.addGroup(Alignment.LEADING, rootLayout.createSequentialGroup()
							.addGroup(rootLayout.createParallelGroup()
								.addComponent(jButtonDeselAll, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(closeButton, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(jButtonSelAll, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(jButtonChVisible, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(jScrollPaneConsole,  0, 415, Short.MAX_VALUE)))
						.addGap(7));
		// Left column: setup panel above the scenes panel. Right column: the select, deselect,
		// visibility and close buttons in a row above the channel console, which takes the
		// remaining width.
		rootLayout.setHorizontalGroup(
				rootLayout.createSequentialGroup()
					.addGroup(rootLayout.createParallelGroup()
						.addGroup(Alignment.LEADING, rootLayout.createSequentialGroup()
							.addComponent(jPanelSetupArtnet,  GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)
							.addGap(47))
						.addComponent(jPanelScenes, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 217, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(rootLayout.createParallelGroup()
						.addGroup(Alignment.LEADING, rootLayout.createSequentialGroup()
							.addComponent(jButtonSelAll, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(jButtonDeselAll, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(jButtonChVisible, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)
							.addGap(93)
							.addComponent(closeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addGap(32))
						.addComponent(jScrollPaneConsole,  Alignment.LEADING, 0 , 454, Short.MAX_VALUE))
					.addContainerGap());
		add(root);
		root.setPreferredSize(new Dimension(575,329));
		// Initialization of console
		org.jdesktop.application.Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(this);
		// Must follow initComponents, because the channel strips are added to jPanelConsole, which
		// initComponents creates.
		addConsoleChannels();
		
		jLabel1.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jLabel2.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		
		jLabelPort.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jLabelSubnet.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jComboBoxPort.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jComboBoxSubnet.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		
		closeButton.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jButtonDeselAll.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jButtonChVisible.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jButtonSAdd.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jButtonSelAll.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jButtonSetupArtNet.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jButtonSInsert.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jButtonSLoad.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jButtonSRemove.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jButtonSReplace.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		
		jTextFieldSceneName.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		jListScenes.setFont(purista.getFontPurista(Font.ITALIC, 12f));
		
		((TitledBorder)jScrollPaneConsole.getBorder()).setTitleFont(purista.getFontPurista(Font.ITALIC, 12f));
		((TitledBorder)jPanelScenes.getBorder()).setTitleFont(purista.getFontPurista(Font.ITALIC, 12f));
		((TitledBorder)jPanelSetupArtnet.getBorder()).setTitleFont(purista.getFontPurista(Font.ITALIC, 12f));
	}
	
	/**
	 * The 512 channel strips, where index i is address i + 1. The same array is handed to
	 * ArtNetConsoleProcess in initArtNet and is read by the save, load, scene and visibility code.
	 */
	private ConsoleChannel[] conChannel = new ConsoleChannel[512];
	private JPanel jPanelVisChan;
	/**
	 * Each strip starts with its scene flag enabled and is added to the wrapping console panel in
	 * address order.
	 */
	private void addConsoleChannels(){
		for (int i = 0; i < conChannel.length; i++) {
			conChannel[i] = new ConsoleChannel();
			conChannel[i].setAddress(i+1);
			conChannel[i].setScnEnabled(true);
			conChannel[i].setFont(purista.getFontPurista(Font.ITALIC, 12f));
			jPanelConsole.add(conChannel[i]);
		}
	}
	/**
	 * Keeps the low 8 bits of each channel value. For example, 255 is stored as the byte -1, and
	 * masking with 0xff gives 255 back.
	 */
	private byte[] getConsoleValues(){
		byte[] v = new byte[conChannel.length];
		for (int i = 0; i < v.length; i++) {
			v[i] = (byte)(conChannel[i].getValue() & 0xff);
		}
		return v;
	}
	/**
	 * closeButton is bound to this through the action map by method name. The method saves first,
	 * while the controls still hold their values, then destroys console and process. It calls
	 * super.dispose rather than dispose because the override below calls back into this method.
	 */
	@Action
	public void closeArtNetConsoleBox() {
		saveSetup();
		artCon.destroy();
		proc.destroy();
		System.out.println("ArtNetConsoleBox closing.");
		super.dispose();
	}
	/**
	 * With DISPOSE_ON_CLOSE, closing the frame also ends up here, so the setup is saved whichever
	 * way the window is closed.
	 */
	@Override
	public void dispose(){
		closeArtNetConsoleBox();
		System.out.println("ArtNetConsole disposed");
	}
	/**
	 * Creates the buttons, speed slider, scene list and the console scroll pane that the
	 * constructor's root layout arranges, and lays out the scenes panel.
	 */
	private void initComponents() {

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(resourceMap.getString("title")); // NOI18N
		setName("artNetConsoleBox"); // NOI18N

		closeButton = new javax.swing.JButton();
		// The action map is built from the @Action methods of this class for this instance, so
		// "closeArtNetConsoleBox" resolves to the method above.
		ActionMap actionMap = Application.getInstance(DimmerControlerApp.class).getContext().getActionMap(ArtNetConsoleBox.class, this);
		closeButton.setAction(actionMap.get("closeArtNetConsoleBox")); // NOI18N
		closeButton.setName("closeButton"); // NOI18N

		jButtonDeselAll = new javax.swing.JButton();
		jButtonDeselAll.setName("jButtonDeselAll");
		jButtonDeselAll.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonDeselAllActionPerformed(evt);
			}
		});

		jButtonSelAll = new javax.swing.JButton();
		jButtonSelAll.setName("jButtonSelAll");
		jButtonSelAll.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSelAllActionPerformed(evt);
			}
		});

		jScrollPaneConsole = new javax.swing.JScrollPane();
		jScrollPaneConsole.setBorder(BorderFactory.createTitledBorder("Output console"));

		// WrapLayout lets the 512 channel strips flow into rows that fit the scroll pane's width.
		jPanelConsole = new javax.swing.JPanel();
		jScrollPaneConsole.setViewportView(jPanelConsole);
		jPanelConsole.setLayout(new WrapLayout());

		jPanelScenes = new javax.swing.JPanel();
		GroupLayout jPanelScenesLayout = new javax.swing.GroupLayout(jPanelScenes);
		jPanelScenes.setLayout(jPanelScenesLayout);
		jPanelScenes.setBorder(BorderFactory.createTitledBorder("Scenes"));		
		// JSlider(orientation) gives the range 0..100 with a start value of 50. Ticks every 25
		// mark 0, 25, 50, 75 and 100.
		jSliderSpeed = new javax.swing.JSlider(javax.swing.JSlider.VERTICAL);
		jSliderSpeed.setName("jSliderSpeed");
		jSliderSpeed.setUI(new SliderUI(jSliderSpeed));
		jSliderSpeed.setMinorTickSpacing(25);
		jSliderSpeed.setPaintTicks(true);
		jSliderSpeed.setPaintLabels(true);
		jSliderSpeed.setPaintTrack(true);
		// Also fires when loadSetup sets the value, which is how a loaded speed reaches proc.
		jSliderSpeed.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				jSliderSpeedStateChanged(evt);
			}
		});

		jButtonSInsert = new javax.swing.JButton();
		jButtonSInsert.setName("jButtonSInsert");
		jButtonSInsert.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSInsertActionPerformed(evt);
			}
		});

		jButtonSAdd = new javax.swing.JButton();
		jButtonSAdd.setName("jButtonSAdd");
		jButtonSAdd.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSAddActionPerformed(evt);
			}
		});

		jScrollPaneSceneList = new javax.swing.JScrollPane();

		jListScenes = new javax.swing.JList<SceneValues>();
		jScrollPaneSceneList.setViewportView(jListScenes);

		// The list shows the shared scene model, with each scene displayed by its toString.
		jListScenes.setModel(SceneList);
		jListScenes.setAutoscrolls(true);
		// Delete removes the selected scene, Ctrl+Up / Ctrl+Down moves it within the list
		jListScenes.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyPressed(java.awt.event.KeyEvent evt) {
				if (evt.getKeyCode() == KeyEvent.VK_DELETE){
					jButtonSRemoveActionPerformed(null);
				}else if (evt.isControlDown() == true && evt.getKeyCode() == KeyEvent.VK_UP){
					// Moving up removes the scene and reinserts it one place earlier. For example,
					// selection 2 is removed and inserted at 1, and the selection follows it.
					// Index 0 and no selection (-1) are ignored.
					int sel = jListScenes.getSelectedIndex();
					if (sel > 0){
						System.out.println("move");
						SceneValues v = SceneList.getElementAt(sel);
						((DefaultComboBoxModel<SceneValues>)SceneList).removeElementAt(sel);
						sel--;
						((DefaultComboBoxModel<SceneValues>)SceneList).insertElementAt(v, sel);
						jListScenes.setSelectedIndex(sel);
					}
				}else if (evt.isControlDown() == true && evt.getKeyCode() == KeyEvent.VK_DOWN){
					int sel = jListScenes.getSelectedIndex();
					// Moving down needs a selection that is not the last one. For example, with 3
					// scenes only indices 0 and 1 can move.
					if (sel != -1 && sel < SceneList.getSize() - 1){
						System.out.println("move");
						SceneValues v = SceneList.getElementAt(sel);
						((DefaultComboBoxModel<SceneValues>)SceneList).removeElementAt(sel);
						sel++;
						((DefaultComboBoxModel<SceneValues>)SceneList).insertElementAt(v, sel);
						jListScenes.setSelectedIndex(sel);
					}
				}
			}
		});

		jTextFieldSceneName = new javax.swing.JTextField();
		jTextFieldSceneName.setName("jTextFieldSceneName");

		jLabel1 = new javax.swing.JLabel();
		jLabel1.setName("jLabel1");

		jLabel2 = new javax.swing.JLabel();
		jLabel2.setName("jLabel2");

		jButtonSReplace = new javax.swing.JButton();
		jButtonSReplace.setName("jButtonSReplace");
		jButtonSReplace.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSReplaceActionPerformed(evt);
			}
		});

		jButtonSRemove = new javax.swing.JButton();
		jButtonSRemove.setName("jButtonSRemove");
		jButtonSRemove.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSRemoveActionPerformed(evt);
			}
		});

		jButtonSLoad = new javax.swing.JButton();
		jButtonSLoad.setName("jButtonSLoad");
		jButtonSLoad.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSLoadActionPerformed(evt);
			}
		});

		jPanelScenesLayout.setHorizontalGroup(
				jPanelScenesLayout.createSequentialGroup()
					.addGap(7)
					.addGroup(jPanelScenesLayout.createParallelGroup()
						.addGroup(Alignment.LEADING, jPanelScenesLayout.createSequentialGroup()
							.addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(jTextFieldSceneName, GroupLayout.PREFERRED_SIZE, 135, GroupLayout.PREFERRED_SIZE)
							.addGap(0, 0, Short.MAX_VALUE))
						.addGroup(jPanelScenesLayout.createSequentialGroup()
							.addGroup(jPanelScenesLayout.createParallelGroup()
								.addComponent(jButtonSReplace, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE)
								.addComponent(jButtonSAdd, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE)
								.addComponent(jButtonSLoad, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE)
								.addComponent(jButtonSRemove, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE)
								.addComponent(jButtonSInsert, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)						
							.addGroup(jPanelScenesLayout.createParallelGroup()	
								.addComponent(jLabel2, Alignment.LEADING, 0, 82, Short.MAX_VALUE)
								.addGroup(Alignment.LEADING, jPanelScenesLayout.createSequentialGroup()
									.addPreferredGap(jLabel2,jSliderSpeed,LayoutStyle.ComponentPlacement.INDENT)
									.addComponent(jSliderSpeed, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
									.addGap(0, 42, Short.MAX_VALUE)))
							.addPreferredGap(ComponentPlacement.RELATED))							
						.addComponent(jScrollPaneSceneList, Alignment.LEADING, 0, 193, Short.MAX_VALUE))
					.addGap(7));
		jPanelScenesLayout.setVerticalGroup(
				jPanelScenesLayout.createSequentialGroup()
					.addGroup(jPanelScenesLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(jTextFieldSceneName, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabel1, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jScrollPaneSceneList, GroupLayout.PREFERRED_SIZE, 136, GroupLayout.PREFERRED_SIZE)
					.addGroup(jPanelScenesLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(jButtonSLoad, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)						
						.addComponent(jLabel2, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(jPanelScenesLayout.createParallelGroup()
							.addComponent(jSliderSpeed,  Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)
							.addGroup(Alignment.LEADING, jPanelScenesLayout.createSequentialGroup()
								.addComponent(jButtonSAdd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jButtonSReplace, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jButtonSInsert, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jButtonSRemove, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap());
		
    	jButtonChVisible = new javax.swing.JButton();
    	jButtonChVisible.setName("jButtonChVisible");
    	jButtonChVisible.addActionListener(new java.awt.event.ActionListener() {
    		public void actionPerformed(java.awt.event.ActionEvent evt) {
    			jButtonChVisibleActionPerformed(evt);
    		}
    	});
		// If the icon resource is missing, loadImageIcon returns null and getImage throws. The
		// empty catch then skips the rest of this block, including the content-pane injection.
		try {
			setIconImage(loadImageIcon(resourceMap.getString("Application.icon")).getImage());
			org.jdesktop.application.Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(getContentPane());
		} catch (Exception e) {
		}
		// pack computes the layout, and setSize then fixes the window at 705 x 481.
		pack();
    	setSize(705, 481);
    	
    	((PlainDocument)jTextFieldSceneName.getDocument()).setDocumentFilter(new JTextFieldLimit(20));
	}
	
	/**
	 * Resolves the path against this class's resources and returns null, with a message on stderr,
	 * when nothing is found.
	 */
	private ImageIcon loadImageIcon(String path) {
		java.net.URL imgURL = getClass().getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		} else {
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}
	/**
	 * The console and process are created only on the first call and reused afterwards. An
	 * IOException from init is printed and loading continues. loadSetup comes last because it
	 * needs artCon, and proc must exist for the loaded speed to reach it.
	 */
	public void initArtNet(){
		if (artCon == null)
			artCon = new ArtNetConsole();
		if (proc == null)
			proc = new ArtNetConsoleProcess(artCon, conChannel);
		try {
			artCon.init();
			proc.init();
		} catch (IOException e1) {
			e1.printStackTrace();
		}		
		loadSetup();
	}
	/**
	 * The selected indices 0..15 are passed directly as port and subnet.
	 */
	private void jButtonSetupArtNetActionPerformed(ActionEvent evt) {
		artCon.setArtNetUniverse(jComboBoxPort.getSelectedIndex(), jComboBoxSubnet.getSelectedIndex());
	}

	/**
	 * Sets the scene flag on every channel strip.
	 */
	private void jButtonSelAllActionPerformed(ActionEvent evt) {
		for (ConsoleChannel c : conChannel) {
			c.setScnEnabled(true);
		}
	}

	/**
	 * Clears the scene flag on every channel strip.
	 */
	private void jButtonDeselAllActionPerformed(ActionEvent evt) {
		for (ConsoleChannel c : conChannel) {
			c.setScnEnabled(false);
		}		
	}
	/**
	 * proc is null until initArtNet, so changes before then update neither proc nor the speed
	 * label.
	 */
	private void jSliderSpeedStateChanged(ChangeEvent evt) {
		if (proc != null){
			proc.setSpeed(jSliderSpeed.getValue());
			jLabel2.setText("Speed:" + jSliderSpeed.getValue());
		}
	}
	/**
	 * Appends a scene with the typed name and the current channel values, then selects it and
	 * scrolls it into view.
	 */
	private void jButtonSAddActionPerformed(ActionEvent evt) {
		SceneValues v = new SceneValues();
		v.setName(jTextFieldSceneName.getText());
		v.setValues(getConsoleValues());
		((DefaultComboBoxModel<SceneValues>)SceneList).addElement(v);
		jListScenes.setSelectedIndex(SceneList.getSize() - 1);
		jListScenes.ensureIndexIsVisible(SceneList.getSize() - 1);
	}
	/**
	 * Inserts before the selected scene. The new scene takes index sel and the old one moves to
	 * sel + 1. Nothing happens without a selection.
	 */
	private void jButtonSInsertActionPerformed(ActionEvent evt) {
		int sel = jListScenes.getSelectedIndex();
		if (sel != -1){
			SceneValues v = new SceneValues();
			v.setName(jTextFieldSceneName.getText());
			v.setValues(getConsoleValues());
			((DefaultComboBoxModel<SceneValues>)SceneList).insertElementAt(v, sel);
			jListScenes.setSelectedIndex(sel);
		}
	}
	/**
	 * Removing and then inserting at the same index swaps in a new scene built from the current
	 * values while keeping its place in the list.
	 */
	private void jButtonSReplaceActionPerformed(ActionEvent evt) {
		int sel = jListScenes.getSelectedIndex();
		if (sel != -1){
			SceneValues v = new SceneValues();
			v.setName(jTextFieldSceneName.getText());
			v.setValues(getConsoleValues());
			((DefaultComboBoxModel<SceneValues>)SceneList).removeElementAt(sel);
			((DefaultComboBoxModel<SceneValues>)SceneList).insertElementAt(v, sel);
			jListScenes.setSelectedIndex(sel);
		}
	}
	/**
	 * The selection moves to the previous scene before the removal, so the list does not lose its
	 * position entirely.
	 */
	private void jButtonSRemoveActionPerformed(ActionEvent evt) {
		int sel = jListScenes.getSelectedIndex();
		if (sel != -1){
			jListScenes.setSelectedIndex(sel -1);
			((DefaultComboBoxModel<SceneValues>)SceneList).removeElementAt(sel);
		}
	}
	/**
	 * Sends the slider speed before the target data, then copies the scene's name into the field
	 * so it can be reused by Replace or Insert.
	 */
	private void jButtonSLoadActionPerformed(ActionEvent evt) {
		int sel = jListScenes.getSelectedIndex();
		if (sel != -1){
			proc.setSpeed(jSliderSpeed.getValue());
			proc.setTargetData(jListScenes.getSelectedValue().getValues());
			jTextFieldSceneName.setText(jListScenes.getSelectedValue().toString());
		}
	}
	/**
	 * One checkbox per channel for the visibility dialog, created together with the dialog panel.
	 */
	private JCheckBox[] jCheckVis = new JCheckBox[512];
	/**
	 * The panel is built once and reused. The checkboxes are reloaded from the strips' visibility
	 * on every call, so a cancelled edit is forgotten. Each row has 34 grid cells: a start-address
	 * label, 32 checkboxes and a separator label before the 17th checkbox. Row j covers addresses
	 * 32j + 1 to 32j + 32; for example, row 2 starts at 65 and uses checkboxes 64 to 95.
	 */
	private JPanel getDialogPanel(){
		if (jPanelVisChan == null){
			jPanelVisChan = new JPanel();
			jPanelVisChan.setLayout(new BoxLayout(jPanelVisChan,BoxLayout.Y_AXIS));
			JPanel lab = new JPanel();
			lab.setLayout(new GridLayout(0, 34));
			// Empty cell above the column of row labels.
			lab.add(new JLabel(""));
			// The header shows +0 to +15 twice, with " ---" at position 16 to line up with the
			// separator label in each row.
			for (int i = 0; i < 32; i++) {
				if (i == 16){
					JLabel l = new JLabel(" ---");
					l.setFont(purista.getFontPurista(Font.ITALIC, 12f));
					lab.add(l);
				}
				JLabel l = new JLabel("+"+(i % 16));
				l.setFont(purista.getFontPurista(Font.ITALIC, 12f));
				lab.add(l);				
			}
			jPanelVisChan.add(lab);
			for (int j = 0; j < 16; j++) {
				JPanel tmp = new JPanel();
				tmp.setLayout(new GridLayout(0, 34));
				JLabel l = new JLabel(" " + (32 * j + 1) + " ");
				l.setFont(purista.getFontPurista(Font.ITALIC, 12f));
				tmp.add(l);
				for (int i = 0; i < 32; i++) {
					// The label is only added at i == 16 and shows the address of that row's 17th
					// checkbox. For example, row 0 shows 17 and row 1 shows 49.
					l = new JLabel(" " + (32 * j + 17));
					l.setFont(purista.getFontPurista(Font.ITALIC, 12f));
					if (i == 16){
						tmp.add(l);
					}
					jCheckVis[j * 32 + i] = new JCheckBox();
					tmp.add(jCheckVis[j*32 + i]);
				}
				jPanelVisChan.add(tmp);
			}
		}
		for (int i = 0; i < 512; i++) {
			jCheckVis[i].setSelected(conChannel[i].isVisible());
		}
	    return jPanelVisChan;
	}
	/**
	 * Custom button captions. With these, showOptionDialog returns the index of the chosen
	 * caption.
	 */
	private static final Object[] buttonsOkCancel = {"OK", "Cancel"};
	/**
	 * OK is index 0, which equals OK_OPTION, while Cancel (1) and closing the dialog (-1) leave
	 * the channels as they were. On OK, each checkbox's state is copied to the strip with the same
	 * index.
	 */
	private void jButtonChVisibleActionPerformed(ActionEvent evt) {
		int value = JOptionPane.showOptionDialog(this,getDialogPanel(),"Visible channels",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,null,buttonsOkCancel,null);
		if (value == JOptionPane.OK_OPTION){
			for (int i = 0; i < 512; i++) {
				conChannel[i].setVisible(jCheckVis[i].isSelected());
			}
		}
	}
}
