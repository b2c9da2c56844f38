/*
 * Checks AdaActivity's layout and its Done action in one Robolectric test. The activity asks for
 * portrait, and its content root is a full-size vertical LinearLayout with the toolbar first and
 * the getAdaView() view second.
 */
package com.king.usdk.ada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdaActivityTest {

    @Test
    public void startsPortraitWithAdaViewUnderToolbarAndDoneFinishes() {
        ActivityController<AdaActivity> controller = Robolectric.buildActivity(AdaActivity.class).setup();
        AdaActivity activity = controller.get();
        // Idling the main looper lets work posted during setup finish before the layout is
        // inspected.
        ShadowLooper.idleMainLooper();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        ViewGroup content = activity.findViewById(android.R.id.content);
        LinearLayout root = (LinearLayout) content.getChildAt(0);
        assertEquals(LinearLayout.VERTICAL, root.getOrientation());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.getLayoutParams().height);
        assertEquals(2, root.getChildCount());
        Toolbar toolbar = (Toolbar) root.getChildAt(0);
        assertSame(activity.getAdaView(), root.getChildAt(1));
        LinearLayout.LayoutParams adaParams = (LinearLayout.LayoutParams) activity.getAdaView().getLayoutParams();
        // Zero height with weight 1 gives the view all the height the toolbar leaves.
        assertEquals(0, adaParams.height);
        assertEquals(1f, adaParams.weight, 0f);

        assertNotNull(toolbar.getMenu().findItem(R.id.action_done));
        assertEquals("Done", toolbar.getMenu().findItem(R.id.action_done).getTitle().toString());
        // An item the activity does not handle is added to show that only Done finishes it.
        toolbar.getMenu().add(0, 1, 0, "Other");
        assertFalse(toolbar.getMenu().performIdentifierAction(1, 0));
        assertFalse(activity.isFinishing());
        // Done reports handled and starts finishing the activity.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_done, 0));
        assertTrue(activity.isFinishing());
    }
}
