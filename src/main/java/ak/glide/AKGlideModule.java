/*
 * Routes Glide's URL image loading through OkHttp. When Glide calls registerComponents, the
 * default GlideUrl-to-InputStream loader is swapped for OkHttpLoaderFactory. The factory's
 * no-argument constructor takes one process-wide client, which HttpsUtils builds lazily with the
 * access token current at that moment. Every loader the factory builds wraps that same client.
 */
package ak.glide;

import app.im.sdk.manager.AppConfigManager;
import app.chat.utils.HttpsUtils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

import okhttp3.Call;

public class AKGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // replace drops the loaders already registered for this model and data pair, so GlideUrl
        // fetches go through OkHttp instead of sitting beside the defaults.
        glide.getRegistry()
                .replace(GlideUrl.class, InputStream.class, new OkHttpLoaderFactory());
    }


    public static class OkHttpLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {

        /**
         * Built once by double-checked locking; volatile makes the finished client visible to
         * threads that skip the synchronized block. The access token is therefore read only on
         * first use.
         */
        private static volatile Call.Factory sharedClient;
        private Call.Factory client;

        private static Call.Factory getSharedClient() {
            if (sharedClient == null) {
                synchronized (OkHttpLoaderFactory.class) {
                    if (sharedClient == null) {
                        sharedClient = HttpsUtils.getOkHttpClientBuilder(
                                null, AppConfigManager.getInstance().getAccessToken(),true
                        ).build();
                    }
                }
            }
            return sharedClient;
        }

        public OkHttpLoaderFactory() {
            this(getSharedClient());
        }

        /**
         * A caller-supplied client is used as is, and teardown leaves it open, so the caller keeps
         * ownership.
         */
        public OkHttpLoaderFactory(Call.Factory client) {
            this.client = client;
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new OkHttpUrlLoader(client);
        }

        @Override
        public void teardown() {
            // Do nothing, this instance doesn't own the okhttp client.
        }
    }
}
