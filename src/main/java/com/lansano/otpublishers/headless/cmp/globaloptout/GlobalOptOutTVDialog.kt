/*
 * Shows an email-entry dialog, checks the typed address and reports the outcome through the
 * callbacks held in a GlobalOptOutConfig. onCreateDialog builds a window that only closes through
 * its own controls or back handling, and every close path dismisses first and then calls the
 * matching callback. onViewCreated runs bindViews, which reads the config once to set texts,
 * colors and cached focus colors, wire actions and build the D-pad focus chain;
 * setupFocusListeners then swaps button backgrounds on focus. Width is held at 70% of screen
 * width, and adjustDialogHeight caps the scroll area so the dialog fits 53% of screen height, or
 * less while the keyboard is up.
 */
package com.lansano.otpublishers.headless.cmp.globaloptout

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment

import com.lansano.otpublishers.headless.Internal.Helper.RtlHelper
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.accessibility.AccessibilityUtils
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDialog.GlobalOptOutConfig
import com.lansano.otpublishers.headless.cmp.ui.ColorParser

/**
 * Assign config before the view is created, because bindViews reads its texts and colors only
 * once; the callbacks are read from it each time an action fires.
 */
internal class GlobalOptOutTVDialog : DialogFragment() {

    /**
     * Holds all texts, colors and callbacks; nullable callbacks are skipped with a safe call, so
     * an unset callback simply does nothing.
     */
    var config: GlobalOptOutConfig = GlobalOptOutConfig()
    /**
     * Held as fields so setupFocusListeners and the delayed accessibility block can reach them;
     * they stay null until bindViews runs.
     */
    private var cancelButton: Button? = null
    private var submitButton: Button? = null
    private var closeButton: ImageButton? = null

    /**
     * Captured in bindViews after the custom drawables are set and restored on focus loss; while
     * one is null, losing focus leaves the focused background in place.
     */
    private var cancelDefaultBackground: Drawable? = null
    private var submitDefaultBackground: Drawable? = null
    private var closeDefaultBackground: Drawable? = null

    // Pre-computed colors for focus handlers
    private var cancelTextColor: Int = Color.BLACK
    /**
     * Filled from config in bindViews; these defaults never reach the screen, because
     * setupFocusListeners is only called after bindViews.
     */
    private var submitTextColor: Int = Color.WHITE
    private var closeTintColor: Int = Color.BLACK
    private var focusBgColor: Int = Color.BLACK
    private var focusTextColor: Int = Color.WHITE

