/*
 * Reports whether an extension's first controlPlaneAccessor element marks it as experimental.
 */
package com.soltator.monterey.management.api;

import org.eclipse.core.runtime.IExtension;

public class ControlPlaneExtPtHelper extends ExtensionPointHelper {

    public static boolean isExperimental(IExtension ext) {
        // Boolean.valueOf gives true only for "true" in any letter case, so a missing attribute,
        // element or extension yields false.
        return Boolean.valueOf(getExtensionConfigElementValue(ext, "controlPlaneAccessor", "experimental"));
    }
}
