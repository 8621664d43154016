/*
 * Gathers the registry extensions of an extension point and wraps each one in a
 * JavaCoreExtensionAdapter. getIExtensions builds the list, keeping the first extension seen for
 * each id. getExtensions wraps that list, and getExtension and getExtensionsAsMap search or index
 * the wrapped result. Every lookup reads the registry again, so there is no cache to invalidate.
 */
package com.soltator.monterey.management.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

public class ExtensionFetcher {

    /**
     * Shared instance; the class keeps no state, so one instance serves all callers.
     */
    public final static ExtensionFetcher FETCHER = new ExtensionFetcher();

    /**
     * Fetch the extension with the given id from the given extension point
     */
    public CloudsoftUnifiedExtension getExtension(String extension, String extensionPoint) {
        // Returns the first adapter whose id matches, or null when none does. An extension without
        // an id matches none.
        for (CloudsoftUnifiedExtension ext : getExtensions(extensionPoint)) {
            if (ext != null && ext.getUID() != null && ext.getUID().equals(extension)) {
                return ext;
            }
        }
        return null;
    }

    Map<String, CloudsoftUnifiedExtension> getExtensionsAsMap(String extensionPoint) {
        Map<String, CloudsoftUnifiedExtension> extensions = new HashMap<String, CloudsoftUnifiedExtension>();
        for (CloudsoftUnifiedExtension ext : getExtensions(extensionPoint)) {
            // Keyed by id, so a later adapter with the same id replaces an earlier one, and an
            // adapter whose id is null is stored under the null key.
            extensions.put(ext.getUID(), ext);
        }
        return extensions;
    }

    public IExtensionPoint getExtensionPoint(String extensionPoint) {
        return Platform.getExtensionRegistry().getExtensionPoint(extensionPoint);
    }

    public Map<String, CloudsoftUnifiedExtension> getControlPlaneExtensions() {
        return getExtensionsAsMap("com.soltator.monterey.controlplane");
    }

    public List<CloudsoftUnifiedExtension> getExtensions(String extensionPoint) {
        List<CloudsoftUnifiedExtension> unifiedExtensions = new ArrayList<CloudsoftUnifiedExtension>();
        for (IExtension ext : getIExtensions(extensionPoint)) {
            // The adapter constructor rejects null, but the registry map only ever holds the
            // extensions it was given.
            unifiedExtensions.add(new JavaCoreExtensionAdapter(ext));
        }
        return unifiedExtensions;
    }

    /**
     * Fetch {@link IExtension iExtensions} for the extension point, skipping duplicate ids
     */
    static List<IExtension> getIExtensions(String extensionPoint) {
        List<IExtension> iExtensions = new ArrayList<IExtension>();
        // Ids already taken; an entry from the second map is added only when its id was not seen
        // in the first.
        Set<String> extensionIds = new HashSet<String>();
        // Both maps come from the same experimental-filtered lookup, so they are keyed by unique
        // id and already hold one extension per id.
        Map<String, IExtension> coreMap = JavaCoreExtensionAdapter.getExtensions(extensionPoint);
        Map<String, IExtension> pdeMap = JavaCoreExtensionAdapter.getExtensions(extensionPoint);
        for (Map.Entry<String, IExtension> entry : coreMap.entrySet()) {
            if (!extensionIds.contains(entry.getKey())) {
                iExtensions.add(entry.getValue());
                extensionIds.add(entry.getKey());
            }
        }
        // Entries of the second map follow those of the first, so for a shared id the first map's
        // extension wins. The order within each map follows HashMap iteration, not registry order.
        for (Map.Entry<String, IExtension> entry : pdeMap.entrySet()) {
            if (!extensionIds.contains(entry.getKey())) {
                iExtensions.add(entry.getValue());
                extensionIds.add(entry.getKey());
            }
        }
        return iExtensions;
    }

}
