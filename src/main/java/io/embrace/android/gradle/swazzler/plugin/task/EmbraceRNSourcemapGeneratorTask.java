/*
 * Uploads the React Native files for one variant. The base run first loads the app id, API token
 * and build id. The task then finds the JS bundle and its source map under the build folder, using
 * the variant's flavor and build type. It posts both, with the id fields, as one multipart request
 * to the store's sourcemap endpoint. If either file is missing, the upload is skipped and the task
 * does not fail.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.constant.HttpConstants;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.RequestBody;

/**
 * Uploads the JS bundle and its source map that React Native's build wrote for the variant.
 */
public class EmbraceRNSourcemapGeneratorTask<
    Variant extends ApplicationVariant,
    AndroidExtension extends AppExtension>
    extends GradleUploadTask<Variant, AndroidExtension> {

  private static final String BUNDLE_FILE_NAME = "index.android.bundle";
  private static final String SOURCEMAP_FILE_NAME = "index.android.bundle.map";
  private static final Logger logger = Logger.newLogger(EmbraceRNSourcemapGeneratorTask.class);

  @Override
  public void onInit(Context context, AndroidExtension extension, Variant variant)
      throws ConfigStoreException {
    // Keeps the dependency on the variant's configuration task that the base onInit adds.
    super.onInit(context, extension, variant);
    this.urlSymbolUpload = getStoreBaseUrl(context) + "/v2/store/sourcemap";
  }

  @Override
  public void onRun() {
    // Must come first: it fills appId, apiToken and buildId, which the form and the success log
    // use.
    super.onRun();

    String buildDir = getProject().getBuildDir().getPath();
    // E.g. flavor free and build type release give
    // <build>/generated/assets/react/free/release/index.android.bundle.
    String bundlePath = String.format("%s/generated/assets/react/%s/%s", buildDir, getBuildTypePath(), BUNDLE_FILE_NAME);
    String sourcemapPath = String.format("%s/generated/sourcemaps/react/%s/%s", buildDir, getBuildTypePath(), SOURCEMAP_FILE_NAME);
    File bundle = FileUtils.getFileAtPath(bundlePath);
    File sourcemap = FileUtils.getFileAtPath(sourcemapPath);

    // Both files are needed; if either lookup returns null, the task logs and ends without sending
    // anything.
    if (bundle == null || sourcemap == null) {
      logger.info(String.format("React Native bundle %s or source map %s could not be found. Skipping upload.", bundlePath, sourcemapPath));
      return;
    }

    RequestBody requestBody = newUploadForm()
        .addFormDataPart("bundle", BUNDLE_FILE_NAME, RequestBody.create(HttpConstants.MEDIA_TYPE_TEXT_PLAIN, bundle))
        .addFormDataPart("sourcemap", SOURCEMAP_FILE_NAME, RequestBody.create(HttpConstants.MEDIA_TYPE_TEXT_PLAIN, sourcemap))
        .build();
    try {
      // A non-success HTTP status reaches here as an IOException and fails the task.
      executeUpload(urlSymbolUpload, requestBody);
    } catch (IOException e) {
      throw new TaskException("Failed uploading React Native source map.", e);
    }
    logger.info(String.format("React Native source map was successfully uploaded {app-id=%s, build-id=%s}.", appId, buildId));
  }
}