    /**
     * retainInstance keeps this instance across configuration changes, which is why onDestroyView
     * clears the dismiss message; setStyle has to run here, before onCreateDialog builds the
     * window.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        setStyle(STYLE_NO_TITLE, R.style.OTGlobalOptOutTVDialogStyle)
        // A new instance restored after the process was killed has no config; it closes, as the
        // phone dialog does.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    /**
     * Turning off cancel means outside touches and the default back behaviour never close the
     * dialog, so every close goes through code that also calls a callback.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // Intercept back button via KEYCODE_BACK (handles both remote and standard back)
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // Acting only on key-up gives one dismiss per press, and returning true consumes
                // the event so the dialog's own back handling does not also run.
                dismissAllowingStateLoss()
                config.onClose?.invoke()
                true
            } else {
                false
            }
        }

        // Ensure the Activity-level back callback doesn't fire when this dialog is shown
        (dialog as? ComponentDialog)?.onBackPressedDispatcher?.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    dismissAllowingStateLoss()
                    config.onClose?.invoke()
                }
            }
        )

        // Enable edge-to-edge: allow content to draw behind system bars
        dialog.window?.let { window ->
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.ot_global_optout_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // bindViews must come first: setupFocusListeners returns early without attaching anything
        // while the button fields are still null.
        bindViews(view)
        setupFocusListeners()
    }

    /**
     * Each focus gain builds a new StateListDrawable from the cached colors, and each focus loss
     * restores the drawable cached in bindViews. A StateListDrawable uses the first entry whose
     * states match, so pressed beats focused and the empty spec acts as the catch-all.
     */
    private fun setupFocusListeners() {
        val cancel = cancelButton ?: return
        val submit = submitButton ?: return
        val close = closeButton ?: return
        cancel.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // The outline drawable is stroked in the focus text color here, while the one
                // cached in bindViews uses the plain text color.
                cancel.background = createOutlineDrawable(focusTextColor)
                cancel.setTextColor(focusTextColor)
            } else {
                cancel.setTextColor(cancelTextColor)
                cancelDefaultBackground?.let { cancel.background = it }
            }
        }
        submit.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                submit.setTextColor(focusTextColor)
                // The base color is parsed again from config on every focus gain, falling back to
                // DEFAULT_BG_COLOR when no submit color is set.
                val baseBarBg = ColorParser.parseColor(Color.BLACK, config.submitButtonBgColor ?: DEFAULT_BG_COLOR)
                // Pressed color mixes 20% black into the base, so each RGB channel drops to
                // roughly 80% of its value.
                val blended = ColorUtils.blendARGB(baseBarBg, Color.BLACK, 0.2f)
                // Corner radius is 4dp in pixels; at density 2.0 it is 8px.
                val r = 4 * resources.displayMetrics.density
                val sl = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_pressed),
                        GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = r; setColor(blended) })
                    addState(intArrayOf(android.R.attr.state_focused),
                        GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = r; setColor(focusBgColor) })
                    addState(intArrayOf(),
                        GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = r; setColor(baseBarBg) })
                }
                submit.background = sl
            } else {
                submit.setTextColor(submitTextColor)
                submitDefaultBackground?.let { submit.background = it }
            }
        }
        close.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val r = 4 * resources.displayMetrics.density
                val baseColor = ColorParser.parseColor(Color.BLACK, config.textColor)
                // Alpha 30 of 255 leaves the text color at about 12% opacity for the pressed ring.
                val pressedColor = ColorUtils.setAlphaComponent(baseColor, 30)
                val sl = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_pressed),
                        GradientDrawable().apply { shape = GradientDrawable.OVAL; cornerRadius = r; setColor(pressedColor) })
                    addState(intArrayOf(android.R.attr.state_focused),
                        GradientDrawable().apply { shape = GradientDrawable.OVAL; cornerRadius = r; setColor(focusBgColor) })
                    addState(intArrayOf(),
                        GradientDrawable().apply { shape = GradientDrawable.OVAL; cornerRadius = r; setColor(Color.TRANSPARENT) })
                }
                close.background = sl
                // The tint is skipped when the button has no drawable; focus loss restores
                // closeTintColor.
                close.drawable?.setTint(focusTextColor)
            } else {
                closeDefaultBackground?.let { close.background = it }
                close.drawable?.setTint(closeTintColor)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The window exists only once the dialog is created, so sizing runs here and not in
        // onCreateDialog.
        applyDialogSize()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // displayMetrics already carries the new screen size here, so the width is recomputed from
        // it.
        applyDialogSize()
    }

    /**
     * Re-apply the correct dialog width. Called on configuration changes (e.g. rotation)
     * so the dialog adapts to the new screen dimensions.
     */
    private fun applyDialogSize() {
        val window = dialog?.window ?: return
        val params = window.attributes
        val screenWidth = resources.displayMetrics.widthPixels
        // toInt truncates: a 1920px-wide screen gives 1920 * 0.7 = 1344px.
        params.width = (screenWidth * DIALOG_WIDTH_RATIO).toInt()
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = params
        // Height stays WRAP_CONTENT; the cap is applied through the scroll container inside
        // adjustDialogHeight.
        adjustDialogHeight()
    }

    override fun onDestroyView() {
        // With retainInstance=true the retained dialog keeps its dismiss message,
        // which would dismiss it again after recreation; clear it here.
        if (retainInstance) {
            dialog?.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    /**
     * The ids are expected to exist in ot_global_optout_dialog; a missing one surfaces as an
     * exception at its first use below.
     */
    private fun bindViews(view: View) {
        val root = view.findViewById<LinearLayout>(R.id.ot_optout_root)
        val title = view.findViewById<TextView>(R.id.ot_optout_title)
        val description = view.findViewById<TextView>(R.id.ot_optout_description)
        val emailInput = view.findViewById<EditText>(R.id.ot_optout_email_input)
        val errorMsg = view.findViewById<TextView>(R.id.ot_optout_error_message)
        val cancelBtn = view.findViewById<Button>(R.id.ot_optout_cancel_btn)
        val submitBtn = view.findViewById<Button>(R.id.ot_optout_submit_btn)
        val closeBtn = view.findViewById<ImageButton>(R.id.ot_optout_close_btn)
        val closeLabel = view.findViewById<TextView>(R.id.ot_optout_close_label)

        val scrollContainer = view.findViewById<ScrollView>(R.id.ot_optout_title_desc_scroll)

        // Set clickable views
        cancelButton = cancelBtn
        submitButton = submitBtn
        closeButton = closeBtn

        // Set text content
        title.text = config.titleText
        // Marking the title as a heading lets screen-reader users jump to it with heading
        // navigation.
        ViewCompat.setAccessibilityHeading(title, true)
        description.text = config.descriptionText
        cancelBtn.text = config.cancelButtonText
        submitBtn.text = config.submitButtonText
        emailInput.hint = config.emailHint
        closeLabel.text = config.closeLabelText
        closeLabel.visibility = View.VISIBLE
        // The close button gets the label text as its description, so the icon is read out with
        // the same words shown beside it.
        closeBtn.contentDescription = config.closeLabelText

        // Apply colors
        val dialogBg = ColorParser.parseColor(Color.WHITE, config.dialogBgColor)
        // A plain rectangle without corner radius, filled with the parsed dialog color.
        root.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(dialogBg)
        }

        val textColor = ColorParser.parseColor(Color.BLACK, config.textColor)

        // Apply highlight colors from TextProperty or global fallback
        val titleColor = config.titleTextProperty?.textColor ?: config.textColor
        val descriptionColor = config.descriptionTextProperty?.textColor ?: config.textColor

        title.setTextColor(ColorParser.parseColor(Color.BLACK, titleColor))
        description.setTextColor(ColorParser.parseColor(Color.BLACK, descriptionColor))
        closeLabel.setTextColor(textColor)
        closeBtn.drawable?.setTint(textColor)
        // The close button keeps its layout background, captured before any focus change can
        // replace it.
        closeDefaultBackground = closeBtn.background

        emailInput.setHintTextColor(textColor)
        emailInput.setTextColor(textColor)

        // Apply button styles
        val submitBgHex = config.submitButtonBgColor ?: DEFAULT_BG_COLOR
        val submitTextHex = config.submitButtonTextColor
        val parsedTextColor = ColorParser.parseColor(Color.WHITE, submitTextHex)

        // Cache colors for focus handlers
        this.cancelTextColor = textColor
        this.submitTextColor = parsedTextColor
        this.closeTintColor = textColor
        this.focusBgColor = ColorParser.parseColor(Color.BLACK, config.focusBgColor)
        this.focusTextColor = ColorParser.parseColor(Color.WHITE, config.focusTextColor)

        // Cancel button — transparent bg with outlined stroke
        cancelBtn.setTextColor(textColor)
        cancelBtn.background = createOutlineDrawable(textColor)
        // Clearing the tint list stops the theme's button tint from recoloring the custom
        // drawable.
        cancelBtn.backgroundTintList = null
        // The cached default is the outline drawable itself, so focus loss restores a drawable
        // that still has pressed and focused states.
        cancelDefaultBackground = cancelBtn.background

        // Submit button — colored bg when enabled, semi-transparent when disabled
        submitBtn.setTextColor(parsedTextColor)
        val enabledColor = ColorParser.parseColor(Color.BLACK, submitBgHex)
        // Alpha 200 of 255 keeps the disabled fill at about 78% opacity.
        val disabledColor = ColorUtils.setAlphaComponent(enabledColor, 200)
        val pressedColor = ColorUtils.blendARGB(enabledColor, Color.BLACK, 0.2f)
        val buttonRadius = 4 * resources.displayMetrics.density
        // The disabled entry comes first so a disabled button shows disabledColor even while it is
        // pressed.
        val submitStateList = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_enabled),
                GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = buttonRadius; setColor(disabledColor) })
            addState(intArrayOf(android.R.attr.state_pressed),
                GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = buttonRadius; setColor(pressedColor) })
            addState(intArrayOf(),
                GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = buttonRadius; setColor(enabledColor) })
            addState(intArrayOf(android.R.attr.state_focused),
                GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = buttonRadius; setColor(focusBgColor) })
        }
        submitBtn.background = submitStateList
        submitBtn.backgroundTintList = null
        submitDefaultBackground = submitBtn.background

        // TalkBack-aware D-pad focus order
        val am = view.context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        // With an accessibility service on, the title and description join the focus chain (close,
        // title, description, email, cancel), but only while they are visible. Otherwise
        // setupScrollFocus decides the chain after layout.
        if (am != null && am.isEnabled) {
            title.isFocusable = title.visibility == View.VISIBLE
            title.isFocusableInTouchMode = title.visibility == View.VISIBLE
            description.isFocusable = description.visibility == View.VISIBLE
            description.isFocusableInTouchMode = description.visibility == View.VISIBLE
            closeBtn.nextFocusDownId = R.id.ot_optout_title
            title.nextFocusUpId = R.id.ot_optout_close_btn
            title.nextFocusDownId = R.id.ot_optout_description
            description.nextFocusUpId = R.id.ot_optout_title
            description.nextFocusDownId = R.id.ot_optout_email_input
            emailInput.nextFocusUpId = R.id.ot_optout_description
            emailInput.nextFocusDownId = R.id.ot_optout_cancel_btn
        } else {
            setupScrollFocus(emailInput, closeBtn, scrollContainer)
        }

        // Apply RTL layout direction for RTL languages
        if (RtlHelper.isRtl(view.context)) {
            // Only RTL is set explicitly; other locales keep the layout's own direction.
            view.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        // Clear error on text change
        emailInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Only non-blank text clears the error, so an error shown for an empty field stays
            // until a visible character is typed or the field regains focus.
            override fun afterTextChanged(s: Editable?) {
                if (!s.isNullOrBlank()) {
                    clearEmailError(emailInput, errorMsg)
                }
            }
        })

        // Wire up button actions
        val closeAction = {
            dismissAllowingStateLoss()
            config.onClose?.invoke()
        }
        val cancelAction = {
            dismissAllowingStateLoss()
            config.onCancel?.invoke()
        }
        val submitAction = {
            val email = emailInput.text?.toString()?.trim().orEmpty()
            if (isValidEmail(email)) {
                clearEmailError(emailInput, errorMsg)
                dismissAllowingStateLoss()
                config.onSubmit?.invoke(email)
                config.onDismissWithAction?.invoke()
            } else {
                showEmailError(emailInput, errorMsg)
            }
        }

        closeBtn.setOnClickListener { closeAction() }
        // Center and Enter on key-up run the same action as a click; consuming the key-up keeps
        // the view's own key-up handling from firing a second click.
        closeBtn.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                 keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                closeAction()
                true
            } else {
                false
            }
        }

        cancelBtn.setOnClickListener { cancelAction() }
        cancelBtn.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                 keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                cancelAction()
                true
            } else {
                false
            }
        }

        submitBtn.setOnClickListener { submitAction() }
        submitBtn.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                 keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                submitAction()
                true
            } else {
                false
            }
        }

        // Clear error when email input gains focus
        emailInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                clearEmailError(emailInput, errorMsg)
            }
        }

        // Request focus on email input for D-pad/remote navigation
        emailInput.post {
            // Posting waits until the view is attached, so the focus request is not lost.
            emailInput.requestFocus()
        }

        // Announce content after dialog is settled so TalkBack reads the full dialog
        val isTalkBack = emailInput.context.getSystemService(Context.ACCESSIBILITY_SERVICE)
            .let { it as? AccessibilityManager }
            ?.isEnabled == true
        if (isTalkBack) {
            // After 200ms the email field gets input and accessibility focus, then the title and
            // description are announced together, e.g. "Opt out. Enter your email".
            emailInput.postDelayed({
                // Move A11Y focus to email input first
                emailInput.requestFocus()
                // Keep the close button important for accessibility
                closeButton?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                emailInput.performAccessibilityAction(
                    AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null
                )
                val announcement = "${config.titleText}. ${config.descriptionText}"
                AccessibilityUtils.announce(
                    emailInput.context,
                    announcement,
                )
            }, 200L)
        }

        // Handle IME and system bar insets for edge-to-edge
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            // Re-apply width and trigger height adjustment on inset changes
            val dialog = dialog ?: return@setOnApplyWindowInsetsListener insets
            val window = dialog.window ?: return@setOnApplyWindowInsetsListener insets
            val params = window.attributes
            val screenWidth = resources.displayMetrics.widthPixels
            params.width = (screenWidth * DIALOG_WIDTH_RATIO).toInt()
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = params
            adjustDialogHeight()
            insets
        }
    }

    /**
     * Measured heights are only valid after layout, hence the post. If the content is taller than
     * the scroll view, for example 600px in 400px, the scroll container joins the D-pad chain so
     * the remote can scroll it; otherwise focus jumps straight from close to email.
     */
    private fun setupScrollFocus(
        emailInput: EditText,
        closeBtn: ImageButton,
        scrollContainer: ScrollView
    ) {
        // Decision must be made after layout settles via post.

        emailInput.post {
            // Capture the scroll container's only child (ScrollView only allows one child)
            val scrollContent = scrollContainer.getChildAt(0)
            // A scroll view with no child counts as height 0, which always takes the no-scroll
            // branch.
            val contentMeasuredHeight = scrollContent?.measuredHeight ?: 0
            val scrollViewMeasuredHeight = scrollContainer.measuredHeight
            val needsScroll = contentMeasuredHeight > scrollViewMeasuredHeight

            if (!needsScroll) {
                // All content fits — skip scroll container
                emailInput.nextFocusUpId = R.id.ot_optout_close_btn
                closeBtn.nextFocusDownId = R.id.ot_optout_email_input
                emailInput.nextFocusDownId = R.id.ot_optout_cancel_btn
            } else {
                // Content needs scrolling — insert scroll container into focus chain
                scrollContainer.isFocusable = true
                scrollContainer.isFocusableInTouchMode = false
                // Hidden from accessibility and not focusable in touch mode, so only D-pad users
                // stop on it; the always-visible scrollbar shows there is more to read.
                scrollContainer.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                scrollContainer.isScrollbarFadingEnabled = false
                scrollContainer.isVerticalScrollBarEnabled = true
                scrollContainer.scrollBarStyle = View.SCROLLBARS_INSIDE_INSET
                closeBtn.nextFocusDownId = R.id.ot_optout_title_desc_scroll
                scrollContainer.nextFocusDownId = R.id.ot_optout_email_input
                scrollContainer.nextFocusUpId = R.id.ot_optout_close_btn
                emailInput.nextFocusUpId = R.id.ot_optout_title_desc_scroll
                emailInput.nextFocusDownId = R.id.ot_optout_cancel_btn
                submitButton?.nextFocusUpId = R.id.ot_optout_email_input
            }
        }
    }

    /**
     * Blank input is rejected before the pattern runs, so "" and "   " are both invalid.
     */
    private fun isValidEmail(email: String): Boolean {
        return email.isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * The icon goes on the end side, so it moves left in RTL. The message is also set as the
     * field's description and announced, and the height is re-measured because the error text now
     * takes space.
     */
    private fun showEmailError(emailInput: EditText, errorMsg: TextView) {
        emailInput.setBackgroundResource(R.drawable.ot_optout_email_input_error_bg)
        emailInput.setCompoundDrawablesRelativeWithIntrinsicBounds(
            null, null, ContextCompat.getDrawable(emailInput.context, R.drawable.ot_optout_error_icon), null
        )
        val message = config.inputError ?: "Please enter a valid email address."
        errorMsg.text = message
        errorMsg.visibility = View.VISIBLE
        // Also set as contentDescription so AccessibilityManager announces it
        emailInput.contentDescription = message
        AccessibilityUtils.announce(emailInput.context, message)
        adjustDialogHeight()
    }

    /**
     * Called on every focus gain and non-blank edit, so it must be harmless when no error is
     * shown; each call still re-runs adjustDialogHeight.
     */
    private fun clearEmailError(emailInput: EditText, errorMsg: TextView) {
        emailInput.setBackgroundResource(R.drawable.ot_optout_email_input_bg)
        emailInput.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
        errorMsg.visibility = View.GONE
        emailInput.contentDescription = null
        adjustDialogHeight()
    }

    /**
     * Create a StateListDrawable for outline buttons that shows:
     * - Transparent fill + colored stroke in normal state
     * - Colored fill in focused state for high visibility
     */
    private fun createOutlineDrawable(strokeColor: Int): StateListDrawable {
        val r = 4 * resources.displayMetrics.density
        val sw = (1 * resources.displayMetrics.density).toInt()
        return StateListDrawable().apply {
        // The pressed fill is the stroke color at alpha 30, about 12% opacity.
        val pressedColor = ColorUtils.setAlphaComponent(strokeColor, 30)
            addState(
                intArrayOf(android.R.attr.state_pressed),
                GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = r; setColor(pressedColor); setStroke(sw, strokeColor) }
            )
            addState(
                intArrayOf(android.R.attr.state_focused),
                GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = r; setColor(focusBgColor); setStroke(sw, strokeColor) }
            )
            addState(
                intArrayOf(),
                GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = r; setColor(Color.TRANSPARENT); setStroke(sw, strokeColor) }
            )
        }
    }

    /**
     * Re-measure the ScrollView content and adjust the scroll container height
     * and dialog window height. Called after error show/clear and on IME changes
     * so the dialog correctly responds to all content and keyboard changes.
     */
    private fun adjustDialogHeight() {
        val dialog = dialog ?: return
        val window = dialog.window ?: return
        val root = view?.findViewById<LinearLayout>(R.id.ot_optout_root) ?: return
        val scrollContainer = view?.findViewById<ScrollView>(R.id.ot_optout_title_desc_scroll) ?: return
        val scrollContent = scrollContainer.getChildAt(0) as? ViewGroup ?: return

        val contentWidth = (resources.displayMetrics.widthPixels * DIALOG_WIDTH_RATIO).toInt()
        val availableWidth = contentWidth - root.paddingLeft - root.paddingRight
        // Returns before measuring when padding leaves no width, since an EXACTLY spec of zero or
        // less would give meaningless heights.
        if (availableWidth <= 0) return

        val widthSpec = View.MeasureSpec.makeMeasureSpec(
            availableWidth, View.MeasureSpec.EXACTLY
        )
        val unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

        // Measure fixed height from all non-scroll root children
        var fixedHeight = root.paddingTop + root.paddingBottom
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            // The scroll container and GONE children are skipped; children without LinearLayout
            // params are skipped too, so their margins are not counted.
            if (child === scrollContainer || child.visibility == View.GONE) continue
            val lp = child.layoutParams as? LinearLayout.LayoutParams ?: continue
            child.measure(widthSpec, unspecifiedSpec)
            fixedHeight += child.measuredHeight + lp.topMargin + lp.bottomMargin
        }

        // Measure scroll content natural height
        scrollContent.measure(widthSpec, unspecifiedSpec)
        val contentHeight = scrollContent.measuredHeight

        val maxDialogHeight = (resources.displayMetrics.heightPixels * DIALOG_HEIGHT_RATIO).toInt()

        // Account for IME (keyboard) and system bar insets — available screen space shrinks when they are shown
        val rootInsets = ViewCompat.getRootWindowInsets(root)
        val imeInsets = rootInsets?.getInsets(WindowInsetsCompat.Type.ime())
        // With no inset data the keyboard counts as closed (0).
        val imeBottom = if (rootInsets != null && imeInsets != null) imeInsets.bottom else 0
        var availableHeight = resources.displayMetrics.heightPixels
        if (rootInsets != null) {
            val systemBarInsets = rootInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Clamped at 0 so a large keyboard cannot make the height negative; without inset data
            // the full screen height is used.
            availableHeight = (availableHeight - systemBarInsets.top - systemBarInsets.bottom - imeBottom).coerceAtLeast(0)
        }
        // The cap only shrinks while the keyboard is up: with a 1080px screen and no bars, a 500px
        // keyboard leaves 580px and keeps 572, while a 700px one leaves 380, which becomes the
        // cap.
        val tvMaxDialogHeight = if (imeBottom > 0 && maxDialogHeight > availableHeight) {
            availableHeight
        } else {
            maxDialogHeight
        }

        // Height left for the scroll container after the fixed children
        val remainingHeight = tvMaxDialogHeight - fixedHeight
        // Clamped at 0 when the fixed children alone exceed the cap, so any non-empty content then
        // gets a zero-height scroll area.
        val scrollHeight = maxOf(remainingHeight, 0)

        val params = window.attributes
        scrollContainer.layoutParams.height = if (contentHeight <= scrollHeight) {
            LinearLayout.LayoutParams.WRAP_CONTENT
        } else {
            scrollHeight
        }

        // The window itself always wraps its content; only the scroll container's height limits
        // it.
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = params
        // requestLayout is needed because changing layoutParams.height in place does not trigger a
        // new layout by itself.
        root.requestLayout()
    }

    companion object {
        /**
         * Submit base color when config has none, used both in bindViews and in the submit focus
         * handler.
         */
        private const val DEFAULT_BG_COLOR = "#1A1A1A"

        /** Dialog width as a fraction of screen width. */
        private const val DIALOG_WIDTH_RATIO = 0.7

        /** Maximum dialog height as a fraction of screen height. */
        private const val DIALOG_HEIGHT_RATIO = 0.53
    }
}
