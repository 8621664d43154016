/*
 * Compiles two one-class sources with the system Java compiler, packs them into bundle jars with
 * hand-written manifests, then starts Equinox in this JVM and installs and starts the bundles once
 * for the class. The framework context and the bundles are static, are shared by every test, and
 * are shut down after the last one. Tests whose code needs Platform.isRunning wrap their work in
 * withPlatformRunning, which starts the runtime on the shared context and stops it again
 * afterwards.
 */
package com.soltator.utils.eclipse.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.util.javalang.PortableClassLoaderFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.tools.ToolProvider;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.internal.runtime.RuntimeLog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.core.runtime.internal.adaptor.EclipseEnvironmentInfo;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Runs in a real Equinox framework started in this JVM, standing in for the Eclipse host, with two
 * bundles that the test writes: test.top requires test.base.
 */
public class OsgiJobsTest {

    /**
     * Relative to the working directory; holds the sources, classes, jars and the framework's
     * configuration area.
     */
    static final File WORK = new File("target/osgi-test");
    static BundleContext context;
    static File baseJar, topJar;
    static Bundle base, top;

    @BeforeClass
    public static void startFramework() throws Exception {
        // Sources are compiled before the jars are built, because jar copies class files out of
        // WORK/classes.
        compile("base/Base.java", "package base; public class Base {}");
        compile("top/Top.java", "package top; public class Top {}");
        baseJar = jar("base.jar", "Bundle-SymbolicName: test.base\nExport-Package: base\n", "base/Base.class");
        // data/hello.txt has no class file, so jar writes the text hello for it, which the
        // resource test reads back.
        topJar = jar("top.jar", "Bundle-SymbolicName: test.top\nRequire-Bundle: test.base\n", "top/Top.class", "data/hello.txt");

        Map<String, String> properties = new HashMap<String, String>();
        properties.put("osgi.configuration.area", new File(WORK, "configuration").getAbsolutePath());
        properties.put("osgi.clean", "true");
        properties.put("org.osgi.framework.executionenvironment", "J2SE-1.5,JavaSE-1.6,JavaSE-1.7,JavaSE-1.8");
        EclipseStarter.setInitialProperties(properties);
        context = EclipseStarter.startup(new String[0], null);
        // reference: installs each jar in place instead of copying it into the framework's
        // storage.
        base = context.installBundle("reference:" + baseJar.toURI());
        top = context.installBundle("reference:" + topJar.toURI());
        // Starting top resolves it against base, so both bundles get wirings and loaderOf can
        // reach their class loaders.
        top.start();
    }

    @AfterClass
    public static void stopFramework() throws Exception {
        EclipseStarter.shutdown();
    }

