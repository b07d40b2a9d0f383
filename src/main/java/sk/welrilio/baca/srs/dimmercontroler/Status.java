/*
 * Shows the device returned by app.getSelectedDevice() and lets its per-channel settings be edited
 * in a table. update() drives the panel: when the held device differs from the selected one it
 * calls setDimmer, which binds the table to the device and installs the column editors and
 * renderers, then copies phase voltages, frequency, temperature, uptime, scene, DMX/Art-Net states
 * and channel levels into labels and bars. Edit mode lives on the Dimmer itself through
 * setEdit/getEdit: a click on the table turns it on, the renderer colours cells by it, and the
 * send button pushes limits and status to the device, waits for acknowledgements and then leaves
 * it. The constructor must build all components in initComponents before touching any of them, and
 * it ends in the disabled state that enableComponents(false) sets up.
 */
package sk.welrilio.baca.srs.dimmercontroler;

import GUI_components.JDProgress;
import GUI_components.JTextFieldLimit;
import GUI_components.JTextFieldLimitInt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.text.PlainDocument;

import org.jdesktop.application.Application;

import sk.welrilio.baca.srs.dimmercontroler.common.AppInterface;
import sk.welrilio.baca.srs.dimmercontroler.common.Dimmer;
import sk.welrilio.baca.srs.dimmercontroler.common.DimmerChannel;

/**
 * The panel holds at most one device at a time in dimmer. That object is both the table model and
 * the holder of the edit flag, so nearly every method here reads or changes the same shared state.
 */
@SuppressWarnings({"serial","unused"})
/**
 * Frame "status", DDP module editing
 * 
 */
public class Status extends JPanel {
	private static final long serialVersionUID = 3912241773342198905L;

	// The device being shown and also jTable1's model. Only setDimmer assigns a device, and
	// enableComponents(false) sets it back to null.
	private Dimmer dimmer;
	
	// Source of every custom font in this panel, for labels, buttons, table cells and editor
	// components alike.
	private DimmerFonts purista = new DimmerFonts();
	
	// Gives the currently selected device, read by update() and the header click handler, and
	// shows the not-responding error after a send.
	private AppInterface app;

	// setColorDmxStatus maps status codes to these colours. OK, RDM and HLC share green, and both
	// a failure and an unknown code give red.
	private static final Color DMX_Color_NC = Color.black;
	private static final Color DMX_Color_OK = Color.green;
	private static final Color DMX_Color_ERR = Color.red;
	private static final Color DMX_Color_RDM = Color.green;
	private static final Color DMX_Color_HLC = Color.green;

	// the table header listener reads the selected device itself, so one registration is enough
	private boolean headerListenerAdded;
	
	  
	// Cell editor for the channel name column: a borderless, transparent text field in dark green
	// whose document filter is JTextFieldLimit(9).
	private class MyTextBoxEditor extends DefaultCellEditor
	{
		private static final long serialVersionUID = -416761134013299802L;

		private JComponent comp;
		
		public MyTextBoxEditor()
		{
			super(new JTextField());
			
			// editorComponent is the JTextField passed to super, so it can only be styled once the
			// super constructor has run.
			editorComponent.setOpaque(false);
			editorComponent.setBorder(null);
			editorComponent.setForeground(Color.GREEN.darker());
			editorComponent.setFont(purista.getFontPurista(Font.PLAIN, 10));

			comp=editorComponent;
			((PlainDocument)((JTextField)comp).getDocument()).setDocumentFilter(new JTextFieldLimit(9));
	    }
	    
	}
	
	// Numeric cell editor that passes limit, min and max to a JTextFieldLimitInt filter. setDimmer
	// uses (3,0,255) for the preheat, manual and limit columns and (3,1,512) for the three address
	// columns.
	private class MyIntTextEditor extends DefaultCellEditor
	{
		private static final long serialVersionUID = -416761134013299802L;

		/**
		 * Field initializers run after the super constructor, so comp already points at the
		 * JTextField handed to super.
		 */
		private JComponent comp = editorComponent;
		
		public MyIntTextEditor(int limit,int min,int max) {
			    super(new JTextField());
			 		    
			    ((PlainDocument)((JTextField)comp).getDocument()).setDocumentFilter(new JTextFieldLimitInt(limit,min,max));
			    editorComponent.setOpaque(false);
				editorComponent.setBorder(null);
				editorComponent.setForeground(Color.GREEN.darker());
				editorComponent.setFont(purista.getFontPurista(Font.PLAIN, 10));
			}

	}
	
	// Cell editor for the mode and curve columns, built on a combo box filled from the given item
	// array.
	private class MyComboBoxEditor extends DefaultCellEditor
	{
		private static final long serialVersionUID = -416761134013299802L;

		private JComponent comp = editorComponent;

		/**
		 * editorComponent is always the combo box passed to super here, so this returns that combo
		 * box in practice rather than null.
		 */
		@SuppressWarnings("unchecked")
		private JComboBox<String> extracted() {
			
			if (comp instanceof JComboBox)  
				return (JComboBox<String>) comp;  
			
			return null;
		}
	    
		public MyComboBoxEditor(String[] items) {
		    super(new JComboBox<>(items));
		    editorComponent.setForeground(Color.BLUE);
		    editorComponent.setFont(purista.getFontPurista(Font.PLAIN, 10));
			editorComponent.setBorder(null);
			editorComponent.updateUI();
		    // Runs on every selection. If the chosen item's text begins with '-', the combo box
		    // goes back to its first item, so that entry can't be picked.
		    extracted().addActionListener(new ActionListener(){
		    	@Override
				public void actionPerformed(ActionEvent e) {
		    		System.err.println("MyComboBoxEditor action: "+e);
		    		if (extracted().getSelectedItem().toString().charAt(0)=='-')
		    			extracted().setSelectedIndex(0);
		    		extracted().repaint();
		    		extracted().updateUI();
		    	}
		    });
		}
	}

	
	// Renderer for the editable columns. In edit mode a cell is magenta if its property has
	// changed on that channel and blue otherwise, in a plain font. Outside edit mode the text is
	// black italic. The row number is used directly as the channel index in getChannel(row).
	private class MyCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -1113655488403738045L;

