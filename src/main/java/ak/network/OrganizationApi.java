/*
 * Fetches the full department list from app/getdepartments with no parameters, as one ArrayList.
 */
package ak.network;

import app.im.module.Department;

import java.util.ArrayList;

import io.reactivex.Observable;
import retrofit2.http.GET;

public interface OrganizationApi {

    @GET("app/getdepartments")
    Observable<ArrayList<Department>> getOrganizations();
}
