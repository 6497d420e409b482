package ak.event;

/**
 * Declares an empty class with no state, so only its type identifies it.
 */
public class QRCodeReadyEvent {}
