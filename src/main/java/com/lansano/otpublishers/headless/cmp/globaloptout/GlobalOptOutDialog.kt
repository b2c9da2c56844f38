/*
 * Shows a modal email-entry dialog. Close, cancel and the back key dismiss it, and submit checks
 * the typed email and hands it to the caller. The companion show() builds the fragment, stores a
 * GlobalOptOutConfig in it and picks the phone or television dialog from the UI mode. onCreate
 * sets the style and closes an instance restored without its config, and onCreateDialog makes the
 * window non-cancelable and lets content draw behind the system bars. bindViews then wires text,
 * colors, styling and listeners from the config.
 * onStart, onConfigurationChanged and an insets listener all set the window width to 90% or 75% of
 * the screen, then call adjustDialogHeight to cap the scrollable title and description area.
 */
package com.lansano.otpublishers.headless.cmp.globaloptout

import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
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
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.lansano.otpublishers.headless.Internal.Helper.RtlHelper
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.accessibility.AccessibilityUtils
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.extensions.applyFontFamily
import com.lansano.otpublishers.headless.cmp.ui.extensions.applyTextAlignment
import com.lansano.otpublishers.headless.cmp.ui.extensions.applyTextStyle
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.TextProperty

/**
 * Internal dialog fragment for the Global Opt-Out flow.
 */
internal class GlobalOptOutDialog : DialogFragment() {

    /**
     * Holds every text, color and callback the dialog uses. show() sets it after construction
     * rather than passing it through fragment arguments, so the retained instance is what keeps it
     * across activity recreation. A fragment created any other way keeps these defaults, and one
     * that the system restores closes in onCreate.
     */
    private var config: GlobalOptOutConfig = GlobalOptOutConfig()

