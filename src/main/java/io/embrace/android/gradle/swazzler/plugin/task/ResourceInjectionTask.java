/*
 * Generates a values resource from the variant's stored configuration: app id, build id, NDK flag
 * and an optional SDK config. It writes the file to
 * build/embrace/<variant>/res/values/embrace.xml. onInit registers that res folder with the
 * variant as generated resources built by this task, so Android's resource processing includes the
 * folder and depends on this task.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigEmbraceSwazzler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes the variant's configuration into an Android values resource file, in a folder that is
 * registered with the variant as generated resources. The API token is not written.
 */
public class ResourceInjectionTask<
    Variant extends ApplicationVariant,
    AndroidExtension extends AppExtension>
    extends GradleTask<Variant, AndroidExtension> {

  static final String RESOURCE_FILE_PATH = "res/values/embrace.xml";
  private static final Logger logger = Logger.newLogger(ResourceInjectionTask.class);

  @Override
  public void onInit(Context context, AndroidExtension extension, Variant variant) {
    // builtBy ties the folder to this task, so Gradle runs the task before any task that consumes
    // the folder.
    variant.registerGeneratedResFolders(getProject().files(new File(getEmbraceVariantDir(), "res")).builtBy(this));
  }

  @Override
  public void onRun() {
    ConfigEmbraceSwazzler.VariantConfiguration configuration =
        context.getConfigEmbraceSwazzler().getConfigurationByVariant(variant);

    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    appendResource(xml, "string", "emb_app_id", configuration.getAppId());
    // Uses the same getBuildInfo call as the upload tasks' id field, so the resources and the
    // uploads share one build id.
    appendResource(xml, "string", "emb_build_id", context.getBuildInfo(variant).getBuildId());
    // Written as the literal true or false.
    appendResource(xml, "bool", "emb_ndk_enabled", String.valueOf(configuration.isNdkEnabled()));
    // Left out entirely when there is no SDK config, so that resource is defined only when a value
    // exists.
    if (configuration.getSdkConfig() != null) {
      appendResource(xml, "string", "emb_sdk_config", configuration.getSdkConfig());
    }
    xml.append("</resources>\n");

    File resourceFile = new File(getEmbraceVariantDir(), RESOURCE_FILE_PATH);
    try {
      // Creates res/values on the first run; later runs overwrite the file in place.
      Files.createDirectories(resourceFile.getParentFile().toPath());
      Files.write(resourceFile.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new TaskException(String.format("Failed writing Embrace resources to %s.", resourceFile), e);
    }
    logger.info(String.format("Wrote Embrace resources for variant %s to %s.", variant.getName(), resourceFile));
  }

  /**
   * Escapes the value for Android, which drops unescaped quotes and reads backslashes as escapes,
   * then for XML.
   */
  private static void appendResource(StringBuilder xml, String type, String name, String value) {
    // Backslashes are escaped first, so the backslashes added for quotes are not doubled. E.g.
    // a"b&c becomes a\"b&amp;c.
    String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    // %1$s repeats the type in the closing tag; %n ends each entry with the platform line
    // separator.
    xml.append(String.format("    <%1$s name=\"%2$s\">%3$s</%1$s>%n", type, name, escaped));
  }
}
