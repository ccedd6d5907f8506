package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencySet;

/**
 * Base for resolvers that add an Embrace library to a project's dependencies. All hooks do nothing
 * by default, so subclasses override only the ones they need.
 */
public abstract class DependencyResolver {
  protected final Context context;

  DependencyResolver(Context context) throws DependencyException {
    // Fails fast with a NullPointerException, so subclasses can use context without checking it
    // for null.
    Validate.notNull(context, "Context is null.");
    this.context = context;
  }

  /**
   * Called upon plugin initialization of a project in gradle. Any desired code to register
   * callbacks to the project should be called here. These should be limited to fetching the list of
   * dependencies, and any other setup calls required.
   */
  public void registerTransitiveDependencyResolver() {
    // NO-OP. This should only be overridden by supported libraries.
  }

  /**
   * Called before the given dependency set is resolved, so that additional dependencies can be
   * added to it.
   */
  public void onPreResolve(Project project, DependencySet dependencySet) {
    // NO-OP. This should only be overridden by supported libraries.
  }

  /**
   * Called after the given dependency set has been resolved.
   */
  void onPostResolve(Project project, DependencySet dependencySet) {
    // NO-OP.
  }
}
