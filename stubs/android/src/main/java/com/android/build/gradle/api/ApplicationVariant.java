// Stand-in for the Android Gradle plugin's application variant.
package com.android.build.gradle.api;

public interface ApplicationVariant extends BaseVariant {
}
