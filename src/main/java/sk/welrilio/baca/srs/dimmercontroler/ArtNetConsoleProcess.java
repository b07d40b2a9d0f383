package sk.welrilio.baca.srs.dimmercontroler;

import GUI_components.ConsoleChannel;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Worker thread of the ArtNet console. About every 25 ms it moves each fading channel one step
 * towards its scene value and then sends all slider values through ArtNetConsole, so sliders
 * moved by hand are sent too. The sliders and the fade state are only touched on the Swing
 * thread.
 */
public class ArtNetConsoleProcess {

	private static final int TICK_MS = 25;
	private static final int DMX_LENGTH = 512;
	// Number of ticks a fade takes at speed 0 (200 * 25 ms = 5 s)
	private static final int SLOWEST_TICKS = 200;

	private ArtNetConsole artCon;
	private ConsoleChannel[] channels;
	private Thread thread;
	// 0..100, as the speed slider gives it (its default is 50)
	private volatile int speed = 50;

	// Fade state of each channel, used on the Swing thread only
	private boolean[] fading;
	private double[] position;
	private int[] target;
	private double[] distance;

	public ArtNetConsoleProcess(ArtNetConsole artCon, ConsoleChannel[] channels) {
		this.artCon = artCon;
		this.channels = channels;
		fading = new boolean[channels.length];
		position = new double[channels.length];
		target = new int[channels.length];
		distance = new double[channels.length];
	}

	/**
	 * Starts the worker thread, or a new one after destroy(). Does nothing while it runs.
	 */
	public synchronized void init() throws IOException {
		if (thread != null && thread.isAlive())
			return;
		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				work();
			}
		}, "ArtNetConsoleProcess");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Stops the worker thread and waits briefly for it to end.
	 */
	public synchronized void destroy() {
		if (thread == null)
			return;
		thread.interrupt();
		try {
			thread.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		thread = null;
	}

	/**
	 * Speed of later fade steps: 100 reaches the target on the next tick, 0 takes about 5 s.
	 */
	public void setSpeed(int speed) {
		this.speed = Math.max(0, Math.min(100, speed));
	}

	/**
	 * Starts fading every channel whose scene box is ticked from its current value to the
	 * matching value of data (read as unsigned). Other channels are left alone. Call on the
	 * Swing thread.
	 */
	public void setTargetData(byte[] data) {
		int n = Math.min(channels.length, data.length);
		for (int i = 0; i < n; i++) {
			if (channels[i].isScnEnabled()) {
				int now = channels[i].getValue();
				target[i] = data[i] & 0xff;
				position[i] = now;
				distance[i] = Math.abs(target[i] - now);
				fading[i] = distance[i] > 0;
			}
		}
	}

	/**
	 * Ticks until interrupted.
	 */
	private void work() {
		final byte[] values = new byte[DMX_LENGTH];
		Runnable step = new Runnable() {

			@Override
			public void run() {
				stepFades();
				for (int i = 0; i < values.length; i++) {
					values[i] = i < channels.length ? (byte) channels[i].getValue() : 0;
				}
			}
		};
		while (!Thread.currentThread().isInterrupted()) {
			try {
				SwingUtilities.invokeAndWait(step);
				artCon.sendDmx(values);
				Thread.sleep(TICK_MS);
			} catch (InterruptedException e) {
				return;
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Moves every fading channel one step. A fade at a given speed takes the same time whatever
	 * its distance, and its last step lands exactly on the target. Runs on the Swing thread.
	 */
	private void stepFades() {
		// Speed 100 gives 1 tick, speed 0 gives SLOWEST_TICKS
		int ticks = 1 + (100 - speed) * (SLOWEST_TICKS - 1) / 100;
		for (int i = 0; i < channels.length; i++) {
			if (!fading[i])
				continue;
			double stepSize = distance[i] / ticks;
			double left = target[i] - position[i];
			if (Math.abs(left) <= stepSize) {
				position[i] = target[i];
				fading[i] = false;
			} else {
				position[i] += Math.signum(left) * stepSize;
			}
			channels[i].setValue((int) Math.round(position[i]));
		}
	}
}
