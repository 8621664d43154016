package com.soltator.util;

import java.util.logging.Logger;

/**
 * Gives each class its java.util.logging logger, named after the class.
 */
public class Loggers {

    public static Logger getLogger(Class<?> clazz) {
        return Logger.getLogger(clazz.getName());
    }
}
