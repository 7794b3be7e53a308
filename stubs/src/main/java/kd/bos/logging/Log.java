package kd.bos.logging;

import org.slf4j.Logger;

/**
 * Stand-in for the platform's logger: hands every call on to slf4j.
 */
public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void error(Throwable th) {
        logger.error(String.valueOf(th), th);
    }

    public void error(String msg, Throwable th) {
        logger.error(msg, th);
    }
}
