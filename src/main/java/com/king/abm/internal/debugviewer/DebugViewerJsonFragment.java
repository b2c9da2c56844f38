/*
 * Shows a pair of request and response texts as a scrollable list of monospace lines, with tabs to
 * switch sides, a Pretty/Raw switch and copy to clipboard. Subclasses supply the service handle,
 * the two strings and the clipboard label. onCreateView builds every view, loads the data once and
 * opens the request tab. Splitting and pretty-printing run on one shared background thread, and
 * results are posted back through the RecyclerView. Each side's pretty text is cached.
 * mShowingRequest and mIsPretty are shared state that the render, format-button and copy paths all
 * read to pick a side and a mode.
 */
package com.king.abm.internal.debugviewer;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class DebugViewerJsonFragment extends Fragment {

    // Content larger than this starts in raw mode instead of pretty mode.
    static final int PRETTY_THRESHOLD = 50 * 1024;

    // Single shared background executor for splitting and pretty-printing text.
    static final ExecutorService TEXT_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Created in onCreateView, so every method below assumes the view has been built and must not
     * run before it.
     */
    private LineAdapter      mLineAdapter;
    private RecyclerView     mRecyclerView;
    private DebugViewerColors mColors;

    private MaterialButton mRequestBtn;
    private MaterialButton mResponseBtn;
    private MaterialButton mFormatBtn;

    /**
     * Never null once onCreateView has run, because missing values are replaced with "(none)".
     */
    private String      mRawRequest;
    private String      mRawResponse;
    /**
     * Pretty-printed caches, null until the background job for that side finishes; onCreateView
     * clears them when it loads the raw data, so each side is formatted at most once per view.
     */
    private String      mPrettyRequest;
    private String      mPrettyResponse;
    /**
     * Index 0 is the request and 1 is the response; every method derives the index from
     * mShowingRequest.
     */
    private boolean[]   mIsPretty = new boolean[2]; // [0]=request, [1]=response
    private boolean     mShowingRequest = true;

    // Returns 0 when there is no debug service; no view is built then.
    protected abstract long debugServiceHandle();

    // Returns [request, response] strings.
    protected abstract String[] loadRawData();

    /**
     * Used as the ClipData label in copyToClipboard.
     */
    protected abstract String clipboardLabel();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // No debug service: nothing to show.
        if (debugServiceHandle() == 0L) return null;
        mColors = DebugViewerColors.from(requireContext());
        // Scaled padding; with a density of 2.0, dp(8) gives 16 pixels.
        int pad = dp(8);

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(mColors.background);

        // Subclass-provided header (appended above the toggle bar)
        buildHeader(root, pad, mColors);

        // Request/Response toggle bar
        LinearLayout toggleBar = new LinearLayout(requireContext());
        toggleBar.setOrientation(LinearLayout.HORIZONTAL);
        toggleBar.setPadding(pad, pad, pad, pad);
        root.addView(toggleBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        mRequestBtn  = makeToggleButton("Request");
        mResponseBtn = makeToggleButton("Response");
        // Width 0 with weight 1 makes the two tabs share the bar's remaining width equally; each
        // tab gets its own LayoutParams instance.
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        btnParams.setMargins(dp(2), 0, dp(2), 0);
        LinearLayout.LayoutParams btnParams2 = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        btnParams2.setMargins(dp(2), 0, dp(2), 0);
        toggleBar.addView(mRequestBtn,  btnParams);
        toggleBar.addView(mResponseBtn, btnParams2);

        mRequestBtn.setOnClickListener(v -> showContent(true));
        mResponseBtn.setOnClickListener(v -> showContent(false));

        // Format + Copy buttons stacked vertically on the right
        LinearLayout actionCol = new LinearLayout(requireContext());
        actionCol.setOrientation(LinearLayout.VERTICAL);
        // Fixed-width column, so the Format and Copy buttons take a constant share of the bar
        // whatever their labels say.
        LinearLayout.LayoutParams colParams = new LinearLayout.LayoutParams(dp(84), LinearLayout.LayoutParams.MATCH_PARENT);
        colParams.setMargins(dp(4), dp(4), dp(4), dp(4));
        toggleBar.addView(actionCol, colParams);

        mFormatBtn = new MaterialButton(requireContext());
        mFormatBtn.setAllCaps(false);
        mFormatBtn.setPadding(dp(4), 0, dp(4), 0);
        // Zero minimum heights and insets let both buttons shrink to fit half of the column each.
        mFormatBtn.setMinHeight(0);
        mFormatBtn.setMinimumHeight(0);
        mFormatBtn.setInsetTop(0);
        mFormatBtn.setInsetBottom(0);
        // Lets the label shrink between 6sp and 12sp in 1sp steps so "Pretty" or "Raw" fits the
        // narrow column.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mFormatBtn, 6, 12, 1, TypedValue.COMPLEX_UNIT_SP);
        mFormatBtn.setOnClickListener(v -> toggleFormat());
        actionCol.addView(mFormatBtn, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        DebugViewerButton copyBtn = new DebugViewerButton(requireContext());
        copyBtn.setText("Copy");
        copyBtn.setTextSize(12f);
        copyBtn.setPadding(dp(4), 0, dp(4), 0);
        copyBtn.setMinHeight(0);
        copyBtn.setMinimumHeight(0);
        copyBtn.setOnClickListener(v -> copyCurrentJson());
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        copyParams.setMargins(0, dp(4), 0, 0);
        actionCol.addView(copyBtn, copyParams);

        // Line adapter + RecyclerView
        mLineAdapter = new LineAdapter(pad, mColors.textPrimary, this::copyCurrentJson);
        mRecyclerView = new RecyclerView(requireContext());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        mRecyclerView.setAdapter(mLineAdapter);
        root.addView(mRecyclerView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Load raw data
        String[] raw = loadRawData();
        // Falls back to "(none)" when the array is null, too short, or holds a null at that index.
        mRawRequest  = (raw != null && raw.length > 0 && raw[0] != null) ? raw[0] : "(none)";
        mRawResponse = (raw != null && raw.length > 1 && raw[1] != null) ? raw[1] : "(none)";
        mPrettyRequest = null;
        mPrettyResponse = null;

        // Auto-collapse very large payloads to avoid pretty-printing cost
        mIsPretty[0] = mRawRequest.length()  <= PRETTY_THRESHOLD;
        mIsPretty[1] = mRawResponse.length() <= PRETTY_THRESHOLD;

        // Also paints the initial tab and format-button colours, which are not set anywhere else
        // at creation.
        showContent(true);

        return root;
    }

    // Selects the request or response tab, updates the buttons and renders the content.
    private void showContent(boolean isRequest) {
        // Set first, because updateFormatButton and renderContent both read it to choose a side.
        mShowingRequest = isRequest;
        applySelected(mRequestBtn,  isRequest);
        applySelected(mResponseBtn, !isRequest);
        updateFormatButton();
        renderContent();
    }

    private void renderContent() {
        int idx = mShowingRequest ? 0 : 1;
        String raw = mShowingRequest ? mRawRequest : mRawResponse;
        // Raw mode skips formatting entirely.
        if (!mIsPretty[idx]) { setLinesAsync(raw); return; }
        String cached = mShowingRequest ? mPrettyRequest : mPrettyResponse;
        if (cached != null) { setLinesAsync(cached); return; }
        // Placeholder set synchronously so the old side's lines are not left on screen while
        // formatting runs.
        mLineAdapter.setLines(new String[]{"Formatting…"});
        // Captured so the result lands in the correct cache even if the user switches tabs before
        // the job finishes.
        boolean currentIsRequest = mShowingRequest;
        TEXT_EXECUTOR.execute(() -> {
            String pretty = prettyJson(raw);
            // A limit of -1 keeps trailing empty strings, so text ending in a newline shows a
            // final blank row.
            String[] lines = pretty.split("\n", -1);
            // The cache is always filled, but lines are shown only if the same side is still
            // visible and still in Pretty mode; otherwise a late result would overwrite whatever
            // the user switched to.
            mRecyclerView.post(() -> {
                if (currentIsRequest) mPrettyRequest = pretty;
                else mPrettyResponse = pretty;
                if (mShowingRequest == currentIsRequest && mIsPretty[currentIsRequest ? 0 : 1]) {
                    mLineAdapter.setLines(lines);
                }
            });
        });
    }

    // Splits the text into lines off the main thread, then hands them to the adapter.
    private void setLinesAsync(String text) {
        // This path does not check the current tab. Because the executor has one thread and posts
        // run in order, the lines from the most recent call are applied last.
        TEXT_EXECUTOR.execute(() -> {
            String[] lines = text.split("\n", -1);
            mRecyclerView.post(() -> mLineAdapter.setLines(lines));
        });
    }

    private void toggleFormat() {
        int idx = mShowingRequest ? 0 : 1;
        // Flips only the visible side; the other side keeps its own mode.
        mIsPretty[idx] = !mIsPretty[idx];
        updateFormatButton();
        renderContent();
    }

    private void updateFormatButton() {
        int idx = mShowingRequest ? 0 : 1;
        boolean pretty = mIsPretty[idx];
        mFormatBtn.setText(pretty ? "Pretty" : "Raw");
        // The radius is reapplied on every update.
        mFormatBtn.setCornerRadius(dp(12));
        if (pretty) {
            // Purple — distinct from the selected tab accent.
            mFormatBtn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#D8B4FE")));
            mFormatBtn.setStrokeWidth(0);
            mFormatBtn.setTextColor(Color.parseColor("#1C1C1E"));
            mFormatBtn.setRippleColor(ColorStateList.valueOf(Color.parseColor("#40000000")));
        } else {
            // Same accent as a selected tab.
            mFormatBtn.setBackgroundTintList(ColorStateList.valueOf(DebugViewerColors.accent));
            mFormatBtn.setStrokeWidth(0);
            mFormatBtn.setTextColor(Color.WHITE);
            mFormatBtn.setRippleColor(ColorStateList.valueOf(Color.parseColor("#40FFFFFF")));
        }
    }

    private void applySelected(MaterialButton btn, boolean selected) {
        // Selected tabs use the shared accent colour with white text, and unselected tabs use the
        // pill colour from the current palette.
        btn.setBackgroundTintList(ColorStateList.valueOf(
                selected ? DebugViewerColors.accent : mColors.pill));
        btn.setTextColor(selected ? Color.WHITE : mColors.textPrimary);
        btn.setRippleColor(ColorStateList.valueOf(
                selected ? Color.parseColor("#40FFFFFF") : Color.parseColor("#20007AFF")));
    }

    private MaterialButton makeToggleButton(String label) {
        MaterialButton btn = new MaterialButton(requireContext());
        btn.setText(label);
        btn.setTextSize(13);
        btn.setAllCaps(false);
        // Square corners make the two tabs read as one segmented control.
        btn.setCornerRadius(0);
        btn.setInsetTop(0);
        btn.setInsetBottom(0);
        btn.setPadding(dp(8), dp(4), dp(8), dp(4));
        return btn;
    }

    private void copyCurrentJson() {
        int idx = mShowingRequest ? 0 : 1;
        String text = mShowingRequest ? mRawRequest : mRawResponse;
        // Copies the pretty text only if it has already been cached; if formatting is still
        // pending, the raw text is copied instead.
        if (mIsPretty[idx]) {
            String pretty = mShowingRequest ? mPrettyRequest : mPrettyResponse;
            if (pretty != null) text = pretty;
        }
        ClipboardManager cm = (ClipboardManager)
                requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // If the clipboard service is unavailable, nothing is copied, but the flash and the toast
        // still appear.
        if (cm != null) copyToClipboard(cm, clipboardLabel(), text);
        // Background flash that lasts 200 ms as visual feedback before the normal colour is
        // restored.
        mRecyclerView.setBackgroundColor(mColors.flashHighlight);
        mRecyclerView.postDelayed(() -> mRecyclerView.setBackgroundColor(mColors.background), 200);
        Toast.makeText(requireContext(), "Copied", Toast.LENGTH_SHORT).show();
    }

    static void copyToClipboard(ClipboardManager cm, String label, String text) {
        ClipData clip = ClipData.newPlainText(label, text);
        // On API 33 and later, the clip is flagged as sensitive so the system clipboard preview
        // hides its content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(extras);
        }
        cm.setPrimaryClip(clip);
    }

    // Single-pass JSON pretty-printer: 2-space indent, ": " separator, whitespace
    // outside strings dropped. Not a validator — assumes input is well-formed JSON.
    static String prettyJson(String json) {
        // Reserves about 25% extra room for newlines and indentation; a 400-character input starts
        // with a capacity of 500.
        StringBuilder sb = new StringBuilder(json.length() + json.length() / 4);
        int indent = 0;
        boolean inString = false;
        boolean escaped = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            // A character after a backslash inside a string is copied verbatim, so \" does not end
            // the string.
            if (escaped) { sb.append(c); escaped = false; continue; }
            if (inString) {
                sb.append(c);
                if (c == '\\') escaped = true;
                else if (c == '"') inString = false;
                continue;
            }
            switch (c) {
                case '"': sb.append(c); inString = true; break;
                case '{': case '[':
                    // Opening brackets raise the indent, then break the line. Trace: {"a":[1,2]}
                    // becomes the lines {, then "a": [, then 1, then 2, then ], then }, indented
                    // 0, 2, 4, 4, 2 and 0 spaces.
                    sb.append(c); indent++; appendNewlineIndent(sb, indent); break;
                case '}': case ']':
                    // Decrementing before the newline aligns the closing bracket with its opener's
                    // line. An empty {} becomes {, a line of two spaces, then }.
                    indent--; appendNewlineIndent(sb, indent); sb.append(c); break;
                case ',':
                    sb.append(c); appendNewlineIndent(sb, indent); break;
                case ':': sb.append(": "); break;
                // Whitespace is dropped only outside strings; inside strings the earlier branch
                // keeps it.
                case ' ': case '\t': case '\n': case '\r': break;
                // Numbers and the letters of true, false and null pass straight through.
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void appendNewlineIndent(StringBuilder sb, int indent) {
        sb.append('\n');
        // Two spaces per nesting level.
        for (int i = 0; i < indent; i++) sb.append("  ");
    }

    // Subclasses may append header views above the toggle bar into `root`.
    protected void buildHeader(LinearLayout root, int pad, DebugViewerColors colors) { }

    protected int dp(int value) {
        // Rounds to the nearest pixel; dp(84) at a density of 2.75 gives 231.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // ── Virtualized line adapter ───────────────────────────────────────────────
    // One plain monospace TextView row per line; tapping a row copies the content.
    static class LineAdapter extends RecyclerView.Adapter<LineAdapter.VH> {
        private final int mPadH;
        private final int mTextColor;
        private final Runnable mOnTap;
        /**
         * Starts empty, so the list shows no rows until the first setLines.
         */
        private String[] mLines = new String[0];

        LineAdapter(int padH, int textColor, Runnable onTap) {
            mPadH = padH; mTextColor = textColor; mOnTap = onTap;
        }

        /**
         * Replaces the whole array and rebinds every visible row; nothing finer-grained is
         * reported.
         */
        void setLines(String[] lines) { mLines = lines; notifyDataSetChanged(); }

        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView tv = new TextView(parent.getContext());
            tv.setTypeface(Typeface.MONOSPACE);
            tv.setTextSize(13);
            tv.setTextColor(mTextColor);
            tv.setPadding(mPadH, 0, mPadH, 0);
            tv.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
            // The callback ignores which row was tapped.
            tv.setOnClickListener(v -> mOnTap.run());
            return new VH(tv);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            holder.tv.setText(mLines[position]);
        }

        @Override public int getItemCount() { return mLines.length; }

        static class VH extends RecyclerView.ViewHolder {
            final TextView tv;
            VH(TextView tv) { super(tv); this.tv = tv; }
        }
    }
}
