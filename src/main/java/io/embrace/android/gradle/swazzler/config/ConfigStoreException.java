/*
 * Checked failure of ConfigStore.get: a setting is missing or is not a single value.
 */
package io.embrace.android.gradle.swazzler.config;

public class ConfigStoreException extends Exception {

  public ConfigStoreException(String message) {
    super(message);
  }
}
