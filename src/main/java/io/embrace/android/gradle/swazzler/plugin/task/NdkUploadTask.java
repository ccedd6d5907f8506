/*
 * Uploads the native libraries for one variant. The base run first loads the ids. The task then
 * scans the CMake and ndk-build output folders for the variant and posts each .so file, with its
 * ABI folder name, as its own request to the store's ndk endpoint. At the end it logs how many
 * libraries went up.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.constant.HttpConstants;

import java.io.File;
import java.io.IOException;

import okhttp3.RequestBody;

/**
 * Uploads the shared libraries that the variant's native build left under the build folder, one
 * request for each library.
 */
public class NdkUploadTask<
    Variant extends ApplicationVariant,
    AndroidExtension extends AppExtension>
    extends GradleUploadTask<Variant, AndroidExtension> {

  private static final Logger logger = Logger.newLogger(NdkUploadTask.class);

  @Override
  public void onInit(Context context, AndroidExtension extension, Variant variant)
      throws ConfigStoreException {
    // Keeps the dependency on the configuration task that the base onInit adds.
    super.onInit(context, extension, variant);
    this.urlSymbolUpload = getStoreBaseUrl(context) + "/v2/store/ndk";
  }

  @Override
  public void onRun() {
    super.onRun();

    File intermediates = new File(getProject().getBuildDir(), "intermediates");
    // Both build systems' folders are scanned; a project that uses only one gets zero from the
    // other. E.g. two CMake libraries and no ndk-build output give 2.
    int uploaded = uploadLibraries(new File(intermediates, "cmake/" + variant.getName() + "/obj"))
        + uploadLibraries(new File(intermediates, "ndkBuild/" + variant.getName() + "/obj/local"));

    // Zero is not an error; a variant without native code simply logs and finishes.
    if (uploaded == 0) {
      logger.info(String.format("No native libraries found for variant %s. Skipping NDK upload.", variant.getName()));
    } else {
      logger.info(String.format("Uploaded %d native libraries {app-id=%s, build-id=%s}.", uploaded, appId, buildId));
    }
  }

  /**
   * Uploads each .so file in each ABI folder under objDir, and returns how many it uploaded.
   */
  private int uploadLibraries(File objDir) {
    int uploaded = 0;
    // listFiles returns null when objDir is missing or is not a folder; that case counts as having
    // no ABI folders.
    File[] abiDirs = objDir.listFiles(File::isDirectory);
    for (File abiDir : abiDirs == null ? new File[0] : abiDirs) {
      File[] libraries = abiDir.listFiles((dir, name) -> name.endsWith(".so"));
      for (File library : libraries == null ? new File[0] : libraries) {
        // One request per library; arch is the ABI folder's name, such as arm64-v8a.
        RequestBody requestBody = newUploadForm()
            .addFormDataPart("arch", abiDir.getName())
            .addFormDataPart("file", library.getName(),
                RequestBody.create(HttpConstants.MEDIA_TYPE_OCTET_STREAM, library)).build();
        try {
          executeUpload(urlSymbolUpload, requestBody);
        } catch (IOException e) {
          // The first failed upload stops the task: libraries already sent stay sent, and the rest
          // are not tried.
          throw new TaskException(String.format("Failed uploading native library %s.", library), e);
        }
        // Counts only uploads that succeeded.
        uploaded++;
      }
    }
    return uploaded;
  }
}
