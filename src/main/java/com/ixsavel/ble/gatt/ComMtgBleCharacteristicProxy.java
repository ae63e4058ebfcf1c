/*
 * Wraps one Android GATT characteristic as a Titanium proxy, exposing its UUID as an uppercase
 * string and its current value converted by ComMtgBleUtils.bytesToHex. Its descriptors are wrapped
 * into ComMtgBleDescriptorProxy objects once, in the constructor, and are not rebuilt afterwards.
 * getCharacteristic hands the wrapped object back to native code, such as the peripheral proxy,
 * for reads, writes and notification setup.
 */
package com.ixsavel.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.ixsavel.ble.ComMtgBleUtils;

import java.util.ArrayList;
import java.util.List;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.common.Log;

public class ComMtgBleCharacteristicProxy extends KrollProxy {
    private static final String TAG = "ComMtgBleModule_ComMtgBleCharacteristicProxy";
    private BluetoothGattCharacteristic characteristic;
    /**
     * Set once by the constructor from mapDescriptors, which returns a list in every case, so it
     * is not null after construction.
     */
    private List<ComMtgBleDescriptorProxy> descriptors;

    public ComMtgBleCharacteristicProxy(BluetoothGattCharacteristic bluetoothGattCharacteristic){
        this.characteristic = bluetoothGattCharacteristic;
        // bluetoothGattCharacteristic must not be null, because its descriptors are read here.
        this.descriptors = mapDescriptors(bluetoothGattCharacteristic.getDescriptors());
    }

    public String getUuid(){
        Log.d(TAG, "getUuid getter");

        String uuid = null;
        if(characteristic != null){
            // For example, a UUID string of 1234abcd-... is returned as 1234ABCD-....
            uuid = characteristic.getUuid().toString().toUpperCase();
        }

        return uuid;
    }

    public String getValue(){
        Log.d(TAG, "getValue getter");

        String value = null;
        // The characteristic holds no value until one is read, received or set, and null is
        // returned then.
        if (characteristic.getValue() != null){
            value = ComMtgBleUtils.bytesToHex(characteristic.getValue());
        }

        return value;
    }

    public Object[] getDescriptors(){
        Log.d(TAG, "getDescriptors getter");

        Object[] theDescriptors = null;
        if (descriptors != null){
            // A characteristic with no descriptors gives an empty array, not null.
            theDescriptors = descriptors.toArray();
        }

        return theDescriptors;
    }

    public BluetoothGattCharacteristic getCharacteristic(){
        return this.characteristic;
    }

    /**
     * One proxy per descriptor, in the order the characteristic lists them.
     */
    private List<ComMtgBleDescriptorProxy> mapDescriptors(List<BluetoothGattDescriptor> gattDescriptors) {
        List<ComMtgBleDescriptorProxy> proxies = new ArrayList<ComMtgBleDescriptorProxy>();
        for (BluetoothGattDescriptor descriptor : gattDescriptors) {
            proxies.add(new ComMtgBleDescriptorProxy(descriptor));
        }
        return proxies;
    }
}
