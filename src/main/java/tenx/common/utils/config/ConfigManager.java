/*
 * Merges several property files into one Properties object, then decrypts jasypt-encrypted values
 * with a password-based encryptor whose password is the crypto.password entry of the given crypto
 * properties.
 */
package tenx.common.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.properties.PropertyValueEncryptionUtils;

public class ConfigManager {
    private final Properties _properties = new Properties();

    // Loads the files in order (a later file wins), then decrypts every value written ENC(...).
    public ConfigManager(String appName, Properties cryptoProperties, String[] configFiles) throws IOException {
        for (String file : configFiles) {
            // A missing or unreadable file throws IOException out of the constructor;
            // try-with-resources closes each stream even then.
            try (InputStream in = Files.newInputStream(Paths.get(file))) {
                _properties.load(in);
            }
        }
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword(cryptoProperties.getProperty("crypto.password"));
        // stringPropertyNames returns a set not backed by the Properties object, so setProperty
        // can replace values inside this loop without disturbing the iteration.
        for (String key : _properties.stringPropertyNames()) {
            String value = _properties.getProperty(key);
            if (PropertyValueEncryptionUtils.isEncryptedValue(value)) {
                _properties.setProperty(key, PropertyValueEncryptionUtils.decrypt(value, encryptor));
            }
        }
    }

    public Properties getProperties() {
        return _properties;
    }
}
