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

public class DeobfuscationArtifactUploadTask<
    Variant extends ApplicationVariant,
    AndroidExtension extends AppExtension>
    extends GradleUploadTask<Variant, AndroidExtension> {

  public static final String NAME = "deobfuscationArtifactUploadTask";
  private static final String FILE_NAME_MAPPING_TXT = "mapping.txt";
  private static final Logger logger = Logger.newLogger(DeobfuscationArtifactUploadTask.class);

  @Override
  public void onInit(Context context, AndroidExtension extension, Variant variant)
      throws ConfigStoreException {
    // Appends the fixed proguard endpoint path to the configured store base URL.
    this.urlSymbolUpload = getStoreBaseUrl(context) + "/v2/store/proguard";
  }

  @Override
  public void onRun() {
    // The parent's run comes first; appId and buildId in the log line below are inherited fields.
    super.onRun();

    try {
      logger.info(String.format("Starting Deobfuscation artifact upload task {app-id=%s, build-id=%s}.", appId, buildId));
      // Example: with build directory /p/app/build and a build type path of release, this is
      // /p/app/build/outputs/mapping/release/mapping.txt.
      String path = String.format("%s/%s", getDeobfuscationFilesPath(), FILE_NAME_MAPPING_TXT);
      File mappingFile = FileUtils.getFileAtPath(path);

      // A null result is treated as no mapping file and is not an error.
      if (mappingFile == null) {
        logger.info(String.format("Deobfuscation symbol mapping file could not be found at path: %s. Skipping artifact upload.", path));
      } else {
        uploadMappingFile(mappingFile);
        logger.info("Deobfuscation symbol mapping file was successfully uploaded.");
      }
    } catch (Exception e) {
      // Any exception from lookup or upload becomes a TaskException.
      throw new TaskException("Failed uploading mapping artifact.", e);
    }
  }

  private void uploadMappingFile(File mappingFile) throws IOException {
    // The file goes into a single form part named file, with the fixed name mapping.txt and a
    // text/plain media type.
    RequestBody requestBody = newUploadForm()
        .addFormDataPart("file", FILE_NAME_MAPPING_TXT,
            RequestBody.create(HttpConstants.MEDIA_TYPE_TEXT_PLAIN, mappingFile)).build();

    executeUpload(this.urlSymbolUpload, requestBody);
  }

  /**
   * Returns a String path of the Deobfuscation files' folder
   *
   * @return String of the deobfuscation folder, example:
   * project_root_folder/app/build/outputs/mapping/debug
   */
  private String getDeobfuscationFilesPath() {
    return String.format("%s/outputs/mapping/%s", getProject().getBuildDir(),
        getBuildTypePath());
  }
}
