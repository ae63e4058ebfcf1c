/*
 * Walks a full session end to end in one Robolectric test, printing each fired event instead of
 * asserting. The module retrieves and connects a named device, and the shadow GATT reports the
 * connection and serves a service with one notifying characteristic. The example then discovers,
 * reads, writes, enables notifications and receives a change. After that it checks connection
 * status, disconnects and closes, forces a failed connection to a second address, and turns the
 * adapter off to trigger a state event. Each step needs the earlier ones; discovery, for instance,
 * needs the GATT that connectPeripheral created.
 */
package com.ixsavel.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.ixsavel.ble.gatt.ComMtgBleCharacteristicProxy;
import com.ixsavel.ble.gatt.ComMtgBleDescriptorProxy;
import com.ixsavel.ble.gatt.ComMtgBleServiceProxy;
import com.ixsavel.ble.peripheral.ComMtgBlePeripheralProxy;

import java.util.Map;
import java.util.UUID;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBlob;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The example: plays the Titanium host and an app's JavaScript, while Robolectric's Bluetooth
 * shadows play the radio and a heart rate monitor. Run it with `mvn -q test -Dtest=ComMtgBleExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class ComMtgBleExample {
	static final String ADDRESS = "00:11:22:AA:BB:CC";

	@Test
	public void run() {
		TiApplication application = TiApplication.getInstance();
		BluetoothManager manager = application.getSystemService(BluetoothManager.class);
		BluetoothAdapter adapter = manager.getAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		// Setting the name on the shadow device before retrieval lets the proxy report it through
		// getName.
		shadowOf(device).setName("Heart Rate Monitor");

		ComMtgBleModule module = new ComMtgBleModule();
		// Listeners are attached before any call so no event is missed.
		listen(module, "didConnectPeripheral", "didDisconnectPeripheral", "didFailToConnectPeripheral", "didUpdateState");
		ComMtgBlePeripheralProxy peripheral = module.retrievePeripheral(ADDRESS);
		System.out.println("retrievePeripheral: " + peripheral.getName() + " at " + peripheral.getAddress());
		listen(peripheral, "didDiscoverServices", "readCharacteristic", "writeCharacteristic", "didChangeCharacteristic");

		KrollDict options = new KrollDict();
		options.put("notifyOnConnection", true);
		options.put("notifyOnDisconnection", true);
		module.connectPeripheral(peripheral, options);
		// connectPeripheral leaves a BluetoothGatt on the shadow device; index 0 works because
		// this is the first connection made to this device in the test.
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		ShadowBluetoothGatt radio = shadowOf(gatt);
		// Drives the callback as if the link came up; with notifyOnConnection true this prints
		// didConnectPeripheral.
		radio.notifyConnection(ADDRESS);

		BluetoothGattService service = new BluetoothGattService(
				UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(
				UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
						| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		measurement.addDescriptor(new BluetoothGattDescriptor(
				UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
		// This starting value is what the read below reports, as the hex string "0648".
		measurement.setValue(new byte[] {0x06, 0x48});
		service.addCharacteristic(measurement);
		// The service is registered with the shadow before discoverServices so that discovery
		// finds it.
		radio.addDiscoverableService(service);
		peripheral.discoverServices();

		// Index 0 at each level is the single service, characteristic and descriptor built above.
		ComMtgBleServiceProxy serviceProxy = (ComMtgBleServiceProxy) peripheral.getServices()[0];
		ComMtgBleCharacteristicProxy characteristic = (ComMtgBleCharacteristicProxy) serviceProxy.getCharacteristics()[0];
		ComMtgBleDescriptorProxy descriptor = (ComMtgBleDescriptorProxy) characteristic.getDescriptors()[0];
		System.out.println("services: " + serviceProxy.getUuid() + ", characteristic " + characteristic.getUuid()
				+ ", descriptor " + descriptor.getUuid());

		peripheral.readValueForCharacteristic(characteristic);
		peripheral.writeValueForCharacteristicWithType(TiBlob.blobFromData(new byte[] {0x01}), characteristic,
				BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		// getLatestWrittenBytes is the last payload the shadow GATT received, here the single byte
		// 0x01, printed as "01".
		System.out.println("written: " + ComMtgBleUtils.bytesToHex(radio.getLatestWrittenBytes()));

		// Without this the shadow refuses the registration and setCharacteristicNotification
		// returns false, as the module test checks.
		radio.allowCharacteristicNotification(measurement);
		System.out.println("setCharacteristicNotification: "
				+ peripheral.setCharacteristicNotification(characteristic, descriptor, true) + ", descriptor "
				+ ComMtgBleUtils.bytesToHex(descriptor.getValue().getBytes()));
		measurement.setValue(new byte[] {0x06, 0x4C});
		// Calls the GATT callback directly, as the radio would on a notification, so
		// didChangeCharacteristic prints the new value 064C.
		radio.getGattCallback().onCharacteristicChanged(gatt, measurement);

		// isConnected follows the manager's list of connected GATT devices, not the connection
		// callback, so the device is added there first.
		shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
		System.out.println("isConnected: " + peripheral.isConnected());
		// With notifyOnDisconnection true, this notification prints didDisconnectPeripheral before
		// the proxy disconnects and closes.
		radio.notifyDisconnection(ADDRESS);
		peripheral.disconnect();
		peripheral.close();

		ComMtgBlePeripheralProxy other = module.retrievePeripheral("00:11:22:AA:BB:DD");
		// Empty options leave both notify flags false.
		module.connectPeripheral(other, new KrollDict());
		// Status 133 is not the success status 0, so this change fires didFailToConnectPeripheral
		// whatever the flags.
		shadowOf(adapter.getRemoteDevice("00:11:22:AA:BB:DD")).simulateGattConnectionChange(133,
				BluetoothProfile.STATE_DISCONNECTED);

		adapter.disable();
		// The broadcast is queued on the main looper, and idle() runs it, so the receiver fires
		// didUpdateState with the adapter's state, now off.
		application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Prints each event with its data, as an app's listener would. */
	private static void listen(org.appcelerator.kroll.KrollProxy proxy, String... eventNames) {
		for (String name : eventNames) {
			proxy.addEventListener(name, data -> {
				StringBuilder line = new StringBuilder("event " + name + ":");
				for (Map.Entry<String, Object> entry : ((KrollDict) data).entrySet()) {
					Object value = entry.getValue();
					// Peripherals print as their address and characteristics as "uuid = value", so
					// the output shows readable values instead of object identities.
					if (value instanceof ComMtgBlePeripheralProxy) {
						value = ((ComMtgBlePeripheralProxy) value).getAddress();
					} else if (value instanceof ComMtgBleCharacteristicProxy) {
						value = ((ComMtgBleCharacteristicProxy) value).getUuid() + " = "
								+ ((ComMtgBleCharacteristicProxy) value).getValue();
					}
					line.append(' ').append(entry.getKey()).append('=').append(value);
				}
				System.out.println(line);
			});
		}
	}
}
