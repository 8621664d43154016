/*
 * Static helpers for extension-point settings. One picks a setting from a system property or a
 * preference store, and the other reads an attribute from a named configuration element of an
 * extension.
 */
package com.soltator.monterey.management.api;

import com.soltator.util.Loggers;

import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.jface.preference.IPreferenceStore;

public class ExtensionPointHelper {

    protected final static Logger LOG = Loggers.getLogger(ExtensionPointHelper.class);

    public static String getExtensionPointFromStore(String epSystem, String epStore, IPreferenceStore store) {
        // A set system property overrides the preference store, even when its value is empty.
        if (System.getProperty(epSystem) != null) {
            return System.getProperty(epSystem);
        } else {
            return store.getString(epStore);
        }

    }

    /**
     * Returns the attribute of the first element named name and ignores any later element with
     * that name. It returns null for a null extension or when no element matches.
     */
    public static String getExtensionConfigElementValue(IExtension extension, String name, String attribute) {
        if (extension == null)
            return null;
        for (IConfigurationElement ce : extension.getConfigurationElements()) {
            if (ce.getName().equals(name)) {
                return ce.getAttribute(attribute);
            }
        }
        return null;
    }

}
