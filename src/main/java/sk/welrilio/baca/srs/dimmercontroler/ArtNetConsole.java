package sk.welrilio.baca.srs.dimmercontroler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends the console's 512 channel values as Art-Net ArtDmx packets over UDP. The output address
 * is the system property artnet.address, read by init(), by default the broadcast address
 * 255.255.255.255.
 */
public class ArtNetConsole {

	private static final int ARTNET_PORT = 6454;
	private static final String DEFAULT_ADDRESS = "255.255.255.255";
	private static final int HEADER_LENGTH = 18;
	private static final int DMX_LENGTH = 512;

	private DatagramSocket socket;
	private InetAddress address;
	// SubUni byte of the packet: subnet in the high four bits, port in the low four
	private int subUni = 0;
	// Last sequence number sent, 1..255 (0 means "not used" in Art-Net)
	private int sequence = 0;
	// Set after a send error has been printed, so a broken network does not flood the log
	private boolean errorShown = false;

	/**
	 * Opens the UDP socket on any free port. Does nothing more than reread the address when the
	 * socket is already open, and opens a new one after destroy().
	 */
	public synchronized void init() throws IOException {
		address = InetAddress.getByName(System.getProperty("artnet.address", DEFAULT_ADDRESS));
		if (socket == null || socket.isClosed()) {
			DatagramSocket s = new DatagramSocket();
			s.setBroadcast(true);
			socket = s;
			errorShown = false;
		}
	}

	/**
	 * Only the low four bits of port and subnet are used.
	 */
	public synchronized void setArtNetUniverse(int port, int subnet) {
		subUni = ((subnet & 0x0f) << 4) | (port & 0x0f);
	}

	/**
	 * Sends one ArtDmx packet with the given values (512 expected; missing ones are sent as 0,
	 * extra ones are dropped). Does nothing while the socket is not open.
	 */
	public synchronized void sendDmx(byte[] values) {
		if (socket == null || socket.isClosed())
			return;
		byte[] data = new byte[HEADER_LENGTH + DMX_LENGTH];
		// ID "Art-Net" and a zero byte
		byte[] id = "Art-Net".getBytes();
		System.arraycopy(id, 0, data, 0, id.length);
		data[7] = 0;
		// OpCode 0x5000 (OpDmx), low byte first
		data[8] = 0x00;
		data[9] = 0x50;
		// Protocol version 14, high byte first
		data[10] = 0x00;
		data[11] = 0x0e;
		// Sequence 1..255, skipping 0
		sequence = sequence % 255 + 1;
		data[12] = (byte) sequence;
		// Physical input port
		data[13] = 0;
		data[14] = (byte) subUni;
		// Net
		data[15] = 0;
		// Data length 512, high byte first
		data[16] = (byte) (DMX_LENGTH >> 8);
		data[17] = (byte) (DMX_LENGTH & 0xff);
		System.arraycopy(values, 0, data, HEADER_LENGTH, Math.min(values.length, DMX_LENGTH));
		try {
			socket.send(new DatagramPacket(data, data.length, address, ARTNET_PORT));
		} catch (IOException e) {
			if (!errorShown) {
				errorShown = true;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closes the socket. Safe to call more than once.
	 */
	public synchronized void destroy() {
		if (socket != null)
			socket.close();
		socket = null;
	}
}
