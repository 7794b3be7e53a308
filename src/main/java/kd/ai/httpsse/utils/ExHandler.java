package kd.ai.httpsse.utils;

public class ExHandler {
    /**
     * The throwable's message, or its class name when it has none.
     */
    public static String getFriendlyMessage(Throwable th) {
        String message = th.getMessage();
        return StringUtils.isEmpty(message) ? th.getClass().getName() : message;
    }
}
