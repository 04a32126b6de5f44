/*
 * Translates Bluetooth system broadcasts into calls on a single BtListener. onReceive reads the
 * action and the device extra, then switches on the action; state and bond-state actions are
 * further split by their integer extra. setBtListener must be called before the receiver gets its
 * first broadcast, since every handled branch calls the listener without a null check.
 */
package com.eltetia.dynaConnect.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BtReceiver extends BroadcastReceiver {
    BtListener btListener;

    public void setBtListener(BtListener btListener) {
        this.btListener = btListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Read for every action, but only the device callbacks use it; adapter-wide actions such
        // as state changes and discovery start or finish ignore it.
        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Actions not listed here pass through the switch with no callback.
        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // Integer.MIN_VALUE as the default means a missing extra matches neither STATE_ON
                // nor STATE_OFF; intermediate states such as turning on or off are also ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        btListener.stateOn();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        btListener.stateOff();
                        break;
                }
                break;
            case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                btListener.discoveryStarted();
                break;
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                btListener.discoveryFinished();
                break;
            case BluetoothDevice.ACTION_FOUND:
                btListener.found(bluetoothDevice);
                break;
            // Matched by its literal action string; the listener only gets the device, not any
            // pairing variant or key from the intent.
            case "android.bluetooth.device.action.PAIRING_REQUEST":
                btListener.pairingRequest(bluetoothDevice);
                break;
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                // -1 is not a bond state, so a missing extra triggers none of the three bond
                // callbacks.
                int bond_state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                switch (bond_state) {
                    case BluetoothDevice.BOND_BONDING:
                        btListener.bondBonding(bluetoothDevice);
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        btListener.bondBonded(bluetoothDevice);
                        break;
                    case BluetoothDevice.BOND_NONE:
                        btListener.bondNone(bluetoothDevice);
                        break;
                }
                break;
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                btListener.aclConnected(bluetoothDevice);
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                btListener.aclDisconnected(bluetoothDevice);
                break;
        }
    }
}
