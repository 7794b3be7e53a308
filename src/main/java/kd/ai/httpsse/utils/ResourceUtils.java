package kd.ai.httpsse.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ResourceUtils {
    /**
     * Loads a properties resource from the classpath. An absent resource gives empty properties.
     */
    public static Properties loadProperties(String name) {
        Properties props = new Properties();
        try (InputStream in = ResourceUtils.class.getClassLoader().getResourceAsStream(name)) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return props;
    }
}
