package com.belrero.roverble.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in for the phone's Bluetooth adapter, as the host plays it: it finds a remote device only
 * at an address where a stand-in instrument is in range, and no device at any other address.
 */
@Implements(BluetoothAdapter.class)
public class HostBluetoothAdapter extends ShadowBluetoothAdapter
{
    @Implementation
    @Override
    protected synchronized BluetoothDevice getRemoteDevice(String address)
    {
        return Instrument.addresses.contains(address) ? super.getRemoteDevice(address) : null;
    }
}
