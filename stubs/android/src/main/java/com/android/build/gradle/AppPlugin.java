// Stand-in for the Android Gradle plugin (id com.android.application). It creates the `android`
// extension and, after evaluation, each variant's tasks under Android's names, chained in build
// order, then adds the variant to applicationVariants. Its tasks do nothing.
package com.android.build.gradle;

import com.android.build.gradle.api.ApplicationVariant;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Named;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.file.FileCollection;
import org.gradle.api.plugins.BasePlugin;
import org.gradle.api.provider.Provider;
import org.gradle.api.tasks.TaskContainer;

public class AppPlugin implements Plugin<Project> {

  /**
   * Only these two build types are ever made, while Android also makes variants for build types
   * declared in the build script.
   */
  private static final String[] BUILD_TYPES = {"debug", "release"};

  @Override
  public void apply(Project project) {
    project.getPluginManager().apply(BasePlugin.class);
    AppExtension android = project.getExtensions().create("android", AppExtension.class, project);
    project.afterEvaluate(p -> createVariants(p, android));
  }

  private static void createVariants(Project project, AppExtension android) {
    TaskContainer tasks = project.getTasks();
    Task preBuild = tasks.create("preBuild");
    List<String> flavors = new ArrayList<>(android.getProductFlavors().getNames());
    if (flavors.isEmpty()) {
      flavors.add("");
    }
    boolean hasNativeBuild = android.getExternalNativeBuild().getCmake().getPath() != null
        || android.getExternalNativeBuild().getNdkBuild().getPath() != null;

    for (String buildType : BUILD_TYPES) {
      for (String flavor : flavors) {
        String name = flavor.isEmpty() ? buildType : flavor + capitalize(buildType);
        String suffix = capitalize(name);
        List<String> chain = new ArrayList<>();
        chain.add("generate" + suffix + "BuildConfig");
        if (hasNativeBuild) {
          chain.add("externalNativeBuild" + suffix);
        }
        chain.add("merge" + suffix + "Resources");
        if ("release".equals(buildType)) {
          // Added for every release variant, while Android creates the R8 task only when
          // minification is enabled.
          chain.add("minify" + suffix + "WithR8");
        }
        chain.add("package" + suffix);
        chain.add("assemble" + suffix);

        Task previous = preBuild;
        for (String taskName : chain) {
          Task task = tasks.create(taskName);
          task.dependsOn(previous);
          previous = task;
        }
        tasks.getByName("assemble").dependsOn(previous);
        if (!flavor.isEmpty()) {
          tasks.maybeCreate("assemble" + capitalize(buildType)).dependsOn(previous);
        }
        Provider<Task> mergeResources = project.provider(() -> tasks.getByName("merge" + suffix + "Resources"));
        android.getApplicationVariants().add(new Variant(name, flavor, buildType, mergeResources));
      }
    }
  }

  private static String capitalize(String text) {
    return Character.toUpperCase(text.charAt(0)) + text.substring(1);
  }

  private static final class Variant implements ApplicationVariant {
    private final String name;
    private final String flavorName;
    private final Named buildType;
    private final Provider<Task> mergeResources;
    private final List<FileCollection> generatedResFolders = new ArrayList<>();

    Variant(String name, String flavorName, String buildType, Provider<Task> mergeResources) {
      this.name = name;
      this.flavorName = flavorName;
      this.buildType = () -> buildType;
      this.mergeResources = mergeResources;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getFlavorName() {
      return flavorName;
    }

    @Override
    public Named getBuildType() {
      return buildType;
    }

    @Override
    public Provider<Task> getMergeResourcesProvider() {
      return mergeResources;
    }

    @Override
    public void registerGeneratedResFolders(FileCollection folders) {
      generatedResFolders.add(folders);
    }
  }
}
