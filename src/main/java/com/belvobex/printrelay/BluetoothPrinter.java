/*
 * Finds paired Bluetooth devices through the default adapter and sends raw bytes to one of them
 * over an RFCOMM socket for the serial port profile. Both listPairedDevices and print go through
 * bondedDevices, so a missing or disabled adapter reaches callers as an IOException. Each print
 * call opens its own connection and closes it when the write is done.
 */
package com.belvobex.printrelay;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothPrinter {

    // Serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // "NAME (ADDRESS)" for each paired device
    public static List<String> listPairedDevices() throws IOException {
        List<String> devices = new ArrayList<>();
        for (BluetoothDevice device : bondedDevices()) {
            devices.add(device.getName() + " (" + device.getAddress() + ")");
        }
        return devices;
    }

    // Prints to the paired device whose address or name is given
    public static void print(String addressOrName, byte[] data) throws IOException {
        BluetoothDevice printer = null;
        for (BluetoothDevice device : bondedDevices()) {
            // The address compares case-insensitively and the name exactly, and the first bonded
            // device that matches wins, so two devices sharing a name resolve to whichever the set
            // yields first.
            if (addressOrName.equalsIgnoreCase(device.getAddress()) || addressOrName.equals(device.getName())) {
                printer = device;
                break;
            }
        }
        if (printer == null) throw new IOException("No paired Bluetooth device: " + addressOrName);

        // try-with-resources closes the socket after the flush, and also when connect or write
        // throws.
        try (BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(SPP_UUID)) {
            socket.connect();
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
        }
    }

    private static Set<BluetoothDevice> bondedDevices() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) throw new IOException("Bluetooth not available");
        if (!adapter.isEnabled()) throw new IOException("Bluetooth is off");
        return adapter.getBondedDevices();
    }
}
