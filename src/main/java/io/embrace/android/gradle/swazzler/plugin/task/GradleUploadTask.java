package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.config.ConfigEmbraceSwazzler;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the tasks that send a variant's symbols to the symbol store.
 */
public abstract class GradleUploadTask<
    Variant extends ApplicationVariant,
    AndroidExtension extends AppExtension>
    extends GradleTask<Variant, AndroidExtension> {

  protected String urlSymbolUpload;
  protected String appId;
  protected String apiToken;
  protected String buildId;

  /**
   * Makes the task run after the variant's configuration task, whose configuration it reads.
   */
  @Override
  public void onInit(Context context, AndroidExtension extension, Variant variant)
      throws ConfigStoreException {
    dependsOn(BuildSwazzlerConfigurationTask.NAME + StringUtils.capitalize(variant.getName()));
  }

  protected String getStoreBaseUrl(Context context) throws ConfigStoreException {
    return context.getConfigStore().get("embrace", "store", "baseUrl");
  }

  /**
   * Reads the variant's configuration, which its configuration task has stored, and its build id.
   */
  @Override
  public void onRun() {
    ConfigEmbraceSwazzler.VariantConfiguration configuration =
        context.getConfigEmbraceSwazzler().getConfigurationByVariant(variant);
    appId = configuration.getAppId();
    apiToken = configuration.getApiToken();
    buildId = context.getBuildInfo(variant).getBuildId();
  }

  /**
   * A multipart form holding the app id, the API token and the build id.
   */
  protected MultipartBody.Builder newUploadForm() {
    return new MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("app", appId)
        .addFormDataPart("token", apiToken)
        .addFormDataPart("id", buildId);
  }

  /**
   * POSTs the body to the url, and throws when the store does not answer with success.
   */
  protected void executeUpload(String url, RequestBody requestBody) throws IOException {
    Request request = new Request.Builder().url(url).post(requestBody).build();
    try (Response response = context.getOkHttpClient().newCall(request).execute()) {
      if (!response.isSuccessful()) {
        throw new IOException(
            String.format("Upload to %s failed with HTTP status %d.", url, response.code()));
      }
    }
  }
}
