package kd.ai.httpsse.utils;

import java.nio.charset.StandardCharsets;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * A service name must be shaped like a Java class name: letters, digits, '_', '$' and dots,
     * not starting with a digit or dot.
     */
    public static boolean validateName(String name) {
        return name.matches("^[a-zA-Z_$][a-zA-Z\\d_.$]*$");
    }

    public static byte[] toBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
