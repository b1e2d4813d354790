package com.belvobex.printrelay;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrinterManager {

    private static final Pattern IP_ADDRESS = Pattern.compile("(\\d{1,3}(?:\\.\\d{1,3}){3})(?::(\\d+))?");
    private static final int DEFAULT_PORT = 9100;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    // An IPv4 address (optional :port) is a network printer; anything else a Bluetooth address or name
    public static void print(String address, byte[] data) throws IOException {
        Matcher m = IP_ADDRESS.matcher(address);
        if (!m.matches()) {
            BluetoothPrinter.print(address, data);
            return;
        }
        // The port digits are not bounded by the pattern. A value above 65535 makes
        // InetSocketAddress throw IllegalArgumentException rather than IOException.
        int port = m.group(2) != null ? Integer.parseInt(m.group(2)) : DEFAULT_PORT;
        try (Socket socket = new Socket()) {
            // Only the connect is bounded by the five-second timeout; the write that follows has
            // no timeout of its own.
            socket.connect(new InetSocketAddress(m.group(1), port), CONNECT_TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
        }
    }
}
