// Stand-in for the Android Gradle plugin's `android` extension: product flavor names, the native
// build paths and the application variants that AppPlugin adds after evaluation.
package com.android.build.gradle;

import com.android.build.gradle.api.ApplicationVariant;

import groovy.lang.Closure;

import java.io.File;

import org.gradle.api.DomainObjectCollection;
import org.gradle.api.Named;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Project;

public class AppExtension {

  private final DomainObjectCollection<ApplicationVariant> applicationVariants;
  private final NamedDomainObjectContainer<ProductFlavor> productFlavors;
  private final ExternalNativeBuild externalNativeBuild;

  public AppExtension(Project project) {
    this.applicationVariants = project.container(ApplicationVariant.class);
    this.productFlavors = project.container(ProductFlavor.class);
    this.externalNativeBuild = new ExternalNativeBuild(project);
  }

  public DomainObjectCollection<ApplicationVariant> getApplicationVariants() {
    return applicationVariants;
  }

  public NamedDomainObjectContainer<ProductFlavor> getProductFlavors() {
    return productFlavors;
  }

  public void productFlavors(Closure<?> closure) {
    productFlavors.configure(closure);
  }

  public ExternalNativeBuild getExternalNativeBuild() {
    return externalNativeBuild;
  }

  public void externalNativeBuild(Closure<?> closure) {
    externalNativeBuild.project.configure(externalNativeBuild, closure);
  }

  /**
   * Flavors here hold only a name, while Android's product flavors also carry settings such as a
   * dimension and an application id.
   */
  public static class ProductFlavor implements Named {
    private final String name;

    public ProductFlavor(String name) {
      this.name = name;
    }

    @Override
    public String getName() {
      return name;
    }
  }

  public static class ExternalNativeBuild {
    private final Project project;
    private final NativeBuildOptions cmake;
    private final NativeBuildOptions ndkBuild;

    ExternalNativeBuild(Project project) {
      this.project = project;
      this.cmake = new NativeBuildOptions(project);
      this.ndkBuild = new NativeBuildOptions(project);
    }

    public NativeBuildOptions getCmake() {
      return cmake;
    }

    public void cmake(Closure<?> closure) {
      project.configure(cmake, closure);
    }

    public NativeBuildOptions getNdkBuild() {
      return ndkBuild;
    }

    public void ndkBuild(Closure<?> closure) {
      project.configure(ndkBuild, closure);
    }
  }

  public static class NativeBuildOptions {
    private final Project project;
    private File path;

    NativeBuildOptions(Project project) {
      this.project = project;
    }

    /** Null until a path is set. */
    public File getPath() {
      return path;
    }

    public void path(Object path) {
      this.path = project.file(path);
    }
  }
}
