package io.embrace.android.gradle.swazzler.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.embrace.android.gradle.swazzler.SwazzlerException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The plugin's settings: the defaults bundled in the plugin's jar, each of which a JVM system
 * property named by its dotted keys overrides, e.g. -Dembrace.store.baseUrl=http://localhost:8080.
 */
public final class ConfigStore {

  private static final String DEFAULTS_RESOURCE = "/embrace-swazzler-defaults.json";

  private final JsonElement defaults;

  public ConfigStore() {
    try (Reader reader = new InputStreamReader(
        ConfigStore.class.getResourceAsStream(DEFAULTS_RESOURCE), StandardCharsets.UTF_8)) {
      this.defaults = JsonParser.parseReader(reader);
    } catch (IOException e) {
      throw new SwazzlerException("Failed to read the plugin's default settings.", e);
    }
  }

  /**
   * Walks the keys down the defaults, e.g. get("embrace", "version"). Throws when a key is missing
   * or the value found is not a single value.
   */
  public String get(String... keys) throws ConfigStoreException {
    String name = String.join(".", keys);
    String override = System.getProperty(name);
    if (override != null) {
      return override;
    }

    JsonElement element = defaults;
    for (String key : keys) {
      if (!element.isJsonObject() || !element.getAsJsonObject().has(key)) {
        throw new ConfigStoreException(String.format("No setting found for key %s.", name));
      }
      element = element.getAsJsonObject().get(key);
    }
    if (!element.isJsonPrimitive()) {
      throw new ConfigStoreException(String.format("Setting %s is not a single value.", name));
    }
    return element.getAsString();
  }
}
