/*
 * Checks what the application start leaves behind: LowSdkEnvir's product, channel, joint and ext
 * records and AceMdc's config, all read from the manifest. It also checks the naming rule that
 * AceApplicationAbstract.CheckDerivedClassFixedName enforces on classes.
 */
package com.telvetro.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import org.robolectric.RuntimeEnvironment;

import com.telvetro.lowsdk.LowSdkEnvir;
import com.telvetro.product.xiaomi.AppApplication;
import com.telvetro.product.xiaomi.CpConfig;
import com.telvetro.product.xiaomi.MainActivity;
import com.telvetro.product.xiaomi.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartReadsEnvironmentFromManifest() {
        // Robolectric creates the manifest's Application before the test body runs, so its
        // start-up work is already done here.
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app);
        assertEquals("p1001", LowSdkEnvir.Product.getRec().LowSdkProductId);
        assertEquals("127.0.0.1:18080", LowSdkEnvir.Product.getRec().GetUrl().ImplyIp);
        assertEquals("xiaomi", LowSdkEnvir.Channel.getRec().LowSdkChannelId);
        // The joint express joins the joint id, the channel id and the product id with '~'.
        assertEquals("j1~xiaomi~p1001", LowSdkEnvir.Joint.getRec().GetJointProductExpress());
        assertNotNull(LowSdkEnvir.Ext.getRec());
        assertEquals(60, AceMdc.C().retry_grab_permission_interval_sec);
        assertEquals("1000001", AceMdc.CpConfig(CpConfig.class).app_id);
    }

    @Test
    public void classNameRuleRejectsRenamedSubclasses() {
        // The product's own splash and main activity classes pass the check.
        AceApplicationAbstract.CheckDerivedClassFixedName(SplashActivity.class);
        AceApplicationAbstract.CheckDerivedClassFixedName(MainActivity.class);
        class Renamed extends AceApplicationAbstract {
        }
        // A local subclass under any other name, and a class outside the hierarchy, are both
        // rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AceApplicationAbstract.CheckDerivedClassFixedName(Renamed.class));
        assertThrows(IllegalArgumentException.class, () -> AceApplicationAbstract.CheckDerivedClassFixedName(String.class));
    }
}
