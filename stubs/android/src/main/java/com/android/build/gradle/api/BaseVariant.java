// Stand-in for the Android Gradle plugin's variant API: only the members that the swazzler calls.
package com.android.build.gradle.api;

import org.gradle.api.Named;
import org.gradle.api.Task;
import org.gradle.api.file.FileCollection;
import org.gradle.api.provider.Provider;

public interface BaseVariant {

  /** Android's variant name, e.g. "freeRelease", or "release" without flavors. */
  String getName();

  /** Empty when the app has no product flavors. */
  String getFlavorName();

  Named getBuildType();

  Provider<Task> getMergeResourcesProvider();

  /** Only records the folders. */
  void registerGeneratedResFolders(FileCollection folders);
}
