package com.soltator.utils.eclipse.common;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.internal.adaptor.EclipseEnvironmentInfo;
import org.eclipse.osgi.baseadaptor.loader.BaseClassLoader;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.core.plugin.PluginRegistry;

public class EclipseOsgiHelpers {

    private final static Logger LOG = Logger.getLogger(EclipseOsgiHelpers.class.getName());

    /**
     * Returns null when PDE has no model for the project.
     */
    public static BundleDescription findBundleDescription(IProject project) {
	IPluginModelBase model = PluginRegistry.findModel(project);
	return (model != null) ? model.getBundleDescription() : null;
    }

    public static BundleDescription findBundleDescription(String id) {
	IPluginModelBase model = PluginRegistry.findModel(id);
	return (model != null) ? model.getBundleDescription() : null;
    }

    /**
     * True when any command-line argument contains org.eclipse.test; false outside a running
     * platform or without environment info.
     */
    public static boolean isEclipseTest() {
        if (!Platform.isRunning ()) return false;

        EclipseEnvironmentInfo environmentInfo = EclipseEnvironmentInfo.getDefault();
        if (environmentInfo == null) return false;

        LOG.info("checking eclipse test mode: args are '" + Arrays.toString(environmentInfo.getCommandLineArgs ()) + "'");
        for (String c : environmentInfo.getCommandLineArgs()) {
            if (c.indexOf("org.eclipse.test") >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the symbolic name of the bundle behind an Equinox class loader; null outside a
     * running platform or for other loaders.
     */
    public static String getPluginName(ClassLoader cl) {
        if (!Platform.isRunning())
            return null;
        if (!(cl instanceof BaseClassLoader)) {
            return null;
        }
        return ((BaseClassLoader) cl).getClasspathManager().getBaseData().getSymbolicName();
    }

    public static IPath findPathOfClass(Class<?> clazz, ClassLoader loader, boolean allowArchives) throws IOException {
	// For example, com.foo.Bar becomes com/foo/Bar.class.
	return findPathOfResource(clazz.getName().replace('.', '/') + ".class", loader, allowArchives);
}
	
    /**
     * Returns the IPath of the classpath root containing a named resource.
     * 
     * @param cpRelPathToClass Relative to the classpath, e.g. com/foo/MyClass.class
     * @param loader The class loader used to look up the resource
     * @return A path to the root of a classpath, if that is valid; null if can't determine
     *         or if location is for an archive and allowArchives is false
     * @throws IOException if the resolved URL does not match the resource path
     */
    public static IPath findPathOfResource(String cpRelPathToClass, ClassLoader loader, boolean allowArchives) throws IOException {
	URL location = loader.getResource(cpRelPathToClass);
	return findPathOfUrl(location, cpRelPathToClass, allowArchives);
}

    /**
     * @param optionalPathToResourceToStrip If specified, then will be used to strip a matching amount of the url.
     *        If not specified, then by default we remove everything from the first '!'.
     */
    public static IPath findPathOfUrl(URL location, String optionalPathToResourceToStrip, boolean allowArchives)
            throws IOException {
	// A null URL, such as a resource that was not found, gives null.
	if (location == null) return null;
	URL origURL = location;
	
	try {
	    // Bundle URLs are converted to file URLs only while the platform runs; otherwise they are
	    // kept as given.
	    if (Platform.isRunning())
		location = FileLocator.toFileURL(location);
	    if (location == null) return null;
	} catch (NullPointerException npe) {
	    // FileLocator may throw an NPE for some URLs
	    LOG.log(Level.WARNING, "NPE when looking up FileLocator.toFileURL(" + location + ")", npe);
	}

	// For jar and zip URLs the inner URL is used. For example,
	// jar:file:/x/a.jar!/com/foo/Bar.class becomes file:/x/a.jar!/com/foo/Bar.class.
	boolean isArchive = location.getProtocol().equals("jar") || location.getProtocol().equals("zip");
	if (isArchive) {
	    if (!allowArchives) return null;
	    location = new URL(location.getFile());
	}

	String resolvedPathStr = location.getPath();
	if (resolvedPathStr == null) return null;
	// With no resource path to strip, everything from the first '!' is dropped.
	if (optionalPathToResourceToStrip == null && resolvedPathStr.indexOf('!') >= 0) {
	    resolvedPathStr = resolvedPathStr.substring(0, resolvedPathStr.indexOf('!'));
	}

	IPath resolvedPath = new Path (resolvedPathStr);
	
	if (optionalPathToResourceToStrip == null) return resolvedPath;
	
	IPath targetPath = new Path(optionalPathToResourceToStrip);
	
	// Trailing segments are removed while they match the resource path. For example,
	// /x/bin/com/foo/Bar.class with com/foo/Bar.class leaves /x/bin.
	while (resolvedPath.lastSegment() != null && resolvedPath.lastSegment ().equals(targetPath.lastSegment())) {
	    resolvedPath = resolvedPath.removeLastSegments (1);
	    targetPath = targetPath.removeLastSegments (1);
	}
	
	// Leftover segments mean the URL does not end with the resource path.
	if (targetPath.segmentCount() > 0) {
	    throw new IOException("URL does not point to class: " + origURL);
	}
	
	// In an archive the last remaining segment ends with '!', for example /x/a.jar!. That
	// character is cut to give /x/a.jar.
	if (isArchive) {
	    if (resolvedPath.lastSegment ().endsWith(".jar!")) {
		resolvedPath =  new Path (resolvedPath.toPortableString ().substring (0, resolvedPath.toPortableString ().length()-1));
	    }
	    else if (resolvedPath.lastSegment ().endsWith(".zip!")) {
		resolvedPath =  new Path (resolvedPath.toPortableString ().substring (0, resolvedPath.toPortableString ().length()-1));
	    }
	    else {
		throw new IOException("unknown file URL part in archive URL: " + origURL);
	    }
	}
	
	return resolvedPath;
}
}
