/*
 * Checks ResultRegistry's resume handler against RESUME activity events. With a pending result, it
 * must ask the activity that started the request to finish that request code and move the result
 * to the resumed activity. With nothing pending, the registry must stay empty.
 */
package com.amazon.android.pending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.amazon.android.lifecycle.ActivityEvent;
import com.amazon.android.lifecycle.ActivityStage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResumeResultHandlerTest {
    /** Records the request code it is asked to finish. */
    public static class OldActivity extends Activity {
        /**
         * -1 until finishActivity is called; the test's request code is 7.
         */
        int finished = -1;

        @Override
        public void finishActivity(int requestCode) {
            finished = requestCode;
        }
    }

    @Test
    public void resumeFinishesOldRequestAndBindsResultToNewActivity() {
        ResultRegistry registry = new ResultRegistry();
        OldActivity old = new OldActivity();
        Activity current = new Activity();
        // Puts the pending request in place directly, as if the old activity had started request
        // 7.
        registry.pendingResult.set(new PendingResult(old, 7));

        registry.resumeHandler.onEvent(new ActivityEvent(ActivityStage.RESUME, current));

        assertEquals(7, old.finished);
        // The same pending object now points at the resumed activity.
        assertSame(current, registry.pendingResult.get().activity);
    }

    @Test
    public void resumeWithoutPendingResultDeliversNothing() {
        ResultRegistry registry = new ResultRegistry();

        registry.resumeHandler.onEvent(new ActivityEvent(ActivityStage.RESUME, new Activity()));

        assertNull(registry.pendingResult.get());
    }
}
