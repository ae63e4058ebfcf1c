/*
 * Wraps one BluetoothDevice as a Titanium proxy and drives its GATT link. connectPeripheral closes
 * any earlier client and opens a new one with a freshly built callback, which reports connection
 * changes to the given listener and turns discovery, read, write and change results into events
 * fired on this proxy. Reads, writes, discovery and notification setup all go through
 * bluetoothGatt, so they need connectPeripheral first; discovery fills the services list that
 * getServices returns. disconnect keeps the client for reuse by close, while close releases it.
 */
package com.ixsavel.ble.peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.ixsavel.ble.gatt.ComMtgBleCharacteristicProxy;
import com.ixsavel.ble.gatt.ComMtgBleDescriptorProxy;
import com.ixsavel.ble.gatt.ComMtgBleServiceProxy;
import com.ixsavel.ble.listener.OnPeripheralConnectionStateChangedListener;

import java.util.ArrayList;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiBlob;

public class ComMtgBlePeripheralProxy extends KrollProxy {

	private static final String TAG = "ComMtgBleModule_ComMtgBlePeripheralProxy";
	/**
	 * Event names passed to firePeripheralEvent; scripts listen on this proxy for these strings.
	 */
	private static final String DID_DISCOVER_SERVICES = "didDiscoverServices";
	private static final String READ_CHARACTERISTIC = "readCharacteristic";
	private static final String WRITE_CHARACTERISTIC = "writeCharacteristic";
	private static final String DID_CHANGE_CHARACTERISTIC = "didChangeCharacteristic";

	private BluetoothDevice bluetoothDevice;
	private BluetoothGatt bluetoothGatt;
	/**
	 * Used by isConnected to ask the system for connected GATT devices.
	 */
	BluetoothManager bluetoothManager;
	/**
	 * Replaced on each connect and cleared by close.
	 */
	private BluetoothGattCallback bluetoothGattCallback;
	/**
	 * Null until the first onServicesDiscovered, then replaced on each discovery.
	 */
	private List<ComMtgBleServiceProxy> services;

	/**
	 * No connection is made here; connectPeripheral opens one.
	 */
	public ComMtgBlePeripheralProxy(BluetoothDevice bluetoothDevice, BluetoothManager bluetoothManager) {
		this.bluetoothDevice = bluetoothDevice;
		this.bluetoothManager = bluetoothManager;
	}

	public String getName() {
		String name = null;
		if (bluetoothDevice != null) {
			name = bluetoothDevice.getName();
		}
		return name;
	}

	public String getAddress() {
		String address = null;
		if (bluetoothDevice != null) {
			address = bluetoothDevice.getAddress();
		}
		return address;
	}

	/**
	 * Returns null, not an empty array, before services have been discovered.
	 */
	public Object[] getServices() {
		Object[] theServices = null;
		if (services != null) {
			theServices = services.toArray();
		}
		return theServices;
	}

