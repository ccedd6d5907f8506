/*
 * Task that deletes build/embrace/<variant>/swazzling-rules.json. It shares the generator task's
 * file-name constant, so both tasks point at the same path.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;

import java.io.File;

/**
 * Deletes the variant's swazzling rules file. No file there is not an error.
 */
public class SwazzlingRulesCleanerTask<
    Variant extends ApplicationVariant,
    AndroidExtension extends AppExtension>
    extends GradleTask<Variant, AndroidExtension> {

  private static final Logger logger = Logger.newLogger(SwazzlingRulesCleanerTask.class);

  @Override
  public void onRun() {
    File rulesFile = new File(getEmbraceVariantDir(), SwazzlingRulesGeneratorTask.RULES_FILE_NAME);
    // delete returns false when there is no file, so nothing is logged in that case.
    if (getProject().delete(rulesFile)) {
      logger.info(String.format("Deleted swazzling rules %s.", rulesFile));
    }
  }
}
