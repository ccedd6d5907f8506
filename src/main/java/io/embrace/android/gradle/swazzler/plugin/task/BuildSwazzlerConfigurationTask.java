/*
 * Gradle task that resolves the Embrace configuration for one Android application variant and
 * stores it in the shared context. It first looks for embrace-config.json in source directories,
 * from most to least specific, then parses and validates that file with Gson. If no readable file
 * is found, it builds the configuration from the Gradle swazzler extension instead, but invalid
 * file contents stop the task rather than falling back. After the configuration is stored for the
 * variant, its API token, app ID and variant name are passed on as Sentry tags.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigEmbraceSwazzler;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerProjectEvaluationListener;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;
import io.embrace.android.gradle.swazzler.util.VariantUtils;
import io.sentry.event.Event;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.annotation.Nullable;

public class BuildSwazzlerConfigurationTask<
    Variant extends ApplicationVariant,
    AndroidExtension extends AppExtension>
    extends GradleTask<Variant, AndroidExtension> {

  public static final String NAME = "buildSwazzlerConfigurationFor";

  private static final Logger logger =  Logger.newLogger(BuildSwazzlerConfigurationTask.class);
  private static final String CONFIG_FILE_NAME = "embrace-config.json";
  private Boolean unitTestRun = false;

  @Override
  public void onRun() {
    try {
      File configFile = getConfigFile();
      ConfigEmbraceSwazzler.VariantConfiguration config = buildVariantConfiguration(configFile);
      context.getConfigEmbraceSwazzler().setConfiguration(variant, config);
      // Only reached once a configuration has been built and stored for the variant.
      SwazzlerProjectEvaluationListener.setAppSentryTags(config.getApiToken(), config.getAppId(), variant.getName());
    } catch (Exception e) {
      // Every failure ends up wrapped here as a TaskException, including an
      // IllegalArgumentException from the extension fallback.
      throw new TaskException(
          String.format(
              "An error occurred while loading the Swazzler configuration: %s",
              e.getLocalizedMessage()), e);
    }
  }

  @Nullable
  private File getConfigFile() {
    File configFile = null;
    String defaultProjectDirPath = String.format("%s/src/main", getProject().getProjectDir().getPath());
    String configSource = "default";

    // Look for variant config file e.g. /src/variantName/..
    String projectDirPath = fullConfigFilePath(variant.getName());
    if (configFileExists(projectDirPath)) {
      configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
      configSource = variant.getName() + " variant";
    } else {
      logger.debug(String.format("Did not find Embrace config file for variant %s in %s", variant.getName(), projectDirPath));
    }

    // Look for flavor config file e.g. /src/flavor/..
    if (configFile == null) {
      String flavorName = variant.getFlavorName();
      // Skipped when the flavor name is null or empty, so the search goes straight to the build
      // type.
      if (flavorName != null && !flavorName.isEmpty()) {
        projectDirPath = fullConfigFilePath(flavorName);
        if (configFileExists(projectDirPath)) {
          configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
          configSource = flavorName + " flavor";
        } else {
          logger.debug(String.format("Did not find Embrace config file for flavor %s in %s", flavorName, projectDirPath));
        }
      }
    }

    // Look for buildType config file e.g. /src/buildType/...
    if (configFile == null) {
      projectDirPath = fullConfigFilePath(variant.getBuildType().getName());
      if (configFileExists(projectDirPath)) {
        configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
        configSource = variant.getBuildType().getName() + " build type";
      } else {
        logger.debug(String.format("Did not find Embrace config file for build type %s in %s", variant.getBuildType().getName(), projectDirPath));
      }
    }

    // Look for generic config file e.g. /src/main/...
    if (configFile == null) {
      // Only the src/main directory is checked here, not the file, so the returned file may not
      // exist. In that case the later FileReader throws an IOException and the extension fallback
      // runs.
      if (new File(defaultProjectDirPath).exists()) {
        configFile = new File(String.format("%s/%s", defaultProjectDirPath, CONFIG_FILE_NAME));
      } else {
        logger.debug(String.format("Did not find Embrace config file in main folder in %s", defaultProjectDirPath));
      }
    }

    // The unit-test flag only changes logging. A null result is still returned and handled by the
    // caller's fallback.
    if (configFile == null) {
      if (this.unitTestRun) {
        logger.info("Did not find Embrace config file but UnitTest run detected.");
      }
    } else {
      logger.info(String.format("Using %s Embrace config file: %s", configSource, configFile.getAbsolutePath()));
    }

    return configFile;
  }

  private String fullConfigFilePath(String filePath) {
    return String.format("%s/src/%s", getProject().getProjectDir().getPath(), filePath);
  }

  /**
   * True only when both the directory and the embrace-config.json inside it exist.
   */
  private boolean configFileExists(String embraceConfigPath) {
    boolean embraceConfigFileExist = false;

    if (new File(embraceConfigPath).exists()) {
      File configFile = new File(String.format("%s/%s", embraceConfigPath, CONFIG_FILE_NAME));
      if (configFile.exists()) {
        embraceConfigFileExist = true;
      }
    }

    return embraceConfigFileExist;
  }

  private ConfigEmbraceSwazzler.VariantConfiguration buildVariantConfiguration(File configFile) {
    try {
      // A null file makes FileReader throw NullPointerException, and a missing file makes it throw
      // IOException. Both mean there is no usable file, so both lead to the extension fallback.
      return buildVariantConfigurationFromConfigFile(configFile);
    } catch (IOException | NullPointerException e) {
      // Fall back to gradle extension read.
      logger.info(String.format(
          "Failed to read Embrace config file for variant %s. Configuration built via gradle's swazzler extension.",
          this.variant.getName()));
      return buildVariantConfigurationFromGradleExtension();
    } catch (JsonParseException | IllegalArgumentException e) {
      // A file that exists but is malformed, empty, or lacks app_id or api_token fails the task
      // instead of falling back. The IllegalArgumentExceptions for those cases come from the
      // file-reading path.
      throw new TaskException(
          String.format(
              "An error occurred trying to read Embrace config file %s for variant %s: %s",
              configFile,
              variant.getName(),
              e.getLocalizedMessage()
          ),
          e
      );
    }
  }

  @SuppressWarnings("SameParameterValue")
  private ConfigEmbraceSwazzler.VariantConfiguration buildVariantConfigurationFromConfigFile(
      File embraceConfigFile
  ) throws IOException {
    // try-with-resources closes the JsonReader, and the FileReader beneath it, even when the
    // validation below throws.
    try (JsonReader jsonReader = new JsonReader(new FileReader(embraceConfigFile))) {
      GsonBuilder gsonBuilder = new GsonBuilder();
      gsonBuilder.registerTypeAdapter(
          ConfigEmbraceSwazzler.VariantConfiguration.class,
          new ConfigEmbraceSwazzler.VariantConfigurationDeserializer()
      );
      Gson gson = gsonBuilder.create();
      // Gson returns null when the document has no content, and the next check reports that case
      // as an empty file.
      ConfigEmbraceSwazzler.VariantConfiguration config = gson
          .fromJson(jsonReader, ConfigEmbraceSwazzler.VariantConfiguration.class);
      // Throw an exception for an empty file.
      if (config == null) {
        throw new IllegalArgumentException(String
            .format("The Embrace config file exists but is empty %s",
                embraceConfigFile.getAbsolutePath()));
      }
      // An empty string is rejected the same way as a missing field.
      if (config.getAppId() == null || config.getAppId().isEmpty()) {
        throw new IllegalArgumentException(
            "app_id cannot be null or omitted. If an Embrace config file is being used, "
                + "app_id must be declared there.");
      }
      if (config.getApiToken() == null || config.getApiToken().isEmpty()) {
        throw new IllegalArgumentException(
            "api_token cannot be null or omitted. If an Embrace config file is being used, "
                + "api_token must be declared there.");
      }
      return config;
    }
  }

  private ConfigEmbraceSwazzler.VariantConfiguration buildVariantConfigurationFromGradleExtension() {
    SwazzlerExtension extension = context.getSwazzlerExtension();

    // The app ID is looked up per variant, whereas the token check below reads the single
    // extension-wide property.
    if (VariantUtils.getAppIdForVariant(extension, variant) == null || VariantUtils
        .getAppIdForVariant(extension, variant).isEmpty()) {
      throw new IllegalArgumentException(
          "appId cannot be null or omitted. Must be declared in the Embrace extension or in the "
              + "Embrace config file.");
    }

    // Treats a null property, an unset property and an empty value alike.
    if (extension.getApiToken() == null || !extension.getApiToken().isPresent() || extension
        .getApiToken().get().isEmpty()) {
      throw new IllegalArgumentException(
          "apiToken cannot be null or omitted. Must be declared in the Embrace extension or in "
              + "the Embrace config file.");
    }

    // Deprecated extension settings do not fail the task; they only produce a warning and a Sentry
    // event. Network settings count as present when either a default capture limit or at least one
    // domain is set.
    if (extension.getNetwork() != null &&
        ((extension.getNetwork().getDefaultCaptureLimit() != null) ||
            (!extension.getNetwork().getDomains().isEmpty()))) {
      logger.warn("Networking configuration via the Embrace extension is deprecated. Please use an "
              + "embrace-config.json file to set network configurations.");

      // The event reports the extension-level app ID, not the per-variant one used for the
      // returned configuration.
      Sentry.newInstance(context)
          .sendEvent(Event.Level.WARNING,
              "Deprecated config detected. Using Networking configuration via the Embrace "
                  + "extension.",
              extension.getAppId().get(),
              context.getSwazzleManifest().getVersion(),
              variant.getName());
    }

    if (extension.getSession() != null &&
        extension.getSession().getMaxSessionSeconds() != null) {
      logger.warn("Session configuration via the Embrace extension is deprecated. Please use an "
              + "embrace-config.json file to set session configurations.");
      Sentry.newInstance(context)
          .sendEvent(Event.Level.WARNING,
              "Deprecated config detected. Using Session configuration via the Embrace extension.",
              extension.getAppId().get(),
              context.getSwazzleManifest().getVersion(),
              variant.getName());
    }

    // NDK support is set to the library default whatever the extension holds.
    return new ConfigEmbraceSwazzler.VariantConfiguration(
        VariantUtils.getAppIdForVariant(extension, variant),
        extension.getApiToken().get(),
        ConfigEmbraceSwazzler.NDK_ENABLED_DEFAULT,
        null
    );
  }

  /**
   * Only affects the log message written when no config file is found.
   */
  public void setUnitTestRun(Boolean unitTestRun) {
    this.unitTestRun = unitTestRun;
  }
}
