/*
 * Checks how configuration values are parsed and looked up. Each element's text has a type prefix
 * such as "@int/" that decides how it is read, and a malformed value makes the constructor throw.
 * Lookups in a map try the key with the running environment's suffix, then the plain key, then the
 * store's sub-map, and return null or a given default when all of these miss. The class loader's
 * newsstand and settings activity classes are checked as well.
 */
package com.selsaria.viewerplus.core.configuration;

import com.selsaria.viewerplus.application.settings.VPPreferenceActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.hearstcommons.VPElnefenNewsstandActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class VPConfigurationTest {

    @Test
    public void typedValuesAreParsedByTheirPrefix() throws Exception {
        // The part after the prefix's slash is the value; for "@string/" everything that follows,
        // slashes and colons included, is kept as it is.
        assertEquals(3, new VPConfigurationElement("@int/3").intValue());
        assertTrue(new VPConfigurationElement("@bool/true").boolValue());
        assertEquals(0.5f, new VPConfigurationElement("@float/0.5").floatValue(), 0f);
        assertEquals("http://x", new VPConfigurationElement("@string/http://x").stringValue());
        assertEquals(String.class, new VPConfigurationElement("@class/java.lang.String").classValue());
        // "@int/-1" is rejected when the element is constructed, so no value can be read from it.
        try {
            new VPConfigurationElement("@int/-1");
            fail("a negative int is not a value");
        } catch (Exception expected) {
        }
    }

    @Test
    public void environmentKeyWinsThenPlainKeyThenStoreScope() {
        VPConfiguration conf = VPApplication.getInstance().getVPConfiguration();
        // The app runs in environment PRO for store PLAYSTORE, which gives the "_PRO" key suffix
        // and the "_PLAYSTORE" sub-map used below.
        assertEquals(VPConfiguration.Enviroment.PRO, conf.getEnviroment());
        assertEquals(VPConfiguration.Store.PLAYSTORE, conf.getStore());
        Map<String, Object> store = new HashMap<>();
        store.put("onlyInStore", "@string/store");
        Map<String, Object> root = new HashMap<>();
        root.put("url", "@string/plain");
        root.put("url_PRO", "@string/dev");
        root.put("other", "@string/plain");
        root.put("_PLAYSTORE", store);
        // "url_PRO" exists, so it wins over the plain "url".
        assertEquals("dev", conf.getValueForKey(root, "url").stringValue());
        // There is no "other_PRO", so the plain key answers.
        assertEquals("plain", conf.getValueForKey(root, "other").stringValue());
        // The key is absent at the top level and is found in the "_PLAYSTORE" map.
        assertEquals("store", conf.getValueForKey(root, "onlyInStore").stringValue());
        assertNull(conf.getValueForKey(root, "missing"));
        // A key found nowhere gives null from getValueForKey and the given default, 7, from
        // getIntForKey.
        assertEquals(7, conf.getIntForKey(root, "missing", 7));
    }

    @Test
    public void classLoaderReadsManifestAndFallsBackToDefaults() {
        VPClassLoaderInterface loader = VPApplication.getInstance().getVPClassLoader();
        assertEquals(VPElnefenNewsstandActivity.class, loader.getNewsstandActivityClass());
        assertEquals(VPPreferenceActivity.class, loader.getSettingsActivityClass());
    }
}
