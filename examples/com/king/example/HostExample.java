package com.king.example;

import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.king.abm.internal.AbmMixedChapterContent;
import com.lansano.otpublishers.headless.R;
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDialog;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the game's native engine under Robolectric: one method a module creates the module's classes as the
 * engine does and prints what comes back. Run: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void mixedChapterContent() {
        AbmMixedChapterContent video = new AbmMixedChapterContent("/ads/clip.mp4", "15", null, null);
        AbmMixedChapterContent gif = new AbmMixedChapterContent("/ads/loop.gif", "5", null, true, "fit", null);
        System.out.println("mixed chapter: " + video.getMediaPath() + " is " + video.getType()
                + ", " + gif.getMediaPath() + " is " + gif.getType() + " (" + gif.getAspectMode() + ")");
    }

    @Test
    public void globalOptOutDialog() {
        // the SDK's caller: an activity with a fragment shows the opt-out prompt
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().add(new Fragment(), "game").commitNow();
        GlobalOptOutDialog.GlobalOptOutConfig config = new GlobalOptOutDialog.GlobalOptOutConfig(
                "Opt out of data sharing", "Enter your email to send the request.", "Cancel", "Submit request",
                "name@email.com", "Close", "#FFFFFF", "#222222", null, "#0055AA", "#FFFFFF", null, null,
                null, null, null,
                email -> { System.out.println("opt-out onSubmit: " + email); return Unit.INSTANCE; },
                () -> { System.out.println("opt-out onCancel"); return Unit.INSTANCE; },
                () -> { System.out.println("opt-out onClose"); return Unit.INSTANCE; },
                () -> { System.out.println("opt-out onDismissWithAction"); return Unit.INSTANCE; });
        GlobalOptOutDialog.Companion.show(fm, config);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag("OTGlobalOptOutDialog");
        System.out.println("opt-out dialog shown: " + dialog.requireDialog().isShowing());
        ((EditText) dialog.requireView().findViewById(R.id.ot_optout_email_input)).setText("player@example.com");
        dialog.requireView().findViewById(R.id.ot_optout_submit_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("opt-out dialog dismissed: " + (fm.findFragmentByTag("OTGlobalOptOutDialog") == null));
    }
}
