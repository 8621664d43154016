package com.soltator.utils.eclipse.common;

import com.soltator.util.javalang.PortableClassLoaderFactory;

import org.osgi.framework.Bundle;

public class PluginDependenciesHelper {

    /**
     * Same as the exclusion variant, with no plugin excluded.
     */
    public static PortableClassLoaderFactory getClasspathOfPlugin(Bundle b) {
        return getClasspathOfPluginExcludingOtherPlugin(b, null);
    }

    public static PortableClassLoaderFactory getClasspathOfPluginExcludingOtherPlugin(Bundle target, Bundle toExclude) {
        return null;
    }
}
