/*
 * Contract for an enterprise lookup screen. It shows or hides enterprise info, reports query
 * success or failure, and controls the query dialog and toasts.
 */
package ak.im.ui.view.contract;

import app.im.module.EnterpriseInfo;

public interface EnterpriseView {
    void destroy();

    void initView();

    void displayEnterpriseView(EnterpriseInfo enterpriseInfo);

    void hideEnterpriseView();

    void queryEnterpriseFail(String toast);

    void queryEnterpriseSuccess(EnterpriseInfo enterpriseInfo);

    void showQueryDialog();

    void dismissQueryDialog();

    void showToast(String toast);
}
