/*
 * Here isGenuine is false, and each check then kills the app's own process, which ShadowProcess
 * records instead of ending the test.
 */
package app.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.elnedor.tcc.AppCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class LicenseCheckTest extends AppCase {

  @Test
  public void checksStayInForceOnThisPackage() {
    assertFalse(LicenseCheck.isGenuine(app));
    LicenseCheck.checkName(app);
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    // Cleared so each assertion sees only the kill from the check just run.
    ShadowProcess.clearKilledProcesses();
    LicenseCheck.checkSignature(app);
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    ShadowProcess.clearKilledProcesses();
    LicenseCheck.checkValidations(app);
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }
}
