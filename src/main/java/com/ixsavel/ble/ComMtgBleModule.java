/*
 * Exposes Bluetooth LE to the Titanium host. The constructor takes the system BluetoothManager and
 * its adapter and registers a BluetoothStateReceiver. retrievePeripheral wraps a device by
 * address, and connectPeripheral starts a connection with the module itself as the callback. The
 * peripheral proxy reports back through the three connection listener methods, which fire
 * didConnectPeripheral, didDisconnectPeripheral or didFailToConnectPeripheral carrying the proxy.
 * State broadcasts fire didUpdateState carrying the adapter's current state.
 */
package com.ixsavel.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;

import com.ixsavel.ble.listener.OnBluetoothStateChangedListener;
import com.ixsavel.ble.listener.OnPeripheralConnectionStateChangedListener;
import com.ixsavel.ble.peripheral.ComMtgBlePeripheralProxy;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

/**
 * The module that the Titanium host loads: it retrieves and connects peripherals, and fires the
 * connection and Bluetooth state events.
 */
public class ComMtgBleModule extends KrollModule
		implements OnPeripheralConnectionStateChangedListener, OnBluetoothStateChangedListener {

	private static final String DID_CONNECT_PERIPHERAL = "didConnectPeripheral";
	private static final String DID_DISCONNECT_PERIPHERAL = "didDisconnectPeripheral";
	private static final String DID_FAIL_TO_CONNECT_PERIPHERAL = "didFailToConnectPeripheral";
	private static final String DID_UPDATE_STATE = "didUpdateState";

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;

	public ComMtgBleModule() {
		// TiApplication.getInstance returns the instance stored in onCreate, so the module can
		// only be built after the application's onCreate has run.
		TiApplication application = TiApplication.getInstance();
		bluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		// Registering in the constructor means state events start arriving as soon as the module
		// exists, before any peripheral is retrieved.
		application.registerReceiver(new BluetoothStateReceiver(this),
				new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	/**
	 * Builds a new proxy on each call, so two calls with one address give two distinct proxies;
	 * getRemoteDevice throws IllegalArgumentException for a string that is not a valid hardware
	 * address.
	 */
	public ComMtgBlePeripheralProxy retrievePeripheral(String address) {
		return new ComMtgBlePeripheralProxy(bluetoothAdapter.getRemoteDevice(address), bluetoothManager);
	}

	/**
	 * Missing or non-Boolean flags fall back to false through optBoolean; the tests show a failed
	 * connection still fires didFailToConnectPeripheral even with both flags off.
	 */
	public void connectPeripheral(ComMtgBlePeripheralProxy peripheral, KrollDict options) {
		peripheral.connectPeripheral(TiApplication.getInstance(), options.optBoolean("notifyOnConnection", false),
				options.optBoolean("notifyOnDisconnection", false), this);
	}

	@Override
	public void onPeripheralConnectionStateConnected(ComMtgBlePeripheralProxy peripheralProxy) {
		firePeripheralEvent(DID_CONNECT_PERIPHERAL, peripheralProxy);
	}

	@Override
	public void onPeripheralConnectionStateDisconnected(ComMtgBlePeripheralProxy peripheralProxy) {
		firePeripheralEvent(DID_DISCONNECT_PERIPHERAL, peripheralProxy);
	}

	@Override
	public void onPeripheralConnectionStateError(ComMtgBlePeripheralProxy peripheralProxy) {
		firePeripheralEvent(DID_FAIL_TO_CONNECT_PERIPHERAL, peripheralProxy);
	}

	@Override
	public void OnBluetoothStateChanged() {
		KrollDict map = new KrollDict();
		// getState returns an int such as BluetoothAdapter.STATE_OFF, read when the event fires
		// rather than taken from the broadcast's extras.
		map.put("state", bluetoothAdapter.getState());
		fireEvent(DID_UPDATE_STATE, map);
	}

	/**
	 * Shared by the three connection callbacks, so each event's data is one "peripheral" entry
	 * holding the proxy itself, which listeners can compare by identity.
	 */
	private void firePeripheralEvent(String eventName, ComMtgBlePeripheralProxy peripheralProxy) {
		KrollDict map = new KrollDict();
		map.put("peripheral", peripheralProxy);
		fireEvent(eventName, map);
	}
}
