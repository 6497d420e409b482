package ak.im.ui.activity;

/**
 * An activity that hands its shared screen work (dialogs, toasts, popups, status bar, lifecycle
 * hooks) to an IBaseActivity delegate; fragments reach that delegate through their host, which
 * they check as a HasBaseActivity.
 */
public interface BaseActivityHost extends HasBaseActivity {
    IBaseActivity getIBaseActivity();
}
