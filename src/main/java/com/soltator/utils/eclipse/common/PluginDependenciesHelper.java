package com.soltator.utils.eclipse.common;

import com.soltator.util.javalang.PortableClassLoaderFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.osgi.baseadaptor.loader.BaseClassLoader;
import org.eclipse.osgi.baseadaptor.loader.ClasspathEntry;
import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;

public class PluginDependenciesHelper {

    /**
     * Same as the exclusion variant, with no plugin excluded.
     */
    public static PortableClassLoaderFactory getClasspathOfPlugin(Bundle b) {
        return getClasspathOfPluginExcludingOtherPlugin(b, null);
    }

    /**
     * The classpath of target, less every entry that the classpath of toExclude holds; a null
     * toExclude leaves nothing out.
     */
    public static PortableClassLoaderFactory getClasspathOfPluginExcludingOtherPlugin(Bundle target, Bundle toExclude) {
        List<File> classpath = new ArrayList<File>(getClasspathEntries(target));
        if (toExclude != null) classpath.removeAll(getClasspathEntries(toExclude));
        return new PortableClassLoaderFactory(classpath);
    }

    /**
     * The files behind the bundle's own class-path entries, then those of every bundle that it is
     * wired to through required bundles and imported packages, transitively and without repeats.
     * The system bundle is skipped.
     */
    static Set<File> getClasspathEntries(Bundle bundle) {
        Set<File> entries = new LinkedHashSet<File>();
        addClasspathEntries(bundle, new HashSet<Bundle>(), entries);
        return entries;
    }

    private static void addClasspathEntries(Bundle bundle, Set<Bundle> visited, Set<File> entries) {
        if (bundle.getBundleId() == 0 || !visited.add(bundle)) return;
        // An unresolved bundle has no wiring, and so no class loader and no wires.
        BundleWiring wiring = bundle.adapt(BundleWiring.class);
        if (wiring == null) return;
        // Read the same way as EclipseOsgiHelpers.getPluginName reads the Equinox class loader.
        ClassLoader loader = wiring.getClassLoader();
        if (loader instanceof BaseClassLoader) {
            for (ClasspathEntry entry : ((BaseClassLoader) loader).getClasspathManager().getHostClasspathEntries()) {
                entries.add(entry.getBundleFile().getBaseFile());
            }
        }
        for (String namespace : new String[] { BundleRevision.BUNDLE_NAMESPACE, BundleRevision.PACKAGE_NAMESPACE }) {
            for (BundleWire wire : wiring.getRequiredWires(namespace)) {
                addClasspathEntries(wire.getProviderWiring().getBundle(), visited, entries);
            }
        }
    }
}
