/*
 * Receives connection outcomes from the peripheral proxy's GATT callback, which passes itself to
 * each method; the error method is called on any non-success status.
 */
package com.ixsavel.ble.listener;

import com.ixsavel.ble.peripheral.ComMtgBlePeripheralProxy;

public interface OnPeripheralConnectionStateChangedListener {

    void onPeripheralConnectionStateConnected(ComMtgBlePeripheralProxy peripheralProxy);

    void onPeripheralConnectionStateDisconnected(ComMtgBlePeripheralProxy peripheralProxy);

    void onPeripheralConnectionStateError(ComMtgBlePeripheralProxy peripheralProxy);

}
