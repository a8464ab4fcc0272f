/*
 * One shared port per process, made lazily under the class lock. A disconnect without an earlier
 * connect records nothing.
 */
package com.zaldedor.cas.print;

import android.bluetooth.BluetoothDevice;

import com.sewoo.jpos.printer.ESCPOSPrinter;

import java.io.IOException;

/**
 * Stand-in for the Bluetooth port of the LK-P21 printer SDK (not served). It opens no socket:
 * connect and disconnect are written to ESCPOSPrinter.SENT ahead of and after the commands, so a
 * run or test can read back which printer got them.
 */
public class LKP21BluetoothPort {

	private static LKP21BluetoothPort instance = null;

	private BluetoothDevice device = null;

	public static synchronized LKP21BluetoothPort getInstance() {
		if (instance == null)
			instance = new LKP21BluetoothPort();
		return instance;
	}

	private LKP21BluetoothPort() {
	}

	public void connect(BluetoothDevice device) throws IOException {
		if (device == null) {
			throw new IOException("No device to connect to");
		}
		this.device = device;
		ESCPOSPrinter.SENT.add("connect(" + device.getAddress() + ")");
	}

	public void disconnect() throws IOException, InterruptedException {
		if (device != null) {
			ESCPOSPrinter.SENT.add("disconnect(" + device.getAddress() + ")");
		}
		device = null;
	}
}
