/*
 * Adds the Embrace Volley wrapper artifact to a dependency set when Volley is declared directly or
 * the swazzle configuration forces injection, and warns when Volley appears only as a transitive
 * dependency. The constructor reads the artifact coordinate from the config store and registers an
 * afterEvaluate hook that attaches an afterResolve check to each configuration. The
 * didImportDependencies flag links the two paths: onPreResolve sets it after the single import,
 * and from then on the transitive warning is skipped.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;

public class VolleyDependencyResolver extends DependencyResolver {
  static final String VOLLEY_GROUP_ID = "com.android.volley";
  static final String VOLLEY_ARTIFACT_ID = "volley";

  private static final Logger logger = Logger.newLogger(VolleyDependencyResolver.class);

  final String embraceVolleySdk;
  boolean didImportDependencies = false;

  @SuppressWarnings("LineLength")
  public VolleyDependencyResolver(Context context) throws DependencyException {
    super(context);
    ConfigStore configStore = context.getConfigStore();
    try {
      // A failure reading the group, artifact or version aborts construction with a
      // DependencyException before the transitive hook is registered.
      this.embraceVolleySdk = String.format("%s:%s:%s",
          configStore.get("embrace", "libraries", "volley", "group"),
          configStore.get("embrace", "libraries", "volley", "artifact"),
          configStore.get("embrace", "version")
      );
    } catch (ConfigStoreException e) {
      throw new DependencyException("Failed to initialize Volley Dependency Resolver.", e);
    }
    registerTransitiveDependencyResolver();
  }

  /**
   * Matches on group and name only. Unlike the OkHttp3 checks, any version qualifies here,
   * including a blank one.
   */
  static boolean shouldAddEmbraceVolleyLibrary(Dependency dependency) {
    return VOLLEY_GROUP_ID.equals(dependency.getGroup()) &&
        VOLLEY_ARTIFACT_ID.equals(dependency.getName());
  }

  @Override
  public void registerTransitiveDependencyResolver() {
    try {
      this.context.getProject().afterEvaluate(p -> {
            p.getConfigurations().forEach(configuration -> {
              configuration
                  .getIncoming()
                  .afterResolve(resolvableDependencies -> {
                    if (!didImportDependencies) {
                      // The check that follows is a substring test against each resolved
                      // dependency's string form, so the match is textual rather than on a parsed
                      // group and name.
                      String dependencyId = String.format("%s:%s", VOLLEY_GROUP_ID, VOLLEY_ARTIFACT_ID);
                      logger.debug("Looking for transitive dependency: " + dependencyId);
                      if (resolvableDependencies.getResolutionResult().getAllDependencies().stream()
                          .anyMatch(dep -> dep.toString().contains(dependencyId))) {
                        logger.warn(String.format("{%s} detected as a transitive dependency. Network requests may not be captured until you add the following configuration", dependencyId));
                        logger.warn("Set the \"force_volley_wrapper_injection\" key in your project's src/main/embrace-swazzler-config.json file, e.g.");
                        logger.warn("{\"force_volley_wrapper_injection\": true}");
                      }
                    }
                  });
            });
          }
      );
    } catch (Exception e) {
      logger.error("Something went wrong while detecting Volley as a transitive dependency", e);
    }
  }

  @Override
  public void onPreResolve(Project project, DependencySet dependencySet) {
    // Imports at most once per resolver instance. When the force flag is set, the declared
    // dependencies are not consulted.
    if (!didImportDependencies &&
        (dependencySet.stream()
            .anyMatch(VolleyDependencyResolver::shouldAddEmbraceVolleyLibrary)
            || context.getSwazzleConfiguration().isForceVolleyWrapperInjection())) {
      logger.info("Importing dependency: " + embraceVolleySdk);
      dependencySet.add(project.getDependencies().create(embraceVolleySdk));
      didImportDependencies = true;
      logger.info("Successfully imported dependency: " + embraceVolleySdk);
    }
  }
}
