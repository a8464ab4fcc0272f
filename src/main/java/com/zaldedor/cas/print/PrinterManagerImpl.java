/*
 * Sends print jobs and card-swipe reads to a Bluetooth printer, trying the last printer that
 * worked before searching the paired devices. Both print and swip first require an enabled
 * Bluetooth adapter, reload the saved MAC address from shared preferences, and pick a driver for
 * it if none is cached yet. If that fails, an auto search walks the bonded devices, picks a driver
 * that accepts each address and tries it until one succeeds. On success the search records the
 * address in mMacAddres, and the public method then persists it. The mPrinterDriver and mMacAddres
 * fields carry state between calls.
 */
package com.zaldedor.cas.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.print.format.PrintFormatter;
import com.zaldedor.cas.print.p25driver.BlueBambooP25PrinterDriver;

import java.util.Set;

class PrinterManagerImpl implements IPrinter {

	/**
	 * Driver for the current printer. It is chosen only when null at the start of print or swip,
	 * or reassigned during an auto search, so it is reused across calls and keeps the last driver
	 * tried even when a search fails.
	 */
	private PrinterDriver mPrinterDriver = null;
	/**
	 * Address of the printer that last worked. It is reloaded from preferences at the start of
	 * print and swip and written back only after a successful auto search.
	 */
	private String mMacAddres = null;
	
	/**
	 * Writes the address under the key last_printer_mac with a synchronous commit; a null address
	 * writes nothing, so any previously saved value stays.
	 */
	private void saveMacAddress() {
		if (mMacAddres == null) {
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CASConf.getAppContext());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("last_printer_mac", mMacAddres);
		edit.commit();
	}

