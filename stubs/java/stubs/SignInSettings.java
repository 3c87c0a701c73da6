// Not a library class: the settings file shared by the sign-in stand-ins (VK SDK, VK ID and Play
// Games v2, which no registry serves here). It names the account each of them signs in; a key left
// empty means no account, and that sign-in is reported as cancelled.
// The file is the one the system property "stubs.signin" names, else "stubs/signin.properties"
// under the working directory. It is read again on every call, so a test can switch files.
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class SignInSettings {

    public static final String PROPERTY = "stubs.signin";
    public static final String DEFAULT_PATH = "stubs/signin.properties";

    private SignInSettings() {
    }

    /** The value of key, trimmed; "" when the key, or the whole file, is missing. */
    public static String get(String key) {
        String value = load().getProperty(key);
        return value == null ? "" : value.trim();
    }

    private static Properties load() {
        String path = System.getProperty(PROPERTY);
        if (path == null || path.trim().isEmpty()) {
            path = DEFAULT_PATH;
        }
        Properties properties = new Properties();
        File file = new File(path);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file);
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                // an unreadable file names no account
                properties.clear();
            }
        }
        return properties;
    }
}
