/*
 * Wraps layer-2 packages in layer-1 frames and checks them from both ends: the serialized bytes
 * must begin with an 8-byte header that passes validation and reports the length of everything
 * after it, and the checksum check must fail once one payload bit is flipped. Ack and error frames
 * built from a sent frame's sequence id must carry that same id, be told apart from each other,
 * and not match a frame sent later.
 */
package ak.im.blue.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.chat.utils.ByteConvert;

/** The hardware key's layer-1 frames: header, checksum, acknowledgements. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class L1PackageTest {

    @Test
    public void frameCarriesItsLengthAndChecksumAndCatchesCorruption() {
        L2Package l2 = L2Package.createDeviceInfoL2Package(new byte[]{9, 8, 7, 6});
        L1Package frame = L1Package.createPackage(l2);
        byte[] bytes = frame.toByteArray();
        // The test takes the first 8 bytes as the header, so a frame of N bytes must report a
        // payload length of N - 8.
        assertTrue(L1Header.ValidationL1Header(Arrays.copyOf(bytes, 8)));
        L1Header header = L1Header.parseL1Header(bytes);
        assertEquals(bytes.length - 8, ByteConvert.ByteArrayToshort(header.getPayloadLength()));
        assertTrue(L1Package.validationL1Package(frame));

        // The clone leaves the frame's own array untouched until setPayload swaps in the copy; the
        // header stays as built, so the flipped last bit must no longer match.
        byte[] corrupt = frame.getPayload().clone();
        corrupt[corrupt.length - 1] ^= 1;
        frame.setPayload(corrupt);
        assertFalse(L1Package.validationL1Package(frame));
    }

    @Test
    public void ackAndErrorFramesAnswerTheSameSequence() {
        L1Package sent = L1Package.createPackage(L2Package.createPingL2Package());
        byte[] seq = sent.getHeader().getSequenceId();
        L1Package ack = L1Package.createAckPackage(seq);
        L1Package err = L1Package.createErrPackage(seq);
        assertTrue(L1Package.isL1AckPackage(ack) && !L1Package.isL1ErrPackage(ack));
        assertTrue(L1Package.isL1ErrPackage(err) && !L1Package.isL1AckPackage(err));
        assertTrue(L1Package.isL1PackageSequenceIdSame(sent, ack));
        assertArrayEquals(seq, L1Header.parseL1Header(ack.toByteArray()).getSequenceId());
        // A second ping gets a different sequence id, so this check is not true for any two
        // frames.
        assertFalse(L1Package.isL1PackageSequenceIdSame(sent, L1Package.createPackage(L2Package.createPingL2Package())));
        assertFalse("a header without the magic byte is refused", L1Header.ValidationL1Header(new byte[8]));
    }
}
