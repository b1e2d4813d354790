package com.belvobex.printrelay;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a network receipt printer (a device): listens on a TCP port of this machine
 * and keeps the bytes that each connection sends, as a printer on port 9100 would print them.
 */
public class PrinterStub {

    private final ServerSocket server;
    private final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

    public PrinterStub() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                    received.add(in.readAllBytes());
                } catch (IOException e) {
                    // closed, or a client that went away
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    public List<byte[]> received() {
        return new ArrayList<>(received);
    }

    public void stop() throws IOException {
        server.close();
    }
}
