/*
 * Wraps a Smack Stanza and an int ref through the BasePacket constructor.
 */
package app.chat.utils;

import org.jivesoftware.smack.packet.Stanza;

public class StanzaPacket extends BasePacket {
  public StanzaPacket(int ref, Stanza p) {
    super(ref, p);
  }
}
