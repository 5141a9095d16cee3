/*
 * Checks that ContentLoader calls its start and finish callbacks once each for a single load,
 * using an anonymous ContentModel whose load does nothing.
 */
package com.lanlazo.sdk.transfer.content.base;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentLoaderTest {

    /** A load runs the start callback once, at its start, and the finish callback once, at its finish. */
    @Test
    public void eachCallbackRunsOncePerLoad() {
        ContentLoader<ContentModel> loader = new ContentLoader<ContentModel>(RuntimeEnvironment.getApplication(), new ContentModel() {
            @Override public void load(Context context) { }
        });
        // Counters for start at index 0 and finish at index 1; an array lets the lambdas change
        // them. The assertions follow start(null) directly, so the load must be over when start
        // returns.
        final int[] runs = {0, 0};
        loader.startCallback = () -> runs[0]++;
        loader.finishCallback = () -> runs[1]++;
        loader.start(null);
        assertEquals(1, runs[0]);
        assertEquals(1, runs[1]);
    }
}
