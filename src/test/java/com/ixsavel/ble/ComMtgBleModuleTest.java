/*
 * Checks the module and peripheral proxies against Robolectric's Bluetooth shadows, recording
 * events instead of printing them. setUp builds a fresh module and peripheral for a named device
 * and subscribes to every event. listen stores the latest data per event name in fired, so each
 * test asserts on which names appear and what they carry. The helpers are layered: discover
 * connects, builds one service with one characteristic and one descriptor, runs discovery and
 * returns the characteristic proxy, keeping the raw characteristic in a field for tests that
 * change its value. Assertions follow each trigger directly, except for the state broadcast, which
 * needs the main looper idled.
 */
package com.ixsavel.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBlob;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class ComMtgBleModuleTest {
	private static final String ADDRESS = "00:11:22:AA:BB:CC";
	private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

	/**
	 * Only the most recent data per event name is kept; a later event of the same name overwrites
	 * it, and a missing key means the event has not fired since the last clear.
	 */
	private final Map<String, KrollDict> fired = new HashMap<>();
	private BluetoothManager manager;
	private BluetoothDevice device;
	private ComMtgBleModule module;
	private ComMtgBlePeripheralProxy peripheral;
	private BluetoothGatt gatt;
	private ShadowBluetoothGatt radio;
	/**
	 * Set by discover; this is the raw characteristic whose value and write type the tests set and
	 * inspect.
	 */
	private BluetoothGattCharacteristic characteristic;

	@Before
	public void setUp() {
		manager = TiApplication.getInstance().getSystemService(BluetoothManager.class);
		device = manager.getAdapter().getRemoteDevice(ADDRESS);
		shadowOf(device).setName("Sensor");
		// Each test gets a new module, and so a newly registered state receiver.
		module = new ComMtgBleModule();
		listen(module, "didConnectPeripheral", "didDisconnectPeripheral", "didFailToConnectPeripheral", "didUpdateState");
		peripheral = module.retrievePeripheral(ADDRESS);
		listen(peripheral, "didDiscoverServices", "readCharacteristic", "writeCharacteristic", "didChangeCharacteristic");
	}

	private void listen(KrollProxy proxy, String... eventNames) {
		for (String name : eventNames) {
			proxy.addEventListener(name, data -> fired.put(name, (KrollDict) data));
		}
	}

	/**
	 * Sets only the given flag, leaving the other one false.
	 */
	private void connect(String flag) {
		KrollDict options = new KrollDict();
		options.put(flag, true);
		module.connectPeripheral(peripheral, options);
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		// The last GATT is taken because a test that closes and reconnects leaves more than one
		// GATT on the shadow device.
		gatt = gatts.get(gatts.size() - 1);
		radio = shadowOf(gatt);
	}

	private ComMtgBleCharacteristicProxy discover() {
		connect("notifyOnConnection");
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		characteristic = new BluetoothGattCharacteristic(UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
						| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		characteristic.addDescriptor(new BluetoothGattDescriptor(
				UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(characteristic);
		// Registered before discoverServices so that discovery returns it.
		radio.addDiscoverableService(service);
		peripheral.discoverServices();
		ComMtgBleServiceProxy serviceProxy = (ComMtgBleServiceProxy) peripheral.getServices()[0];
		return (ComMtgBleCharacteristicProxy) serviceProxy.getCharacteristics()[0];
	}

	private Object firedCharacteristicValue(String eventName) {
		// Throws NullPointerException if the event has not fired, which fails the calling test.
		return ((ComMtgBleCharacteristicProxy) fired.get(eventName).get("characteristic")).getValue();
	}

	@Test
	public void retrievePeripheralGivesTheDevicesNameAndAddress() {
		assertEquals("Sensor", peripheral.getName());
		assertEquals(ADDRESS, peripheral.getAddress());
	}

	@Test
	public void connectionEventsFollowTheirFlags() {
		connect("notifyOnConnection");
		radio.notifyConnection(ADDRESS);
		// assertSame checks that the event carries the very proxy from retrievePeripheral.
		assertSame(peripheral, fired.get("didConnectPeripheral").get("peripheral"));
		radio.notifyDisconnection(ADDRESS);
		// With only notifyOnConnection set, the disconnect notification fires nothing.
		assertFalse(fired.containsKey("didDisconnectPeripheral"));

		fired.clear();
		// Closing before reconnecting makes connect create a second GATT, which it picks as the
		// last one in the list.
		peripheral.close();
		connect("notifyOnDisconnection");
		radio.notifyConnection(ADDRESS);
		assertFalse(fired.containsKey("didConnectPeripheral"));
		radio.notifyDisconnection(ADDRESS);
		assertSame(peripheral, fired.get("didDisconnectPeripheral").get("peripheral"));
	}

	@Test
	public void aFailedConnectionFiresWhateverTheFlags() {
		module.connectPeripheral(peripheral, new KrollDict());
		// Status 133 is not success, so this counts as a failed connection rather than a
		// disconnection.
		shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
		assertSame(peripheral, fired.get("didFailToConnectPeripheral").get("peripheral"));
		assertFalse(fired.containsKey("didDisconnectPeripheral"));
	}

	@Test
	public void discoverServicesMapsServicesCharacteristicsAndDescriptors() {
		// Before discovery the service list is null, not empty.
		assertNull(peripheral.getServices());
		ComMtgBleCharacteristicProxy characteristicProxy = discover();
		assertSame(peripheral, fired.get("didDiscoverServices").get("peripheral"));
		// UUIDs come back upper-cased at every level.
		assertEquals("0000180D-0000-1000-8000-00805F9B34FB", ((ComMtgBleServiceProxy) peripheral.getServices()[0]).getUuid());
		assertEquals("00002A37-0000-1000-8000-00805F9B34FB", characteristicProxy.getUuid());
		assertEquals("00002902-0000-1000-8000-00805F9B34FB",
				((ComMtgBleDescriptorProxy) characteristicProxy.getDescriptors()[0]).getUuid());
	}

	@Test
	public void readFiresTheValueAsUpperCaseHex() {
		ComMtgBleCharacteristicProxy characteristicProxy = discover();
		// A characteristic that has never been read reports null, not an empty string.
		assertNull(characteristicProxy.getValue());
		// 0x0A and 0xFF become "0A" and "FF": each byte maps to two digits, high nibble first, and
		// the sign of 0xFF does not leak into the result.
		characteristic.setValue(new byte[] {0x0A, (byte) 0xFF});
		peripheral.readValueForCharacteristic(characteristicProxy);
		assertEquals("0AFF", firedCharacteristicValue("readCharacteristic"));
	}

	@Test
	public void writeSendsTheBlobWithItsType() {
		ComMtgBleCharacteristicProxy characteristicProxy = discover();
		peripheral.writeValueForCharacteristicWithType(TiBlob.blobFromData(new byte[] {0x01, 0x02}), characteristicProxy,
				BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		assertArrayEquals(new byte[] {0x01, 0x02}, radio.getLatestWrittenBytes());
		// The write type passed in is set on the underlying characteristic.
		assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, characteristic.getWriteType());
		// The writeCharacteristic event reports the written bytes in hex.
		assertEquals("0102", firedCharacteristicValue("writeCharacteristic"));
	}

	@Test
	public void notificationRegistersWritesTheDescriptorAndFiresChanges() {
		ComMtgBleCharacteristicProxy characteristicProxy = discover();
		ComMtgBleDescriptorProxy descriptorProxy = (ComMtgBleDescriptorProxy) characteristicProxy.getDescriptors()[0];
		// The shadow has not yet allowed notification for this characteristic, so registration
		// fails and false comes back.
		assertFalse(peripheral.setCharacteristicNotification(characteristicProxy, descriptorProxy, true));

		radio.allowCharacteristicNotification(characteristic);
		assertTrue(peripheral.setCharacteristicNotification(characteristicProxy, descriptorProxy, true));
		// On success the descriptor write carries the platform's enable value.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, radio.getLatestWrittenBytes());
		characteristic.setValue(new byte[] {0x06, 0x4C});
		// Invoking the stored GATT callback directly plays the part of an incoming notification.
		radio.getGattCallback().onCharacteristicChanged(gatt, characteristic);
		assertEquals("064C", firedCharacteristicValue("didChangeCharacteristic"));

		// Disabling writes the platform's disable value through the same descriptor.
		assertTrue(peripheral.setCharacteristicNotification(characteristicProxy, descriptorProxy, false));
		assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, radio.getLatestWrittenBytes());
	}

	@Test
	public void descriptorValueIsABlobOfItsBytes() {
		ComMtgBleDescriptorProxy descriptorProxy = (ComMtgBleDescriptorProxy) discover().getDescriptors()[0];
		assertNull(descriptorProxy.getValue());
		// getDescriptor exposes the raw descriptor, so a value set on it shows up in the blob that
		// getValue returns.
		descriptorProxy.getDescriptor().setValue(new byte[] {0x01, 0x00});
		assertArrayEquals(new byte[] {0x01, 0x00}, descriptorProxy.getValue().getBytes());
	}

	@Test
	public void isConnectedOnlyWhileTheManagerListsTheDevice() {
		connect("notifyOnConnection");
		radio.notifyConnection(ADDRESS);
		// The connection callback alone is not enough, because isConnected reads the manager's
		// connected-device list.
		assertFalse(peripheral.isConnected());
		shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
		assertTrue(peripheral.isConnected());

		peripheral.disconnect();
		// disconnect and close reach the shadow GATT, and after close the peripheral reports that
		// it is not connected.
		assertFalse(radio.isConnected());
		peripheral.close();
		assertTrue(radio.isClosed());
		assertFalse(peripheral.isConnected());

		fired.clear();
		connect("notifyOnConnection");
		radio.notifyConnection(ADDRESS);
		// Reconnecting after close still fires didConnectPeripheral for the same proxy.
		assertSame(peripheral, fired.get("didConnectPeripheral").get("peripheral"));
	}

	@Test
	public void aStateBroadcastFiresTheAdaptersState() {
		manager.getAdapter().disable();
		TiApplication.getInstance().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		// The broadcast is delivered only when the main looper runs its queued work.
		shadowOf(Looper.getMainLooper()).idle();
		// state holds the adapter's int state, which is STATE_OFF after disable.
		assertEquals(BluetoothAdapter.STATE_OFF, fired.get("didUpdateState").get("state"));
	}
}
