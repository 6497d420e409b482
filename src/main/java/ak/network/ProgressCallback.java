/*
 * Base Retrofit callback that sends 2xx responses to onSuccess and all others to onFailure. It
 * adds an onLoading hook that the upload bodies call with total and sent byte counts.
 */
package ak.network;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ProgressCallback<T> implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(call, response);
        } else {
            // The HTTP status message becomes the Throwable's message; the error body is not read.
            onFailure(call, new Throwable(response.message()));
        }
    }

    /**
     * Success callback
     */
    public abstract void onSuccess(Call<T> call, Response<T> response);

    /**
     * Loading callback
     */
    public abstract void onLoading(long total, long progress);
}
