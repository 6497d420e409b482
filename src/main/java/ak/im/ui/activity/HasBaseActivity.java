package ak.im.ui.activity;

/**
 * the interface to define get BaseActivity method
 */
public interface HasBaseActivity {
    /**
     * get the base activity object of this instance
     * @return base activity
     */
    IBaseActivity getIBaseActivity();
}
