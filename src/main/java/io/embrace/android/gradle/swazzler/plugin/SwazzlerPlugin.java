/*
 * Sets up the plugin when it is applied. It creates the `swazzler` extension and one Context that
 * holds the settings store, the project, the extension and a configuration holder. It then builds
 * the two dependency resolvers and hooks them into the dependency resolution of every
 * configuration. Last, it adds a build-wide evaluation listener that later registers the
 * per-variant tasks.
 */
package io.embrace.android.gradle.swazzler.plugin;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.config.ConfigEmbraceSwazzler;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyException;
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.dependency.OkHttp3DependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.dependency.VolleyDependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.util.Arrays;
import java.util.List;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * The plugin's entry, id io.embrace.android.gradle.swazzler. Apply it after the Android
 * application plugin.
 */
public class SwazzlerPlugin implements Plugin<Project> {

  @Override
  public void apply(Project project) {
    // Created during apply, before the build script's swazzler block runs, so that block can fill
    // the extension while the project is evaluated.
    SwazzlerExtension extension =
        project.getExtensions().create("swazzler", SwazzlerExtension.class, project.getObjects());
    Context context =
        new Context(new ConfigStore(), project, extension, new ConfigEmbraceSwazzler());

    // Created now, while the project is evaluated: their constructors register afterEvaluate
    // callbacks.
    List<DependencyResolver> resolvers;
    // If either resolver fails to set up, its checked exception is rethrown unchecked, so applying
    // the plugin fails with the resolver's own message.
    try {
      resolvers = Arrays.asList(new OkHttp3DependencyResolver(context), new VolleyDependencyResolver(context));
    } catch (DependencyException e) {
      throw new SwazzlerException(e.getMessage(), e);
    }
    // all() also reaches configurations added later; each resolver is handed a configuration's
    // dependency set before that configuration is resolved.
    project.getConfigurations().all(configuration -> configuration.withDependencies(
        dependencies -> resolvers.forEach(resolver -> resolver.onPreResolve(project, dependencies))));

    // The listener is added to the whole Gradle build, so it hears every project's evaluation; it
    // filters for this plugin's project itself.
    project.getGradle().addProjectEvaluationListener(new SwazzlerProjectEvaluationListener(context));
  }
}
