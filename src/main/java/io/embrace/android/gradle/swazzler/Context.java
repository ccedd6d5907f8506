/*
 * Holds the shared state for one Gradle project's swazzling run: the validated inputs, one
 * OkHttpClient, and the rule builder, manifest and swazzle configuration derived from them. The
 * constructor assigns the four inputs and the client before it hands `this` to the builders, so
 * they can read those getters while construction is still under way. BuildInfo objects are added
 * later, one per variant, through registerBuildInfo and read back with getBuildInfo.
 */
package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleConfiguration;
import io.embrace.android.gradle.swazzler.config.ConfigEmbraceSwazzler;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.plugin.SmartSwazzlingRulesBuilder;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;

public final class Context {

  private final static String ENV_EMBRACE_SWAZZLER_MODE = "EMBRACE_SWAZZLER_MODE";

  private final static Logger logger = Logger.newLogger(Context.class);

  final ConfigStore configStore;
  final Project project;
  final SwazzlerExtension swazzlerExtension;
  final ConfigEmbraceSwazzler configEmbraceSwazzler;
  final SmartSwazzlingRulesBuilder smartSwazzlingRulesBuilder;
  final SwazzleManifest swazzleManifest;
  final SwazzleConfiguration swazzleConfiguration;

  /**
   * Read once, when the object is created. Only the exact, case-sensitive value DEBUG turns it on,
   * and an unset variable gives null, which equals treats as false.
   */
  final boolean isDebugMode = "DEBUG".equals(System.getenv(ENV_EMBRACE_SWAZZLER_MODE));
  /**
   * A plain HashMap with no synchronization, keyed through BaseVariant's own equals and hashCode.
   */
  final Map<BaseVariant, BuildInfo> buildInfos = new HashMap<>();

  final OkHttpClient okHttpClient;

  public Context(ConfigStore configStore, Project project, SwazzlerExtension swazzlerExtension,
      ConfigEmbraceSwazzler configEmbraceSwazzler) {

    Validate.notNull(configStore, "ConfigStore is null.");
    Validate.notNull(project, "Project is null.");
    Validate.notNull(swazzlerExtension, "SwazzlerExtension is null.");
    Validate.notNull(configEmbraceSwazzler, "ConfigEmbraceSwazzler is null.");

    this.configStore = configStore;
    this.project = project;
    this.swazzlerExtension = swazzlerExtension;
    this.configEmbraceSwazzler = configEmbraceSwazzler;
    // `this` escapes before the constructor finishes, so at this point swazzleManifest and
    // swazzleConfiguration are still null for any code that reads them.
    this.smartSwazzlingRulesBuilder = new SmartSwazzlingRulesBuilder(this);
    this.okHttpClient = new OkHttpClient();
    this.swazzleManifest = SwazzleManifest.buildManifest(this);
    // getConfiguration reads only getProject, so it depends on project having been assigned above.
    this.swazzleConfiguration = SwazzleConfiguration.getConfiguration(this);
  }

  public ConfigStore getConfigStore() {
    return configStore;
  }

  public Project getProject() {
    return project;
  }

  public SwazzlerExtension getSwazzlerExtension() {
    return swazzlerExtension;
  }

  public ConfigEmbraceSwazzler getConfigEmbraceSwazzler() {
    return configEmbraceSwazzler;
  }

  public OkHttpClient getOkHttpClient() {
    return okHttpClient;
  }

  public SmartSwazzlingRulesBuilder getSmartSwazzlingRulesBuilder() {
    return smartSwazzlingRulesBuilder;
  }

  public SwazzleManifest getSwazzleManifest() {
    return swazzleManifest;
  }

  public boolean isDebugMode() {
    return isDebugMode;
  }

  /**
   * Returns null when no BuildInfo has been registered for this variant.
   */
  public BuildInfo getBuildInfo(BaseVariant variant) {
    Validate.notNull(variant, "Variant is null.");
    return buildInfos.get(variant);
  }

  public SwazzleConfiguration getSwazzleConfiguration() {
    return swazzleConfiguration;
  }

  public void registerBuildInfo(BuildInfo buildInfo) {
    Validate.notNull(buildInfo, "BuildInfo is null.");

    // Keyed by the BuildInfo's own variant, so registering a second BuildInfo for the same variant
    // replaces the first.
    buildInfos.put(buildInfo.getVariant(), buildInfo);
    logger.info(String.format("Registered BuildInfo: %s.", buildInfo));
  }
}
