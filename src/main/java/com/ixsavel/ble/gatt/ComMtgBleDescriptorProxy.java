/*
 * Wraps one Android GATT descriptor as a Titanium proxy, exposing its UUID as an uppercase string
 * and its raw value as a TiBlob; getDescriptor returns the wrapped object to native callers.
 */
package com.ixsavel.ble.gatt;

import android.bluetooth.BluetoothGattDescriptor;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiBlob;

public class ComMtgBleDescriptorProxy extends KrollProxy {

    private static final String TAG = "ComMtgBleModule_ComMtgBleDescriptorProxy";
    private BluetoothGattDescriptor descriptor;

    public ComMtgBleDescriptorProxy(BluetoothGattDescriptor bluetoothGattDescriptor){
        this.descriptor = bluetoothGattDescriptor;
    }

    public String getUuid(){
        Log.d(TAG, "getUuid getter");

        String uuid = null;
        if(descriptor != null){
            // Uppercased like the characteristic UUID.
            uuid = descriptor.getUuid().toString().toUpperCase();
        }

        return uuid;
    }

    public TiBlob getValue(){
        Log.d(TAG,"getValue getter ");

        TiBlob tiBlob = null;
        // The value is null until read or set, and no blob is made then.
        if(descriptor.getValue() != null){
            // Unlike the characteristic proxy, the bytes go to scripts unconverted, inside a blob.
            tiBlob = TiBlob.blobFromData(descriptor.getValue());
        }
        return tiBlob;
    }

    public BluetoothGattDescriptor getDescriptor(){
        return this.descriptor;
    }
}
