/*
 * Keeps the last known state of one dimmer channel and exposes it as numbered properties;
 * CHANNEL_NUMBER through CHANNEL_CURVE match the column titles in channelPropertiesName. Device
 * data comes in through the int setters. getProperty turns stored indices into display text,
 * choosing the curve table by firmware major and minor version and the relay display by a switch
 * version. A static edit flag shared by all channels switches them into editing: the device-side
 * setters for configurable fields are then ignored and setProperty accepts text for the nine
 * editable properties. Each accepted change sets a flag that isPropertyChanged reports until
 * clearChangedFlags runs.
 */
package sk.welrilio.baca.srs.dimmercontroler.common;

public class DimmerChannel {
	final static public int CHANNEL_NUMBER = 0;
	final static public int CHANNEL_NAME = 1;
	final static public int CHANNEL_VALUE = 2;
	final static public int CHANNEL_LIMIT = 3;
	final static public int CHANNEL_PREHEAT = 4;
	final static public int CHANNEL_MANUAL = 5;
	final static public int CHANNEL_MODE = 6;
	final static public int CHANNEL_DMX0 = 7;
	final static public int CHANNEL_DMX0V = 8;
	final static public int CHANNEL_DMX1 = 9;
	final static public int CHANNEL_DMX1V = 10;
	final static public int CHANNEL_ARTNET = 11;
	final static public int CHANNEL_ARTNETV = 12;
	final static public int CHANNEL_CURVE = 13;
	
	/**
	 * The load indices have no entry in channelPropertiesName, so getPropertyNo never returns
	 * them.
	 */
	final static public int CHANNEL_LOADMAX = 14;
	final static public int CHANNEL_LOADLTYPE = 15;
	final static public int CHANNEL_LOADCURR = 16;
	
	
	/**
	 * Display names indexed by mode number; getProperty wraps larger numbers with a modulo over
	 * these 13 entries.
	 */
	public static final String[] MODES = new String[]{"DMXA", "DMXB", "Network", "Manual", "---", "HTP DMXA+B", "LTP DMXA+B",
		"HTP DMXA+NET", "LTP DMXA+NET", "HTP DMXB+NET", "LTP DMXB+NET", "HTP DMXA+B+NET", "LTP DMXA+B+NET"};
	/**
	 * Each short-name table runs parallel, index for index, to the CURVES_ table with the same
	 * number.
	 */
	private static final String[] CURVES3_SHORTNAME = new String[]{"LIN", "SCR", "LOG", "SWI", " ON", "OFF", "US1", "US2", "US3"};
	private static final String[] CURVES2_SHORTNAME = new String[]{"LIN", "SCR", "LOG", "SWI", "US1", "US2", "US3"};
	private static final String[] CURVES1_SHORTNAME = new String[]{"LIN", "SCR", "LOG", "SWI"};
	
	private static final String[] CURVES_3 = new String[]{"Linear", "S-Curve", "Logarithm", "Switch", "Always ON", "Always OFF",
		"User 1", "User 2", "User 3"};
	private static final String[] CURVES_2 = new String[]{"Linear", "S-Curve", "Logarithm", "Switch", "User 1", "User 2", "User 3"};
	private static final String[] CURVES_1 = new String[]{"Linear", "S-Curve", "Logarithm", "Switch"};
	public static final String NoDEF = "----";
	
	/**
	 * Index of "User 1" in the table getCurves returns for the same version. Version 2.9 and any
	 * 3.x or later give 6, 2.0 to 2.8 give 4, and anything below 2 gives -1 because CURVES_1 holds
	 * no user curves.
	 */
	public static int firstUserCurveIndex(int version_major, int version_minor){
		if (version_major>=2) {
			if ((version_minor>=9) || (version_major>=3)) return 6;
			else return 4;
		} else return -1; 
	}
	
	/**
	 * Uses the same version test as firstUserCurveIndex: 2.9, or 3.0 and up, get nine curves,
	 * other 2.x versions get seven, and older firmware gets four.
	 */
	public static String[] getCurves(int version_major, int version_minor) {
		if (version_major>=2) {
			if ((version_minor>=9) || (version_major>=3)) return CURVES_3;
			else return CURVES_2;
		} else return CURVES_1;
	}
	
	
	public static String[] getCurvesShort(int version_major, int version_minor) {
		if (version_major>=2) {
			if ((version_minor>=9) ||(version_major>=3)) return CURVES3_SHORTNAME;
			else return CURVES2_SHORTNAME;
		} else return CURVES1_SHORTNAME;
	}
	public static final int CHANNEL_NAMELEN = 10;
	/**
	 * Static, so setEdit on any one channel turns edit mode on or off for every channel.
	 */
	private static boolean edit = false;
	
