/*
 * Keeps the Embrace settings for each Android application variant (app id, API token, NDK flag and
 * SDK config JSON text) in a concurrent map keyed by variant name. The nested deserializer builds
 * one VariantConfiguration from a JSON object and uses defaults for missing keys. Lookups go by
 * getName(), so two variant objects with the same name share one entry. A get before any set
 * returns null.
 */
package io.embrace.android.gradle.swazzler.config;

import com.android.build.gradle.api.ApplicationVariant;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.embrace.android.gradle.swazzler.SwazzlerException;

import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigEmbraceSwazzler {

  public static final Boolean NDK_ENABLED_DEFAULT = false;

  /**
   * ConcurrentHashMap rejects null values, so setConfiguration with a null configuration throws
   * NullPointerException.
   */
  private final ConcurrentHashMap<String, VariantConfiguration> configurations = new ConcurrentHashMap<>();

  public void setConfiguration(ApplicationVariant variant, VariantConfiguration configuration) {
    // A later call for the same variant name replaces the earlier entry.
    configurations.put(variant.getName(), configuration);
  }

  public VariantConfiguration getConfigurationByVariant(ApplicationVariant variant) {
    return configurations.get(variant.getName());
  }

  public static class VariantConfiguration {

    private String appId;
    private String apiToken;
    private boolean ndkEnabled;
    /**
     * The sdk_config object turned back into compact JSON text, or null when the key was absent.
     */
    private String sdkConfig;

    public VariantConfiguration(String appId, String apiToken, boolean ndkEnabled, String sdkConfig) {
      this.appId = appId;
      this.apiToken = apiToken;
      this.ndkEnabled = ndkEnabled;
      this.sdkConfig = sdkConfig;
    }

    public String getAppId() {
      return appId;
    }

    public String getApiToken() {
      return apiToken;
    }

    public boolean isNdkEnabled() {
      return ndkEnabled;
    }

    public String getSdkConfig() {
      return sdkConfig;
    }
  }

  public static class VariantConfigurationDeserializer implements JsonDeserializer<VariantConfiguration> {

    private static final String JSON_APP_ID_KEY = "app_id";
    private static final String JSON_API_TOKEN_KEY = "api_token";
    private static final String JSON_NDK_ENABLED_KEY = "ndk_enabled";
    private static final String JSON_SDK_CONFIG_KEY = "sdk_config";

    @Override
    public VariantConfiguration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
      // A non-object top-level value throws IllegalStateException here, outside the try, so it is
      // not wrapped.
      JsonObject jsonObject = json.getAsJsonObject();

      String appId = null;
      String apiToken = null;
      boolean ndkEnabled = NDK_ENABLED_DEFAULT;
      String sdkConfig = null;
      try {
        if (jsonObject.has(JSON_APP_ID_KEY)) {
          // getAsString also accepts numbers and booleans and returns their text, e.g. 123 becomes
          // "123".
          appId = jsonObject.get(JSON_APP_ID_KEY).getAsString();
        }
        if (jsonObject.has(JSON_API_TOKEN_KEY)) {
          apiToken = jsonObject.get(JSON_API_TOKEN_KEY).getAsString();
        }
        if (jsonObject.has(JSON_NDK_ENABLED_KEY)) {
          ndkEnabled = jsonObject.get(JSON_NDK_ENABLED_KEY).getAsBoolean();
        }
        if (jsonObject.has(JSON_SDK_CONFIG_KEY)) {
          // sdk_config must be a JSON object. A string or JSON null there fails the cast and is
          // wrapped below. toString gives compact JSON, e.g. { "a": 1 } becomes {"a":1}.
          sdkConfig = jsonObject.getAsJsonObject(JSON_SDK_CONFIG_KEY).toString();
        }
      } catch (Exception exception) {
        throw new SwazzlerException("An error occurred when tried to read Embrace config file.", exception);
      }

      return new VariantConfiguration(appId, apiToken, ndkEnabled, sdkConfig);
    }
  }
}
