// Stand-in for an Elsano instrument, for tests and tries on a machine without one. It is not the
// instrument's firmware: it answers from its own identity the text commands that qcinterface sends,
// over a UDP locate, TCP, REST, Telnet and a serial line, in the layouts that qcinterface reads.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInDevice {
    public static final String DEFAULT_SERIAL_NO = "QTL1999-01-001";
    public static final String LOCATE = "locate";
    public static final String TCP = "tcp";
    public static final String REST = "rest";
    public static final String TELNET = "telnet";
    public static final String SERIAL = "serial";
    public static final int STREAM_BLOCKS = 3;

    private static final String LOCATE_REQUEST = "Discovery: Who is out there?";

    public final String serialNo;
    public final String productStr = "QTL1999 Stand-in Module";
    public final String hostName = "standin";
    /** whether commands on a serial line are echoed, as a terminal does */
    public volatile boolean echo = true;

    private final InetAddress host;
    private final Map<String, Integer> ports = new ConcurrentHashMap<>();
    private final Map<String, List<Closeable>> transports = new ConcurrentHashMap<>();

    public StandInDevice(String serialNo, InetAddress host) {
        this.serialNo = serialNo;
        this.host = host;
    }

    /**
     * Answers a text command with the lines a device gives, the last one the ">" prompt.
     *
     * @param command the command, in any case
     * @return the reply lines
     */
    public List<String> answer(String command) {
        List<String> lines = new ArrayList<>(switch (command.trim().toLowerCase()) {
            case "*idn?" -> List.of("Family: Stand-in", "Name: Stand-in Module", "Part#: QTL1999-01",
                    "Processor: " + productStr, "FW: 1.00", "Serial#: " + serialNo, "Fixture: QTL1234 Stand-in Fixture");
            case "*serial?" -> List.of(serialNo);
            case "conf term user", "rec stream" -> List.of("OK");
            default -> List.of("FAIL: 0x11 -Bad Command");
        });
        lines.add(">");
        return lines;
    }

    /**
     * The reply to a command on a terminal line (Telnet, serial): the echo if on, then the lines with CR LF,
     * ending with the ">" prompt.
     */
    private byte[] terminalReply(String command, boolean withEcho) {
        String reply = String.join("\r\n", answer(command));
        return ((withEcho ? command + "\r\n" : "") + reply).getBytes(StandardCharsets.US_ASCII);
    }

    public byte[] streamBlock(int number) {
        return ("STREAM BLOCK " + number + " " + serialNo).getBytes(StandardCharsets.US_ASCII);
    }

    public int getPort(String transport) {
        return ports.getOrDefault(transport, -1);
    }

    /**
     * Stops one transport: its listening socket and every connection it holds.
     */
    public void stop(String transport) {
        ports.remove(transport);
        List<Closeable> closeables = transports.remove(transport);
        if (closeables != null) {
            for (Closeable closeable : closeables) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }

    public void stopAll() {
        for (String transport : List.copyOf(transports.keySet())) {
            stop(transport);
        }
    }

    private void hold(String transport, Closeable closeable) {
        transports.computeIfAbsent(transport, t -> new CopyOnWriteArrayList<>()).add(closeable);
    }

    private static Thread run(String name, IORunnable body) {
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (IOException e) {
                // the transport was stopped or the peer went away
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private interface IORunnable {
        void run() throws IOException;
    }

    /**
     * Answers locate requests on a UDP port of the host address.
     *
     * @param port UDP port, 0 for a free one
     * @return the port taken
     */
    public int startLocate(int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(host, port));
        hold(LOCATE, socket);
        ports.put(LOCATE, socket.getLocalPort());
        run("stand-in locate", () -> {
            while (true) {
                DatagramPacket request = new DatagramPacket(new byte[512], 512);
                socket.receive(request);
                if (new String(request.getData(), 0, request.getLength(), StandardCharsets.US_ASCII).equals(LOCATE_REQUEST)) {
                    byte[] reply = locateReply();
                    socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                }
            }
        });
        return socket.getLocalPort();
    }

    /**
     * A locate reply: MAC, host name, IPv4, serial, product string and the ports of the running
     * transports, each field ended by CR LF, then the end mark.
     */
    byte[] locateReply() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x02);
        out.write(new byte[]{0x02, 0x00, 0x00, 0x00, 0x19, (byte) 0x99});
        out.write(new byte[]{'\r', '\n'});
        field(out, 0x04, hostName);
        out.write(0x05);
        out.write(host.getAddress());
        out.write(new byte[]{'\r', '\n'});
        field(out, 0x83, serialNo);
        field(out, 0x89, productStr);
        if (ports.containsKey(TCP)) field(out, 0x85, Integer.toString(ports.get(TCP)));
        if (ports.containsKey(REST)) field(out, 0x84, Integer.toString(ports.get(REST)));
        if (ports.containsKey(TELNET)) field(out, 0x8A, Integer.toString(ports.get(TELNET)));
        out.write(0x01);
        return out.toByteArray();
    }

    private static void field(ByteArrayOutputStream out, int id, String value) throws IOException {
        out.write(id);
        out.write((value + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    private int startServer(String transport, int port, ConnectionHandler handler) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        hold(transport, server);
        ports.put(transport, server.getLocalPort());
        Thread acceptor = run("stand-in " + transport, () -> {
            while (true) {
                Socket socket = server.accept();
                hold(transport, socket);
                run("stand-in " + transport + " connection", () -> {
                    try (socket) {
                        handler.handle(socket.getInputStream(), socket.getOutputStream());
                    }
                });
            }
        });
        // on stop, wait for the acceptor to leave accept(): until then the port may still take connections
        hold(transport, () -> {
            try {
                acceptor.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return server.getLocalPort();
    }

    private interface ConnectionHandler {
        void handle(InputStream in, OutputStream out) throws IOException;
    }

    /**
     * TCP: each packet is a 2-byte little-endian length, then the bytes. The client acks every packet
     * it reads with FF FF, and may send a sync ack FF 01; both are read and passed over. After
     * "rec stream" it sends the stream blocks, one per ack.
     */
    public int startTcp(int port) throws IOException {
        return startServer(TCP, port, (in, out) -> {
            DataInputStream data = new DataInputStream(in);
            while (true) {
                byte[] packet = readPacket(data);
                if (packet.length == 2 && packet[0] == (byte) 0xFF) {
                    continue;
                }
                String command = new String(packet, StandardCharsets.US_ASCII).trim();
                writePacket(out, (String.join("\r\n", answer(command)) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                if (command.equalsIgnoreCase("rec stream")) {
                    for (int block = 1; block <= STREAM_BLOCKS; block++) {
                        while (readPacket(data)[1] != (byte) 0xFF) {
                            // a sync ack, not the ack of the last packet
                        }
                        writePacket(out, streamBlock(block));
                    }
                }
            }
        });
    }

    private static byte[] readPacket(DataInputStream in) throws IOException {
        int length = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
        byte[] packet = new byte[length];
        in.readFully(packet);
        return packet;
    }

    private static void writePacket(OutputStream out, byte[] bytes) throws IOException {
        byte[] packet = new byte[bytes.length + 2];
        packet[0] = (byte) bytes.length;
        packet[1] = (byte) (bytes.length >> 8);
        System.arraycopy(bytes, 0, packet, 2, bytes.length);
        out.write(packet);
        out.flush();
    }

    /**
     * REST: GET /command (spaces as %20) is answered with a 200 status, headers, an empty line and the
     * reply lines. As an HTTP/1.1 server, it keeps the connection open for the next request unless the
     * request asks "Connection: close".
     */
    public int startRest(int port) throws IOException {
        return startServer(REST, port, (in, out) -> {
            boolean keepAlive = true;
            String requestLine;
            while (keepAlive && (requestLine = readLine(in)) != null) {
                String line = requestLine;
                while (line != null && !line.isEmpty()) {
                    line = readLine(in);
                    keepAlive &= !"connection: close".equalsIgnoreCase(line);
                }
                String[] parts = requestLine.split(" ");
                if (parts.length < 2 || !parts[0].equals("GET")) {
                    out.write("HTTP/1.1 400 Bad Request\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                String command = URLDecoder.decode(parts[1].substring(1), StandardCharsets.UTF_8);
                byte[] body = (String.join("\r\n", answer(command)) + "\r\n").getBytes(StandardCharsets.US_ASCII);
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            }
        });
    }

    /**
     * Telnet: a greeting ending in the ">" prompt, then each command line is echoed and answered.
     */
    public int startTelnet(int port) throws IOException {
        return startServer(TELNET, port, (in, out) -> {
            out.write(("Elsano stand-in " + serialNo + " Telnet server ready\r\n>").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String command;
            while ((command = readLine(in)) != null) {
                out.write(terminalReply(command, true));
                out.flush();
            }
        });
    }

    /**
     * Serial: serves the line at the given path (the far end of a pty pair), echoing each command
     * line while echo is on, then the reply lines with CR LF and the ">" prompt.
     */
    public void startSerial(String path) throws IOException {
        FileInputStream in = new FileInputStream(path);
        FileOutputStream out = new FileOutputStream(path);
        hold(SERIAL, in);
        hold(SERIAL, out);
        run("stand-in serial", () -> {
            String command;
            while ((command = readLine(in)) != null) {
                if (!command.isEmpty()) {
                    out.write(terminalReply(command, echo));
                    out.flush();
                }
            }
        });
    }

    /**
     * Reads a line ended by LF, without its CR LF; null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return sb.isEmpty() ? null : sb.toString();
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /**
     * Starts the stand-in device. Arguments, each optional: --serial=QTL..., --host=127.0.0.1,
     * --locate=30303, --tcp=9760, --rest=8080, --telnet=2323 (0 takes a free port), --tty=/path/of/pty,
     * --echo=off.
     * A transport not given is not started, but for the locate, TCP, REST and Telnet defaults above
     * when no transport is given at all.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        Map<String, String> options = new ConcurrentHashMap<>();
        for (String arg : args) {
            String[] pair = arg.replaceFirst("^--", "").split("=", 2);
            options.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        StandInDevice device = new StandInDevice(options.getOrDefault("serial", DEFAULT_SERIAL_NO),
                InetAddress.getByName(options.getOrDefault("host", "127.0.0.1")));
        if (options.keySet().stream().noneMatch(List.of(TCP, REST, TELNET, LOCATE, "tty")::contains)) {
            options.putAll(Map.of(TCP, "9760", REST, "8080", TELNET, "2323", LOCATE, "30303"));
        }
        if (options.containsKey(TCP)) device.startTcp(Integer.parseInt(options.get(TCP)));
        if (options.containsKey(REST)) device.startRest(Integer.parseInt(options.get(REST)));
        if (options.containsKey(TELNET)) device.startTelnet(Integer.parseInt(options.get(TELNET)));
        if (options.containsKey(LOCATE)) device.startLocate(Integer.parseInt(options.get(LOCATE)));
        if (options.containsKey("tty")) device.startSerial(options.get("tty"));
        device.echo = !options.getOrDefault("echo", "on").equals("off");
        System.out.println("Stand-in device " + device.serialNo + " on " + device.host.getHostAddress() + ": " + device.ports
                + (options.containsKey("tty") ? " serial " + options.get("tty") : ""));
        Thread.currentThread().join();
    }
}
