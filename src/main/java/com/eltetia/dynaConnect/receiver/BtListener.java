/*
 * Callback contract that BtReceiver drives: each method stands for one Bluetooth adapter or device
 * event it decodes, and the device-taking ones receive the BluetoothDevice carried in that
 * broadcast.
 */
package com.eltetia.dynaConnect.receiver;

import android.bluetooth.BluetoothDevice;

public interface BtListener {
    void stateOn();
    void stateOff();
    void discoveryStarted();
    void discoveryFinished();
    void found(BluetoothDevice device);
    void pairingRequest(BluetoothDevice device);
    void bondBonding(BluetoothDevice device);
    void bondBonded(BluetoothDevice device);
    void bondNone(BluetoothDevice device);
    void aclConnected(BluetoothDevice device);
    void aclDisconnected(BluetoothDevice device);
}
