/*
 * Passes the same one-item attachment list to FileTransmissionAdapter.initData twice, with null as
 * the second argument both times. It then checks that the adapter holds one item, not two.
 */
package app.im.ui.view;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.asim.protobuf.Akeychat;

/** An attachment given to the list again keeps its one row. */
@RunWith(RobolectricTestRunner.class)
public class FileTransmissionAdapterTest {
    @Test
    public void attachmentGivenAgainKeepsOneRow() {
        FileTransmissionAdapter adapter = new FileTransmissionAdapter(RuntimeEnvironment.getApplication());
        List<Akeychat.AttachmentInfo> attachments = Collections.singletonList(Akeychat.AttachmentInfo.newBuilder()
                .setAttachmentName("plan.pdf").setAttachmentUrl("https://127.0.0.1/app/download/plan").build());
        adapter.initData(attachments, null);
        // The second call gets the very same list object and item; a count of 2 would mean the
        // rows were appended.
        adapter.initData(attachments, null);
        assertEquals(1, adapter.getItemCount());
    }
}
