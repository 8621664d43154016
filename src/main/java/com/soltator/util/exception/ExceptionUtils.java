package com.soltator.util.exception;

public class ExceptionUtils {

    /**
     * For use as <code>throw ExceptionUtils.throwRuntime(e)</code>: returns an unchecked exception
     * as it is, and a checked one wrapped in a RuntimeException; an Error is thrown at once.
     */
    public static RuntimeException throwRuntime(Throwable t) {
        if (t instanceof RuntimeException) return (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        return new RuntimeException(t);
    }
}
