/*
 * Stand-in for the correction server (an NTRIP caster), which can't be had here. It serves one
 * mount point to one user on 127.0.0.1, for the tests and the example: "ICY 200 OK" to a good
 * login, "401 Unauthorized" to wrong credentials, "404 Not Found" to another mount point. For each
 * GGA line a logged-in client sends, it answers one RTCM 3 frame of message 1005 that holds the
 * GGA's position in ECEF (WGS 84).
 */
package caster;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class NtripCaster implements Closeable {

    private final ServerSocket server;
    private final String mountPoint;
    private final String authorization;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    /** Listens on 127.0.0.1 at port, or at a free port for 0 (see getPort). */
    public NtripCaster(int port, String mountPoint, String user, String password) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.mountPoint = mountPoint;
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        Thread acceptor = new Thread(this::acceptClients, "ntrip-caster");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    private void acceptClients() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                Thread thread = new Thread(() -> serve(client), "ntrip-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = socket.getOutputStream();
            String request = in.readLine();
            String givenAuthorization = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.regionMatches(true, 0, "Authorization:", 0, 14)) {
                    givenAuthorization = line.substring(14).trim();
                }
            }
            if (request == null || !request.startsWith("GET /" + mountPoint + " ")) {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            if (!authorization.equals(givenAuthorization)) {
                out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("ICY 200 OK\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                double[] position = parseGga(line);
                if (position != null) {
                    out.write(rtcm1005(position[0], position[1], position[2]));
                    out.flush();
                }
            }
        } catch (IOException gone) {
            // the client left or the caster was closed
        } finally {
            clients.remove(client);
        }
    }

    /** Latitude and longitude in degrees and ellipsoidal height in metres, or null. */
    private static double[] parseGga(String line) {
        String[] fields = line.split(",", -1);
        if (fields.length < 12 || !fields[0].startsWith("$") || !fields[0].endsWith("GGA")) {
            return null;
        }
        try {
            double lat = nmeaDegrees(fields[2], 2) * ("S".equals(fields[3]) ? -1 : 1);
            double lon = nmeaDegrees(fields[4], 3) * ("W".equals(fields[5]) ? -1 : 1);
            double height = Double.parseDouble(fields[9])
                    + (fields[11].isEmpty() ? 0 : Double.parseDouble(fields[11]));
            return new double[]{lat, lon, height};
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static double nmeaDegrees(String value, int degreeDigits) {
        return Integer.parseInt(value.substring(0, degreeDigits))
                + Double.parseDouble(value.substring(degreeDigits)) / 60;
    }

    /** One RTCM 3 frame: 0xD3, 10-bit length, message 1005, CRC-24Q. */
    static byte[] rtcm1005(double latDegrees, double lonDegrees, double height) {
        double a = 6378137.0;
        double f = 1 / 298.257223563;
        double e2 = f * (2 - f);
        double lat = Math.toRadians(latDegrees);
        double lon = Math.toRadians(lonDegrees);
        double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        double x = (n + height) * Math.cos(lat) * Math.cos(lon);
        double y = (n + height) * Math.cos(lat) * Math.sin(lon);
        double z = (n * (1 - e2) + height) * Math.sin(lat);

        byte[] frame = new byte[3 + 19 + 3];
        frame[0] = (byte) 0xD3;
        frame[2] = 19;
        int bit = 24;
        bit = put(frame, bit, 12, 1005);
        bit = put(frame, bit, 12, 0);        // reference station id
        bit = put(frame, bit, 6, 0);         // ITRF realization year
        bit = put(frame, bit, 4, 0b1001);    // GPS; no GLONASS, no Galileo; reference station
        bit = put(frame, bit, 38, Math.round(x * 10000));
        bit = put(frame, bit, 2, 0);         // single receiver oscillator, reserved
        bit = put(frame, bit, 38, Math.round(y * 10000));
        bit = put(frame, bit, 2, 0);         // quarter cycle indicator
        put(frame, bit, 38, Math.round(z * 10000));
        int crc = crc24q(frame, 22);
        frame[22] = (byte) (crc >> 16);
        frame[23] = (byte) (crc >> 8);
        frame[24] = (byte) crc;
        return frame;
    }

    private static int put(byte[] buffer, int position, int length, long value) {
        for (int i = length - 1; i >= 0; i--, position++) {
            if (((value >> i) & 1) != 0) {
                buffer[position >> 3] |= (byte) (0x80 >> (position & 7));
            }
        }
        return position;
    }

    private static int crc24q(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 16;
            for (int b = 0; b < 8; b++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) {
                    crc ^= 0x1864CFB;
                }
            }
        }
        return crc & 0xFFFFFF;
    }
}