	/**
	 * Each field stays null until the device side sets it; getProperty hands such nulls straight
	 * back except where it substitutes NoDEF.
	 */
	private String name = null;
	private Integer number = null;
	private Integer value = null;
	private Integer preheat = null;
	private Integer manual = null;
	// first value is address, second value
	private Integer dmx0Address = null;
	private Integer dmx0Values = null;
	private Integer dmx1Address = null;
	private Integer dmx1Values = null;
	// first value is address, second value
	private Integer artnetAddress = null;
	private Integer artnetValues = null;
	
	private Integer switchValues = null;
	
	private Integer mode = null;
	private Integer curve = null;
	
	private Integer loadMax = null;
	private Integer loadLType = null;
	private Integer loadCurr = null;
	
	private Integer limit = null;
	
	
	/**
	 * Position in this array is the property number, so getPropertyNo("CURVE") gives 13, which is
	 * CHANNEL_CURVE.
	 */
	private static String[] channelPropertiesName = new String[]{"#CH.", "CH.NAME", "OUTPUT VALUE", "OUTPUT LIMIT", "PREHEAT", "@MANUAL", "MODE", "DMXA", "@DMXA", "DMXB", "@DMXB", "NETWORK", "@NETWORK", "CURVE"};
	
	public static String[] getChannelPropertiesNames() {
		return channelPropertiesName;
	}
	
	private boolean changedName = false;
	private boolean changedPreheat = false;
	private boolean changedManual = false;
	private boolean changedMode = false;
	private boolean changedDMX0 = false;
	private boolean changedDMX1 = false;
	private boolean changedARTNET = false;
	private boolean changedCurve = false;
	private boolean changedLimit = false;
	
	/**
	 * Only the nine editable properties have flags; every other number reports false.
	 */
	public boolean isPropertyChanged(int propertyNo) {
		switch (propertyNo) {
		case CHANNEL_MODE:
			return this.changedMode;
		case CHANNEL_MANUAL:
			return this.changedManual; 
		case CHANNEL_PREHEAT:
			return this.changedPreheat;
		case CHANNEL_ARTNET:
			return this.changedARTNET;
		case CHANNEL_DMX0:
			return this.changedDMX0;
		case CHANNEL_DMX1:
			return this.changedDMX1;
		case CHANNEL_CURVE:
			return this.changedCurve;
		case CHANNEL_LIMIT:
			return this.changedLimit;
		case CHANNEL_NAME:
			return this.changedName;
		}
		return false;
	}
	
	public void clearChangedFlags() {
		this.changedName = false;
		this.changedPreheat = false;
		this.changedManual = false;
		this.changedMode = false;
		this.changedDMX0 = false;
		this.changedDMX1 = false;
		this.changedARTNET = false;
		this.changedCurve = false;
		this.changedLimit = false;
	}
	
	/**
	 * curve is a long curve name. "Switch", "Always ON" and "Always OFF" count as relay curves
	 * only when version_switch is above zero.
	 */
	public boolean isRealySetup(int version_switch, String curve) {
		if ((version_switch>0) && (curve.contains("Switch") || curve.contains("Alw")) ) return true;
		return false;
	}
	
	public Object getProperty(int propertyNo, int version_major, int version_minor, int version_switch) {
		switch (propertyNo) {
		case CHANNEL_NUMBER:
			return number;
		case CHANNEL_NAME:
			return name;
		case CHANNEL_VALUE:
			if (curve != null) {
				String[] curves = getCurves(version_major, version_minor);
				// A relay curve shows its on/off state from switchValues as "R1" or "R0" instead
				// of the level. Curve indices past the table fall through to the raw value.
				if ((curve<curves.length) && isRealySetup(version_switch, curves[curve])) {
					if (switchValues != 0) {
						return "R1";
					} else {	
						return "R0";
					} 
				}
			} 
			return value;
		case CHANNEL_LIMIT:
			if (limit == null) return NoDEF;
			return limit;
		case CHANNEL_PREHEAT:
			return preheat;
		case CHANNEL_MANUAL: 
			return manual;
		case CHANNEL_DMX0:
			return dmx0Address;
		case CHANNEL_DMX0V:
			return dmx0Values;
		case CHANNEL_DMX1:
			return dmx1Address;
		case CHANNEL_DMX1V:
			return dmx1Values;
		case CHANNEL_ARTNET:
			return artnetAddress;
		case CHANNEL_ARTNETV:
			return artnetValues;
		case CHANNEL_CURVE: {
			if (curve==null) return NoDEF;
			String[] curves = getCurves(version_major, version_minor);
			if (curve<curves.length) {
				return curves[curve];
			} else {
				return NoDEF;
			}
		}
		case CHANNEL_MODE:
			if (mode==null) return NoDEF;
			int md = mode;
			// For example, a stored mode of 14 gives 14 % 13 = 1, shown as "DMXB".
			md = md % MODES.length;
			return MODES[md];
		}
		// Unknown property numbers, including the load indices, give null.
		return null;
	}
	
