/*
 * Checks TransferSdk's lifecycle through the package-visible TransferCore.instance. Init must
 * create the core. Release must shut down its executor and every service in its executors, then
 * set the instance to null. A second release must leave it null without failing.
 */
package com.lanlazo.sdk.transfer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransferSdkTest {

    /** Job 1: init builds the executors, release shuts them down and clears the core; a second release does nothing. */
    @Test
    public void initThenReleaseShutsTheCoreDown() {
        TransferSdk.init(RuntimeEnvironment.getApplication(), "test-key");
        // Kept in a local variable, so its executors can still be checked after release has
        // cleared the static field.
        TransferCore core = TransferCore.instance;
        assertNotNull(core);

        TransferSdk.release();

        assertNull(TransferCore.instance);
        assertTrue(core.executor.isShutdown());
        for (ExecutorService service : core.executors) {
            assertTrue(service.isShutdown());
        }
        TransferSdk.release();
        assertNull(TransferCore.instance);
    }
}
