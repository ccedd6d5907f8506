/*
 * Task that asks the shared rules builder for the variant's class names that reference network
 * libraries. It stores them as a JSON array in build/embrace/<variant>/swazzling-rules.json, the
 * same file the cleaner task deletes.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.google.gson.Gson;

import io.embrace.android.gradle.swazzler.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Writes the variant's swazzling rules, as a JSON array, to the variant's rules file.
 */
public class SwazzlingRulesGeneratorTask<
    Variant extends ApplicationVariant,
    AndroidExtension extends AppExtension>
    extends GradleTask<Variant, AndroidExtension> {

  static final String RULES_FILE_NAME = "swazzling-rules.json";
  private static final Logger logger = Logger.newLogger(SwazzlingRulesGeneratorTask.class);

  @Override
  public void onRun() {
    File rulesFile = new File(getEmbraceVariantDir(), RULES_FILE_NAME);
    try {
      // When the builder returns an empty list, e.g. because there is no compiled-classes folder,
      // the task still writes [].
      List<String> rules = context.getSmartSwazzlingRulesBuilder().buildRules(variant);
      // Creates build/embrace/<variant> if it is absent; the write then replaces any earlier
      // rules.
      Files.createDirectories(rulesFile.getParentFile().toPath());
      Files.write(rulesFile.toPath(), new Gson().toJson(rules).getBytes(StandardCharsets.UTF_8));
      logger.info(String.format("Wrote %d swazzling rules to %s.", rules.size(), rulesFile));
    } catch (IOException e) {
      // Scan or write failures become an unchecked TaskException, which fails the task.
      throw new TaskException(String.format("Failed writing swazzling rules to %s.", rulesFile), e);
    }
  }
}
