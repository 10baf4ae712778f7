/*
 * Loads crypto.properties from the directory set through AppConfig, giving ConfigManager the
 * properties it reads its decryption password from.
 */
package tenx.common.utils.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import tenx.common.utils.config.AppConfig;

public class CryptoUtilities {
    // crypto.properties from AppConfig's config path; "crypto.password" decrypts the ENC(...) values.
    public static Properties getCryptoProperties() throws IOException {
        Properties properties = new Properties();
        // setConfigPath must run first, because Paths.get throws NullPointerException on a null
        // config path.
        try (InputStream in = Files.newInputStream(Paths.get(AppConfig.getConfigPath(), "crypto.properties"))) {
            properties.load(in);
        }
        return properties;
    }
}
