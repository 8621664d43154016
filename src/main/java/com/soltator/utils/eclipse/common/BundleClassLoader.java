/*
 * Loads classes and resources from an OSGi bundle, or, when there is no bundle, through the
 * ordinary ClassLoader lookup. It serialises as the bundle's symbolic name only, with an empty
 * name for no bundle. On reading, it looks the bundle up again through Platform.
 */
package com.soltator.utils.eclipse.common;

import com.soltator.util.annotation.Nullable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public 
class BundleClassLoader extends ClassLoader implements Serializable, Externalizable
{
	Bundle bundle;
	ClassLoader parent;
	
	/**
	 * Externalizable needs a public no-argument constructor for reading. This one leaves the
	 * bundle null and takes the system class loader as parent.
	 */
	@Deprecated
	public BundleClassLoader () {
	}
	
	public BundleClassLoader (ClassLoader parent, @Nullable("if no bundle to be used but we want to serialise the default") Bundle bundle) {
		super (parent);
		this.bundle = bundle;
	}

	@Override
	protected
	Class<?> findClass (String name) throws ClassNotFoundException {
		// With no bundle, super.findClass runs, so only the parent delegation in loadClass can
		// supply the class.
		if (bundle == null) return super.findClass(name);
		return bundle.loadClass(name);
	}
	
	@Override
	protected
	URL findResource (String name)
	{
		// Answers the first match of findResources, and null when there is none or when the lookup
		// fails.
		if (bundle == null) return super.findResource (name);
		Enumeration<URL> result;
		try {
			result = findResources (name);
		}
		catch (IOException e) {
			return null;
		}
		if (!result.hasMoreElements ()) return null;
		return result.nextElement ();
	}

	@Override
	protected
	Enumeration<URL> findResources (String name)
	throws IOException
	{
		if (bundle == null) return super.findResources (name);
		
		// For "com/foo/a.txt" the directory is "com/foo" and the pattern is "a.txt".
		// Subdirectories are not searched, because the recursion flag is false.
		IPath path = new Path (name);
		IPath dirPath = path.hasTrailingSeparator () ? path : path.removeLastSegments (1);
			
		Enumeration<URL> result = bundle.findEntries (dirPath.toOSString (), path.lastSegment (), false);

		// findEntries answers null when nothing matches.
		return result != null ? result : Collections.<URL>emptyEnumeration ();
	}

	public
	void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
		String bundleName = in.readUTF();
		// The parent is not serialised, so a read loader has the parent set by its constructor.
		// When Platform is not running, the bundle stays null and lookups fall back to the
		// ordinary ClassLoader path.
		if (bundleName.length () == 0 || !Platform.isRunning ()) 
			this.bundle = null;
		else {
			this.bundle = Platform.getBundle(bundleName);
			
			// Checked only when assertions are enabled; otherwise a bundle that cannot be found
			// leaves the field null, as if none had been written.
			assert bundle != null : "unable to access bundle '" + bundleName + "'";
		}
	}
	
	public
	void writeExternal(ObjectOutput out) throws IOException {
		// The empty string marks "no bundle", which readExternal turns back into null.
		if (bundle == null) out.writeUTF(""); 
		else out.writeUTF(bundle.getSymbolicName());
	}
}
