package io.embrace.android.gradle.swazzler.plugin.extension;

import java.util.HashMap;
import java.util.Map;

import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;

/**
 * The `swazzler` block of the app's build.gradle. An embrace-config.json file, where there is one,
 * takes the place of these settings; network and session settings here are deprecated.
 */
public class SwazzlerExtension {

  private final Property<String> appId;
  private final Property<String> apiToken;
  private final Map<String, String> variantAppIds = new HashMap<>();
  private final Network network = new Network();
  private final Session session = new Session();

  public SwazzlerExtension(ObjectFactory objects) {
    this.appId = objects.property(String.class);
    this.apiToken = objects.property(String.class);
  }

  public Property<String> getAppId() {
    return appId;
  }

  public Property<String> getApiToken() {
    return apiToken;
  }

  /**
   * App ids by variant name, for variants that do not take the extension's appId.
   */
  public Map<String, String> getVariantAppIds() {
    return variantAppIds;
  }

  public Network getNetwork() {
    return network;
  }

  public Session getSession() {
    return session;
  }

  public static class Network {
    private Integer defaultCaptureLimit;
    private final Map<String, Integer> domains = new HashMap<>();

    public Integer getDefaultCaptureLimit() {
      return defaultCaptureLimit;
    }

    public void setDefaultCaptureLimit(Integer defaultCaptureLimit) {
      this.defaultCaptureLimit = defaultCaptureLimit;
    }

    /**
     * Capture limits by domain.
     */
    public Map<String, Integer> getDomains() {
      return domains;
    }
  }

  public static class Session {
    private Integer maxSessionSeconds;

    public Integer getMaxSessionSeconds() {
      return maxSessionSeconds;
    }

    public void setMaxSessionSeconds(Integer maxSessionSeconds) {
      this.maxSessionSeconds = maxSessionSeconds;
    }
  }
}
