/*
 * Builds a card message, serialises its attachment and targets to JSON text, and makes a received
 * message from those strings, checking that the name and avatar URL survive the round trip.
 */
package app.im.module;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

/** A card message reaches the other side with the fields it was sent with. */
public class CardMessageTest {

    @Test
    public void receivedCardKeepsTheSentAvatar() {
        ChatMessageBuilder builder = new ChatMessageBuilder().setCardName("bob").setCardNickname("Bob")
                .setCardAKeyID("100002").setCardType("single").setCardAvatarUrl("https://127.0.0.1/bob.jpg");
        CardMessage sent = new CardMessage(new ArrayList<>(Collections.singletonList("alice")), builder);
        // The receiving constructor takes the attachment and target list as JSON text, the form in
        // which they were serialised above.
        CardMessage received = new CardMessage("card", 1L, "never_burn", sent.attachToJson().toJSONString(),
                sent.targetsToJsonArray().toJSONString());
        assertEquals("bob", received.getName());
        assertEquals("https://127.0.0.1/bob.jpg", received.getAvatarUrl());
    }
}
