/*
 * Wraps a discovered GATT service for the host. Each of its characteristics is mapped to a
 * ComMtgBleCharacteristicProxy once, when the wrapper is built, and the same proxies are handed
 * out on every getCharacteristics call.
 */
package com.ixsavel.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.common.Log;

/**
 * Wraps one GATT service. Characteristic proxies are built once, at construction, as the
 * characteristic proxy builds its descriptors.
 */
public class ComMtgBleServiceProxy extends KrollProxy {
    private static final String TAG = "ComMtgBleModule_ComMtgBleServiceProxy";
    private BluetoothGattService service;
    private List<ComMtgBleCharacteristicProxy> characteristics;

    public ComMtgBleServiceProxy(BluetoothGattService bluetoothGattService){
        this.service = bluetoothGattService;
        // The list is built eagerly from the service's list at this moment, so characteristics
        // added to the service afterwards are not reflected.
        this.characteristics = mapCharacteristics(bluetoothGattService.getCharacteristics());
    }

    public String getUuid(){
        Log.d(TAG, "getUuid getter");

        String uuid = null;
        if(service != null){
            // Upper-casing gives forms like 0000180D-0000-1000-8000-00805F9B34FB, the format the
            // tests compare against.
            uuid = service.getUuid().toString().toUpperCase();
        }

        return uuid;
    }

    public Object[] getCharacteristics(){
        Log.d(TAG, "getCharacteristics getter");

        Object[] theCharacteristics = null;
        if (characteristics != null){
            // toArray gives a fresh Object[] on each call, in the service's characteristic order;
            // callers cast its elements to ComMtgBleCharacteristicProxy, and changes to the array
            // do not touch the list.
            theCharacteristics = characteristics.toArray();
        }

        return theCharacteristics;
    }

    /**
     * Iterates in the service's order; an empty characteristic list yields an empty list, not
     * null.
     */
    private List<ComMtgBleCharacteristicProxy> mapCharacteristics(List<BluetoothGattCharacteristic> gattCharacteristics) {
        List<ComMtgBleCharacteristicProxy> proxies = new ArrayList<ComMtgBleCharacteristicProxy>();
        for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
            proxies.add(new ComMtgBleCharacteristicProxy(characteristic));
        }
        return proxies;
    }
}
