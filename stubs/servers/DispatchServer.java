// Stand-in for the dispatch server, written for this project's tests and tries from the app's own
// client (socket/*). It is only a plain stand-in: it accepts the app's socket (one client at a
// time; a new connection closes the older one), prints every packet it receives (code, name and
// msgpack body as a generic Value), and sends the packets it is given as lines "CODE JSON":
//   CODE  decimal (24), hex (0x18) or a name from the table below (SESSION_OPENED)
//   JSON  the body, converted generically: arrays -> msgpack arrays (the app's @Message classes are
//         arrays in @Index order), objects -> maps, strings, numbers (written without '.' or
//         exponent -> integer, else double), booleans, null -> nil; an empty JSON sends nil.
// Lines come from standard input and, at each connect, from the optional packet file; lines
// starting with # and blank lines are ignored, and "sleep MS" pauses.
// Frame (both directions): 4-byte big-endian length N of what follows, 1 code byte, N-1 body bytes.
// Usage: java -cp <classpath> stubs/servers/DispatchServer.java [port=7777] [packet file]

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class DispatchServer {

    static final String CODES = "1 CONFIG 2 AUTH 3 OPEN_SESSION 4 CLOSE_SESSION 5 PARKINGS_QUEUES 6 PARKING_UPDATE"
            + " 7 ORDER 8 BROADCAST 11 ACCEPT_ORDER 12 DELETE_ORDER 13 ORDER_STATE 14 ORDER_DETAILS 16 SOS"
            + " 17 CANCEL_ORDER 18 TAKE_PARKING 20 MESSAGE 21 ANSWER 22 LEAVE_ALL_PARKINGS"
            + " 23 DELETE_DRIVER_FROM_ALL_PARKINGS 24 SESSION_OPENED 25 RESERVED_ORDERS 26 DRIVER_IN_DANGER"
            + " 27 GET_DRIVER_LOCATION 28 BREAK 29 CLEAN_BROADCAST 30 CURRENT_ORDER 31 DISCONNECT 32 ORDER_DONE"
            + " 33 CALL_CLIENT 34 BAN 36 EXCHANGE_ORDERS 37 EXCHANGE_ORDER_ACCEPT 38 EXCHANGE_ORDER_DELETE"
            + " 39 EXCHANGE_TARIFF 40 DRIVER_STATE 41 CHECK_UPDATE 42 TARIFF_ZONE 46 RATING 47 ORDER_UPDATE"
            + " 48 ORDER_RESTORE 49 DRIVER_BALANCE_UPDATE 50 ILLEGITIMATE_ORDER 51 UPUP_ORDERS 52 ACCEPT_UPUP_ORDER"
            + " 53 UPUP_ORDER_ACCEPTED 54 UPUP_TARIFF 55 UPUP_ORDER_DELETE 56 RBT_ORDERS 57 ACCEPT_RBT_ORDER"
            + " 58 RBT_ORDER_ACCEPTED 59 RBT_TARIFF 60 RBT_ORDER_DELETE 61 TRANSFER 127 ACK";
    static final Map<Integer, String> NAMES = new HashMap<>();
    static final Map<String, Integer> CODE_OF = new HashMap<>();
    static final MessagePack MSGPACK = new MessagePack();
    static volatile DataOutputStream client;

    public static void main(String[] args) throws Exception {
        String[] table = CODES.split(" ");
        for (int i = 0; i < table.length; i += 2) {
            NAMES.put(Integer.parseInt(table[i]), table[i + 1]);
            CODE_OF.put(table[i + 1], Integer.parseInt(table[i]));
        }
        int port = 7777;
        Path file = null;
        for (String arg : args) {
            if (arg.matches("\\d+")) {
                port = Integer.parseInt(arg);
            } else {
                file = Path.of(arg);
            }
        }
        Thread stdin = new Thread(() -> play(new InputStreamReader(System.in), "stdin", null));
        stdin.setDaemon(true);
        stdin.start();
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            log("DispatchServer on 127.0.0.1:" + port + (file != null ? ", packet file " + file : ""));
            Socket previous = null;
            while (true) {
                Socket socket = server.accept();
                if (previous != null) {
                    previous.close(); // the newest connection replaces the older one
                }
                previous = socket;
                log("client connected: " + socket.getRemoteSocketAddress());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                client = out;
                if (file != null) {
                    Path f = file;
                    new Thread(() -> {
                        try {
                            play(Files.newBufferedReader(f), f.toString(), out);
                        } catch (IOException e) {
                            log("cannot read " + f + ": " + e);
                        }
                    }).start();
                }
                new Thread(() -> {
                    try (socket) {
                        receive(new DataInputStream(socket.getInputStream()));
                    } catch (IOException e) {
                        log("connection error: " + e);
                    } finally {
                        if (client == out) {
                            client = null;
                        }
                        log("client disconnected: " + socket.getRemoteSocketAddress());
                    }
                }).start();
            }
        }
    }

    static void receive(DataInputStream in) throws IOException {
        while (true) {
            int length;
            try {
                length = in.readInt();
            } catch (EOFException e) {
                return;
            }
            if (length < 1) {
                throw new IOException("bad frame length " + length);
            }
            int code = in.readUnsignedByte();
            byte[] body = new byte[length - 1];
            in.readFully(body);
            String text;
            try {
                text = body.length == 0 ? "(empty)" : String.valueOf(MSGPACK.read(body));
            } catch (IOException | RuntimeException e) {
                text = "(undecodable, " + body.length + " bytes: " + e + ")";
            }
            log("<< " + code + " " + NAMES.getOrDefault(code, "?") + " " + text);
        }
    }

    /** Reads "CODE JSON" lines and sends each to target (null: whichever client is connected). */
    static void play(Reader reader, String source, DataOutputStream target) {
        try (BufferedReader lines = new BufferedReader(reader)) {
            String line;
            while ((line = lines.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                try {
                    String[] parts = line.split("\\s+", 2);
                    String json = parts.length > 1 ? parts[1].trim() : "";
                    if (parts[0].equals("sleep")) {
                        Thread.sleep(Long.parseLong(json));
                    } else {
                        send(code(parts[0]), json, target != null ? target : client);
                    }
                } catch (IOException | RuntimeException e) {
                    log("line from " + source + " not sent (" + e + "): " + line);
                    if (target != null && e instanceof IOException) {
                        return; // that client is gone
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            log(source + " closed: " + e);
        }
    }

    static int code(String s) {
        int code = s.startsWith("0x") || s.startsWith("0X") ? Integer.parseInt(s.substring(2), 16)
                : CODE_OF.containsKey(s) ? CODE_OF.get(s) : Integer.parseInt(s);
        if (code < 0 || code > 255) {
            throw new IllegalArgumentException("code out of range: " + s);
        }
        return code;
    }

    static void send(int code, String json, DataOutputStream out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        pack(json.isEmpty() ? null : JsonParser.parseString(json), MSGPACK.createPacker(bytes));
        byte[] body = bytes.toByteArray();
        if (out == null) {
            throw new IOException("no client connected");
        }
        synchronized (out) {
            out.writeInt(body.length + 1);
            out.writeByte(code);
            out.write(body);
            out.flush();
        }
        log(">> " + code + " " + NAMES.getOrDefault(code, "?") + " (" + body.length + " bytes)");
    }

    static void pack(JsonElement e, Packer p) throws IOException {
        if (e == null || e.isJsonNull()) {
            p.writeNil();
        } else if (e.isJsonArray()) {
            p.writeArrayBegin(e.getAsJsonArray().size());
            for (JsonElement item : e.getAsJsonArray()) {
                pack(item, p);
            }
            p.writeArrayEnd();
        } else if (e.isJsonObject()) {
            p.writeMapBegin(e.getAsJsonObject().size());
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                p.write(entry.getKey());
                pack(entry.getValue(), p);
            }
            p.writeMapEnd();
        } else {
            JsonPrimitive v = e.getAsJsonPrimitive();
            if (v.isBoolean()) {
                p.write(v.getAsBoolean());
            } else if (v.isString()) {
                p.write(v.getAsString());
            } else if (v.getAsString().matches("-?\\d+")) {
                p.write(v.getAsLong());
            } else {
                p.write(v.getAsDouble());
            }
        }
    }

    static void log(String s) {
        System.out.println(s);
        System.out.flush();
    }
}