	public void connectPeripheral(Context context, boolean doNotify, boolean disconnectNotif,
			OnPeripheralConnectionStateChangedListener peripheralConnectionStateChangedListener) {
		Log.d(TAG, "connectPeripheral gatt -->" + bluetoothGatt);
		close();
		// From API 23, connectGatt takes a transport; TRANSPORT_LE forces a Low Energy link.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// autoConnect is false, so this is a single direct attempt. Each call closes the previous
			// gatt, then replaces bluetoothGatt and bluetoothGattCallback.
			bluetoothGatt = bluetoothDevice.connectGatt(context, false,
					buildBluetoothCallback(context, doNotify, disconnectNotif, peripheralConnectionStateChangedListener),
					BluetoothDevice.TRANSPORT_LE);
		} else {
			// Before API 23 there is no transport argument, so the system's default transport is
			// used.
			bluetoothGatt = bluetoothDevice.connectGatt(context, false,
					buildBluetoothCallback(context, doNotify, disconnectNotif, peripheralConnectionStateChangedListener));
		}

	}

	/**
	 * bluetoothGatt is kept so close() can still release it. The device is kept too, so that the
	 * peripheral can be connected again.
	 */
	public void disconnect() {
		Log.d(TAG, "disconnect bluetoothGatt -->" + bluetoothGatt);
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
		}
	}

	public void close() {
		Log.d(TAG, "close bluetoothGatt -->" + bluetoothGatt);
		Log.d(TAG, "close bluetoothGattCallback -->" + bluetoothGattCallback);
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
			// Nulling the field makes a second close, or close on a never-connected proxy, do
			// nothing; reads, writes and discovery then need a new connectPeripheral.
			bluetoothGatt = null;
			bluetoothGattCallback = null;
		}
	}

	/**
	 * Needs an open client; the result arrives later in onServicesDiscovered, which replaces
	 * services and fires didDiscoverServices.
	 */
	public void discoverServices() {
		Log.d(TAG, "discoverServices bluetoothGatt -->" + bluetoothGatt);
		Log.d(TAG, "discoverServices device -->" + bluetoothGatt.getDevice());
		bluetoothGatt.discoverServices();
	}

	/**
	 * writeType is, for example, WRITE_TYPE_DEFAULT (2) or
	 * WRITE_TYPE_NO_RESPONSE (1). Android runs one GATT request at a time, so wait for the
	 * writeCharacteristic event before sending the next one.
	 */
	public void writeValueForCharacteristicWithType(TiBlob tiBlob, ComMtgBleCharacteristicProxy characteristic,
			int writeType) {
		BluetoothGattCharacteristic gattCharacteristic = characteristic.getCharacteristic();
		// The wrapped characteristic is the same object held by the proxy, so after this call its
		// getValue reports the bytes being written.
		gattCharacteristic.setWriteType(writeType);
		gattCharacteristic.setValue(tiBlob.getBytes());
		// Scripts learn the outcome through the writeCharacteristic event fired from
		// onCharacteristicWrite.
		bluetoothGatt.writeCharacteristic(gattCharacteristic);
	}

	public void readValueForCharacteristic(ComMtgBleCharacteristicProxy proxy) {
		Log.d(TAG, "readValueForCharacteristic");
		BluetoothGattCharacteristic characteristic = proxy.getCharacteristic();
		// The value arrives in onCharacteristicRead, which fires readCharacteristic with a new
		// proxy over the updated characteristic.
		bluetoothGatt.readCharacteristic(characteristic);
	}

	public boolean isConnected() {
		Log.d(TAG, "isConnected");
		boolean isConnected = false;

		// After close, bluetoothGatt is null, so this returns false without querying the system.
		if (bluetoothManager != null && bluetoothGatt != null && bluetoothDevice != null) {
			// Devices are matched to this one by comparing address strings.
			List<BluetoothDevice> listDevices = bluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
			// The result reflects the connection state of the last matching device in the list
			for (BluetoothDevice iterDevice : listDevices) {
				Log.d(TAG, "getConnectedDevices device --> " + iterDevice.toString());
				if (this.bluetoothDevice.getAddress().equals(iterDevice.getAddress())) {
					int connectionState = this.bluetoothManager.getConnectionState(iterDevice, BluetoothGatt.GATT);
					if (connectionState == BluetoothGatt.STATE_CONNECTED) {
						isConnected = true;
					} else {
						isConnected = false;
					}
				}
			}
		}
		Log.d(TAG, "isConnected result -->" + isConnected);
		return isConnected;
	}

	/**
	 * Runs in two steps: local registration, so that onCharacteristicChanged is delivered, then a
	 * descriptor write to the peripheral. Enabling writes the indication value, or the notification
	 * value for a characteristic that can't indicate; disabling writes the value that clears both
	 * notification and indication. The descriptor is written even if
	 * registration failed. The return value reflects registration only; the write outcome is only
	 * logged in onDescriptorWrite. descriptorProxy must not be null.
	 */
	public Boolean setCharacteristicNotification(ComMtgBleCharacteristicProxy characteristicProxy,
			ComMtgBleDescriptorProxy descriptorProxy, Boolean enable) {
		Log.d(TAG, "setCharacteristicNotification");
		BluetoothGattCharacteristic gattCharacteristic = characteristicProxy.getCharacteristic();
		// Stays false, and no descriptor is written, when there is no open client.
		Boolean success = false;

		if (bluetoothGatt != null) {
			success = bluetoothGatt.setCharacteristicNotification(gattCharacteristic, enable);

			if (!success) {
				Log.e(TAG, "setCharacteristicNotification failed");
			}
			BluetoothGattDescriptor descriptor = descriptorProxy.getDescriptor();
			if (descriptor != null) {
				// For example, a characteristic whose properties include both NOTIFY and INDICATE
				// gets the indication value when enabled, while one with NOTIFY alone gets the
				// notification value.
				descriptor.setValue(
						enable ? ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
								? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
								: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				bluetoothGatt.writeDescriptor(descriptor);
			}
		}
		return success;
	}

	/**
	 * One proxy per service, in the order the gatt lists them; an empty list gives an empty list.
	 */
	private List<ComMtgBleServiceProxy> mapServices(List<BluetoothGattService> gattServices) {
		List<ComMtgBleServiceProxy> proxies = new ArrayList<ComMtgBleServiceProxy>();
		for (BluetoothGattService service : gattServices) {
			Log.d("mapServices", "service" + service);
			proxies.add(new ComMtgBleServiceProxy(service));
		}
		return proxies;
	}

	/**
	 * Every caller in this class passes null for the service, and didDiscoverServices also passes
	 * null for the characteristic, so scripts read services through getServices.
	 */
	private void firePeripheralEvent(String eventName, ComMtgBlePeripheralProxy peripheralProxy,
			ComMtgBleServiceProxy serviceProxy, ComMtgBleCharacteristicProxy characteristicProxy) {
		KrollDict map = new KrollDict();
		map.put("peripheral", peripheralProxy);
		map.put("service", serviceProxy);
		map.put("characteristic", characteristicProxy);
		// Fired on this proxy, so only listeners registered on this peripheral receive it.
		fireEvent(eventName, map);
	}

	private BluetoothGattCallback buildBluetoothCallback(final Context context, final boolean doNotify,
			final boolean disconnectNotif,
			final OnPeripheralConnectionStateChangedListener peripheralConnectionStateChangedListener) {
		// Stored in the field as well as returned; each connect builds a new callback that
		// captures that call's flags and listener.
		bluetoothGattCallback = new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				super.onConnectionStateChange(gatt, status, newState);
				Log.d(TAG, "onConnectionStateChange bluetoothGatt-->" + gatt);
				Log.d(TAG, "onConnectionStateChange status -->" + status);
				Log.d(TAG, "onConnectionStateChange newState -->" + newState);

				// Any non-success status reports an error whatever newState is, and with no flag
				// checked, so the listener must not be null.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						// doNotify gates only the connected report and disconnectNotif only the
						// disconnected one; other states are ignored.
						if (doNotify) {
							peripheralConnectionStateChangedListener.onPeripheralConnectionStateConnected(ComMtgBlePeripheralProxy.this);
						}
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						if (disconnectNotif) {
							peripheralConnectionStateChangedListener.onPeripheralConnectionStateDisconnected(ComMtgBlePeripheralProxy.this);
						}
					}
				} else {
					peripheralConnectionStateChangedListener.onPeripheralConnectionStateError(ComMtgBlePeripheralProxy.this);
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				super.onServicesDiscovered(gatt, status);
				Log.d(TAG, "onServicesDiscovered gatt -->" + gatt);
				Log.d(TAG, "onServicesDiscovered status -->" + status);
				// status is only logged, so services is replaced by whatever the gatt lists, even
				// after a failed discovery.
				services = mapServices(gatt.getServices());
				firePeripheralEvent(DID_DISCOVER_SERVICES, ComMtgBlePeripheralProxy.this, null, null);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
					int status) {
				Log.d(TAG, "onCharacteristicRead");
				// The status is not passed on; scripts read the value from the characteristic
				// proxy.
				firePeripheralEvent(READ_CHARACTERISTIC, ComMtgBlePeripheralProxy.this, null,
						new ComMtgBleCharacteristicProxy(characteristic));
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				Log.d(TAG, "onCharacteristicChanged");
				// Arrives for notifications or indications once setCharacteristicNotification has
				// registered the characteristic.
				firePeripheralEvent(DID_CHANGE_CHARACTERISTIC, ComMtgBlePeripheralProxy.this, null,
						new ComMtgBleCharacteristicProxy(characteristic));
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
					int status) {
				Log.d(TAG, "onCharacteristicWrite: " + status);
				// Fires for both success and failure; the status appears only in the log.
				firePeripheralEvent(WRITE_CHARACTERISTIC, ComMtgBlePeripheralProxy.this, null,
						new ComMtgBleCharacteristicProxy(characteristic));
			}

			@Override
			public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				Log.d(TAG, "onDescriptorRead: " + status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				// Ends the second step of setCharacteristicNotification; no event reaches scripts.
				Log.d(TAG, "onDescriptorWrite: " + status);
			}
		};
		return bluetoothGattCallback;
	}

}
