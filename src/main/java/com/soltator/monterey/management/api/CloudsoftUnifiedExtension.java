/*
 * Describes a plugin extension through a single interface: its id, its label, and an optional
 * model, configuration elements and plugin base, any of which may throw
 * OperationNotSupportedException. CloudsoftCoreExtension narrows the configuration elements to
 * IConfigurationElement[] and drops the checked exception. HasCore and HasPde declare no members.
 */
package com.soltator.monterey.management.api;

import javax.naming.OperationNotSupportedException;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * 
 * An extension element created in either the core plugin or a java plugin.
 */
public interface CloudsoftUnifiedExtension {

    public interface CloudsoftCoreExtension extends CloudsoftUnifiedExtension {
	IConfigurationElement[] getConfigurationElements();
    }

    public interface HasCore {
    }

    public interface HasPde {
    }

    public String getUID();

    public String getName();

    public Object getModel() throws OperationNotSupportedException;

    public Object[] getConfigurationElements() throws OperationNotSupportedException;

    public Object getPluginBase() throws OperationNotSupportedException;
}
