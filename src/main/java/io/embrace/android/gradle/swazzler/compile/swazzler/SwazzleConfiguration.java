/*
 * Loads three optional boolean switches from embrace-swazzler-config.json in the project's
 * src/main directory, and falls back to all-false defaults. getConfiguration finds the file and
 * parses it with Gson through the nested deserializer. The deserializer leaves a field null when
 * its key is absent, and each getter then returns that field's default, so callers never get null.
 * Context builds one instance per project when it is constructed.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;

public class SwazzleConfiguration {

  private static final String SWAZZLER_CONFIG_FILE_NAME = "embrace-swazzler-config.json";

  /**
   * Boxed so the getters can return them in place of null fields.
   */
  private static final Boolean DEFAULT_FORCE_INCREMENTAL_OVERWRITE = false;
  private static final Boolean DEFAULT_FORCE_OKHTTP_INJECTION = false;
  private static final Boolean DEFAULT_FORCE_VOLLEY_INJECTION = false;

  private static final Logger logger = Logger.newLogger(SwazzleConfiguration.class);

  /**
   * Null means the key was missing from the JSON, not false.
   */
  private Boolean forceIncrementalOverwrite;
  private Boolean forceOkHttpWrapperInjection;
  private Boolean forceVolleyWrapperInjection;

  private SwazzleConfiguration(Boolean forceIncrementalOverwrite,
      Boolean forceOkHttpWrapperInjection, Boolean forceVolleyWrapperInjection) {
    this.forceIncrementalOverwrite = forceIncrementalOverwrite;
    this.forceOkHttpWrapperInjection = forceOkHttpWrapperInjection;
    this.forceVolleyWrapperInjection = forceVolleyWrapperInjection;
  }

  /**
   * Falls back to the defaults when the file is absent, empty or a JSON null, or when reading it
   * throws IOException or NullPointerException. Those two are only logged. Other runtime
   * exceptions, such as the SwazzlerException thrown by the deserializer, are not caught and reach
   * the caller.
   */
  public static SwazzleConfiguration getConfiguration(Context context) {
    Validate.notNull(context, "Context is null.");

    File configFile = getConfigFile(context.getProject());
    if (configFile != null) {
      // try-with-resources closes the reader, and the FileReader under it, on every exit path,
      // including the early return inside.
      try (JsonReader reader = new JsonReader(new FileReader(configFile))) {
        // The registered adapter handles the whole top-level value. Only the three keys it looks
        // for are read, and any other keys are ignored.
        Gson gson =
            new GsonBuilder().registerTypeAdapter(SwazzleConfiguration.class, new SwazzleConfigurationDeserializer()).create();
        SwazzleConfiguration swazzleConfiguration = gson.fromJson(reader, SwazzleConfiguration.class);
        if (swazzleConfiguration != null) {
          logger.info(String.format("Custom swazzler configuration found at {%s}.", configFile.getPath()));
          return swazzleConfiguration;
        }
      } catch (IOException | NullPointerException exception) {
        logger.error(String.format("Failed to build swazzler configuration from file {%s}.", configFile.getPath()), exception);
      }
    }

    logger.info("Using default swazzler configuration.");
    return ofDefault();
  }

  private static SwazzleConfiguration ofDefault() {
    return new SwazzleConfiguration(DEFAULT_FORCE_INCREMENTAL_OVERWRITE,
        DEFAULT_FORCE_OKHTTP_INJECTION, DEFAULT_FORCE_VOLLEY_INJECTION);
  }

  private static File getConfigFile(Project project) {
    // Built with '/' separators and only the main source set. For example, a project dir of
    // /work/app gives /work/app/src/main/embrace-swazzler-config.json.
    String defaultProjectDirPath = String.format("%s/src/main", project.getProjectDir().getPath());
    // If src/main does not exist, the file is not checked and null is returned, which leads to the
    // defaults.
    if (new File(defaultProjectDirPath).exists()) {
      File file = new File(String.format("%s/%s", defaultProjectDirPath, SWAZZLER_CONFIG_FILE_NAME));
      if (file.exists()) {
        return file;
      }
    }

    return null;
  }

  public Boolean isForceIncrementalOverwrite() {
    // For example, a file holding only {"force_okhttp_wrapper_injection": true} gives true here
    // for OkHttp and false from the other two getters.
    return forceIncrementalOverwrite != null ? forceIncrementalOverwrite : DEFAULT_FORCE_INCREMENTAL_OVERWRITE;
  }

  public Boolean isForceOkHttpWrapperInjection() {
    return forceOkHttpWrapperInjection != null ? forceOkHttpWrapperInjection : DEFAULT_FORCE_OKHTTP_INJECTION;
  }

  public Boolean isForceVolleyWrapperInjection() {
    return forceVolleyWrapperInjection != null ? forceVolleyWrapperInjection : DEFAULT_FORCE_VOLLEY_INJECTION;
  }

  public static class SwazzleConfigurationDeserializer implements JsonDeserializer<SwazzleConfiguration> {

    private static final String FORCE_INCREMENTAL_OVERWRITE_KEY = "force_incremental_overwrite";
    private static final String FORCE_OKHTTP_WRAPPER_INJECTION = "force_okhttp_wrapper_injection";
    private static final String FORCE_VOLLEY_WRAPPER_INJECTION = "force_volley_wrapper_injection";

    @Override
    public SwazzleConfiguration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
      // A top-level value that is not an object, such as an array, throws IllegalStateException
      // here. That is outside the try below, so it is not wrapped in SwazzlerException.
      JsonObject jsonObject = json.getAsJsonObject();

      Boolean forceIncrementalOverwrite = null;
      Boolean forceOkHttpWrapperInjection = null;
      Boolean forceVolleyWrapperInjection = null;

      try {
        if (jsonObject.has(FORCE_INCREMENTAL_OVERWRITE_KEY)) {
          // getAsBoolean on a JSON string parses it: "true" gives true and "yes" gives false
          // without an error. A JSON null, object or array as the value throws instead.
          forceIncrementalOverwrite = jsonObject.get(FORCE_INCREMENTAL_OVERWRITE_KEY).getAsBoolean();
        }
        if (jsonObject.has(FORCE_OKHTTP_WRAPPER_INJECTION)) {
          forceOkHttpWrapperInjection = jsonObject.get(FORCE_OKHTTP_WRAPPER_INJECTION).getAsBoolean();
        }
        if (jsonObject.has(FORCE_VOLLEY_WRAPPER_INJECTION)) {
          forceVolleyWrapperInjection = jsonObject.get(FORCE_VOLLEY_WRAPPER_INJECTION).getAsBoolean();
        }
      } catch (Exception exception) {
        // Wrapping in SwazzlerException means getConfiguration, which catches only IOException and
        // NullPointerException, passes the failure on through the Context constructor.
        throw new SwazzlerException("An error occurred when tried to read swazzler configuration file.", exception);
      }

      // Keys that were absent stay null here, and the getters replace them with the defaults.
      return new SwazzleConfiguration(forceIncrementalOverwrite, forceOkHttpWrapperInjection, forceVolleyWrapperInjection);
    }
  }
}