    /**
     * Writes the source under WORK/src and compiles it into WORK/classes; the tool returns 0 on
     * success, so a compile error fails setup at once instead of when the jars are built.
     */
    static void compile(String name, String source) throws IOException {
        File file = new File(WORK, "src/" + name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), source);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", new File(WORK, "classes").getPath(), file.getPath()));
    }

    static File jar(String name, String headers, String... entries) throws IOException {
        // Every header line, including the ones passed in, ends with a newline, since Manifest
        // ignores a last line that has none.
        Manifest manifest = new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-Version: 1.0.0\n" + headers).getBytes(StandardCharsets.UTF_8)));
        File jar = new File(WORK, name);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()), manifest)) {
            for (String entry : entries) {
                out.putNextEntry(new JarEntry(entry));
                // An entry with a matching compiled class file gets that file's bytes; any other
                // entry gets the five bytes of hello.
                File classFile = new File(WORK, "classes/" + entry);
                out.write(classFile.exists() ? Files.readAllBytes(classFile.toPath()) : "hello".getBytes(StandardCharsets.UTF_8));
            }
        }
        return jar;
    }

    static ClassLoader loaderOf(Bundle bundle) {
        // adapt returns a wiring only for a resolved bundle, which the start in setup ensures.
        return bundle.adapt(BundleWiring.class).getClassLoader();
    }

    static void withPlatformRunning(Runnable work) {
        // Because the runtime runs only around this work, tests outside it, such as the
        // serialisation one, see the platform stopped.
        InternalPlatform.getDefault().start(context);
        try {
            assertTrue(Platform.isRunning());
            work.run();
        } finally {
            InternalPlatform.getDefault().stop(context);
        }
    }

    @Test
    public void classpathOfAPluginHoldsItsDependenciesLessTheExcludedOnes() throws Exception {
        PortableClassLoaderFactory all = PluginDependenciesHelper.getClasspathOfPlugin(top);
        // top's own jar comes first and base's jar, reached through Require-Bundle, comes after;
        // canonical forms make the comparison independent of how the paths were written.
        assertEquals(List.of(topJar.getCanonicalFile(), baseJar.getCanonicalFile()), canonical(all.getClasspath()));
        PortableClassLoaderFactory topOnly = PluginDependenciesHelper.getClasspathOfPluginExcludingOtherPlugin(top, base);
        assertEquals(List.of(topJar.getCanonicalFile()), canonical(topOnly.getClasspath()));

        // A null parent leaves only the bootstrap loader above, so base.Base can be found only if
        // base.jar is on the list.
        ClassLoader loader = topOnly.newClassLoader(null);
        assertEquals("top.Top", loader.loadClass("top.Top").getName());
        try {
            loader.loadClass("base.Base");
            fail();
        } catch (ClassNotFoundException expected) {
        }
        assertNotNull(all.newClassLoader(null).loadClass("base.Base"));
    }

    static List<File> canonical(List<File> files) throws IOException {
        List<File> result = new ArrayList<File>();
        for (File file : files) result.add(file.getCanonicalFile());
        return result;
    }

    @Test
    public void bundleClassLoaderFindsTheBundlesClassesAndResources() throws Exception {
        BundleClassLoader loader = new BundleClassLoader(null, top);
        // The class comes from top's own bundle loader, not from a copy defined by the
        // BundleClassLoader.
        assertSame(loaderOf(top), loader.loadClass("top.Top").getClassLoader());
        URL hello = loader.getResource("data/hello.txt");
        assertEquals("hello", new String(hello.openStream().readAllBytes(), StandardCharsets.UTF_8));
        assertNull(loader.getResource("data/absent.txt"));
        // A missing resource gives null from getResource and an empty enumeration from
        // getResources.
        assertFalse(loader.getResources("absent.txt").hasMoreElements());

        // With no bundle, lookups go to the parent: JUnit resources are found, but the bundle-only
        // class top.Top is not.
        BundleClassLoader noBundle = new BundleClassLoader(getClass().getClassLoader(), null);
        assertNotNull(noBundle.getResource("org/junit/Test.class"));
        try {
            noBundle.loadClass("top.Top");
            fail();
        } catch (ClassNotFoundException expected) {
        }
    }

    @Test
    public void bundleClassLoaderSerialisesTheBundleName() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new BundleClassLoader(null, top));
        }
        // ISO-8859-1 maps every byte to one character, so the symbolic name written into the
        // stream shows up as text.
        assertTrue(bytes.toString(StandardCharsets.ISO_8859_1).contains("test.top"));
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            // with no platform running the bundle is not looked up
            assertNull(((BundleClassLoader) in.readObject()).bundle);
        }
    }

    @Test
    public void findPathGivesTheClasspathRoot() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        // For a class in a directory the result is the classpath root, with the package folders
        // stripped.
        assertEquals(new Path(new File("target/test-classes").getAbsolutePath()),
                EclipseOsgiHelpers.findPathOfClass(getClass(), loader, false));
        String junitJar = Test.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        assertEquals(new Path(junitJar), EclipseOsgiHelpers.findPathOfResource("org/junit/Test.class", loader, true));
        // With the flag false, a class that lives in a jar gives null, while the resource lookup
        // above, with the flag true, gives the jar's own path.
        assertNull(EclipseOsgiHelpers.findPathOfClass(Test.class, loader, false));
        try {
            // The URL's path ends with a different resource name, and an IOException is expected.
            EclipseOsgiHelpers.findPathOfUrl(new URL("file:/x/bin/com/foo/Other.class"), "com/foo/Bar.class", true);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void isEclipseTestLooksForTheTestArgument() {
        withPlatformRunning(() -> {
            // setAllArgs replaces the arguments the platform reports; the UI test application
            // counts as a test run and an ordinary application does not.
            EclipseEnvironmentInfo.setAllArgs(new String[] { "-application", "org.eclipse.test.uitestapplication" });
            assertTrue(EclipseOsgiHelpers.isEclipseTest());
            EclipseEnvironmentInfo.setAllArgs(new String[] { "-application", "com.soltator.app" });
            assertFalse(EclipseOsgiHelpers.isEclipseTest());
        });
    }

    @Test
    public void getPluginNameNamesTheBundleOfAnEquinoxLoader() {
        withPlatformRunning(() -> {
            // An Equinox bundle loader is named by its bundle's symbolic name; the plain
            // application loader gives null.
            assertEquals("test.top", EclipseOsgiHelpers.getPluginName(loaderOf(top)));
            assertNull(EclipseOsgiHelpers.getPluginName(getClass().getClassLoader()));
        });
    }

    @Test
    public void platformLogReachesTheJavaLogger() {
        final List<LogRecord> records = new ArrayList<LogRecord>();
        Logger logger = Logger.getLogger("com.soltator.test.platformlog");
        // Parent handlers are turned off so records land only in the list and the count stays
        // exact.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() { }
            public void close() { }
        });
        final IllegalStateException thrown = new IllegalStateException("broken");
        withPlatformRunning(() -> {
            EclipseLogToJavaUtilLoggerListener listener = EclipseLogToJavaUtilLoggerListener.addLogger(logger);
            try {
                // SafeRunner catches the exception and logs it to the platform log, which the
                // listener turns into a SEVERE record carrying the same Throwable.
                SafeRunner.run(() -> { throw thrown; });
                RuntimeLog.log(new Status(IStatus.WARNING, "test.top", "careful"));
            } finally {
                // The listener is removed before the platform stops, so it doesn't outlive this
                // test.
                Platform.removeLogListener(listener);
            }
        });
        assertEquals(2, records.size());
        assertEquals(Level.SEVERE, records.get(0).getLevel());
        assertSame(thrown, records.get(0).getThrown());
        assertEquals(Level.WARNING, records.get(1).getLevel());
        assertTrue(records.get(1).getMessage().startsWith("careful"));
    }
}
