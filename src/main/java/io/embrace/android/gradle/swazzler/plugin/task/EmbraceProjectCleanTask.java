/*
 * Task that deletes build/embrace/<variant>, where the variant's generated resources and swazzling
 * rules are written.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;

/**
 * Deletes the plugin's own folder for the variant under the build folder.
 */
public class EmbraceProjectCleanTask<
    Variant extends ApplicationVariant,
    AndroidExtension extends AppExtension>
    extends GradleTask<Variant, AndroidExtension> {

  private static final Logger logger = Logger.newLogger(EmbraceProjectCleanTask.class);

  @Override
  public void onRun() {
    // Project.delete returns true only when something was removed, so a missing folder logs
    // nothing.
    if (getProject().delete(getEmbraceVariantDir())) {
      logger.info(String.format("Deleted %s.", getEmbraceVariantDir()));
    }
  }
}
