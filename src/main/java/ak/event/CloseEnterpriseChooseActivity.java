package ak.event;

/**
 * Asks the server choice screen to close.
 */
public class CloseEnterpriseChooseActivity {
}
