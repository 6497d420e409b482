/*
 * Asks one time server for the current time over SNTP and keeps the answer running forward on the
 * monotonic clock. requestTime sends one client packet, reads the server's three timestamps back
 * from the same buffer and turns them into a clock offset; getNtpTime then adds the monotonic time
 * elapsed since the answer came in. The two fields are shared by both methods, so getNtpTime gives
 * a meaningful value only after requestTime has returned true.
 */
package app.chat.utils;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Minimal SNTP (RFC 4330) client: one request to port 123, the clock offset from the four
 * timestamps, and the NTP time carried forward on the monotonic clock.
 */
public class NtpClient {

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    /**
     * Seconds between the NTP epoch (1900) and the Unix epoch (1970): 70 years of 365 days plus 17
     * leap days is 25567 days, times 86400 gives 2208988800.
     */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    /**
     * Before any successful request both fields are 0, so getNtpTime gives just the milliseconds
     * since boot.
     */
    private long ntpTime;
    private long ntpTimeReference;

    /**
     * Returns false on any failure (unknown host, timeout, socket error) and then leaves the
     * fields of an earlier success unchanged; the socket is closed either way.
     */
    public boolean requestTime(String host, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            buffer[0] = 3 | (3 << 3); // mode client, version 3
            long requestTime = System.currentTimeMillis();
            // The answer time is taken as requestTime plus monotonic elapsed ticks, so a device
            // clock change during the exchange cannot distort it.
            long requestTicks = SystemClock.elapsedRealtime();
            writeTime(buffer, 40, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));
            // Reuses the request buffer, so the server's reply overwrites it and offsets 24, 32
            // and 40 then hold the echoed originate, receive and transmit times.
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            long responseTime = requestTime + (responseTicks - requestTicks);
            long originateTime = readTime(buffer, 24);
            long receiveTime = readTime(buffer, 32);
            long transmitTime = readTime(buffer, 40);
            // Offset is ((T2 - T1) + (T3 - T4)) / 2; e.g. request 1000, receive 1600, transmit
            // 1610, response 1220 gives (600 + 390) / 2 = 495, so ntpTime becomes 1715.
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            ntpTime = responseTime + clockOffset;
            ntpTimeReference = responseTicks;
            return true;
        } catch (Exception e) {
            AppLogger.w("NtpClient", "request failed: " + e);
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /** The NTP time now (valid after a successful request). */
    public long getNtpTime() {
        return ntpTime + (SystemClock.elapsedRealtime() - ntpTimeReference);
    }

    private static long read32(byte[] b, int offset) {
        // Each byte is masked with 0xff against sign extension, and the top byte is widened to
        // long first, so a leading byte of 0x80 or more yields up to 2^32 - 1 rather than a
        // negative int.
        return ((long) (b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
                | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    private static long readTime(byte[] b, int offset) {
        long seconds = read32(b, offset);
        long fraction = read32(b, offset + 4);
        // The fraction counts units of 1/2^32 second; times 1000 over 2^32 gives milliseconds,
        // rounded down.
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    private static void writeTime(byte[] b, int offset, long time) {
        long seconds = time / 1000L;
        long millis = time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;
        b[offset++] = (byte) (seconds >> 24);
        b[offset++] = (byte) (seconds >> 16);
        b[offset++] = (byte) (seconds >> 8);
        b[offset++] = (byte) seconds;
        // Milliseconds to 32-bit fraction, e.g. 500 ms gives 0x80000000.
        long fraction = millis * 0x100000000L / 1000L;
        b[offset++] = (byte) (fraction >> 24);
        b[offset++] = (byte) (fraction >> 16);
        b[offset++] = (byte) (fraction >> 8);
        // The lowest fraction byte gets a random value rather than the fraction's low byte; it is
        // worth at most 255/2^32 s, far below one millisecond.
        b[offset] = (byte) (Math.random() * 255.0);
    }
}
