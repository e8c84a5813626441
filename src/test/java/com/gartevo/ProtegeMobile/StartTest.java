/*
 * Starts the app under Robolectric through AndroidHost and checks that Cordova's plugin manager
 * has created each of the three named plugins.
 */
package com.gartevo.ProtegeMobile;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityStartsAndCordovaCreatesThePlugins() {
        AndroidHost host = AndroidHost.start();
        for (String service : new String[] {"MainPlugin", "SecureStorage", "PjsuaPlugin"}) {
            assertNotNull(service, host.pluginManager().getPlugin(service));
        }
    }
}
