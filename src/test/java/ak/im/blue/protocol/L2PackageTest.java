/*
 * Writes layer-2 packages to bytes and parses them back: the header type and payload must survive
 * the round trip, and the header adds two bytes. Input that is empty or too long parses to null,
 * while a ping parses to a package with no payload.
 */
package ak.im.blue.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The hardware key's layer-2 frames: what the app writes is what it reads back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class L2PackageTest {
    @Test
    public void deviceInfoFrameRoundTrips() {
        byte[] payload = {1, 2, 3};
        byte[] bytes = L2Package.createDeviceInfoL2Package(payload).toByteArray();
        L2Package parsed = L2Package.parseL2Package(bytes);
        assertTrue(L2Header.isDeviceInfoL2Header(parsed.getHeader()));
        assertArrayEquals(payload, parsed.getPayload());
        // Three payload bytes give five bytes in all, which fixes the header at two.
        assertEquals(bytes.length, payload.length + 2);
    }

    @Test
    public void shortAndOversizedFramesAreRejectedOrBare() {
        assertNull(L2Package.parseL2Package(new byte[0]));
        assertNull(L2Package.parseL2Package(new byte[2090]));
        assertNull(L2Package.parseL2Package(L2Package.createPingL2Package().toByteArray()).getPayload());
    }
}
