/*
 * Stand-in, not part of the library: the servers the driver talks to can't be had here. This is
 * what every stand-in server shares: a listening socket, one thread per client, the handshake and
 * the request loop.
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

abstract class Listener {
    final String name;
    final ServerSocket server;
    final Set<Wire> clients = ConcurrentHashMap.newKeySet();

    Listener(String name, String address, int port) throws IOException {
        this.name = name;
        server = new ServerSocket(port, 50, InetAddress.getByName(address));
        Thread acceptor = new Thread(this::accept, name + " on " + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread client = new Thread(() -> serve(socket), name + " client");
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        Wire wire = null;
        try {
            wire = new Wire(socket);
            clients.add(wire);
            if (!wire.handshake()) return;
            Map<String, byte[]> request;
            while ((request = wire.readRequest()) != null) handle(wire, request);
        } catch (Exception e) {
            // the client went away or was dropped
        } finally {
            if (wire != null) {
                clients.remove(wire);
                wire.close();
                closed(wire);
            }
        }
    }

    /** Answers one request. */
    abstract void handle(Wire wire, Map<String, byte[]> request) throws Exception;

    /** Called once a client's connection has ended. */
    void closed(Wire wire) {
    }

    /** Drops every client connection. */
    void dropClients() {
        for (Wire wire : clients) wire.close();
    }

    void close() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        dropClients();
    }

    static String value(Map<String, byte[]> request, String key) {
        return Wire.text(request.get(key));
    }
}
