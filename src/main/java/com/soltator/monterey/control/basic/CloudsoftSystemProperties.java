package com.soltator.monterey.control.basic;

/**
 * Switches read from system properties, each named after the project's packages.
 */
public enum CloudsoftSystemProperties {

    /** keeps extensions that are marked experimental */
    EXPERIMENTAL("com.soltator.monterey.experimental");

    private final String propertyName;

    private CloudsoftSystemProperties(String propertyName) {
        this.propertyName = propertyName;
    }

    /** true when the system property is set to "true", in any case */
    public boolean isEnabled() {
        return Boolean.getBoolean(propertyName);
    }
}
