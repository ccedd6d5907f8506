/*
 * Adds the Embrace OkHttp3 wrapper artifact to a dependency set when the project declares a
 * supported OkHttp3 or Retrofit version, declares React Native, or the swazzle configuration
 * forces injection. The constructor builds the artifact coordinate from the config store and then
 * registers a Gradle hook that checks every configuration after it resolves and warns when OkHttp3
 * appears only transitively. onPreResolve performs the actual import. Both paths share the
 * didImportDependencies flag: once the artifact has been added, later dependency sets are left
 * alone and the transitive warning stops.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;

public class OkHttp3DependencyResolver extends DependencyResolver {
  static final String OKHTTP3_GROUP_ID = "com.squareup.okhttp3";
  static final String OKHTTP3_ARTIFACT_ID = "okhttp";
  static final String RETROFIT_GROUP_ID = "com.squareup.retrofit2";
  static final String RETROFIT_ARTIFACT_ID = "retrofit";

  private static final String REACT_NATIVE_GROUP_ID = "com.facebook.react";
  private static final String REACT_NATIVE_ARTIFACT_ID = "react-native";

  /**
   * Matches the OkHttp3 versions treated as too old: any version whose first part is the single
   * digit 0, 1 or 2, or 3.0, 3.1 or 3.2 with any suffix after a dot. For example, "3.2.0" matches
   * and is rejected, while "3.12.0" does not match because the 1 is followed by another digit
   * rather than a dot or the end.
   */
  private static final Pattern OKHTTP3_VERSION_UNSUPPORTED = Pattern
      .compile("^(([0-2](\\..*)?)|(3\\.[0-2](\\..*)?))$");

  /**
   * Works the same way for Retrofit: 0.x, 1.x and 2.0.x match and are rejected, so "2.0.0-beta" is
   * unsupported while "2.1.0" is supported.
   */
  private static final Pattern RETROFIT_VERSION_UNSUPPORTED = Pattern
      .compile("^(([0-1](\\..*)?)|(2\\.0(\\..*)?))$");

  private static final Logger logger = Logger.newLogger(OkHttp3DependencyResolver.class);

  private final String embraceOkHttp3Sdk;

  /**
   * Set by onPreResolve after the first import and read by the afterResolve callbacks, so it is
   * the state shared between the import path and the warning path.
   */
  private boolean didImportDependencies = false;

  @SuppressWarnings("LineLength")
  public OkHttp3DependencyResolver(Context context) throws DependencyException {
    super(context);
    ConfigStore configStore = context.getConfigStore();
    try {
      // Builds a group:artifact:version coordinate. Any config store failure becomes a
      // DependencyException, and construction stops before the transitive hook is registered.
      embraceOkHttp3Sdk = String.format("%s:%s:%s",
          configStore.get("embrace", "libraries", "okhttp3", "group"),
          configStore.get("embrace", "libraries", "okhttp3", "artifact"),
          configStore.get("embrace", "version")
      );
    } catch (ConfigStoreException e) {
      throw new DependencyException("Failed to initialize OkHttp3 Dependency Resolver.", e);
    }
    registerTransitiveDependencyResolver();
  }

  private static boolean shouldAddEmbraceOkHttp3Library(Dependency dependency) {
    return isSupportedOkHttp3Library(dependency) || isSupportedRetrofitLibrary(dependency)
        || isReactNativeProject(dependency);
  }

  /**
   * A blank version is rejected before the regex runs, so a declaration without a version never
   * triggers the import through this check.
   */
  static boolean isSupportedOkHttp3Library(Dependency dependency) {
    String version = dependency.getVersion();
    return !StringUtils.isBlank(version) && OKHTTP3_GROUP_ID.equals(dependency.getGroup()) && OKHTTP3_ARTIFACT_ID.equals(dependency.getName()) && !OKHTTP3_VERSION_UNSUPPORTED
        .matcher(version).matches();
  }

  static boolean isSupportedRetrofitLibrary(Dependency dependency) {
    String version = dependency.getVersion();

    return !StringUtils.isBlank(version)
        && RETROFIT_GROUP_ID.equals(dependency.getGroup())
        && RETROFIT_ARTIFACT_ID.equals(dependency.getName())
        && !RETROFIT_VERSION_UNSUPPORTED.matcher(version).matches();
  }

  /**
   * Unlike the two checks above, React Native qualifies at any non-blank version, with no range
   * test.
   */
  private static boolean isReactNativeProject(Dependency dependency) {
    return !StringUtils.isBlank(dependency.getVersion())
        && REACT_NATIVE_GROUP_ID.equals(dependency.getGroup())
        && REACT_NATIVE_ARTIFACT_ID.equals(dependency.getName());
  }

  @Override
  public void registerTransitiveDependencyResolver() {
    try {
      this.context.getProject().afterEvaluate(p -> {
            p.getConfigurations().forEach(configuration ->
                configuration
                    .getIncoming()
                    .afterResolve(resolvableDependencies -> {
                          if (!didImportDependencies) {
                            String dependencyId = String.format("%s:%s", OKHTTP3_GROUP_ID, OKHTTP3_ARTIFACT_ID);
                            logger.debug("Looking for transitive dependency: " + dependencyId);
                            // This is a plain substring test on each resolved dependency's string
                            // form, so any entry whose text contains "com.squareup.okhttp3:okhttp"
                            // counts as a match.
                            if (resolvableDependencies.getResolutionResult().getAllDependencies().stream()
                                .anyMatch(dep -> dep.toString().contains(dependencyId))) {
                              logger.warn(String.format("{%s} detected as a transitive dependency. Network requests may not be captured until you add the following configuration", dependencyId));
                              logger.warn("Set the \"force_okhttp_wrapper_injection\" key in your project's src/main/embrace-swazzler-config.json file, e.g.");
                              logger.warn("{\"force_okhttp_wrapper_injection\": true}");
                            }
                          }
                        }
                    )
            );
          }
      );
    } catch (Exception e) {
      logger.error("Something went wrong while detecting OkHTTP as a transitive dependency", e);
    }
  }

  @Override
  public void onPreResolve(Project project, DependencySet dependencySet) {
    // Runs its body at most once per resolver instance. When the force flag is set, the declared
    // dependencies are not consulted at all.
    if (!didImportDependencies && (dependencySet.stream()
        .anyMatch(OkHttp3DependencyResolver::shouldAddEmbraceOkHttp3Library)|| context.getSwazzleConfiguration().isForceOkHttpWrapperInjection())) {
      logger.info("Importing dependency: " + embraceOkHttp3Sdk);
      dependencySet.add(project.getDependencies().create(embraceOkHttp3Sdk));
      didImportDependencies = true;
      logger.info("Successfully imported dependency: " + embraceOkHttp3Sdk);
    }
  }
}