	private void loadMacAddress() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CASConf.getAppContext());
		// Passing the current field as the default leaves it unchanged when nothing has been saved
		// yet.
		mMacAddres = prefs.getString("last_printer_mac", mMacAddres);
	}
	@Override
	public void print(PrintFormatter content) throws TechnicalException {
		if (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			throw new TechnicalException(PrinterManager.ERROR_BLUETOOH_IS_DISABLED);
		}
		
		loadMacAddress();
		if (mMacAddres != null) {
			try {
				// When several checks accept the address, the last one wins: Star overrides
				// AB320M, which overrides P25, which overrides LKP21B.
				if (mPrinterDriver == null) {
					if (LKP21BPrinterDriver.isDeviceCanBeSupported(mMacAddres)) {
						mPrinterDriver = new LKP21BPrinterDriver();
					}
					if (BlueBambooP25PrinterDriver.isDeviceCanBeSupported(mMacAddres)) {
						mPrinterDriver = new BlueBambooP25PrinterDriver();
					}
					if (AB320MPrinterDriver.isDeviceCanBeSupported(mMacAddres)) {
						mPrinterDriver = new AB320MPrinterDriver();
					}
					if (StarMicronicsPrinterDriver.isDeviceCanBeSupported(mMacAddres)) {
						mPrinterDriver = new StarMicronicsPrinterDriver();
					}
				}
				
				if (mPrinterDriver != null) {
					mPrinterDriver.print(mMacAddres, content);
					return;
				}
			} catch (TechnicalException e) {
				// A failure on the saved printer is only logged, and control falls through to the
				// search over paired devices.
				SLog.i(e);
			}
		}
		
		// Reached when no address is saved, no driver accepts it or printing to it failed; if the
		// search throws, saveMacAddress is skipped and the stored address is left as it was.
		autoFindPrinterAndPrint(content);
		saveMacAddress();
	}
	
	private void autoFindPrinterAndPrint(PrintFormatter content)
			throws TechnicalException {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            throw new TechnicalException("There is no BluetoothAdapter [mBluetoothAdapter==null]");
        }
        if (!mBluetoothAdapter.isEnabled()) {
        	throw new TechnicalException("Bluetooth is disabled.");
        }
        
        // Devices are scanned once per driver type in a fixed order, so every LKP21B-compatible
        // device is tried before any P25 one, and so on; a device accepted by several drivers is
        // tried once with each of them.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		for (BluetoothDevice device : pairedDevices) {
			SLog.i("Checking device: + " +device.getAddress());
			if (LKP21BPrinterDriver.isDeviceCanBeSupported(device.getAddress())) {
				mPrinterDriver = new LKP21BPrinterDriver();
				if (tryToPrint(device.getAddress(), content)) {
					return;
				}
			}
		}

		for (BluetoothDevice device : pairedDevices) {
			SLog.i("Checking device: + " +device.getAddress());
			if (BlueBambooP25PrinterDriver.isDeviceCanBeSupported(device.getAddress())) {
				mPrinterDriver = new BlueBambooP25PrinterDriver();
				if (tryToPrint(device.getAddress(), content)) {
					return;
				}
			}
		}
		
		for (BluetoothDevice device : pairedDevices) {
			SLog.i("Checking device: + " +device.getAddress());
			if (AB320MPrinterDriver.isDeviceCanBeSupported(device.getAddress())) {
				mPrinterDriver = new AB320MPrinterDriver();
				if (tryToPrint(device.getAddress(), content)) {
					return;
				}
			}
		}
		
		for (BluetoothDevice device : pairedDevices) {
			SLog.i("Checking device: + " +device.getAddress());
			if (StarMicronicsPrinterDriver.isDeviceCanBeSupported(device.getAddress())) {
				mPrinterDriver = new StarMicronicsPrinterDriver();
				if (tryToPrint(device.getAddress(), content)) {
					return;
				}
			}
		}
		
		throw new TechnicalException("Cannot find a printer.");
	}

	/**
	 * Prints with whatever driver is currently in mPrinterDriver. On success it records the
	 * address so print can save it; on failure it returns false so the caller moves on to the next
	 * device.
	 */
	private boolean tryToPrint(String macAddr, PrintFormatter content) {
		try {
			SLog.i("Trying to print: "+macAddr + " driver: " + mPrinterDriver);
			mPrinterDriver.print(macAddr, content);
		} catch (TechnicalException e) {
			// An unreachable device is logged at info level; any other error is logged as an
			// error.
			if ("Host is down".equalsIgnoreCase(e.getMessage())) {
				SLog.i("Bluetooth Device: " + macAddr + " is down.");
			} else {
				SLog.e("Bluetooth address: " + macAddr, e);
			}
			return false;
		}
		mMacAddres = macAddr;
		return true;
	}
	
	@Override
	public String swip(int timeout, PrinterManager.OnSwipeChanged callback) throws TechnicalException {
		String ret = null;
		
		if (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			throw new TechnicalException(PrinterManager.ERROR_BLUETOOH_IS_DISABLED);
		}
		
		loadMacAddress();
		if (mMacAddres != null) {
			// Unlike print, this selection never considers LKP21B; the last matching check still
			// wins.
			if (mPrinterDriver == null) {
				if (BlueBambooP25PrinterDriver.isDeviceCanBeSupported(mMacAddres)) {
					mPrinterDriver = new BlueBambooP25PrinterDriver();
				}
				if (AB320MPrinterDriver.isDeviceCanBeSupported(mMacAddres)) {
					mPrinterDriver = new AB320MPrinterDriver();
				}
				if (StarMicronicsPrinterDriver.isDeviceCanBeSupported(mMacAddres)) {
					mPrinterDriver = new StarMicronicsPrinterDriver();
				}
			}
			
			if (mPrinterDriver != null) {
				try {
					ret = mPrinterDriver.swip(mMacAddres, timeout, callback);
					if (callback != null) {
						callback.onSwiped(ret);
					}
					return ret;
				} catch (TechnicalException e) {
					// A failure on the saved device is logged and the code falls through to the
					// paired-device search.
					SLog.e(e);
				}
			}
		}
		
		// On search failure the callback gets onFailed before the exception is rethrown; on
		// success the found address is saved and onSwiped receives the result.
		try {
			ret = autoFindAndSwipe(timeout, callback);
		} catch (TechnicalException e) {
			if (callback != null) {
				callback.onFailed();
			}
			throw e;
		}
		saveMacAddress();
		if (callback != null) {
			callback.onSwiped(ret);
		}
		
		return ret;
	}
	
	private String autoFindAndSwipe(int timeout, PrinterManager.OnSwipeChanged callback) throws TechnicalException {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            throw new TechnicalException("There is no BluetoothAdapter [mBluetoothAdapter==null]");
        }
        if (!mBluetoothAdapter.isEnabled()) {
        	throw new TechnicalException("Bluetooth is disabled.");
        }
        
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		// A single pass: each device gets only the first driver that accepts it, checked in the
		// order P25, Star, AB320M, and devices no driver accepts are skipped.
		for (BluetoothDevice device : pairedDevices) {
			if (BlueBambooP25PrinterDriver.isDeviceCanBeSupported(device.getAddress())) {
				mPrinterDriver = new BlueBambooP25PrinterDriver();
			} else 	if (StarMicronicsPrinterDriver.isDeviceCanBeSupported(device.getAddress())) {
				mPrinterDriver = new StarMicronicsPrinterDriver();
			} else 	if (AB320MPrinterDriver.isDeviceCanBeSupported(device.getAddress())) {
				mPrinterDriver = new AB320MPrinterDriver();
			} else {
				continue;
			}
			try {
				String ret = mPrinterDriver.swip(device.getAddress(), timeout, callback);
				// The address is recorded only after a successful swipe, so swip persists only a
				// working device.
				mMacAddres = device.getAddress();
				return ret;
			} catch (TechnicalException e) {
				if ("Host is down".equalsIgnoreCase(e.getMessage())) {
					SLog.i("Bluetooth Device: " + device.getAddress() + " is down.");
				} else {
					SLog.e("Bluetooth address: " + device.getAddress(), e);
				}
			}
		}
		
		throw new TechnicalException("Cannot find a printer.");
	}

}
