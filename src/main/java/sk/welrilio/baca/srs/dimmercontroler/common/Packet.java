/*
 * Assembles a frame: a nine-byte little-endian header, then the payload. The header holds start
 * byte 0xA5, data type, encryption type, a 4-byte serial and a 2-byte data size. Each setter
 * writes at a fixed offset and rewinds, keeping the position at 0 so setData can copy the header
 * from the start. Header bytes that are not set stay 0.
 */
package sk.welrilio.baca.srs.dimmercontroler.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Packet {
	public static final int DDP_VALUES = 100;
	
	private static final ByteOrder byte_order = ByteOrder.LITTLE_ENDIAN;
	
	ByteBuffer packetBuffer = null;
	
	public Packet() {
		packetBuffer = ByteBuffer.allocate(HEADER_SIZE);
		packetBuffer.order(byte_order);
		packetBuffer.clear();
		
		// set start of frame
		
		packetBuffer.put((byte) SOF);
		setEncryptType(0);
					
		packetBuffer.rewind();
	}
	
	public void setDataType(int dataType) {
		packetBuffer.put(OFFSET_DATATYPE, (byte) dataType);
		packetBuffer.rewind();
	}
	
	public void setEncryptType(int encryptType) {
		packetBuffer.put(OFFSET_ENCRYPT, (byte) encryptType);
		packetBuffer.rewind();
	}
	
	public void setSerialNo(int serialNo) {
		packetBuffer.putInt(OFFSET_SERIAL, serialNo);
		packetBuffer.rewind();
	}
	
	public void setDataSize(int dataSize) {
		packetBuffer.putShort(OFFSET_SIZE, (short) dataSize);
		packetBuffer.rewind();
	}
	
	public void setData(byte[] data) {
		// The first put copies what the current buffer holds from position 0, which for a
		// header-only packet is all nine header bytes; the payload then follows at offset 9.
		ByteBuffer newBuffer = ByteBuffer.allocate(HEADER_SIZE + data.length);
		newBuffer.order(byte_order);
		newBuffer.clear();
		newBuffer.put(packetBuffer);
		newBuffer.put(data);
		packetBuffer = newBuffer;
		
		// The size is the payload length only, stored as a 2-byte little-endian value: 300 becomes
		// bytes 0x2C and 0x01 at offsets 7 and 8.
		setDataSize(data.length);
		
		packetBuffer.rewind();
	}
	
	private static final int SOF = 0xA5;
	private static final int SOF_SIZE = 1;
	private static final int DATATYPE_SIZE = 1;
	private static final int ENCRYPT_SIZE = 1;
	private static final int SERIAL_SIZE = 4;
	private static final int SIZE_SIZE = 2;
	private static final int CRC_SIZE = 2;
	
	/**
	 * 1 + 1 + 1 + 4 + 2 = 9 bytes; the CRC is not counted here.
	 */
	private static final int HEADER_SIZE = SOF_SIZE + DATATYPE_SIZE + ENCRYPT_SIZE + SERIAL_SIZE + SIZE_SIZE;
	private static final int OFFSET_SOF = 0;
	private static final int OFFSET_DATATYPE = OFFSET_SOF + SOF_SIZE;
	private static final int OFFSET_ENCRYPT = OFFSET_DATATYPE + DATATYPE_SIZE;
	private static final int OFFSET_SERIAL = OFFSET_ENCRYPT + ENCRYPT_SIZE;
	private static final int OFFSET_SIZE = OFFSET_SERIAL + SERIAL_SIZE;
	private static final int OFFSET_CRC = OFFSET_SIZE + SIZE_SIZE;
	private static final int OFFSET_DATA = OFFSET_CRC + CRC_SIZE;
	
}
