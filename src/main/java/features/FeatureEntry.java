/*
 * A feature that WebViewSupportLoader.isFeatureEnabled can look up by name.
 */
package features;

public interface FeatureEntry {
    boolean isEnabled();

    boolean isForced();
}
