/*
 * Stand-in, not part of the library: the servers the driver talks to can't be had here, so the
 * stand-ins in this folder play them for the tests and the README example. This class is their
 * side of the wire protocol that com.solsavia.net.OB_Connection and OB_Database speak, written
 * anew rather than from the driver's own net classes, so that a fault there shows instead of
 * being mirrored.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One client connection: the handshake, tokens, requests and replies, and the encryption map. */
final class Wire {
    static final String VERSION = "2.0";

    final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private int[] encode;
    private int[] decode;

    Wire(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /** Reads '#', a length byte and the version; answers 1 when it is spoken here, else 0. */
    boolean handshake() throws IOException {
        if (in.readByte() != '#') return false;
        byte[] version = new byte[in.readUnsignedByte()];
        in.readFully(version);
        boolean known = VERSION.equals(new String(version, StandardCharsets.ISO_8859_1));
        out.writeByte(known ? 1 : 0);
        out.flush();
        return known;
    }

    /** A token: a 4-byte length, then the bytes; length -1 gives null. */
    byte[] readToken() throws IOException {
        int length = in.readInt();
        if (length == -1) return null;
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        if (decode != null) for (int i = 0; i < length; i++) bytes[i] = (byte) decode[bytes[i] & 0xff];
        return bytes;
    }

    /**
     * Reads a request: a dictionary gives its pairs, a data request gives "action", "parameter"
     * and "data". Values are raw bytes; null at the end of the stream.
     */
    Map<String, byte[]> readRequest() throws IOException {
        String header = text(readToken());
        Map<String, byte[]> request = new LinkedHashMap<>();
        if ("|data|".equals(header)) {
            request.put("action", readToken());
            request.put("parameter", readToken());
            request.put("data", readToken());
            readToken();
        } else {
            byte[] key;
            while ((key = readToken()) != null) request.put(text(key), readToken());
        }
        return request;
    }

    static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private void writeToken(byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        if (encode == null) {
            out.write(bytes);
        } else {
            for (byte b : bytes) out.write(encode[b & 0xff]);
        }
    }

    private void writeToken(String text) throws IOException {
        writeToken(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Sends a dictionary reply from key, value, key, value...; null values are left out. */
    synchronized void reply(String... pairs) throws IOException {
        writeToken("|dict|");
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] == null) continue;
            writeToken(pairs[i]);
            writeToken(pairs[i + 1]);
        }
        out.writeInt(-1);
        out.flush();
    }

    /** Sends a data reply; without bytes, -1 stands in their place and nothing follows. */
    synchronized void replyData(String action, byte[] data) throws IOException {
        writeToken("|data|");
        writeToken(action);
        writeToken("");
        if (data != null) writeToken(data);
        out.writeInt(-1);
        out.flush();
    }

    /**
     * Answers privateConnection with a fresh random map of the byte values 1..255 (value i+1 is
     * sent as map[i], 0 stays 0), and maps every token's bytes from the next request on.
     */
    void startEncryption() throws IOException {
        List<Integer> values = new ArrayList<>();
        for (int i = 1; i < 256; i++) values.add(i);
        Collections.shuffle(values, new SecureRandom());
        int[] map = new int[256];
        int[] reverse = new int[256];
        byte[] result = new byte[255];
        for (int i = 0; i < 255; i++) {
            map[i + 1] = values.get(i);
            reverse[values.get(i)] = i + 1;
            result[i] = (byte) (int) values.get(i);
        }
        reply("result", new String(result, StandardCharsets.ISO_8859_1));
        encode = map;
        decode = reverse;
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
