package com.soltator.util.annotation;

import java.lang.annotation.Documented;

/**
 * Marks a value that may be null; the value gives the reason.
 */
@Documented
public @interface Nullable {
    String value() default "";
}
