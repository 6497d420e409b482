/*
 * Syncs three groups into GroupManager, each with tester and boss as members, then searches for
 * chess. Of the two groups whose subjects hold Chess, the one with member hiding set is left out.
 * The golf group does not match, so only chess1's name is found.
 */
package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.im.module.SearchResultModel;

/** Local search finds my groups by name, but not a group whose members are hidden from me. */
@RunWith(RobolectricTestRunner.class)
public class SearchManagerTest {

    /**
     * Every group built here has owner boss and the signed-in tester among its members; a caller
     * may add setMemberHide to the returned builder.
     */
    private static Akeychat.MucRoomInfo.Builder room(String name, String subject) {
        return Akeychat.MucRoomInfo.newBuilder().setMucroommname(name).setOwner("boss").setSubject(subject)
                .addMemberinfolist(Akeychat.MucMemberInfo.newBuilder().setUsername("tester"))
                .addMemberinfolist(Akeychat.MucMemberInfo.newBuilder().setUsername("boss"));
    }

    @Test
    public void groupsAreFoundByNameUnlessMembersAreHidden() {
        AppConfigManager.getInstance().setUsername("tester");
        // The username is set first so that the privacy configuration loads for that account
        // before the groups are synced.
        AppConfigManager.getInstance().loadPrivacyConfig();
        GroupManager.getInstance().syncGroupsListInfo(Akeychat.MucRoomSyncResponse.newBuilder().setVersioncode(3)
                .addAddMucRooms(room("chess1", "Chess Club"))
                .addAddMucRooms(room("chess2", "Secret Chess Club").setMemberHide(true))
                .addAddMucRooms(room("golf1", "Golf")).build());
        List<String> found = new ArrayList<>();
        for (SearchResultModel m : SearchManager.getInstance().searchGroup("chess").blockingFirst()) {
            // getName gives the room name, chess1, not the subject.
            found.add(m.getName());
        }
        assertEquals("[chess1]", found.toString());
    }
}
