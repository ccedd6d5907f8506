package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/**
 * Base of the plugin's tasks: each one belongs to one variant.
 */
public abstract class GradleTask<
    Variant extends ApplicationVariant,
    AndroidExtension extends AppExtension>
    extends DefaultTask {

  protected Context context;
  protected AndroidExtension androidExtension;
  protected Variant variant;

  /**
   * Creates the task named prefix + the capitalised variant name, e.g.
   * "buildSwazzlerConfigurationForRelease", and initialises it for the variant.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <T extends GradleTask> T createTaskForVariant(Context context, String prefix,
      Class<T> type, AppExtension androidExtension, ApplicationVariant variant) {
    T task = context.getProject().getTasks()
        .create(prefix + StringUtils.capitalize(variant.getName()), type);
    task.context = context;
    task.androidExtension = androidExtension;
    task.variant = variant;
    try {
      task.onInit(context, androidExtension, variant);
    } catch (ConfigStoreException e) {
      throw new TaskException(
          String.format("Failed initializing Gradle task %s: %s", task.getName(), e.getMessage()), e);
    }
    return task;
  }

  /**
   * Called once, when the task is created for its variant.
   */
  public void onInit(Context context, AndroidExtension extension, Variant variant)
      throws ConfigStoreException {
    // NO-OP by default.
  }

  public abstract void onRun();

  @TaskAction
  public void run() {
    onRun();
  }

  /**
   * The plugin's own folder for this variant under the build folder.
   */
  protected File getEmbraceVariantDir() {
    return new File(getProject().getBuildDir(), "embrace/" + variant.getName());
  }

  /**
   * "free/release" for flavor "free" and build type "release"; "release" without flavors.
   */
  protected String getBuildTypePath() {
    String buildType = variant.getBuildType().getName();
    String flavorName = variant.getFlavorName();
    return StringUtils.isBlank(flavorName)
        ? buildType : String.format("%s/%s", flavorName, buildType);
  }
}
