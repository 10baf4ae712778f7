/*
 * Static configuration read by any class: set replaces the whole Properties object until lock is
 * called, after which set throws, and the getters read whatever object is current.
 */
package tenx.common.utils.config;

import java.util.Properties;

// Holds the application's configuration for the whole process.
public class AppConfig {
    private static String _configPath;
    /**
     * Starts empty, so getString returns null for every key before set is called.
     */
    private static Properties _properties = new Properties();
    private static boolean _locked = false;

    public static void setConfigPath(String configPath) {
        _configPath = configPath;
    }

    public static String getConfigPath() {
        return _configPath;
    }

    public static void set(Properties properties) {
        if (_locked) {
            throw new IllegalStateException("AppConfig is locked!");
        }
        _properties = properties;
    }

    public static void lock() {
        _locked = true;
    }

    public static String getString(String key) {
        return _properties.getProperty(key);
    }

    public static Properties getProperties() {
        return _properties;
    }
}
