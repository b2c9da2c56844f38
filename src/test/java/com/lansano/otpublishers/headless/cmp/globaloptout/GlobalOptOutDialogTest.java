/*
 * Exercises GlobalOptOutDialog.Companion.show on a Robolectric FragmentActivity. By default it
 * shows the phone dialog tagged "OTGlobalOptOutDialog"; under the television qualifier it shows
 * GlobalOptOutTVDialog tagged "OTGlobalOptOutTVDialog". Each config routes its four callbacks into
 * calls, so the tests can check which ones ran and in what order. The helpers idle the main looper
 * after show, clicks and key events because fragment transactions and dismissals finish there. The
 * tests cover texts, colours, width, email checks, every way out, and closing a dialog that the
 * system restored.
 */
package com.lansano.otpublishers.headless.cmp.globaloptout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lansano.otpublishers.headless.R;
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDialog.GlobalOptOutConfig;
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.FontProperty;
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.TextProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GlobalOptOutDialogTest {
    private static final String PHONE = "OTGlobalOptOutDialog";
    private static final String TV = "OTGlobalOptOutTVDialog";

    /**
     * One entry per callback, in the order they ran. Tests compare the whole list, so an extra or
     * missing call fails them.
     */
    private final List<String> calls = new ArrayList<>();
    private ActivityController<FragmentActivity> controller;
    private FragmentManager fm;

    @Before
    public void setUp() {
        // setup takes the activity to the resumed state, so the fragment manager can commit
        // transactions at once.
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        fm = controller.get().getSupportFragmentManager();
        // show() takes its context from a fragment of the caller's manager
        fm.beginTransaction().add(new Fragment(), "host").commitNow();
    }

    private GlobalOptOutConfig config(String inputError) {
        // The positional values reappear in the assertions: title, description, cancel label,
        // submit label, input hint and close label, then colours such as "#333333" for the
        // description. The ninth argument, inputError, replaces the default error text when it is
        // not null, and the TextProperty gives the title centred text in "#AA0000".
        return new GlobalOptOutConfig("Opt out", "Enter your email", "Cancel", "Submit request", "name@email.com",
                "Close", "#FFFFFF", "#333333", inputError, "#0055AA", "#FFFFFF", "#000000", "#FFFFFF",
                new TextProperty(new FontProperty(null, "bold"), "center", "#AA0000"), null, null,
                email -> { calls.add("submit:" + email); return Unit.INSTANCE; },
                () -> { calls.add("cancel"); return Unit.INSTANCE; },
                () -> { calls.add("close"); return Unit.INSTANCE; },
                () -> { calls.add("dismissWithAction"); return Unit.INSTANCE; });
    }

    private DialogFragment show(GlobalOptOutConfig config, String tag) {
        GlobalOptOutDialog.Companion.show(fm, config);
        shadowOf(Looper.getMainLooper()).idle();
        // findFragmentByTag gives null when no dialog was added under that tag, which a test with
        // the wrong variant would expose.
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    private <T extends View> T view(DialogFragment f, int id) {
        return f.requireView().findViewById(id);
    }

    private void submit(DialogFragment f, String email) {
        // The text is set directly and then the button is clicked, so validation sees exactly this
        // string, spaces included.
        this.<EditText>view(f, R.id.ot_optout_email_input).setText(email);
        view(f, R.id.ot_optout_submit_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void backKey(DialogFragment f) {
        Dialog dialog = f.requireDialog();
        // Both DOWN and UP are sent because a Dialog acts on back at key up, and only after it has
        // seen the matching key down.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int widthPercent(DialogFragment f) {
        int screen = f.getResources().getDisplayMetrics().widthPixels;
        // The window's width attribute over the screen width, rounded: a width of 0.9 times the
        // screen gives 90, and rounding absorbs a pixel lost to truncation.
        return Math.round(100f * f.requireDialog().getWindow().getAttributes().width / screen);
    }

    @Test
    public void phoneDialogOpensWithConfigTextsAndColours() {
        DialogFragment f = show(config(null), PHONE);
        assertNotNull(f);
        assertNull(fm.findFragmentByTag(TV));
        assertTrue(f.requireDialog().isShowing());
        // The phone dialog spans about 90% of the screen width, and the TV dialog in
        // televisionModeOpensTheTvDialog spans 70%.
        assertEquals(90, widthPercent(f));
        TextView title = view(f, R.id.ot_optout_title);
        TextView description = view(f, R.id.ot_optout_description);
        assertEquals("Opt out", title.getText().toString());
        assertEquals(Color.parseColor("#AA0000"), title.getCurrentTextColor());
        // Masking keeps only the horizontal bits, since the gravity may carry vertical ones as
        // well.
        assertEquals(Gravity.CENTER_HORIZONTAL, title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals("Enter your email", description.getText().toString());
        assertEquals(Color.parseColor("#333333"), description.getCurrentTextColor());
        assertEquals("Submit request", this.<Button>view(f, R.id.ot_optout_submit_btn).getText().toString());
        assertEquals(Color.WHITE, this.<Button>view(f, R.id.ot_optout_submit_btn).getCurrentTextColor());
        assertEquals("name@email.com", this.<EditText>view(f, R.id.ot_optout_email_input).getHint().toString());
        // The close label stays hidden on the phone layout, while the TV layout shows it.
        assertEquals(View.GONE, view(f, R.id.ot_optout_close_label).getVisibility());
        // showing the prompt turns the should-show flag off
        assertFalse(f.requireContext().getSharedPreferences(
                "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
                .getBoolean("OT_CMP_SHOULD_SHOW_GLOBAL_OPT_OUT_UI", true));
    }

    @Test
    public void phoneInvalidOrEmptyEmailShowsErrorAndCallsNothing() {
        DialogFragment f = show(config(null), PHONE);
        // Spaces alone count as an empty address. With no inputError in the config, the default
        // message is shown.
        submit(f, "   ");
        TextView error = view(f, R.id.ot_optout_error_message);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Please enter a valid email address.", error.getText().toString());

        // dismissNow removes the fragment at once, so the next show with the same tag is not
        // answered by the old fragment.
        f.dismissNow();
        f = show(config("Bad address"), PHONE);
        submit(f, "name@");
        error = view(f, R.id.ot_optout_error_message);
        assertEquals("Bad address", error.getText().toString());
        // The custom error is also set as the input's content description, so accessibility
        // services read it out.
        assertEquals("Bad address", view(f, R.id.ot_optout_email_input).getContentDescription());
        assertTrue(f.requireDialog().isShowing());
        // Neither rejected attempt ran any of the four callbacks, and the dialog stayed open.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void phoneValidEmailDismissesThenCallsOnSubmitAndOnDismissWithAction() {
        DialogFragment f = show(config(null), PHONE);
        // The surrounding spaces are trimmed before onSubmit, and onSubmit runs before
        // onDismissWithAction.
        submit(f, "  user@example.com ");
        assertEquals(Arrays.asList("submit:user@example.com", "dismissWithAction"), calls);
        assertNull(fm.findFragmentByTag(PHONE));
    }

    @Test
    public void dialogThatTheSystemRestoresAfterTheProcessDiedCloses() {
        show(config(null), PHONE);
        Bundle saved = new Bundle();
        // The state is saved while the dialog is showing, then a new activity is built from that
        // bundle as the system would after the process died. The restored dialog must close
        // itself.
        controller.saveInstanceState(saved);

        FragmentActivity restored = Robolectric.buildActivity(FragmentActivity.class).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(restored.getSupportFragmentManager().findFragmentByTag(PHONE));
    }

    @Test
    public void phoneCancelCloseAndBackKeyCallTheirCallbacks() {
        // Each show builds a fresh dialog. Cancel gives "cancel", while both the close button and
        // the back key give "close".
        view(show(config(null), PHONE), R.id.ot_optout_cancel_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fm.findFragmentByTag(PHONE));
        view(show(config(null), PHONE), R.id.ot_optout_close_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        backKey(show(config(null), PHONE));
        assertNull(fm.findFragmentByTag(PHONE));
        assertEquals(Arrays.asList("cancel", "close", "close"), calls);
    }

    @Test
    @Config(qualifiers = "television")
    public void televisionModeOpensTheTvDialog() {
        DialogFragment f = show(config(null), TV);
        // The television qualifier alone selects the TV class, with the same show call and config.
        assertTrue(f instanceof GlobalOptOutTVDialog);
        assertNull(fm.findFragmentByTag(PHONE));
        assertEquals(70, widthPercent(f));
        TextView closeLabel = view(f, R.id.ot_optout_close_label);
        assertEquals(View.VISIBLE, closeLabel.getVisibility());
        assertEquals("Close", closeLabel.getText().toString());
        // On TV, the close label text also becomes the close button's content description.
        assertEquals("Close", view(f, R.id.ot_optout_close_btn).getContentDescription());
        assertEquals("Opt out", this.<TextView>view(f, R.id.ot_optout_title).getText().toString());
        assertEquals(Color.parseColor("#AA0000"), this.<TextView>view(f, R.id.ot_optout_title).getCurrentTextColor());
    }

    @Test
    @Config(qualifiers = "television")
    public void tvDialogHasTheSameCallbacks() {
        DialogFragment f = show(config(null), TV);
        // The same validation applies on TV: an address without an @ part shows the error and
        // calls nothing.
        submit(f, "not-an-email");
        assertEquals(View.VISIBLE, view(f, R.id.ot_optout_error_message).getVisibility());
        assertTrue(calls.isEmpty());
        submit(f, "tv@example.com");
        assertNull(fm.findFragmentByTag(TV));
        view(show(config(null), TV), R.id.ot_optout_cancel_btn).performClick();
        view(show(config(null), TV), R.id.ot_optout_close_btn).performClick();
        backKey(show(config(null), TV));
        // The TV dialog produces the same callback sequence as the phone dialog for the same
        // actions.
        assertEquals(Arrays.asList("submit:tv@example.com", "dismissWithAction", "cancel", "close", "close"), calls);
    }
}
