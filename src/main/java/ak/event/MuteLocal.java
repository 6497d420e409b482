package ak.event;

/**
 * Asks the call screen to mute the local microphone.
 */
public class MuteLocal {
}
