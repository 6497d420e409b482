/*
 * Declares browsing departments: the current one, its children from queryOrgs, and separate
 * organization-back and general back handlers.
 */
package ak.presenter;

import app.im.module.Department;

import java.util.ArrayList;

public interface OrgSelectView {

    Department getCurrentOrg();

    ArrayList<Department> queryOrgs(Department department);

    void handleOrgBack();

    void handleBack();

    void destroy();
}
