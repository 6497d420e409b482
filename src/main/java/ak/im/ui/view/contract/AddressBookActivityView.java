package ak.im.ui.view.contract;

/**
 * The address book screen as its presenter sees it: a hint dialog while the privacy switch is
 * being opened, a toast, and the switch to the full view once it is open.
 */
public interface AddressBookActivityView {
    void showHintDialog();

    void dimissHintDialog();

    void showToastMessage(String message);

    void switchView();
}