	public static boolean isEditable(int propertyNo) {
		if (!edit) return false;
		switch (propertyNo) {
		case CHANNEL_ARTNET:
			return true;
		case CHANNEL_MANUAL: 
			return true;
		case CHANNEL_DMX1:	
			return true;
		case CHANNEL_DMX0:	
			return true;
		case CHANNEL_PREHEAT:
			return true;
		case CHANNEL_CURVE:
			return true;
		case CHANNEL_MODE: 
			return true;
		case CHANNEL_NAME: 
			return true;
		case CHANNEL_LIMIT: 
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Exact, case-sensitive match on the column title. A title not in the list gives -1, which
	 * isEditable then rejects.
	 */
	public static int getPropertyNo(String property) {
		int propertyNo = 0;
		for (propertyNo=0; propertyNo<channelPropertiesName.length; propertyNo++) {
			if (property.equals(channelPropertiesName[propertyNo])) {
				return propertyNo;
			}
		}
		return -1;
	}

	public static boolean isEditable(String property) {
		if (!edit) return false;
		return isEditable(getPropertyNo(property));
	}
	
	
	/**
	 * Editable values arrive as text: numbers are parsed, while curve and mode are matched by
	 * display name and stored as their index. Text that does not parse or match leaves the old
	 * value and its flag unchanged. An unchanged value sets no flag.
	 */
	public void setProperty(int propertyNo, Object value, int version_major, int version_minor) {
		if (!isEditable(propertyNo)) {
			System.err.println("Cannot change property value.");
			return;
		}
		switch (propertyNo) {
		case CHANNEL_NAME:
			try {
				if (!value.equals(name)) {
					name = new String((String) value);
					changedName = true;
				}
			} catch (NumberFormatException e) {}
			break;
		case CHANNEL_LIMIT:
			try {
				// The limit is edited only once the device has reported one; while the limit is
				// null the edit is dropped.
				if (limit!=null) {
					Integer i = new Integer((String)value);
					if (limit.intValue() != i.intValue()) {
						limit = i;
						changedLimit = true;
					}
				}
			} catch (NumberFormatException e) {}
			break;
		case CHANNEL_PREHEAT:
			try {
				Integer i;
				i = new Integer((String)value);
				if ((i != null) && (preheat.intValue() != i.intValue())) {
					preheat = i;
					changedPreheat = true;
				}
			} catch (NumberFormatException e) {}
			break;
		case CHANNEL_MANUAL: 
			try {
				Integer i;
				i = new Integer((String)value);
				if ((i != null) && (manual.intValue() != i.intValue())) {
					manual = i;
					changedManual = true;
				}
			} catch (NumberFormatException e) {}
			break;
		case CHANNEL_CURVE: 
			try {
				// The name is looked up in the table for the given version, so the same text can
				// map to different indices: "User 1" is 4 on version 2.5 and 6 on version 2.9.
				String[] curves = getCurves(version_major, version_minor);
				for (int i=0; i<curves.length; i++) {
					if (curves[i].equals((String) value))
						if (curve != i) {
							curve = i;
							changedCurve = true;
						}
				}
			} catch (Exception e) {
			}
			break;
		case CHANNEL_MODE:
			try {
				for (int i=0; i<MODES.length; i++) {
					if (MODES[i].equals((String) value))
					if (mode != i) {
						mode = i;
						changedMode = true;
					}
				}
			} catch (Exception e) {
			}
			break;
		case CHANNEL_DMX0:
			try {
				Integer i;
				i = new Integer((String)value);
				if ((i != null) && (dmx0Address.intValue() != i.intValue())) {
					dmx0Address = i;
					changedDMX0 = true;
				}
			} catch (NumberFormatException e) {}
			break;
		case CHANNEL_DMX1:
			try {
				Integer i;
				i = new Integer((String)value);
				if ((i != null) && (dmx1Address.intValue() != i.intValue())) {
					dmx1Address = i;
					changedDMX1 = true;
				}
			} catch (NumberFormatException e) {}
			break;
		case CHANNEL_ARTNET:
			try {
				Integer i;
				i = new Integer((String)value);
				if ((i != null) && (artnetAddress.intValue() != i.intValue())) {
					artnetAddress = i;
					changedARTNET = true;
				}
			} catch (NumberFormatException e) {}
			break;
		}
	}
	
	public void setChannelNo(int value) {
		// In edit mode the device-side setters for editable data return early, so user edits are
		// not overwritten. Live readings, such as setValue and the DMX, network and switch values,
		// keep updating.
		if (edit) return;
		this.number = new Integer(value);
	}
	
	public void setValue(int value) {
		this.value = new Integer(value);
	}
	
	public void setPreheat(int preheat) {
		if (edit) return;
		this.preheat = new Integer(preheat);
	}
	
	public void setManual(int manual) {
		if (edit) return;
		this.manual = new Integer(manual);
	}
	
	public void setDmx0Address(int address) {
		if (edit) return;
		this.dmx0Address = new Integer(address);
	}
	
	public void setDmx0Value(int val) {
		this.dmx0Values = new Integer(val);
	}
	
	public void setDmx1Address(int address) {
		if (edit) return;
		this.dmx1Address = new Integer(address);
	}
	
	public void setDmx1Value(int val) {
		this.dmx1Values = new Integer(val);
	}
	
	public void setArtnetAddress(int address) {
		if (edit) return;
		this.artnetAddress = new Integer(address);
	}
	
	public void setArtnetValue(int val) {
		this.artnetValues = new Integer(val);
	}
	
	public void setSwitchValue(int val) {
		this.switchValues = new Integer(val);
	}
	
	public void setMode(int mode) {
		if (edit) return;
		this.mode = new Integer(mode);
	}
	
	public void setCurve(int curve) {
		if (edit) return;
		this.curve = new Integer(curve);
	}
	
	public void setName(byte[] name) {
		if (edit) return;
		// Decoded with the platform charset; trim drops leading and trailing characters up to
		// space, which includes NUL padding.
		this.name = new String(name).trim();
	}
	
	public String getValueStr(int version_major, int version_minor, int version_switch) {
		if (this.curve != null) {
			String[] curves = getCurves(version_major, version_minor);
			if ((curve<curves.length) && isRealySetup(version_switch, curves[curve])) {
				if (switchValues != 0) {
					return "R1";
				} else {	
					return "R0";
				} 
			}
		}
		
		// Levels below 255 become a two-digit percent rounded down: 128 gives 12800 / 255 = 50 as
		// "50", and 5 gives "01". A level of 255 or more shows "FL".
		if (this.value<0xFF) {
			return String.format("%02d",this.value*100/255);
		}
		else return "FL";
	}
	
	public int getValue() {
		// An unset level reads as 0, whereas getCurve and getLimit return -1 when unset.
		if (this.value == null) return 0;
		return this.value.intValue();
	}
	
	public int getPreheat() {
		return this.preheat.intValue();
	}
	
	public int getManual() {
		return this.manual.intValue();
	}
	
	public int get0DmxAddress() {
		return this.dmx0Address.intValue();
	}
	
	public int get0DmxValue() {
		return this.dmx0Values.intValue();
	}
	
	public int get1DmxAddress() {
		return this.dmx1Address.intValue();
	}
	
	public int get1DmxValue() {
		return this.dmx1Values.intValue();
	}
	
	public int getArtnetAddress() {
		return this.artnetAddress.intValue();
	}
	
	public int getArtnetValue() {
		return this.artnetValues.intValue();
	}
	
	public int getSwitchValue() {
		return this.switchValues.intValue();
	}
	
	public int getMode() {
		return this.mode.intValue();
	}
	
	public int getCurve() {
		if (this.curve == null) return -1;
		return this.curve.intValue();
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setLimit(int lim) {
		if (edit) return;
		this.limit = lim;
	}
	
	public int getLimit() {
		if (this.limit == null) return -1;
		return this.limit.intValue();
	}
	
	public boolean hasLoad() {
		// True once a maximum load has been stored; the current and phase can still be null.
		if (this.loadMax != null) return true;
		else return false; 
	}
	
	public Integer getCurrent() {
		return this.loadCurr;
	}
	
	public Integer getLoadPhase() {
		return this.loadLType;
	}
	
	public void debug() {
		System.out.println("Value: " + this.value + "\t" 
				+ "preheat: " + this.preheat + "\t"
				+ "dmx0Address: " + this.dmx0Address + "\t"
				+ "dmx1Address: " + this.dmx1Address + "\t"
				+ "analogAddress: " + this.artnetAddress + "\t"
				+ "mode: " + this.mode + "\t"
				+ "curve: " + this.curve);
		
	}

	public void setEdit(boolean edit) {
		DimmerChannel.edit = edit;
	}
	
}