    /**
     * Configuration for the GlobalOptOutDialog.
     *
     * @property titleText The title text displayed at the top of the dialog
     * @property descriptionText The description text displayed below the title
     * @property cancelButtonText The text for the cancel button (default: "Cancel")
     * @property submitButtonText The text for the submit button (default: "Submit request")
     * @property emailHint The hint text for the email input field (default: "name@email.com")
     * @property closeLabelText The label text for the close button (default: "Close")
     * @property dialogBgColor Background color for the dialog (hex color string)
     * @property textColor Color for text elements (hex color string)
     * @property inputError Error message for input validation
     * @property submitButtonBgColor Background color for submit button (hex color string)
     * @property submitButtonTextColor Text color for submit button (hex color string)
     * @property focusBgColor Focus background color (hex color string)
     * @property focusTextColor Focus text color (hex color string)
     * @property titleTextProperty Text properties for the title text
     * @property descriptionTextProperty Text properties for the description text
     * @property otConfiguration OneTrust configuration object
     * @property onSubmit Callback invoked when user submits a valid email, passing the email address
     * @property onCancel Callback invoked when user taps the cancel button
     * @property onClose Callback invoked when user taps the close (X) button
     * @property onDismissWithAction Callback invoked when dialog is dismissed after a valid submit.
     *                               Not called when user simply closes/dismisses the dialog.
     */
    class GlobalOptOutConfig(
        val titleText: String = "",
        val descriptionText: String = "",
        val cancelButtonText: String = "Cancel",
        val submitButtonText: String = "Submit request",
        val emailHint: String = "name@email.com",
        val closeLabelText: String = "Close",
        val dialogBgColor: String? = null,
        val textColor: String? = null,
        val inputError: String? = null,
        val submitButtonBgColor: String? = null,
        val submitButtonTextColor: String? = null,
        val focusBgColor: String? = null,
        val focusTextColor: String? = null,
        val titleTextProperty: TextProperty? = null,
        val descriptionTextProperty: TextProperty? = null,
        val otConfiguration: OTConfiguration? = null,
        val onSubmit: ((email: String) -> Unit)? = null,
        val onCancel: (() -> Unit)? = null,
        val onClose: (() -> Unit)? = null,
        val onDismissWithAction: (() -> Unit)? = null
    ) {

        // Compares all twenty properties one by one. The callbacks are compared with their own
        // equals, which for lambda instances means two configs match only when they hold the very
        // same function objects.
        override fun equals(other: Any?): Boolean {
            // Identity skips the field checks entirely.
            if (this === other) return true
            if (other !is GlobalOptOutConfig) return false
            if (titleText != other.titleText) return false
            if (descriptionText != other.descriptionText) return false
            if (cancelButtonText != other.cancelButtonText) return false
            if (submitButtonText != other.submitButtonText) return false
            if (emailHint != other.emailHint) return false
            if (closeLabelText != other.closeLabelText) return false
            if (dialogBgColor != other.dialogBgColor) return false
            if (textColor != other.textColor) return false
            if (inputError != other.inputError) return false
            if (submitButtonBgColor != other.submitButtonBgColor) return false
            if (submitButtonTextColor != other.submitButtonTextColor) return false
            if (focusBgColor != other.focusBgColor) return false
            if (focusTextColor != other.focusTextColor) return false
            if (titleTextProperty != other.titleTextProperty) return false
            if (descriptionTextProperty != other.descriptionTextProperty) return false
            if (otConfiguration != other.otConfiguration) return false
            if (onSubmit != other.onSubmit) return false
            if (onCancel != other.onCancel) return false
            if (onClose != other.onClose) return false
            if (onDismissWithAction != other.onDismissWithAction) return false

            return true
        }

        override fun hashCode(): Int {
            // Combines the fields in the same order as equals with the usual multiply-by-31 scheme
            // and counts a null field as 0, so configs that are equal by equals get equal hash
            // codes.
            var result = titleText.hashCode()
            result = 31 * result + descriptionText.hashCode()
            result = 31 * result + cancelButtonText.hashCode()
            result = 31 * result + submitButtonText.hashCode()
            result = 31 * result + emailHint.hashCode()
            result = 31 * result + closeLabelText.hashCode()
            result = 31 * result + (dialogBgColor?.hashCode() ?: 0)
            result = 31 * result + (textColor?.hashCode() ?: 0)
            result = 31 * result + (inputError?.hashCode() ?: 0)
            result = 31 * result + (submitButtonBgColor?.hashCode() ?: 0)
            result = 31 * result + (submitButtonTextColor?.hashCode() ?: 0)
            result = 31 * result + (focusBgColor?.hashCode() ?: 0)
            result = 31 * result + (focusTextColor?.hashCode() ?: 0)
            result = 31 * result + (titleTextProperty?.hashCode() ?: 0)
            result = 31 * result + (descriptionTextProperty?.hashCode() ?: 0)
            result = 31 * result + (otConfiguration?.hashCode() ?: 0)
            result = 31 * result + (onSubmit?.hashCode() ?: 0)
            result = 31 * result + (onCancel?.hashCode() ?: 0)
            result = 31 * result + (onClose?.hashCode() ?: 0)
            result = 31 * result + (onDismissWithAction?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            // Prints every property, including the callbacks, which appear through their own
            // toString rather than as readable text.
            return "GlobalOptOutConfig(titleText=$titleText, descriptionText=$descriptionText, " +
                "cancelButtonText=$cancelButtonText, submitButtonText=$submitButtonText, emailHint=$emailHint, " +
                "closeLabelText=$closeLabelText, dialogBgColor=$dialogBgColor, textColor=$textColor, " +
                "inputError=$inputError, submitButtonBgColor=$submitButtonBgColor, " +
                "submitButtonTextColor=$submitButtonTextColor, focusBgColor=$focusBgColor, " +
                "focusTextColor=$focusTextColor, titleTextProperty=$titleTextProperty, " +
                "descriptionTextProperty=$descriptionTextProperty, otConfiguration=$otConfiguration, " +
                "onSubmit=$onSubmit, onCancel=$onCancel, onClose=$onClose, onDismissWithAction=$onDismissWithAction)"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true // survives activity recreation
        // The style must be set here, before onCreateDialog runs, so the dialog is built with the
        // no-title OTGlobalOptOutDialogStyle theme.
        setStyle(STYLE_NO_TITLE, R.style.OTGlobalOptOutDialogStyle)
        // Only a new instance that the system restores after the process was killed gets here with
        // saved state (a retained one is not created again). It has the default config, with no
        // texts and no callbacks, so it closes; the next session prompts again.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    /**
     * Takes the dialog from super and adds window-level settings; the visual theme comes from the
     * setStyle call in onCreate.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Removes the title bar at the window level as well as through STYLE_NO_TITLE.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Non-cancelable means neither the back key nor an outside tap dismisses the dialog by
        // itself. The key listener below is the only back-key path, and it reports the press as a
        // close.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // Handle back button press
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // Only the key release acts, so one back press runs onClose once; the dialog is
                // dismissed first and the caller is notified after.
                dismissAllowingStateLoss()
                config.onClose?.invoke()
                true
            } else {
                // Other keys, and the back-key press itself, fall through to normal handling.
                false
            }
        }

        // Configure window for keyboard handling
        dialog.window?.let { window ->
            // Pan the window so the focused input stays visible above the keyboard
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            
            // Allow content to extend behind bars for proper inset handling
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }

        // Width and height are not set here; onStart sizes the window once the dialog starts.
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated against the container but not attached, so DialogFragment itself places the
        // view into the dialog.
        return inflater.inflate(R.layout.ot_global_optout_dialog, container, false)
    }