        public Component getTableCellRendererComponent(
        		   JTable table,
        		   Object value,
        		   boolean isSelected,
        		   boolean hasFocus,
        		   int row, int column)
        		{
        		  Component c = super.getTableCellRendererComponent(
        		    table,
        		    value,
        		    isSelected,
        		    hasFocus,
        		    row,
        		    column);
        		  
        		  // Edit mode is read from the device on every paint, so a change made by setEdit
        		  // shows up at the next repaint without any renderer state.
        		  if(dimmer.getEdit()){
        		  
    		    	if(dimmer.getChannel(row).isPropertyChanged(column))
    		    		setForeground(Color.MAGENTA);
    		    	else
    		    		setForeground(Color.BLUE);
    		    	setText(value.toString());
    		    	this.repaint();
        		    setFont(purista.getFontPurista(Font.PLAIN, 10));
        		  }
        		  else{
        			    setForeground(Color.BLACK);
        			    setFont(purista.getFontPurista(Font.ITALIC, 10));
        		  }
		  
        		  // DefaultTableCellRenderer returns itself, so c is this renderer and carries the
        		  // colour, font and text set above.
        		  return c;
        		}
	}
	
    /*
     * enable/Disable all components
     */
    public void enableComponents(boolean val)
    {
    	// Enabling switches on only the table, the hidden checkbox and the identify button. The
    	// send and cancel buttons follow edit mode through setEdit. Disabling also resets the
    	// whole panel to its no-device look.
    	jTable1.setEnabled(val);
    	
    	jCheckBox1.setEnabled(val);
    	jButtonIdentify.setEnabled(val);
    	
		if(val==false){
    	
			// Replacing the model with an empty one detaches the table from the old device before
			// dimmer is cleared.
			jTable1.setModel(new DefaultTableModel());
	    	jButton1.setEnabled(val);
	    	jButtonCancel.setEnabled(val);
	       
	    	// This must come before dimmer=null, because setEdit acts only on a non-null device
	    	// and this is where the old device leaves edit mode and loses its change flags.
	    	setEdit(false);
	    	// With dimmer null, the next update() sees a different reference and calls setDimmer
	    	// as soon as a device is selected again.
	    	dimmer=null;
	    
	    	jLabel2.setText("x");
	    	jLabel4.setText("0.0.0.0");
	    	
	    	jLabelArtSt.setText("NC");
	    	jLabelDmxStA.setText("NC");
	    	jLabelDmxStB.setText("NC");
	    	jLabelArtSt.setForeground(DMX_Color_NC);
	    	jLabelDmxStA.setForeground(DMX_Color_NC);
	    	jLabelDmxStB.setForeground(DMX_Color_NC);
	    	
			jLabelGroupName.setText("Group / Name");
	    	
			jLabelL1A.setText("");
			jLabelL1V.setText("--- V");
			jLabelL2A.setText("");
			jLabelL2V.setText("--- V");
			jLabelL3A.setText("");
			jLabelL3V.setText("--- V");
	    	
	    	jLabelFVal.setText("-- Hz");
	    	jLabelTVal.setText("-- \u2103");
	    	jLabelWDMXVal.setText("--%");
	    	jLabelUptimeVal.setText("---s");
	    	jLabelScene.setText("");
	    }
		
    }
    
    // Binds a device to the panel. setModel makes the JTable rebuild its columns from the new
    // model, so widths, editors and renderers are reinstalled on every switch and must come after
    // it. A null argument only disables and clears the panel.
    private void setDimmer(Dimmer dimmer){
    
		// Only a non-null device re-enables the panel; none clears and disables it.
		enableComponents(dimmer!=null);
		if(dimmer==null) return;
		
    	this.dimmer=dimmer;
    	// The new device starts outside edit mode with its change flags cleared, whatever state it
    	// held before.
    	setEdit(false);
    	
    	// The Dimmer is itself the TableModel, so edits in the table go straight into its
    	// channels.
    	jTable1.setModel(dimmer);

    	jTable1.getColumnModel().getColumn(DimmerChannel.CHANNEL_NUMBER).setMaxWidth(40);
    	
    	jTable1.getColumnModel().getColumn(DimmerChannel.CHANNEL_MODE).setMinWidth(120);

    	// Shows one bar for each channel of this device and hides the rest.
    	setDimmerLoadChannels();
    	
    	//Value array
    	String[] dimmValues = new String[256]; 
		for(int i = 0; i < 256; i++){
		    dimmValues[i]= new String(""+(i));	
		}
		
    	//Address array
    	String[] dimmAddress = new String[512]; 
		for(int i = 0; i < 512; i++){
		    dimmAddress[i]= new String(""+(i+1));	
		}
		
    	// Each editable column gets its own editor plus the shared-style renderer. Columns not
    	// named here keep the JTable defaults.
    	TableColumn col = jTable1.getColumnModel().getColumn(DimmerChannel.CHANNEL_NAME);
    	col.setCellEditor(new MyTextBoxEditor());
    	col.setCellRenderer(new MyCellRenderer());
    	
    	col = jTable1.getColumnModel().getColumn(DimmerChannel.CHANNEL_MODE);
    	// Mode choices come from the fixed DimmerChannel.MODES list, while curve choices are asked
    	// of each device.
    	col.setCellEditor(new MyComboBoxEditor(DimmerChannel.MODES));
    	col.setCellRenderer(new MyCellRenderer());

    	col = jTable1.getColumnModel().getColumn(DimmerChannel.CHANNEL_CURVE);
    	col.setCellEditor(new MyComboBoxEditor(dimmer.getCURVES()));
    	col.setCellRenderer(new MyCellRenderer());
    	
    	col = jTable1.getColumnModel().getColumn(DimmerChannel.CHANNEL_PREHEAT);
    	col.setCellEditor(new MyIntTextEditor(3,0,255));
    	col.setCellRenderer(new MyCellRenderer());

       	col = jTable1.getColumnModel().getColumn(DimmerChannel.CHANNEL_ARTNET);
    	col.setCellEditor(new MyIntTextEditor(3,1,512));
    	col.setCellRenderer(new MyCellRenderer());
    	
    	col = jTable1.getColumnModel().getColumn(DimmerChannel.CHANNEL_DMX0);
    	col.setCellEditor(new MyIntTextEditor(3,1,512));
    	col.setCellRenderer(new MyCellRenderer());
    	

    	col = jTable1.getColumnModel().getColumn(DimmerChannel.CHANNEL_DMX1);
    	col.setCellEditor(new MyIntTextEditor(3,1,512));
    	col.setCellRenderer(new MyCellRenderer());
    	
    	
    	col = jTable1.getColumnModel().getColumn(DimmerChannel.CHANNEL_MANUAL);
    	col.setCellEditor(new MyIntTextEditor(3,0,255));
    	col.setCellRenderer(new MyCellRenderer());

    	
    	// The limit column gets its editor only when channel 0 reports a limit above -1.
    	// jButton1ActionPerformed uses the same -1 test to decide whether limits are sent.
    	if(dimmer.getChannel(0).getLimit()>-1)
    	{
    		col = jTable1.getColumnModel().getColumn(DimmerChannel.CHANNEL_LIMIT);
    		col.setCellEditor(new MyIntTextEditor(3,0,255));
    		col.setCellRenderer(new MyCellRenderer());
    	}
    	
    	// clicking a column header edits that property for all channels at once
    	if(!headerListenerAdded)
    	jTable1.getTableHeader().addMouseListener(new MouseAdapter() {
    		  // Reads app.getSelectedDevice() at click time instead of the captured dimmer, so the
    		  // one listener stays correct after device switches. A dialog opens only in edit mode
    		  // and only for a column whose property is editable.
    		  @Override
    		  
    		  public void mouseClicked(MouseEvent e) {
    			  
    			  if(app.getSelectedDevice()!=null){
    			
    				  Dimmer d = app.getSelectedDevice();
    				
	    		    // columnAtPoint gives a view index and getColumnName takes a view index, so
	    		    // moved columns still give the right name. The name is then turned back into a
	    		    // property number, so column names must match DimmerChannel's names.
	    		    int col= jTable1.columnAtPoint(e.getPoint());
	    		    String name= jTable1.getColumnName(col);
	    		    
	    		  
					int prop=DimmerChannel.getPropertyNo(name);
    		    

	    		    if(app.getSelectedDevice().getEdit() && DimmerChannel.isEditable(prop))
	    		    {
	    	    		System.out.println("Column index selected " + col + " " + name ); 
	    	    		
	    	    		// showOptionDialog returns the index of the pressed option, so 0 means OK.
	    	    		// Cancel gives 1, and closing the window gives CLOSED_OPTION (-1), which
	    	    		// also counts as not OK.
	    	    		Object[] buttonsOkCancel = { "OK", "Cancel" };
	    	    		int value=0;
					
	    	    		Object edit=null;
	    		    
						if(prop==DimmerChannel.CHANNEL_NAME)
	    		    {
							edit = new JTextField();
							((PlainDocument)((JTextField)edit).getDocument()).setDocumentFilter(new JTextFieldLimit(9));
							
							// The field starts with channel 0's current value and selects all of
							// it, so typing replaces the whole value.
							String str=""+d.getChannel(0).getProperty(prop,d.getVerFw_major(),d.getVerFw_minor(),d.getSwitchVerFw_major());
							
							((JTextField)edit).setText(str);
							
							((JTextField)edit).setSelectionStart(0);
							((JTextField)edit).setSelectionEnd(str.length());
							((JTextField)edit).setFont(purista.getFontPurista(Font.PLAIN, 12));
			    		}
	    		    
	    		    // A new JComboBox selects its first item, so the mode and curve dialogs start
	    		    // on item 0 rather than the current value.
	    		    if(prop==DimmerChannel.CHANNEL_MODE)
	    		    {
		    	    	edit = new JComboBox<String>(DimmerChannel.MODES);
		    	  		((JComboBox<?>)edit).setFont(purista.getFontPurista(Font.PLAIN, 12));
	    		    }
	    		    if(prop==DimmerChannel.CHANNEL_CURVE)
	    		    {
		    	    	edit = new JComboBox<String>(d.getCURVES());
		    	  	((JComboBox<?>)edit).setFont(purista.getFontPurista(Font.PLAIN, 12));
	    		    }
	    		    // Address fields allow at most 3 digits within 1..512 and start from channel
	    		    // 0's value.
	    		    if(prop==DimmerChannel.CHANNEL_ARTNET || prop==DimmerChannel.CHANNEL_DMX0 || prop==DimmerChannel.CHANNEL_DMX1)
	    		    {
	    		    	edit = new JTextField();
	    		    	((PlainDocument)((JTextField)edit).getDocument()).setDocumentFilter(new JTextFieldLimitInt(3,1,512));
	    		    	
	    		    	String str=""+d.getChannel(0).getProperty(prop,d.getVerFw_major(),d.getVerFw_minor(),d.getSwitchVerFw_major());
		    	    	((JTextField)edit).setText(str);
		    	    	
		    	    	((JTextField)edit).setSelectionStart(0);
		    	    	((JTextField)edit).setSelectionEnd(str.length());
		    	  		((JTextField)edit).setFont(purista.getFontPurista(Font.PLAIN, 12));
	    		    }
	    		    
	    		    // Limit, preheat and manual values allow at most 3 digits within 0..255.
	    		    if(prop==DimmerChannel.CHANNEL_LIMIT || prop==DimmerChannel.CHANNEL_PREHEAT || prop==DimmerChannel.CHANNEL_MANUAL)
	    		    {
	    		    	
		    	    	edit = new JTextField();
		    	    	
		    	    	((PlainDocument)((JTextField)edit).getDocument()).setDocumentFilter(new JTextFieldLimitInt(3,0,255));
		    	    	
		    	    	String str=""+d.getChannel(0).getProperty(prop,d.getVerFw_major(),d.getVerFw_minor(),d.getSwitchVerFw_major());
		    	    	((JTextField)edit).setText(str);
		    	    	((JTextField)edit).setSelectionStart(0);
		    	    	((JTextField)edit).setSelectionEnd(str.length());
		    	  		((JTextField)edit).setFont(purista.getFontPurista(Font.PLAIN, 12));
	    		    }
	    		    
	    		    // edit stays null for any editable property not handled above, and then no
	    		    // dialog opens.
	    		    if(edit!=null)
	    		    {
	    		    	value= JOptionPane.showOptionDialog(jTable1, edit,
							  name+"", JOptionPane.YES_NO_OPTION,
							  JOptionPane.QUESTION_MESSAGE, null, buttonsOkCancel, null);

	    		    	
	    		    
	    		    	if(value==0 /*OK*/){
	    				
	    		    		String val="";
	    		    		
	    		    		// The selected index picks the curve string from this device's list,
	    		    		// and every channel gets that same string.
	    		    		if(prop==DimmerChannel.CHANNEL_CURVE)
	    		    		{
	    		    			int val_n=((JComboBox<?>)edit).getSelectedIndex();
	    		    			
	    		    			for(int i=0;i<d.getDdpChannels();i++)
	    		    				d.getChannel(i).setProperty(prop,d.getCURVES()[val_n],d.getVerFw_major(),d.getVerFw_minor());
	    		    		}
	    		    		else if(prop==DimmerChannel.CHANNEL_MODE)
	    		    		{
	    		    			int val_n=((JComboBox<?>)edit).getSelectedIndex();
	    		    			for(int i=0;i<d.getDdpChannels();i++)
	    		    				d.getChannel(i).setProperty(prop,DimmerChannel.MODES[val_n],d.getVerFw_major(),d.getVerFw_minor());
	    		    		}
	    		    		// An empty address goes to the last branch, where it sets nothing.
	    		    		else if((prop==DimmerChannel.CHANNEL_ARTNET || prop==DimmerChannel.CHANNEL_DMX0 || prop==DimmerChannel.CHANNEL_DMX1) && !((JTextField)edit).getText().isEmpty())
	    		    		{
	    		    			// consecutive addresses starting at the entered one
	    		    			int val_n=Integer.parseInt(((JTextField)edit).getText());
	    		    			
	    		    			// Example: entering 100 on a 4-channel device gives 100, 101, 102,
	    		    			// 103. Entering 511 gives 511, 512, 512, 512, because the count
	    		    			// stops rising at 512.
	    		    			for(int i=0;i<d.getDdpChannels();i++)
	    		    			{
	    		    				d.getChannel(i).setProperty(prop,""+val_n,d.getVerFw_major(),d.getVerFw_minor());
	    		    				if(val_n<512)val_n++;
	    		    			}
	    		    		}
	    		    		else
	    		    		{
	    		    			// Name, limit, preheat and manual, and also an empty address, land
	    		    			// here, and every channel gets the same text.
	    		    			val=((JTextField)edit).getText();
	    		    			for(int i=0;i<d.getDdpChannels();i++)
	    		    				d.getChannel(i).setProperty(prop,val,d.getVerFw_major(),d.getVerFw_minor());
	    		    		}
	    	    		
	    		    		// Repaints so the new values show, with the renderer able to colour
	    		    		// the changed ones magenta.
	    		    		jTable1.repaint();
	    		    	}
	    		    }
	    		}
    			  }
    		  }
    		  
    		});
    	// Set after the first registration so later device switches don't add more header
    	// listeners, each of which would open its own dialog per click.
    	headerListenerAdded=true;
    			
    	// col still refers to the last column set up above, the limit column when present and
    	// manual otherwise, so only that column is resized to fit its header.
    	col.sizeWidthToFit();
			
    }
    
    // Sets the label colour for a DMX or Art-Net status code. Any code not listed gets the error
    // colour.
    private void setColorDmxStatus(int status,JLabel label){

    	switch(status){
    	  case Dimmer.Dmx_Status_OK: label.setForeground(DMX_Color_OK); break;
    	  case Dimmer.Dmx_Status_NC: label.setForeground(DMX_Color_NC); break;
    	  case Dimmer.Dmx_Status_FA: label.setForeground(DMX_Color_ERR); break;
    	  case Dimmer.Dmx_Status_RDM: label.setForeground(DMX_Color_RDM); break; 
    	  case Dimmer.Dmx_Status_HLC: label.setForeground(DMX_Color_HLC); break;
    	  default:label.setForeground(DMX_Color_ERR); break;
    	}
    }
    
    // Precondition: dimmer is set and getDdpChannels() is at most Dimmer.MaxChannels, the length
    // of progress. Bars for existing channels show a load marker from hasLoad(), and the others
    // are hidden.
    private void setDimmerLoadChannels(){
		
		for(int i=0;i<Dimmer.MaxChannels;i++){
			
			if(i<dimmer.getDdpChannels()){
				progress[i].setVisible(true);
				progress[i].setVisibleLoad(dimmer.getChannel(i).hasLoad());
			}
			else
				progress[i].setVisible(false);
			
		}	
	}
    
    /*
     * Refresh the displayed DDP values
     */
    public void update() {
    	
    	// A hidden panel neither refreshes nor switches devices. A change of selection made while
    	// it was hidden is picked up the next time update() runs while it is showing.
    	if(!this.isShowing()) return;
    	
    	// This compares references, so selecting the same object again does nothing. A null
    	// selection goes through setDimmer(null), which disables the panel and clears dimmer, so
    	// the block below is skipped.
    	if(dimmer!=app.getSelectedDevice()) setDimmer(app.getSelectedDevice());
    			
    	if(dimmer !=null && this.isShowing()) {
    	
    	    jLabel2.setText("DDP"+dimmer.getDdpTypeNo());
    	    jLabel4.setText(dimmer.getIP());
    	    
    	    jLabelL1V.setText(""+dimmer.getPhasesVoltage(Dimmer.FIRST)+" V");
    	    jLabelL2V.setText(""+dimmer.getPhasesVoltage(Dimmer.SECOND)+" V");
    	    jLabelL3V.setText(""+dimmer.getPhasesVoltage(Dimmer.THIRD)+" V");
    	    
    	    jLabelFVal.setText(""+dimmer.getFrequency()+" Hz");
    	    
    	    jLabelTVal.setText(""+dimmer.getTemperature()+" \u00B0"+"C");
    	    	
    	    jLabelUptimeVal.setText(dimmer.getUpTimeStr());
    	    	
    	    jLabelScene.setText(dimmer.getSceneStatus());
    	    
    	    jLabelGroupName.setText(dimmer.getGroupNameStr());
    	    
    	    setColorDmxStatus(dimmer.getDmx0Status(),jLabelDmxStA);
    	    setColorDmxStatus(dimmer.getDmx1Status(),jLabelDmxStB);
    	    setColorDmxStatus(dimmer.getDmxArtStatus(),jLabelArtSt);
    	    
    	    jLabelDmxStA.setText(dimmer.getDmx0StatusText());
    	    jLabelDmxStB.setText(dimmer.getDmx1StatusText());
    	    jLabelArtSt.setText(dimmer.getDmxArtStatusText());
    	    
    	    int sig=dimmer.getWdmxSignalStatus();
    	    // Scales the raw 0..255 signal to a percentage and drops the fraction. For example,
    	    // 128 gives 128/255*100 = 50.196, shown as "50 %", and 255 gives "100 %".
    	    float f=sig;f=f/255.0f*100.0f;
    	    sig=(int)f;
    	    jLabelWDMXVal.setText(sig+" %");
    	    
    	    // Only bars for existing channels are updated, since the others were hidden by
    	    // setDimmerLoadChannels.
    	    for(int i=0;i<dimmer.getDdpChannels();i++){
    	    	progress[i].setValue1(dimmer.getChannel(i).getValue(),dimmer.getChannelValueStr(i));
    	    	// A curve index outside the short-name list gives a bar with no curve name instead
    	    	// of an array index error.
    	    	int c=dimmer.getChannel(i).getCurve();
    	    	if(c>=0 && c < dimmer.getCURVES_SHORT().length)
    	    		progress[i].setCurveName(dimmer.getCURVES_SHORT()[c]);
    	    	else progress[i].setCurveName(null);
    	    }
    	    
    	    this.invalidate();
    	    jTable1.repaint();
    	    jPanelBar.repaint();
    	}
     }
    
    
    // The order matters. app is stored first, initComponents creates every component field before
    // any is used, and enableComponents(false) at the end shows the panel empty and disabled until
    // update() finds a device.
    public Status(AppInterface app) {	
    	
    	this.app=app;
    	
    	initComponents();
    	
    	// The checkbox is hidden. Edit mode is entered by clicking the table and left through the
    	// send or cancel buttons.
    	jCheckBox1.setVisible(false);
   
    	jButton1.setEnabled(false);
    	jButtonCancel.setEnabled(false);
    	
    	jLabelL1.setHorizontalAlignment(SwingConstants.CENTER);
    	jLabelL1V.setHorizontalAlignment(SwingConstants.CENTER);
    	jLabelL1A.setHorizontalAlignment(SwingConstants.CENTER);
    	jLabelL2.setHorizontalAlignment(SwingConstants.CENTER);
    	jLabelL2V.setHorizontalAlignment(SwingConstants.CENTER);
    	jLabelL2A.setHorizontalAlignment(SwingConstants.CENTER);
    	jLabelL3.setHorizontalAlignment(SwingConstants.CENTER);
    	jLabelL3V.setHorizontalAlignment(SwingConstants.CENTER);
    	jLabelL3A.setHorizontalAlignment(SwingConstants.CENTER);
    	
    	jLabelT.setHorizontalAlignment(SwingConstants.CENTER);
    	jLabelTVal.setHorizontalAlignment(SwingConstants.CENTER);
    	
    	jLabelF.setHorizontalAlignment(SwingConstants.CENTER);
    	jLabelFVal.setHorizontalAlignment(SwingConstants.CENTER);
    	
    	jLabelWDMX.setHorizontalAlignment(SwingConstants.CENTER);
    	jLabelWDMXVal.setHorizontalAlignment(SwingConstants.CENTER);
    	
    	jLabelUptimeVal.setHorizontalAlignment(SwingConstants.RIGHT);
    	jLabelScene.setHorizontalAlignment(SwingConstants.RIGHT);
    	 
    	jPanel2.setBackground(Color.WHITE);
    	 
    	jPanel5.setBackground(Color.WHITE);
    	jPanel6.setBackground(Color.WHITE);
    	jPanel7.setBackground(Color.WHITE);
    	
    	/*GUI JDProgressBar */
       
    	JPanel jPanelBar2=new JPanel();
       
    	// One bar per possible channel, built once here. setDimmerLoadChannels only shows or hides
    	// them for each device, and bar i belongs to channel i.
    	progress = new JDProgress[Dimmer.MaxChannels];
       
    	GridBagLayout layout = new GridBagLayout();
    	GridBagConstraints c = new GridBagConstraints();     

    	jPanelBar2.setLayout(layout);
       
    	c.fill = GridBagConstraints.HORIZONTAL;
    	c.gridy = 0;
    	c.weighty = 1.0f;   //request any extra vertical space
    	c.insets = new Insets(5,3,5,3);
    	// This second fill replaces the HORIZONTAL set above, so bars stretch both ways. With
    	// gridy fixed at 0 and gridx=i they form a single row.
    	c.fill=GridBagConstraints.BOTH;
       
    	for(int i=0;i<Dimmer.MaxChannels;i++){	
    		progress[i]= new JDProgress();
    		// Bar captions count from 1, while the array and channel indexes count from 0.
    		progress[i].setLabelText(""+(1+i));
    		c.gridx = i;
    		jPanelBar2.add(progress[i].getComponent(), c);
    	}
       
    	// The bar row sits inside the jPanelBar scroll pane, so a device with many channels
    	// scrolls horizontally instead of squeezing the bars.
    	jPanelBar.getViewport().add(jPanelBar2);
   
    	// Gives the first bar a starting value and load before any device fills it.
    	progress[0].setValue1(255,"FL");
    	progress[0].setValueLoad(100);
    	
    	jButton1.setFont(purista.getFontPurista(Font.ITALIC, 12));
    	jButtonCancel.setFont(purista.getFontPurista(Font.ITALIC, 12));
    	jCheckBox1.setFont(purista.getFontPurista(Font.ITALIC, 12));
    	
    	jLabelGroupName.setFont(purista.getFontPurista(Font.PLAIN, 20));
    	
    	jLabel2.setFont(purista.getFontPurista(Font.PLAIN, 20));
    	jLabel4.setFont(purista.getFontPurista(Font.PLAIN, 16));
    	
    	jLabelArt.setFont(purista.getFontPurista(Font.ITALIC, 12));
    	jLabelDmxA.setFont(purista.getFontPurista(Font.ITALIC, 12));
    	jLabelDmxB.setFont(purista.getFontPurista(Font.ITALIC, 12));
    	
    	jLabelArtSt.setFont(purista.getFontPurista(Font.PLAIN, 21));
    	jLabelDmxStA.setFont(purista.getFontPurista(Font.PLAIN, 21));
    	jLabelDmxStB.setFont(purista.getFontPurista(Font.PLAIN, 21));
    	
    	jLabelL1.setFont(purista.getFontPurista(Font.ITALIC, 11));
    	jLabelL2.setFont(purista.getFontPurista(Font.ITALIC, 11));
    	jLabelL3.setFont(purista.getFontPurista(Font.ITALIC, 11));
    	
    	jLabelL1V.setFont(purista.getFontPurista(Font.PLAIN, 16));
    	jLabelL2V.setFont(purista.getFontPurista(Font.PLAIN, 16));
    	jLabelL3V.setFont(purista.getFontPurista(Font.PLAIN, 16));
    	
    	jLabelL1A.setFont(purista.getFontPurista(Font.PLAIN, 12));
    	jLabelL2A.setFont(purista.getFontPurista(Font.PLAIN, 12));
    	jLabelL3A.setFont(purista.getFontPurista(Font.PLAIN, 12));
    	
    	jLabelT.setFont(purista.getFontPurista(Font.ITALIC, 11));
    	jLabelF.setFont(purista.getFontPurista(Font.ITALIC, 11));
    	jLabelWDMX.setFont(purista.getFontPurista(Font.ITALIC, 11));
    	
    	jLabelTVal.setFont(purista.getFontPurista(Font.PLAIN, 14));
    	jLabelFVal.setFont(purista.getFontPurista(Font.PLAIN, 14));
    	jLabelWDMXVal.setFont(purista.getFontPurista(Font.PLAIN, 14));

    	jLabelUptime.setFont(purista.getFontPurista(Font.ITALIC, 12));
    	jLabelUptimeVal.setFont(purista.getFontPurista(Font.ITALIC, 14));
    	
    	jLabelScene.setFont(purista.getFontPurista(Font.ITALIC, 12));
    	
    	jTable1.setFont(purista.getFontPurista(Font.ITALIC, 10));
    	jTable1.getTableHeader().setFont(purista.getFontPurista(Font.ITALIC, 10));
    	jScrollPane2.setFont(purista.getFontPurista(Font.ITALIC, 12));
    
 	
   	    // The wireless DMX labels are hidden, though update() still writes the signal percentage
   	    // into jLabelWDMXVal.
   	    jLabelWDMX.setVisible(false);
   	    jLabelWDMXVal.setVisible(false);
    		

   	    // One cell at a time can be selected, which the Tab/Enter handler below relies on when it
   	    // reads the selected row and column.
   	    jTable1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
   	    jTable1.setCellSelectionEnabled(true);
    	 
      	jTable1.addMouseListener(new MouseListener()
        {

		@Override
		public void mouseReleased(MouseEvent e) {}

		@Override
		public void mousePressed(MouseEvent e) {}

		@Override
		public void mouseExited(MouseEvent e) {}

		@Override
		public void mouseEntered(MouseEvent e) {}

		// A click on any table cell puts the current device into edit mode, which enables the send
		// and cancel buttons through setEdit.
		@Override
		public void mouseClicked(MouseEvent e) {
		
			if(!dimmer.getEdit()) setEdit(true);
			
		}
     });
		

      	//re-open the cell editor after Tab or Enter
      	jTable1.addKeyListener(new KeyAdapter() {
      		// JTable's own Tab and Enter bindings move the selection on key press, so on release
      		// the newly selected cell is read. The editor assigned to that cell is stopped, and if
      		// the model allows editing the cell opens straight away.
      		@Override
	   		public void keyReleased(KeyEvent e) {
		      		if (e.getKeyCode()==KeyEvent.VK_TAB || e.getKeyCode()==KeyEvent.VK_ENTER ) {
			      			int row=jTable1.getSelectedRow();
			      			int col=jTable1.getSelectedColumn();
			      			System.out.println("STATUS: JTABLE sel row= "+row + " col="+col);
			      			
			      			// getCellEditor(row,col) returns the editor assigned to the cell, and
			      			// stopping it ends any edit that editor still holds before a new one
			      			// opens.
			      			jTable1.getCellEditor(row,col).stopCellEditing();
			      			
			      			if(dimmer.isCellEditable(row, col))
			      			{
			      				jTable1.editCellAt(row,col);
				      			
			      				// The mode and curve columns edit with a combo box, which has no text.
			      				if(jTable1.getEditorComponent() instanceof JTextField)
			      					((JTextField)jTable1.getEditorComponent()).selectAll();
			      				// Focus goes back to the table so the next Tab or Enter reaches
			      				// this listener again.
			      				jTable1.requestFocusInWindow();
		      					jTable1.repaint();
			      			}
		      		}
	   		}
      	});
     
      	// All placeholders and the disabled state are set here, so the panel shows no stale values
      	// before the first update().
      	enableComponents(false);
      	
    }

	
    
    
    // Builds all child components and their layouts. Texts come from the Status resource bundle,
    // and a missing key there throws MissingResourceException. The setName calls give the names
    // the resource injection at the end matches on.
    private void initComponents() { 	
      ResourceBundle bundle = ResourceBundle.getBundle("sk.welrilio.baca.srs.dimmercontroler.resources.Status");
      
       jSeparator1 = new JSeparator();
       jScrollPane2 = new JScrollPane();
       jTable1 = new JTable();

     	GroupLayout layout = new GroupLayout(this);
     	this.setLayout(layout);
     	
     	jButton1 = new JButton();
     	jCheckBox1 = new JCheckBox();

        setName("Form"); // NOI18N
        // The design width of 1111 matches the separator width used in the horizontal layout
        // further down.
        setPreferredSize(new Dimension(1111, 448));

        jSeparator1.setName("jSeparator1"); // NOI18N

        jPanelBar = new JScrollPane();
        
        jScrollPane2.setName("jScrollPane2"); // NOI18N
        
        jButtonCancel = new JButton();
        jButtonCancel.setName("jButtonCancel"); // NOI18N
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });
        
        jButtonIdentify = new JButton();
        jButtonIdentify.setName("jButtonIdentify"); // NOI18N
        jButtonIdentify.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
              // The button is disabled whenever dimmer is null, because enableComponents(false)
              // switches it off at the same moment it clears dimmer.
              dimmer.sendIdentify();
            }
        });
        
        jPanel1 = new JPanel();
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
       
        jPanel1.setLayout(jPanel1Layout);
        jPanel15 = new JPanel();
        // The uptime caption and value sit side by side, with the scene label below them in
        // jPanel15.
        JPanel jPanelUpTime=new JPanel();
        GridLayout jPanelUpTimeLayout = new GridLayout(1, 2);
        jPanelUpTimeLayout.setHgap(5);
        jPanelUpTimeLayout.setVgap(5);
        jPanelUpTime.setLayout(jPanelUpTimeLayout);
 
        jLabelUptime = new JLabel();
        jPanelUpTime.add(jLabelUptime);
        jLabelUptime.setName("jLabelUptime"); // NOI18N

        jLabelUptimeVal = new JLabel();
        jPanelUpTime.add(jLabelUptimeVal);
        jLabelUptimeVal.setName("jLabelUptimeVal"); // NOI18N

        BorderLayout jPanel15Layout = new BorderLayout();
        jPanel15.setLayout(jPanel15Layout);
        jPanel15Layout.setVgap(5);
   
        jLabelScene = new JLabel();
        jPanel15.add(jPanelUpTime,BorderLayout.CENTER);
        jPanel15.add(jLabelScene,BorderLayout.SOUTH);
   
        jPanel2 = new JPanel();
        GroupLayout jPanel2Layout = new GroupLayout(
          jPanel2);
   
        jPanel2.setLayout(jPanel2Layout);

        jLabel2 = new JLabel();
        jLabel2.setName("jLabel2"); // NOI18N
        
        jLabel4 = new JLabel();
        jLabel4.setFont(new Font("Dialog", 1, 14));
        jLabel4.setText(bundle.getString("jLabel4.text")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N

        jLabelGroupName = new JLabel();
        jLabelGroupName.setName("jLabelGroupName"); // NOI18N
  
        
        // The group/name label spans the full width on top, with the device type and IP address
        // beneath it on a shared baseline.
        jPanel2Layout.setHorizontalGroup(
          jPanel2Layout.createParallelGroup()
          .addGroup(jPanel2Layout.createSequentialGroup()
          .addComponent(jLabel2, 0, 71, Short.MAX_VALUE)
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 156, GroupLayout.PREFERRED_SIZE)
          .addGap(136))
          .addComponent(jLabelGroupName, javax.swing.GroupLayout.Alignment.LEADING, 0, 369, Short.MAX_VALUE)
              
        );
        jPanel2Layout.setVerticalGroup(
          jPanel2Layout.createSequentialGroup()
          .addComponent(jLabelGroupName, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
          .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel2,javax.swing.GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(jLabel4,javax.swing.GroupLayout.Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE))
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        );
        jPanel3 = new JPanel();
        // Three rows, DMX A, DMX B and Art-Net, each a caption plus a status label that update()
        // fills and colours.
        GridLayout jPanel3Layout = new GridLayout(3, 1);
        jPanel3Layout.setColumns(1);
        jPanel3Layout.setHgap(5);
        jPanel3Layout.setVgap(5);
        jPanel3Layout.setRows(3);
        jPanel3.setLayout(jPanel3Layout);

   
        jPanel12 = new JPanel();
        jPanel3.add(jPanel12);
        GridLayout jPanel12Layout = new GridLayout(1, 2);
        jPanel12Layout.setColumns(2);
        jPanel12Layout.setHgap(5);
        jPanel12Layout.setVgap(5);
        jPanel12.setLayout(jPanel12Layout);
        jLabelDmxA = new JLabel();
        jPanel12.add(jLabelDmxA);
        jLabelDmxA.setText(bundle.getString("jLabelDmxA.text")); // NOI18N
        jLabelDmxA.setName("jLabelDmxA"); // NOI18N

        jLabelDmxStA = new JLabel();
        jPanel12.add(jLabelDmxStA);
        jLabelDmxStA.setFont(new Font("Dialog", 1, 14));
        jLabelDmxStA.setName("jLabelDmxStA"); // NOI18N
        jPanel13 = new JPanel();
        jPanel3.add(jPanel13);
        GridLayout jPanel13Layout = new GridLayout(1, 2);
        jPanel13Layout.setColumns(2);
        jPanel13Layout.setHgap(5);
        jPanel13Layout.setVgap(5);
        jPanel13.setLayout(jPanel13Layout);
        jLabelDmxB = new JLabel();
        jPanel13.add(jLabelDmxB);
        jLabelDmxB.setText(bundle.getString("jLabelDmxB.text")); // NOI18N
        jLabelDmxB.setName("jLabelDmxB"); // NOI18N

        jLabelDmxStB = new JLabel();
        jPanel13.add(jLabelDmxStB);
        jLabelDmxStB.setFont(new Font("Dialog", 1, 14));

        jLabelDmxStB.setName("jLabelDmxStB"); // NOI18N
   
        jPanel14 = new JPanel();
        jPanel3.add(jPanel14);
        GridLayout jPanel14Layout = new GridLayout(1, 2);
        jPanel14Layout.setColumns(2);
        jPanel14Layout.setHgap(5);
        jPanel14Layout.setVgap(5);
 
        jPanel14.setLayout(jPanel14Layout);
        jLabelArt = new JLabel();
        jPanel14.add(jLabelArt);
        jLabelArt.setText(bundle.getString("jLabelArt.text")); // NOI18N
        jLabelArt.setName("jLabelArt"); // NOI18N

        jLabelArtSt = new JLabel();
        jPanel14.add(jLabelArtSt);
        jLabelArtSt.setFont(new Font("Dialog", 1, 14));
        jLabelArtSt.setName("jLabelArtSt"); // NOI18N

        jPanel4 = new JPanel();
        // Three columns, one per phase, each holding name, voltage and a third label, stacked in
        // rows of three.
        GridLayout jPanel4Layout = new GridLayout(1, 3);
        jPanel4Layout.setColumns(3);
        jPanel4Layout.setHgap(5);
        jPanel4Layout.setVgap(5);
        jPanel4.setLayout(jPanel4Layout);

        jPanel5 = new JPanel();


        GridLayout jPanel5Layout = new GridLayout(3, 1);
        jPanel5Layout.setColumns(1);
        jPanel5Layout.setHgap(5);
        jPanel5Layout.setVgap(5);
        jPanel5Layout.setRows(3);

              
        jPanel5.setLayout(jPanel5Layout);
        jPanel4.add(jPanel5);
        jPanel5.setPreferredSize(new java.awt.Dimension(103, 125));
        jLabelL1 = new JLabel();
        jLabelL1.setName("jLabelL1"); // NOI18N
        jPanel5.add(jLabelL1);
        jLabelL1V = new JLabel();
        jLabelL1V.setText(bundle.getString("jLabelL1V.text")); // NOI18N
        jLabelL1V.setName("jLabelL1V"); // NOI18N
        jLabelL1V.setPreferredSize(new java.awt.Dimension(91, 17));
        jPanel5.add(jLabelL1V);
        jLabelL1A = new JLabel();
        jLabelL1A.setName("jLabelL1A"); // NOI18N
        jLabelL1A.setPreferredSize(new java.awt.Dimension(91, 17));
        jPanel5.add(jLabelL1A);

        jPanel6 = new JPanel();
        GridLayout jPanel6Layout = new GridLayout(3, 1);
        jPanel6Layout.setColumns(1);
        jPanel6Layout.setHgap(5);
        jPanel6Layout.setVgap(5);
        jPanel6Layout.setRows(3);
           
        jPanel6.setLayout(jPanel6Layout);
        jPanel4.add(jPanel6);
        jLabelL2 = new JLabel();
        jLabelL2.setName("jLabelL2"); // NOI18N
        jPanel6.add(jLabelL2);
        jLabelL2V = new JLabel();
        jLabelL2V.setText(bundle.getString("jLabelL2V.text")); // NOI18N
        jLabelL2V.setName("jLabelL2V"); // NOI18N
        jPanel6.add(jLabelL2V);
        jLabelL2A = new JLabel();
        jLabelL2A.setName("jLabelL2A"); // NOI18N
        jLabelL2A.setPreferredSize(new java.awt.Dimension(103, 17));
        jPanel6.add(jLabelL2A);
  
        jPanel7 = new JPanel();
        GridLayout jPanel7Layout = new GridLayout(3, 1);
        jPanel7Layout.setColumns(1);
        jPanel7Layout.setHgap(5);
        jPanel7Layout.setVgap(5);
        jPanel7Layout.setRows(3);
        jPanel7.setLayout(jPanel7Layout);
        jPanel4.add(jPanel7);
        
        jLabelL3 = new JLabel();
        jLabelL3.setName("jLabelL3"); // NOI18N
        jPanel7.add(jLabelL3);
        jLabelL3V = new JLabel();
        jLabelL3V.setText(bundle.getString("jLabelL3V.text")); // NOI18N
        jLabelL3V.setName("jLabelL3V"); // NOI18N
        jPanel7.add(jLabelL3V);
        jLabelL3A = new JLabel();
        jLabelL3A.setName("jLabelL3A"); // NOI18N
        jLabelL3A.setPreferredSize(new java.awt.Dimension(56, 17));
        jPanel7.add(jLabelL3A);
        jPanel8 = new JPanel();
        // Temperature and frequency, each a caption above its value.
        GridLayout jPanel8Layout = new GridLayout(1, 2);
        jPanel8Layout.setColumns(2);
        jPanel8Layout.setHgap(5);
        jPanel8Layout.setVgap(5);
        jPanel8.setLayout(jPanel8Layout);
   
        jPanel9 = new JPanel();
        jPanel8.add(jPanel9);
        GridLayout jPanel9Layout = new GridLayout(2, 1);
        jPanel9Layout.setColumns(1);
        jPanel9Layout.setHgap(5);
        jPanel9Layout.setVgap(5);
        jPanel9Layout.setRows(2);
        
        jPanel9.setLayout(jPanel9Layout);
        jLabelT = new JLabel();
        jLabelT.setName("jLabelT"); // NOI18N
        jPanel9.add(jLabelT);
        jLabelTVal = new JLabel();
        jLabelTVal.setFont(new Font("Dialog", 1, 14));
        jLabelTVal.setText(bundle.getString("jLabelTVal.text")); // NOI18N
        jLabelTVal.setName("jLabelTVal"); // NOI18N
        jPanel9.add(jLabelTVal);
        jPanel10 = new JPanel();
        jPanel8.add(jPanel10);
        GridLayout jPanel10Layout = new GridLayout(2, 1);
        jPanel10Layout.setColumns(1);
        jPanel10Layout.setHgap(5);
        jPanel10Layout.setVgap(5);
        jPanel10Layout.setRows(2);
        jPanel10.setLayout(jPanel10Layout);
        jLabelF = new JLabel();
        jLabelF.setName("jLabelF"); // NOI18N
        jPanel10.add(jLabelF);
        jLabelFVal = new JLabel();
        jLabelFVal.setFont(new Font("Dialog 14", 1, 14));
        jLabelFVal.setName("jLabelFVal"); // NOI18N
        jPanel10.add(jLabelFVal);
        
        // Inside jPanel1 the group/name header is on top, the phase columns sit beside the DMX
        // statuses, and temperature/frequency sit beside uptime and scene.
        jPanel1Layout.setHorizontalGroup(
          jPanel1Layout.createParallelGroup()
          .addGroup(Alignment.LEADING,jPanel1Layout.createSequentialGroup()
          .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, 388, GroupLayout.PREFERRED_SIZE)
          .addGap(0, 15, Short.MAX_VALUE))
          .addGroup(Alignment.LEADING,jPanel1Layout.createSequentialGroup()
          .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, 255, GroupLayout.PREFERRED_SIZE)
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addComponent(jPanel3, 0, 142, Short.MAX_VALUE))
          .addGroup(Alignment.LEADING,jPanel1Layout.createSequentialGroup()
          .addComponent(jPanel8, GroupLayout.PREFERRED_SIZE, 169, GroupLayout.PREFERRED_SIZE)
          .addGap(52)
          .addComponent(jPanel15,0,GroupLayout.PREFERRED_SIZE,Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
          jPanel1Layout.createSequentialGroup()
          .addComponent(jPanel2,GroupLayout.PREFERRED_SIZE,60,GroupLayout.PREFERRED_SIZE)
          .addGroup(jPanel1Layout.createParallelGroup()
          .addGroup(Alignment.LEADING,jPanel1Layout.createSequentialGroup()
          .addComponent(jPanel3,GroupLayout.PREFERRED_SIZE,104,GroupLayout.PREFERRED_SIZE)
          .addGap(0, 16, Short.MAX_VALUE)
          .addComponent(jPanel15, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
       	  .addGroup(Alignment.LEADING,jPanel1Layout.createSequentialGroup()
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 0, Short.MAX_VALUE)
          .addComponent(jPanel4,GroupLayout.PREFERRED_SIZE,77,GroupLayout.PREFERRED_SIZE)
          .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)	
          .addComponent(jPanel8,GroupLayout.PREFERRED_SIZE,54,GroupLayout.PREFERRED_SIZE))));  
        
        jPanel11 = new JPanel();
        GridLayout jPanel11Layout = new GridLayout(2, 1);
        jPanel11Layout.setColumns(1);
        jPanel11Layout.setHgap(5);
        jPanel11Layout.setVgap(5);
        jPanel11Layout.setRows(2);
        jPanel11.setLayout(jPanel11Layout);
        jLabelWDMX = new JLabel();
        jPanel11.add(jLabelWDMX);
        jLabelWDMX.setName("jLabelWDMX"); // NOI18N
        jLabelWDMXVal = new JLabel();
        jPanel11.add(jLabelWDMXVal);
        jLabelWDMXVal.setFont(new Font("Dialog", 1, 14));
        jLabelWDMXVal.setText(bundle.getString("jLabelWDMXVal.text")); // NOI18N
        jLabelWDMXVal.setName("jLabelWDMXVal"); // NOI18N

        jTable1.setName("jTable1"); // NOI18N
        jScrollPane2.setViewportView(jTable1);

        jLabel2.setText(bundle.getString("jLabel2.text")); // NOI18N
        jLabelDmxStA.setText(bundle.getString("jLabelDmxStA.text")); // NOI18N
        jLabelDmxStB.setText(bundle.getString("jLabelDmxStB.text")); // NOI18N
        jLabelArtSt.setText(bundle.getString("jLabelArtSt.text")); // NOI18N
        jButton1.setText(bundle.getString("jButton1.text")); // NOI18N
        jButton1.setName("jButton1"); // NOI18N
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jCheckBox1.setText(bundle.getString("jCheckBox1.text")); // NOI18N
        jCheckBox1.setName("jCheckBox1"); // NOI18N
        // From top to bottom: bar area and info panel side by side at 209 px, separator, table
        // (which takes spare height), then the row of buttons on a shared baseline.
        layout.setVerticalGroup(
              layout.createSequentialGroup()
              .addGap(7)
              .addGroup(layout.createParallelGroup()
              .addComponent(jPanelBar, Alignment.LEADING,GroupLayout.PREFERRED_SIZE, 209, GroupLayout.PREFERRED_SIZE)
              .addComponent(jPanel1, Alignment.LEADING,GroupLayout.PREFERRED_SIZE, 209, GroupLayout.PREFERRED_SIZE))
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)     
              .addComponent(jScrollPane2, 0, 156, Short.MAX_VALUE)
              .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
              .addGroup(layout.createParallelGroup(Alignment.BASELINE)
              .addComponent(jButton1 ,Alignment.BASELINE,GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
              .addComponent(jCheckBox1 ,Alignment.BASELINE,GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
              .addComponent(jButtonIdentify,Alignment.BASELINE,GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
              .addComponent(jButtonCancel,Alignment.BASELINE,GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE))
              .addContainerGap()  
        );
        
        // The info panel is fixed at 403 px with the bar area taking the remaining width to its
        // right, the buttons are pushed right under the bars, and the table and separator span the
        // full width.
        layout.setHorizontalGroup(
   
                layout.createParallelGroup()
                .addComponent(jSeparator1,Alignment.LEADING, 0, 1111, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                .addGap(7)        
                .addGroup(layout.createParallelGroup()
                .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup()
                .addComponent(jPanel1,Alignment.LEADING,GroupLayout.PREFERRED_SIZE, 403, GroupLayout.PREFERRED_SIZE)
                .addGroup(Alignment.LEADING, layout.createSequentialGroup()
                .addComponent(jCheckBox1, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(284)))
                .addGap(40)
                .addGroup(layout.createParallelGroup()
                .addComponent(jPanelBar, Alignment.LEADING, 0, 649, Short.MAX_VALUE)
                .addGroup(Alignment.LEADING, layout.createSequentialGroup()
                .addGap(0, 312, Short.MAX_VALUE)
                .addComponent(jButtonIdentify, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButtonCancel, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButton1, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))))
                .addComponent(jScrollPane2,Alignment.LEADING, 0, 1092, Short.MAX_VALUE))
                .addContainerGap())
        );
                
            
        jCheckBox1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                jCheckBox1ActionPerformed(e);
            }
        });

        // The Swing Application Framework sets component properties from resources keyed by
        // component name, which is why each component gets a setName above. This must run after
        // all components are created.
        Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(this);
            
    }

    private JLabel jLabel2;
    
    private JLabel jLabel4;
    
    private JLabel jLabelT;
    private JLabel jLabelTVal;
    private JLabel jLabelL1;
    private JLabel jLabelL1V;
    private JLabel jLabelUptimeVal;
    private JLabel jLabelScene;
    private JLabel jLabelUptime;

    private JPanel jPanel11;
    private JPanel jPanel10;
    private JPanel jPanel9;
    private JPanel jPanel8;
    private JLabel jLabelDmxA;
    private JLabel jLabelDmxStA;
    private JLabel jLabelDmxB;
    private JLabel jLabelDmxStB;

    private JLabel jLabelWDMX;
    private JLabel jLabelWDMXVal;

    private JLabel jLabelL2;
    private JLabel jLabelL3;
    private JLabel jLabelL2V;
    private JLabel jLabelL3V;

    private JLabel jLabelF;
    private JLabel jLabelFVal;
    private JLabel jLabelArt;

    private JPanel jPanel3;

    private JPanel jPanel15;
 
    private JPanel jPanel14;
    private JPanel jPanel13;
    private JPanel jPanel12;

    private JPanel jPanel7;
    private JPanel jPanel6;
    private JPanel jPanel5;
 
    
    private JLabel jLabelArtSt;

    // Sends the edited settings. setEdit keeps it enabled only in edit mode.
    private JButton jButton1;
    private JCheckBox jCheckBox1;
    private JLabel jLabelL1A;
    private JLabel jLabelL3A;
    private JLabel jLabelL2A;
    private JPanel jPanel4;
 
    private JLabel jLabelGroupName;
    private JPanel jPanel2;
    private JPanel jPanel1;
    private JScrollPane jPanelBar;
    
    // Holds Dimmer.MaxChannels bars, indexed by channel number and filled by update().
    private JDProgress[] progress;

    private JButton jButtonCancel;
    private JButton jButtonIdentify;
    
    private JSeparator jSeparator1;
    private JScrollPane jScrollPane2;
    // Its model is the current Dimmer, or an empty DefaultTableModel while no device is shown.
    private JTable jTable1;
    
   
	// Writes the edit flag to the device and mirrors it in the checkbox and the two buttons.
	// Leaving edit mode also clears every channel's change flags, so magenta marks disappear. If a
	// NullPointerException occurs on the way it is logged and the controls fall back to the
	// non-edit state.
	private void setEdit(boolean edit){
    		
        try{
	    	if(dimmer != null){
	    		dimmer.setEdit(edit);
	    		jCheckBox1.setSelected(edit);
	    		jButton1.setEnabled(edit);
	    		jButtonCancel.setEnabled(edit);
    		
	    		if(edit==false) 
	    		for(int i=0;i<dimmer.getDdpChannels();i++)	
	    			dimmer.getChannel(i).clearChangedFlags();
	    	}
        }
        catch (NullPointerException e){
        	
        	System.err.println("\nNullPointer dimmer.setEdit\n"+e+"\n\n");
        	
        	jCheckBox1.setSelected(false);
    		jButton1.setEnabled(false);
    		jButtonCancel.setEnabled(false);
        }
    }

    // Unchecking also stops any open cell edit so the editor closes along with edit mode.
    private void jCheckBox1ActionPerformed(ActionEvent evt) {
        if(jCheckBox1.isSelected()) setEdit(true);
        else{
        	setEdit(false);	
        	if(jTable1.isEditing()) jTable1.getCellEditor().stopCellEditing();
        }
    }

    // Sends the edits. Any open cell edit is committed into the model first, then limits (if the
    // device has them) and then status are sent, each followed by polling for its acknowledgement.
    // Edit mode ends whether or not the device answered.
    private void jButton1ActionPerformed(ActionEvent evt) {
    	
    	byte [] limits;
    	boolean lim=false;
    	boolean status=false;
    	
    	if(jTable1.isEditing()) jTable1.getCellEditor().stopCellEditing();
    	
    	
    	// A limit of -1 on channel 0 marks a device without limits, as in setDimmer. Each limit is
    	// narrowed to a byte, so 200 is sent as -56, with the same bit pattern.
    	if(dimmer.getChannel(0).getLimit()!=-1){
 
    		limits = new byte[dimmer.getDdpChannels()];
    	
    	
    		for(int i=0;i<dimmer.getDdpChannels();i++) 
    			limits[i]=(byte)dimmer.getChannel(i).getLimit();
    	
    		dimmer.sendLimits(limits);
    	
    		// Waits at most RespTimeout rounds of RespSleep ms each and stops early once the
    		// acknowledgement arrives.
    		for(int cnt=0;cnt<Dimmer.RespTimeout && lim==false;cnt++){ 
    	
    			try{Thread.sleep(Dimmer.RespSleep);}catch(Exception e){}
    			lim=dimmer.isAckReceived((byte) 76);
    		}
    	}
    	else lim=true; // no limits to send, nothing to acknowledge

    	dimmer.sendStatus();
    	
    	// Same bounded polling for the status acknowledgement, which is checked with code -1.
    	for(int cnt=0;cnt<Dimmer.RespTimeout && status==false;cnt++){
    	
    		try{Thread.sleep(Dimmer.RespSleep);}catch(Exception e){}
    		status=dimmer.isAckReceived((byte) -1);
    	}
    	
    	setEdit(false);
    	if(dimmer.getSerialNm()==0) update();
    	
    	
   	// Reports the device as not responding if either acknowledgement is missing. lim is already
   	// true when no limits were sent.
   	if(lim==false || status==false) app.errMessage_NotResponding(dimmer, (byte) 0);
    
    }

    // Leaves edit mode through setEdit(false). Unlike the checkbox handler, an open cell edit is
    // not stopped here.
    private void jButtonCancelActionPerformed(ActionEvent evt) {
        System.out.println("jButtonCancel.actionPerformed, event="+evt);
        setEdit(false);
    }
    
    
}
