/*
 * Reaches into the installed WebView implementation through reflection to expose its
 * support-library hooks. loadHandlerFactory finds the class loader that holds the WebView provider
 * and returns the factory handler built inside it, createProxy wraps a handler as an instance of a
 * chosen interface, and isFeatureEnabled looks a feature up by name among the static FeatureFlag
 * entries. The methods keep no state of their own.
 */
package webview.support;

import android.os.Build;
import android.webkit.WebView;

import features.FeatureEntry;
import features.FeatureFlag;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class WebViewSupportLoader {
  public static Object createProxy(Class<?> clazz, InvocationHandler invocationHandler) {
    // With no handler the result is null rather than a proxy; otherwise every call on the result
    // goes to the handler. Proxy requires clazz to be an interface, and the proxy class is defined
    // in this class's loader.
    if (invocationHandler == null) return null;
    return clazz.cast(
        Proxy.newProxyInstance(
            WebViewSupportLoader.class.getClassLoader(),
            new Class<?>[] { clazz },
            invocationHandler));
  }

  public static InvocationHandler loadHandlerFactory() throws ClassNotFoundException,
      IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    ClassLoader loader;
    // From API 28 the platform hands out the provider's class loader directly; below that it is
    // taken from the object returned by the private static getFactory, and any reflection failure
    // there is rethrown unchecked.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        loader = WebView.getWebViewClassLoader();
    } else {
        try {
          Method getFactory = WebView.class.getDeclaredMethod("getFactory");
          getFactory.setAccessible(true);
          Object webViewFactory = getFactory.invoke(null);
          loader = webViewFactory.getClass().getClassLoader();
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
          throw new RuntimeException(e);
        }
    }
    // Passing false loads the class without running its static initializer; the factory method is
    // static, so it is invoked with a null receiver.
    Class<?> glueClass = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, loader);
    Method createWebViewProviderFactory = glueClass.getDeclaredMethod("createWebViewProviderFactory");
    return (InvocationHandler) createWebViewProviderFactory.invoke(null);
  }
  public static boolean isFeatureEnabled(String featureName) {
              // Filter features to find those matching featureName.

        Set<FeatureEntry> matchingFeatures = new HashSet<>();

        // Iterate through all known features
        for (FeatureEntry feature: Collections.unmodifiableSet(FeatureFlag.entries)) {

          // If feature matches featureName, add to matchingFeatures set
          if (((FeatureFlag) feature).name.equals(featureName)) {
            matchingFeatures.add(feature);
          }
        }
        // An unknown name is an error rather than a false result, so callers must pass a name that
        // exists in FeatureFlag.entries.
        if (matchingFeatures.isEmpty()) {
            throw new RuntimeException("Unknown feature ".concat(featureName));
        } else {
            // Iterate through and check if any feature is enabled or forced
            for (FeatureEntry feature: matchingFeatures) {
              FeatureFlag flag = (FeatureFlag) feature;
              // Every entry with the name is checked, and one that is enabled or forced is enough.
              if (flag.isEnabled() || flag.isForced()) {
                return true;
              }
            }
            return false;
        }
    }
}
