package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

/**
 * Describes the plugin that runs the build.
 */
public final class SwazzleManifest {

  private final String version;

  private SwazzleManifest(String version) {
    this.version = version;
  }

  /**
   * Called from the Context constructor: only the Context's input fields may be read here.
   */
  public static SwazzleManifest buildManifest(Context context) {
    try {
      return new SwazzleManifest(context.getConfigStore().get("embrace", "version"));
    } catch (ConfigStoreException e) {
      throw new SwazzlerException("Failed to read the plugin's version.", e);
    }
  }

  public String getVersion() {
    return version;
  }
}
