package com.soltator.util.javalang;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A classpath, as the files or folders on it, that can be carried to another JVM and there made
 * into a class loader.
 */
public class PortableClassLoaderFactory implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<File> classpath;

    public PortableClassLoaderFactory(List<File> classpath) {
        this.classpath = new ArrayList<File>(classpath);
    }

    public List<File> getClasspath() {
        return Collections.unmodifiableList(classpath);
    }

    /**
     * Loads from the entries in order, after asking the parent.
     */
    public ClassLoader newClassLoader(ClassLoader parent) throws MalformedURLException {
        List<URL> urls = new ArrayList<URL>();
        for (File entry : classpath) {
            urls.add(entry.toURI().toURL());
        }
        return new URLClassLoader(urls.toArray(new URL[0]), parent);
    }
}
