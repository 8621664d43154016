/*
 * Builds one extension registry outside OSGi from inline plugin XML and installs it as the default
 * provider, so Platform.getExtensionRegistry and the helpers under test all read it. The registry
 * is made once per class and shared by every test. Tests that turn on the experimental switch set
 * the system property and clear it in finally, so the other tests see it off whatever order JUnit
 * runs them in.
 */
package com.soltator.monterey.management.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against a real extension registry built outside OSGi, standing in for the platform's.
 */
public class ExtensionsTest {

    /**
     * The registry prefixes simple ids with the contributor name given to addContribution, so the
     * point declared as 'controlplane' is found under this full id.
     */
    static final String POINT = "com.soltator.monterey.controlplane";
    static final String ANONYMOUS = "com.soltator.monterey.anonymous";
    /**
     * Same property name that CloudsoftSystemProperties.EXPERIMENTAL reads through
     * Boolean.getBoolean.
     */
    static final String EXPERIMENTAL_SWITCH = "com.soltator.monterey.experimental";
    /**
     * stable has two description elements, to show that the first one wins, and
     * experimental='false'; trial is marked with an uppercase 'TRUE' after an unrelated element;
     * plain has no flag at all. The anonymous point holds one extension without an id and one with
     * an id.
     */
    static final String PLUGIN_XML = "<?xml version='1.0'?><plugin>"
            + "<extension-point id='controlplane' name='Control planes'/>"
            + "<extension id='stable' name='Stable' point='" + POINT + "'>"
            + "<description text='first'/><description text='second'/>"
            + "<controlPlaneAccessor experimental='false'/></extension>"
            + "<extension id='trial' name='Trial' point='" + POINT + "'><other/><controlPlaneAccessor experimental='TRUE'/></extension>"
            + "<extension id='plain' name='Plain' point='" + POINT + "'><controlPlaneAccessor/></extension>"
            + "<extension-point id='anonymous' name='Anonymous'/>"
            + "<extension point='" + ANONYMOUS + "'><x/></extension>"
            + "<extension id='named' name='Named' point='" + ANONYMOUS + "'><x/></extension>"
            + "</plugin>";

    @BeforeClass
    public static void createRegistry() throws Exception {
        // The same token goes to createRegistry and to addContribution; the registry takes it as
        // the key that allows the contribution.
        Object masterToken = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, masterToken, null);
        registry.addContribution(new ByteArrayInputStream(PLUGIN_XML.getBytes(StandardCharsets.UTF_8)),
                ContributorFactorySimple.createContributor("com.soltator.monterey"), false, "plugin.xml", null, masterToken);
        // From here Platform.getExtensionRegistry returns this registry.
        RegistryFactory.setDefaultRegistryProvider(() -> registry);
    }

    /**
     * A sorted set of uid=name strings, so assertions compare extensions whatever order a fetcher
     * returns them in.
     */
    static Set<String> ids(Iterable<CloudsoftUnifiedExtension> extensions) {
        Set<String> ids = new TreeSet<String>();
        for (CloudsoftUnifiedExtension extension : extensions) ids.add(extension.getUID() + "=" + extension.getName());
        return ids;
    }

    /**
     * Looks up under the control-plane point only, adding the contributor prefix:
     * extension("stable") finds com.soltator.monterey.stable.
     */
    static IExtension extension(String id) {
        return Platform.getExtensionRegistry().getExtension(POINT, "com.soltator.monterey." + id);
    }

    @Test
    public void fetcherGivesThePointsExtensionsLeavingOutExperimentalOnes() {
        ExtensionFetcher fetcher = ExtensionFetcher.FETCHER;
        // trial is absent because it is experimental and the switch is off.
        Set<String> stable = Set.of("com.soltator.monterey.stable=Stable", "com.soltator.monterey.plain=Plain");
        assertEquals(stable, ids(fetcher.getExtensions(POINT)));
        assertEquals(stable, ids(fetcher.getExtensionsAsMap(POINT).values()));
        Map<String, CloudsoftUnifiedExtension> controlPlanes = fetcher.getControlPlaneExtensions();
        assertEquals(stable, ids(controlPlanes.values()));
        // plain carries no experimental flag and is still listed, wrapped as a
        // JavaCoreExtensionAdapter.
        assertTrue(controlPlanes.get("com.soltator.monterey.plain") instanceof JavaCoreExtensionAdapter);
        assertEquals("Stable", fetcher.getExtension("com.soltator.monterey.stable", POINT).getName());
        assertNull(fetcher.getExtension("com.soltator.monterey.unknown", POINT));
        // An unknown point gives an empty collection, not null.
        assertTrue(fetcher.getExtensions("com.soltator.monterey.unknownpoint").isEmpty());

        System.setProperty(EXPERIMENTAL_SWITCH, "true");
        try {
            assertEquals("Trial", fetcher.getExtension("com.soltator.monterey.trial", POINT).getName());
            // With the switch on, all three control planes are returned.
            assertEquals(3, fetcher.getControlPlaneExtensions().size());
        } finally {
            System.clearProperty(EXPERIMENTAL_SWITCH);
        }
    }

    @Test
    public void anExtensionWithoutAnIdMatchesNoId() {
        assertEquals("Named", ExtensionFetcher.FETCHER.getExtension("com.soltator.monterey.named", ANONYMOUS).getName());
        // The extension without an id must not match a lookup for an id that doesn't exist.
        assertNull(ExtensionFetcher.FETCHER.getExtension("com.soltator.monterey.unknown", ANONYMOUS));
    }

    @Test
    public void adapterReadsTheFirstMatchingElementAndThrowsForModelAndPluginBase() {
        JavaCoreExtensionAdapter adapter = new JavaCoreExtensionAdapter(extension("stable"));
        // Of the two description elements, the first one's value comes back; a missing element
        // gives null.
        assertEquals("first", adapter.getConfigurationAttribute("description", "text"));
        assertNull(adapter.getConfigurationAttribute("missing", "text"));
        try {
            adapter.getModel();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            adapter.getPluginBase();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // A null extension is refused at construction.
            new JavaCoreExtensionAdapter(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void helpersReadElementValuesAndTheExperimentalFlag() {
        assertEquals("first", ExtensionPointHelper.getExtensionConfigElementValue(extension("stable"), "description", "text"));
        assertNull(ExtensionPointHelper.getExtensionConfigElementValue(extension("plain"), "description", "text"));
        assertNull(ExtensionPointHelper.getExtensionConfigElementValue(null, "description", "text"));
        // Uppercase TRUE still counts as experimental; a missing attribute or a null extension
        // counts as not experimental.
        assertTrue(ControlPlaneExtPtHelper.isExperimental(extension("trial")));
        assertFalse(ControlPlaneExtPtHelper.isExperimental(extension("stable")));
        assertFalse(ControlPlaneExtPtHelper.isExperimental(extension("plain")));
        assertFalse(ControlPlaneExtPtHelper.isExperimental(null));
    }

    @Test
    public void systemPropertyEvenEmptyWinsOverThePreferenceStore() {
        PreferenceStore store = new PreferenceStore();
        store.setValue("store.key", "from store");
        String property = "com.soltator.monterey.test.extensionPoint";
        assertEquals("from store", ExtensionPointHelper.getExtensionPointFromStore(property, "store.key", store));
        // An empty value set as a system property still takes precedence over the store's value.
        System.setProperty(property, "");
        try {
            assertEquals("", ExtensionPointHelper.getExtensionPointFromStore(property, "store.key", store));
        } finally {
            System.clearProperty(property);
        }
    }
}
