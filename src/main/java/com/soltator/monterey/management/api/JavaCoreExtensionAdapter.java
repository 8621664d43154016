/*
 * Wraps a registry IExtension as a CloudsoftCoreExtension, forwarding the id, the label and the
 * configuration elements. The model and the plugin base always throw. The static getExtensions
 * looks up the extensions of a point keyed by unique id and, unless the experimental system
 * property is enabled, drops every extension that has an element with experimental="true".
 */
package com.soltator.monterey.management.api;

import com.soltator.monterey.control.basic.CloudsoftSystemProperties;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

public class JavaCoreExtensionAdapter implements CloudsoftUnifiedExtension.CloudsoftCoreExtension,
	CloudsoftUnifiedExtension.HasCore {

    /**
     * Never null after construction, so the forwarding methods need no null checks.
     */
    private IExtension iExtension;

    public JavaCoreExtensionAdapter(IExtension iExtension) {
	if (iExtension == null) {
	    throw new IllegalArgumentException("Cannot create an extension adaptor with null extension");
	}
	this.iExtension = iExtension;
    }

    @Override
    public String getUID() {
	return iExtension.getUniqueIdentifier();
    }

    @Override
    public String getName() {
	return iExtension.getLabel();
    }

    public static Map<String, IExtension> getExtensions(String extensionPoint) {
	Map<String, IExtension> iExtensionsMap = new HashMap<String, IExtension>();
	// Keyed by unique id, so of two extensions sharing an id only the last one seen is kept. An
	// extension point that the registry does not know has no extensions.
	IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(extensionPoint);
	for (IExtension ext : point == null ? new IExtension[0] : point.getExtensions()) {
	    // The property is read once per extension, so every extension in one call is filtered the
	    // same way unless the property changes during the loop.
	    if (!CloudsoftSystemProperties.EXPERIMENTAL.isEnabled()) {
		// skip extensions marked experimental
		boolean experimental = false;
		for (IConfigurationElement ce : ext.getConfigurationElements()) {
		    // Any element marks the whole extension, whatever the element's name; "TRUE" counts as
		    // well, and a missing attribute does not.
		    if ("true".equalsIgnoreCase(ce.getAttribute("experimental"))) {
			experimental = true;
			break;
		    }
		}
		if (!experimental) {
		    iExtensionsMap.put(ext.getUniqueIdentifier(), ext);
		}
	    } else {
		iExtensionsMap.put(ext.getUniqueIdentifier(), ext);
	    }
	}
	return iExtensionsMap;
    }

    /**
     * The declared exception is unchecked, so callers through this class need not catch anything,
     * even though the interface declares OperationNotSupportedException.
     */
    @Override
    public Object getModel() throws UnsupportedOperationException {
	throw new UnsupportedOperationException("Cannot get model from Core extensions");
    }

    @Override
    public IConfigurationElement[] getConfigurationElements() {
	return iExtension.getConfigurationElements();
    }

    /**
     * Same lookup as ExtensionPointHelper.getExtensionConfigElementValue: the first element with
     * the given name decides, and null means no such element or attribute.
     */
    public String getConfigurationAttribute(String element, String attribute) {
	for (IConfigurationElement e : getConfigurationElements()) {
	    if (e.getName().equals(element)) {
		return e.getAttribute(attribute);
	    }
	}
	return null;
    }

    @Override
    public Object getPluginBase() throws UnsupportedOperationException {
	throw new UnsupportedOperationException("Cannot get plugin base from Core extensions");
    }

}