    override fun onDestroyView() {
        if (retainInstance) {
            // For a retained instance the view is torn down on configuration change while the
            // fragment lives on. Clearing the dismiss message before super runs keeps that
            // teardown from being reported as a dismissal.
            dialog?.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    /**
     * Runs each time the dialog starts, when the view exists, so adjustDialogHeight can find the
     * views it measures.
     */
    override fun onStart() {
        super.onStart()
        // Set dialog width to 90% of screen width (75% for landscape), height adjusted to content
        dialog?.window?.let { window ->
            val params = window.attributes
            val displayMetrics = resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels
            // Orientation is judged by comparing pixel sizes, not by the configuration. A
            // 1080x2400 screen gives a 972 px wide dialog, and 2400x1080 gives 1800 px.
            val isLandscape = screenWidth > screenHeight
            
            // Use 75% width for landscape, 90% for portrait
            params.width = (screenWidth * (if (isLandscape) 0.75 else 0.9)).toInt()
            // The height wraps the content; adjustDialogHeight then limits it by sizing the scroll
            // area, not the window.
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            // Assigning attributes back is what pushes the new width to the window; changing
            // params alone has no visible effect.
            window.attributes = params
            
            // Adjust height to respect max 80% screen height
            adjustDialogHeight()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Handle configuration changes (rotation)
        dialog?.window?.let { window ->
            val params = window.attributes
            // Repeats the onStart sizing with the metrics after rotation, so the width switches
            // between 90% and 75% and the scroll area is measured again for the new height.
            val displayMetrics = resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels
            val isLandscape = screenWidth > screenHeight
            params.width = (screenWidth * (if (isLandscape) 0.75 else 0.9)).toInt()
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = params
            
            adjustDialogHeight()
        }
    }

    /**
     * Adjusts the dialog height so it only scrolls when the title/description
     * content exceeds 80% of the window height.
     */
    private fun adjustDialogHeight() {
        // Returns without doing anything until the dialog window and the inflated view exist, or
        // when the scroll view has no child, so listeners that fire before layout have no effect.
        val window = dialog?.window ?: return
        val rootLayout = view?.findViewById<LinearLayout>(R.id.ot_optout_root) ?: return
        val scrollView = view?.findViewById<ScrollView>(R.id.ot_optout_title_desc_scroll) ?: return
        val scrollContent = scrollView.getChildAt(0) as? ViewGroup ?: return

        // Determine text width based on dialog width (90%/75%) minus root padding
        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        val isLandscape = screenWidth > screenHeight
        // Recomputes the same width formula as onStart rather than reading the window, so the two
        // must stay in step. With a 972 px dialog and 48 px of side padding, the text width is 924
        // px.
        val dialogWidth = (screenWidth * (if (isLandscape) 0.75 else 0.9)).toInt()
        val paddingHorizontal = rootLayout.paddingLeft + rootLayout.paddingRight
        val textWidthPx = dialogWidth - paddingHorizontal
        // Padding as wide as the dialog leaves nothing to measure, so sizing is skipped.
        if (textWidthPx <= 0) return

        // Children are measured at the exact text width with unlimited height to get their natural
        // wrapped height.
        val widthSpec = View.MeasureSpec.makeMeasureSpec(textWidthPx, View.MeasureSpec.EXACTLY)
        val heightSpecUnspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

        // Measure non-scrolling children (paddings + other children)
        var measuredNonScroll = rootLayout.paddingTop + rootLayout.paddingBottom
        // Sums everything in the root except the scroll view: paddings, plus each visible child's
        // height and vertical margins. GONE children and children without LinearLayout params are
        // left out, so showing or hiding a child changes this total.
        for (i in 0 until rootLayout.childCount) {
            val child = rootLayout.getChildAt(i)
            if (child == scrollView) continue
            if (child.visibility == View.GONE) continue
            val lp = child.layoutParams as? LinearLayout.LayoutParams ?: continue
            child.measure(widthSpec, heightSpecUnspecified)
            measuredNonScroll += child.measuredHeight + lp.topMargin + lp.bottomMargin
        }

        // Measure scroll content at full height to know its natural size
        scrollContent.measure(widthSpec, heightSpecUnspecified)
        // Measured without a height limit, this is the full content size before any scrolling.
        val contentHeight = scrollContent.measuredHeight

        // Compute available space considering keyboard insets and 80% max height
        val insetsCompat = ViewCompat.getRootWindowInsets(rootLayout)
        // Usable height is the screen minus the status and navigation bars and the keyboard, never
        // below 0; without insets the whole screen height is used. For 2400 px with bars of 100
        // and 150 and no keyboard, this is 2150.
        val reducedByInsets = if (insetsCompat != null) {
            val systemBars = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insetsCompat.getInsets(WindowInsetsCompat.Type.ime())
            (screenHeight - systemBars.top - systemBars.bottom - ime.bottom).coerceAtLeast(0)
        } else screenHeight
        // 80% of the usable height caps the whole dialog; 2150 gives 1720.
        val maxAllowed = (reducedByInsets * 0.8).toInt()
        // Floor of 48 dp for the scroll area, which is 144 px at density 3.
        val minScrollHeight = (48 * resources.displayMetrics.density).toInt()
        // Space left for the scroll area after the fixed parts, raised to the 48 dp floor. With
        // 600 px of fixed content and a 1720 cap this is 1120; the floor wins only when the fixed
        // content alone comes near the cap.
        val maxScrollHeight = (maxAllowed - measuredNonScroll).coerceAtLeast(0).coerceAtLeast(minScrollHeight)
        // A 1500 px content gives 1120 + 600 = 1720, while a 400 px content gives 1000.
        val dialogHeight = contentHeight.coerceAtMost(maxScrollHeight) + measuredNonScroll
        // The dialog is clamped to the usable height, which matters only when the 48 dp floor
        // pushed it past 80%. The scroll area gets what remains: 1120 or 400 in the examples.
        val availableForScroll = (dialogHeight.coerceAtMost(reducedByInsets) - measuredNonScroll).coerceAtLeast(0)

        // Set fixed height only when content exceeds the available height; otherwise wrap
        val containerHeight = if (contentHeight > availableForScroll) availableForScroll else ViewGroup.LayoutParams.WRAP_CONTENT

        // Update layout params
        scrollView.layoutParams.height = containerHeight
        // The scroll view got a fixed height only when its content overflowed (1500 > 1120 gives
        // 1120); when it fits (400 is not above 400) it wraps. The window itself always wraps
        // around the root.
        val lp = window.attributes
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = lp
        // Requests a new layout pass so the changed scroll height takes effect at once.
        rootLayout.requestLayout()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Everything is wired each time a view is created, always from the same retained config.
        bindViews(view)
    }

    private fun bindViews(view: View) {
        // These ids must exist in ot_global_optout_dialog, since every lookup result below is used
        // as non-null.
        val rootLayout = view.findViewById<LinearLayout>(R.id.ot_optout_root)
        val titleTextView = view.findViewById<TextView>(R.id.ot_optout_title)
        val descriptionTextView = view.findViewById<TextView>(R.id.ot_optout_description)
        val emailInput = view.findViewById<EditText>(R.id.ot_optout_email_input)
        val errorMessage = view.findViewById<TextView>(R.id.ot_optout_error_message)
        val cancelBtn = view.findViewById<Button>(R.id.ot_optout_cancel_btn)
        val submitBtn = view.findViewById<Button>(R.id.ot_optout_submit_btn)
        val closeBtn = view.findViewById<ImageButton>(R.id.ot_optout_close_btn)
        
        // Hide the close label TextView (we only use icon now)
        val closeLabel = view.findViewById<TextView>(R.id.ot_optout_close_label)

        // Set text content from config
        titleTextView.text = config.titleText
        // Marks the title as a heading so screen readers can jump to it.
        ViewCompat.setAccessibilityHeading(titleTextView, true)
        descriptionTextView.text = config.descriptionText
        cancelBtn.text = config.cancelButtonText
        submitBtn.text = config.submitButtonText
        emailInput.hint = config.emailHint
        
        // Hide the close label (icon-only button)
        closeLabel.visibility = View.GONE
        
        // Apply colors from config
        val backgroundColor = ColorParser.parseColor(Color.WHITE, config.dialogBgColor)
        // The parsed background color, with Color.WHITE given as the default argument, fills a
        // plain square-cornered rectangle behind the whole root.
        val backgroundDrawable = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            setColor(backgroundColor)
        }
        rootLayout.background = backgroundDrawable

        val textColor = ColorParser.parseColor(Color.BLACK, config.textColor)
        // Title and description prefer their own TextProperty color and fall back to the shared
        // textColor string before parsing, with black as the default argument.
        val titleTextColor = ColorParser.parseColor(Color.BLACK, config.titleTextProperty?.textColor ?: config.textColor)
        val descriptionTextColor = ColorParser.parseColor(Color.BLACK, config.descriptionTextProperty?.textColor ?: config.textColor)
        titleTextView.setTextColor(titleTextColor)
        descriptionTextView.setTextColor(descriptionTextColor)
        closeLabel.setTextColor(textColor)
        
        // Apply color to close button icon
        val closeIcon = closeBtn.drawable
        // Tints the close icon in the shared text color; a button without a drawable is left
        // untouched.
        closeIcon?.setTint(textColor)
        
        // The input's typed text and hint text both use the description color.
        emailInput.setHintTextColor(descriptionTextColor)
        emailInput.setTextColor(descriptionTextColor)

        // Without a configured color, the submit button falls back to a fixed dark hex string,
        // which is parsed below with black as the default argument.
        val submitBtnBgColor = config.submitButtonBgColor ?: "#1A1A1A"
        val submitBtnTextColor = ColorParser.parseColor(Color.WHITE, config.submitButtonTextColor)
        
        // Cancel button - outlined style with thin border matching text color
        cancelBtn.setTextColor(textColor)
        
        // Create outlined drawable for the cancel button
        val cornerRadius = 4f * resources.displayMetrics.density
        // At density 3 the corner radius is 12 px and the border 3 px; the border width is
        // truncated to whole pixels.
        val strokeWidth = (1f * resources.displayMetrics.density).toInt()
        // Alpha 30 of 255, about 12% of the text color, fills the button while it is pressed.
        val pressedColor = ColorUtils.setAlphaComponent(textColor, 30) // Light opacity when pressed
        
        // States are matched in the order they are added, so the pressed entry must come before
        // the empty state array, which matches any state.
        val stateDrawable = android.graphics.drawable.StateListDrawable().apply {
            // Pressed state
            addState(intArrayOf(android.R.attr.state_pressed), android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                this.cornerRadius = cornerRadius
                setColor(pressedColor)
                setStroke(strokeWidth, textColor)
            })
            // Default state
            addState(intArrayOf(), android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                this.cornerRadius = cornerRadius
                setColor(Color.TRANSPARENT)
                setStroke(strokeWidth, textColor)
            })
        }
        
        // Apply the drawable and ensure it clears any style-defined background
        cancelBtn.background = stateDrawable
        // Clearing the tint list keeps a theme-supplied tint from recoloring the custom drawable.
        cancelBtn.backgroundTintList = null

        // Submit button - filled style
        submitBtn.setTextColor(submitBtnTextColor)
        
        // Create drawable for submit button with solid background
        val baseColor = ColorParser.parseColor(Color.BLACK, submitBtnBgColor)
        // Alpha 200 of 255 keeps about 78% opacity for the disabled look.
        val submitDisabledColor = ColorUtils.setAlphaComponent(baseColor, 200) // Disabled - light opacity
        // Mixes 20% black into the base color, so a channel value of 128 becomes about 102.
        val submitPressedColor = ColorUtils.blendARGB(baseColor, Color.BLACK, 0.2f) // Pressed - darker shade
        
        val submitCornerRadius = 4f * resources.displayMetrics.density
        
        // Disabled is listed first so a disabled button keeps the faded color even while pressed.
        // The empty state must stay last because it matches everything.
        val submitStateDrawable = android.graphics.drawable.StateListDrawable().apply {
            // Disabled state
            addState(intArrayOf(-android.R.attr.state_enabled), android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                this.cornerRadius = submitCornerRadius
                setColor(submitDisabledColor)
            })
            // Pressed state
            addState(intArrayOf(android.R.attr.state_pressed), android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                this.cornerRadius = submitCornerRadius
                setColor(submitPressedColor)
            })
            // Default/enabled state
            addState(intArrayOf(), android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                this.cornerRadius = submitCornerRadius
                setColor(baseColor)
            })
        }
        
        // Apply the drawable and ensure it clears any style-defined background
        submitBtn.background = submitStateDrawable
        submitBtn.backgroundTintList = null
        
        // Set RTL layout direction if needed
        if (RtlHelper.isRtl(view.context)) {
            // Only switches to right-to-left; otherwise the layout keeps whatever direction it
            // inherits.
            view.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        // ============================================
        // Apply text styling using extensions
        // ============================================
        config.titleTextProperty?.let { textProperty ->
            titleTextView.applyFontFamily(textProperty.fontProperty.fontFamily)
            // Font family, alignment and style are applied only when a TextProperty is present,
            // and config.otConfiguration is passed through to the style step.
            titleTextView.applyTextAlignment(textProperty.textAlign)
            titleTextView.applyTextStyle(textProperty.fontProperty, config.otConfiguration)
        }

        config.descriptionTextProperty?.let { textProperty ->
            descriptionTextView.applyFontFamily(textProperty.fontProperty.fontFamily)
            descriptionTextView.applyTextAlignment(textProperty.textAlign)
            // The description gets the same three steps from its own TextProperty, independent of
            // the title.
            descriptionTextView.applyTextStyle(textProperty.fontProperty, config.otConfiguration)
        }
        
        // ============================================
        // Email input - clear error state while typing
        // ============================================
        val clearEmailError = {
            emailInput.setBackgroundResource(R.drawable.ot_optout_email_input_bg)
            emailInput.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
            errorMessage.visibility = View.GONE
            emailInput.contentDescription = null
            adjustDialogHeight()
        }

        // Typing runs clearEmailError, which restores the normal input background, removes the end
        // icon, hides the error message and its content description, and re-sizes the dialog.
        // Blank text does not clear, so deleting everything leaves a shown error in place.
        emailInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (!s.isNullOrBlank()) {
                    clearEmailError()
                }
            }
        })

        // ============================================
        // Close button - dismiss and call onClose
        // ============================================
        val onClosePressed = {
            dismissAllowingStateLoss()
            config.onClose?.invoke()
        }

        // The click, and Enter or D-pad center on this button, both go through onClosePressed,
        // which dismisses first and then calls onClose.
        closeBtn.setOnClickListener {
            onClosePressed()
        }

        // Only the key release acts, and consuming it stops the button's own key-up click from
        // running the action a second time. The key press is passed on so the pressed state still
        // shows.
        closeBtn.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
            ) {
                onClosePressed()
                true
            } else {
                false
            }
        }
        
        // ============================================
        // Cancel button - dismiss and call onCancel
        // ============================================
        val onCancelPressed = {
            dismissAllowingStateLoss()
            config.onCancel?.invoke()
        }

        // Cancel dismisses the same way as close but reports onCancel instead of onClose.
        cancelBtn.setOnClickListener {
            onCancelPressed()
        }

        // Same release-only key handling as the close button.
        cancelBtn.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
            ) {
                onCancelPressed()
                true
            } else {
                false
            }
        }
        
        // ============================================
        // Submit button - validate email and call onSubmit
        // ============================================
        val onSubmitPressed = {
            val email = emailInput.text?.toString()?.trim().orEmpty()
            if (isValidEmail(email)) {
                clearEmailError()
                dismissAllowingStateLoss()
                config.onSubmit?.invoke(email)
                config.onDismissWithAction?.invoke()
            } else {
                // An invalid or blank entry keeps the dialog open and shows the error; no callback
                // is invoked.
                showEmailError(emailInput, errorMessage)
            }
        }

        submitBtn.setOnClickListener {
            onSubmitPressed()
        }

        // Same release-only key handling, so Enter on the focused button submits once.
        submitBtn.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
            ) {
                onSubmitPressed()
                true
            } else {
                false
            }
        }

        emailInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Gaining focus removes a shown error before the user types anything.
                clearEmailError()
            }
        }

        emailInput.apply {
            // Posted so focus is requested after the view is attached. Taking focus also triggers
            // the focus listener above, which clears any error.
            post {
                requestFocus()
                if (AccessibilityUtils.isAccessibilityEnabled(context)) {
                    // With accessibility on, the title and description are read as one
                    // announcement, joined by a period.
                    val announcement = "${config.titleText}. ${config.descriptionText}"
                    AccessibilityUtils.announce(context, announcement)
                }
            }
        }

        // Runs again whenever insets change, for example when the keyboard opens, so the scroll
        // area shrinks with the smaller usable height. The width rule from onStart is reapplied
        // first.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { _, insets ->
            dialog?.window?.let { window ->
                val params: WindowManager.LayoutParams = window.attributes
                val displayMetrics = resources.displayMetrics
                val screenWidth = displayMetrics.widthPixels
                val screenHeight = displayMetrics.heightPixels
                val isLandscape = screenWidth > screenHeight

                params.width = (screenWidth * (if (isLandscape) 0.75 else 0.9)).toInt()
                params.height = WindowManager.LayoutParams.WRAP_CONTENT
                window.attributes = params

                adjustDialogHeight()
            }
            
            // Insets are returned unconsumed so child views still receive them.
            insets
        }
    }

    private fun isValidEmail(email: String): Boolean {
        // Blank input fails without running the pattern.
        if (email.isBlank()) return false
        // Use Android's built-in EMAIL_ADDRESS pattern for comprehensive validation
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Puts the input into its error look and exposes the message to screen readers.
     * clearEmailError in bindViews undoes each of these steps, so any new error effect needs a
     * matching reset there.
     */
    private fun showEmailError(emailInput: EditText, errorMessage: TextView) {
        // Set error background
        emailInput.setBackgroundResource(R.drawable.ot_optout_email_input_error_bg)
        // Add error icon as drawable end (right side, use setCompoundDrawablesRelativeWithIntrinsicBounds for RTL support)
        val errorIcon = ContextCompat.getDrawable(emailInput.context, R.drawable.ot_optout_error_icon)
        // The relative setter places the icon at the end edge, which is the left side in
        // right-to-left layouts.
        emailInput.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, errorIcon, null)
        
        // Show error message below input
        val errorText = config.inputError ?: "Please enter a valid email address."
        // A configured inputError replaces the built-in message.
        errorMessage.text = errorText
        errorMessage.visibility = View.VISIBLE
        
        // Set content description for accessibility
        emailInput.contentDescription = errorText
        
        // Announce error for accessibility immediately
        AccessibilityUtils.announce(emailInput.context, errorText)
        
        // Adjust dialog height to accommodate error message
        adjustDialogHeight()
    }

    companion object {
        /**
         * Shows the opt-out dialog, using the TV variant when the device is in television UI mode.
         */
        fun show(fragmentManager: FragmentManager, config: GlobalOptOutConfig) {
            // Context comes from the primary navigation fragment, or else the first added
            // fragment. With no fragments it is null, so storage is not initialized and the UI
            // mode cannot be read.
            val context = fragmentManager.primaryNavigationFragment?.context
                ?: fragmentManager.fragments.firstOrNull()?.context
            // Keeps only the type bits of uiMode so night-mode bits do not affect the television
            // check.
            val uiModeType = context?.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_TYPE_MASK)
            if (context != null) {
                // Storage initialization runs before either dialog is shown, and only when a
                // context was found.
                GlobalOptOutStorage.initialize(context, false)
            }
            // In television mode the TV variant gets the config and is shown under its own tag.
            if (uiModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
                val tvDialog = GlobalOptOutTVDialog()
                tvDialog.config = config
                tvDialog.show(fragmentManager, "OTGlobalOptOutTVDialog")
            }
            // The phone dialog is always built but shown only outside television mode, so a null
            // UI mode also shows it.
            val dialog = GlobalOptOutDialog()
            dialog.config = config
            if (uiModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
                dialog.show(fragmentManager, "OTGlobalOptOutDialog")
            }
        }
    }
}
