/*
 * Builds a scrollable list of mediation placements from two native debug handles, and rebuilds it
 * on every resume and whenever the toolbar reload action fires. loadPlacements turns the flat
 * id/name array from DebugViewerApi into rows. Names of the form parent_N are folded under their
 * MRV parent, and buildRow queries status, last load result and request info for each name.
 * populateRows splits the rows into a created and an uncreated section, and keeps the uncreated
 * views in mUncreatedViews so the toggle can flip their visibility without a reload. An instance
 * made by newInstanceForMrvSlots renders only the slot names it was given, and row buttons push
 * further fragments onto the host activity's back stack.
 */
package com.king.abm.internal.debugviewer;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lists mediation placements in two sections:
 *
 * <ul>
 *   <li><strong>CREATED</strong> – placements that have request info, with their status
 *       and last load result.</li>
 *   <li><strong>UNCREATED</strong> – remaining placements, hidden until toggled (a slot
 *       screen always shows them).</li>
 * </ul>
 *
 * MRV parents open a child instance listing their slots.
 *
 * Instantiate via {@link #newInstance(long, long)}.
 */
public class DebugViewerPlacementsFragment extends Fragment {

    /**
     * Bundle keys shared by both factories and onCreate; in onCreate only the presence of
     * ARG_SLOT_NAMES, not its value, selects child mode.
     */
    private static final String ARG_DEBUG_HANDLE         = "debug_handle";
    private static final String ARG_DEBUG_SERVICE_HANDLE = "debug_service_handle";
    private static final String ARG_SLOT_NAMES           = "slot_names";
    private static final String ARG_PARENT_NAME          = "parent_name";

    /**
     * Read from arguments in onCreate; zero means absent, and onCreateView returns no view when
     * either handle is zero.
     */
    private long   mDebugHandle;
    private long   mDebugServiceHandle;
    private String mParentName;
    /**
     * True exactly when the arguments contain the slot-names key, which only
     * newInstanceForMrvSlots writes.
     */
    private boolean mIsChildMode = false;

    private DebugViewerColors mColors;
    private Button mToggleButton;
    /**
     * Survives reloads of the same instance, so a rebuilt list keeps the current toggle state; it
     * is never written to a Bundle, so a fresh instance always starts with uncreated rows hidden.
     */
    private boolean mShowUncreated = false;
    /**
     * Uncreated header and rows from the latest populateRows; emptied at the start of each rebuild
     * so the toggle never touches views that are no longer attached.
     */
    private List<View> mUncreatedViews = new ArrayList<>();

    /** Slot names for MRV child view. Null in default mode. */
    private String[] mSlotNames;

    /**
     * Null until onCreateView builds it, and stays null when the handles are zero; onResume checks
     * it before populating.
     */
    private LinearLayout mContentLayout;

    // ── Factory ───────────────────────────────────────────────────────────────

    /**
     * Creates a new instance of this fragment with the given native handles.
     *
     * @param debugHandle         {@code DebugManager} native handle
     * @param debugServiceHandle  {@code DebugService} native handle
     * @return a new {@link DebugViewerPlacementsFragment}
     */
    public static DebugViewerPlacementsFragment newInstance(long debugHandle, long debugServiceHandle) {
        // No slot-names key is written here, which is what keeps this instance in default mode.
        DebugViewerPlacementsFragment f = new DebugViewerPlacementsFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DEBUG_HANDLE, debugHandle);
        args.putLong(ARG_DEBUG_SERVICE_HANDLE, debugServiceHandle);
        f.setArguments(args);
        return f;
    }

    /**
     * Creates a child instance showing MRV slot rows for a given parent.
     *
     * @param debugHandle        {@code DebugManager} native handle
     * @param debugServiceHandle {@code DebugService} native handle
     * @param slotNames          Full slot list: parent name first, then child slot names
     * @param parentName         Parent placement name (for header title)
     */
    public static DebugViewerPlacementsFragment newInstanceForMrvSlots(long debugHandle,
                                                                       long debugServiceHandle,
                                                                       String[] slotNames,
                                                                       String parentName) {
        DebugViewerPlacementsFragment f = new DebugViewerPlacementsFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DEBUG_HANDLE, debugHandle);
        args.putLong(ARG_DEBUG_SERVICE_HANDLE, debugServiceHandle);
        // The key is stored even when slotNames is null, so the instance still runs in child mode
        // and loadNamedSlots then yields an empty list.
        args.putStringArray(ARG_SLOT_NAMES, slotNames);
        args.putString(ARG_PARENT_NAME, parentName);
        f.setArguments(args);
        return f;
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Defaults of zero make a missing handle fail the check in onCreateView instead of
            // reaching native calls.
            mDebugHandle         = getArguments().getLong(ARG_DEBUG_HANDLE, 0L);
            mDebugServiceHandle  = getArguments().getLong(ARG_DEBUG_SERVICE_HANDLE, 0L);
            mIsChildMode         = getArguments().containsKey(ARG_SLOT_NAMES);
            mSlotNames           = getArguments().getStringArray(ARG_SLOT_NAMES);
            // Falls back to an empty string so setActionBarTitle, which takes a non-null title,
            // always gets a string in child mode.
            mParentName          = getArguments().getString(ARG_PARENT_NAME, "");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Without a view mContentLayout stays null, so onResume skips populateRows and nothing
        // calls into the API with a zero handle.
        if (mDebugHandle == 0 || mDebugServiceHandle == 0) {
            return null;
        }

        // Resolved once per view creation; every row and header builder reads colours from this
        // field, so it must be set before populateRows runs.
        mColors = DebugViewerColors.from(requireContext());

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(mColors.background);

        ScrollView scrollView = new ScrollView(requireContext());
        // Stretches the content to at least the viewport height, so the centred empty-state
        // message has the full area to sit in.
        scrollView.setFillViewport(true);
        mContentLayout = new LinearLayout(requireContext());
        mContentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(mContentLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Zero height with weight 1 gives the scroll view all the remaining height of the root.
        root.addView(scrollView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mIsChildMode) {
            setActionBarTitle(mParentName);
        } else {
            setActionBarTitle("Placements");
        }
        // The list is rebuilt on every resume, so returning from a config or slot screen shows
        // freshly queried native state.
        if (mContentLayout != null) {
            populateRows();
        }

        // Only install toolbar action if this fragment is not hidden.
        if (!isHidden()) {
            installToolbarAction();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remove toolbar action when this fragment is no longer visible,
        // e.g. when a child fragment is pushed on top or the user navigates away.
        removeToolbarAction();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hide and show happen without pause or resume, so the toolbar action is kept in step with
        // visibility here.
        if (hidden) {
            removeToolbarAction();
        } else {
            installToolbarAction();
        }
    }

    /**
     * Hands this::reload to the host; when the host is not a DebugViewerActivity, no action is
     * installed.
     */
    private void installToolbarAction() {
        // Set a reload button in the activity toolbar.
        if (getActivity() instanceof DebugViewerActivity) {
            ((DebugViewerActivity) getActivity()).setToolbarAction("↻", this::reload);
        }
    }

    private void removeToolbarAction() {
        // Passing null for both label and callback is how the action is cleared on the host.
        if (getActivity() instanceof DebugViewerActivity) {
            ((DebugViewerActivity) getActivity()).setToolbarAction(null, null);
        }
    }

    /** Sets the toolbar title. */
    private void setActionBarTitle(@NonNull String title) {
        // Silently does nothing when the host has no support action bar.
        if (!(requireActivity() instanceof AppCompatActivity)) return;
        ActionBar ab = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (ab != null) ab.setTitle(title);
    }

    // ── Row model ─────────────────────────────────────────────────────────────

    private static class PlacementRow {
        /**
         * Snapshot of one placement taken at load time; id is empty in child mode, and
         * mrvSlotNames is set only for MRV parents, with the parent's own name first.
         */
        final String id;
        final String name;
        final int    status;
        final String lastLoadDesc;
        final boolean created;
        final boolean isMRVParent;
        final String[] mrvSlotNames;

        PlacementRow(String id, String name, int status, String lastLoadDesc, boolean created,
                     boolean isMRVParent, String[] mrvSlotNames) {
            this.id          = id;
            this.name        = name;
            this.status      = status;
            this.lastLoadDesc = lastLoadDesc;
            this.created     = created;
            this.isMRVParent = isMRVParent;
            this.mrvSlotNames = mrvSlotNames;
        }
    }

    // ── Data loading ──────────────────────────────────────────────────────────

    private PlacementRow buildRow(String id, String name) {
        // The raw status code is kept as is and mapped to text and colour only when the row view
        // is built.
        int status = DebugViewerApi.getPlacementStatus(mDebugServiceHandle, name);
        String[] lastLoad = DebugViewerApi.getPlacementLastLoadResult(mDebugServiceHandle, name);
        String lastLoadDesc = null;
        // Only the second element of the last load result is used, with its first letter
        // upper-cased, e.g. "timeout" becomes "Timeout"; a null, short or empty result leaves
        // lastLoadDesc null, which hides that line in the row.
        if (lastLoad != null && lastLoad.length >= 2
                && lastLoad[1] != null && !lastLoad[1].isEmpty()) {
            lastLoadDesc = Character.toUpperCase(lastLoad[1].charAt(0)) + lastLoad[1].substring(1);
        }
        String[] reqInfo = DebugViewerApi.getRequestInfoForPlacement(mDebugServiceHandle, name);
        // Created means request info has a non-null first or second element; for example {null,
        // "x"} counts as created, while null, {} and {null} do not.
        boolean created = reqInfo != null
                && ((reqInfo.length > 0 && reqInfo[0] != null)
                 || (reqInfo.length > 1 && reqInfo[1] != null));
        // Always builds a plain row; loadPlacements copies the result to add the MRV flag and slot
        // list.
        return new PlacementRow(id, name, status, lastLoadDesc, created, false, null);
    }

    /**
     * If {@code name} is an MRV child slot in the form {@code parent_N} and
     * {@code parent} is an MRV parent, return {@code parent}; otherwise null.
     * This avoids treating independent placements like "placement_1" as children.
     */
    @Nullable
    private static String parentNameOf(String name, Set<String> parentNames) {
        // Splits at the last underscore, so "a_b_3" tests prefix "a_b"; with parents {"banner"},
        // "banner_2" yields "banner", while "banner_x", "banner_" and "placement_1" all yield
        // null.
        int idx = name.lastIndexOf('_');
        if (idx < 0) return null;
        String suffix = name.substring(idx + 1);
        if (suffix.isEmpty()) return null;
        for (int i = 0; i < suffix.length(); i++) {
            if (!Character.isDigit(suffix.charAt(i))) return null;
        }
        String prefix = name.substring(0, idx);
        return parentNames.contains(prefix) ? prefix : null;
    }

    @NonNull
    private List<PlacementRow> loadPlacements() {
        // Child mode ignores the flat placement list entirely and shows just the names passed in.
        if (mIsChildMode) {
            return loadNamedSlots(mSlotNames);
        }

        // Both arrays alternate id and name; the call with true supplies the parent list used to
        // detect MRV slots.
        String[] flat = DebugViewerApi.getMediationPlacements(mDebugHandle, false);
        // Fetch parent placements to know which names are MRV parents.
        String[] parentFlat = DebugViewerApi.getMediationPlacements(mDebugHandle, true);
        Set<String> parentNames = new HashSet<>();
        if (parentFlat != null) {
            // Each pair at odd indices is the parent placement name.
            for (int i = 1; i < parentFlat.length; i += 2) {
                parentNames.add(parentFlat[i]);
            }
        }
        // Build child slot map: parent → ordered list of slot names.
        Map<String, List<String>> childSlots = new HashMap<>();
        if (flat != null) {
            // The i + 1 bound skips a trailing element that has no partner, here and in the row
            // loop below.
            for (int i = 0; i + 1 < flat.length; i += 2) {
                String name = flat[i + 1];
                String parent = parentNameOf(name, parentNames);
                if (parent != null) {
                    // Slots are appended in the order they appear in flat, before any sorting.
                    if (!childSlots.containsKey(parent)) childSlots.put(parent, new ArrayList<>());
                    childSlots.get(parent).add(name);
                }
            }
        }

        List<PlacementRow> all = new ArrayList<>();
        // A null list yields no rows, which populateRows shows as the empty-state message.
        if (flat == null) return all;
        for (int i = 0; i + 1 < flat.length; i += 2) {
            String id   = flat[i];
            String name = flat[i + 1];
            // Slots get no top-level row; they appear only in the child screen opened from their
            // parent.
            if (parentNameOf(name, parentNames) != null) continue; // hide slot

            boolean isMRV = parentNames.contains(name);
            String[] slotNames = null;
            if (isMRV) {
                List<String> slots = childSlots.get(name);
                // A parent with no matching slots still gets an array holding only its own name.
                if (slots == null) slots = java.util.Collections.emptyList();
                List<String> slotList = new ArrayList<>();
                // Parent first, e.g. parent "p" with slots "p_1" and "p_2" gives {"p", "p_1",
                // "p_2"}, so the child screen also shows the parent's own row.
                slotList.add(name);
                slotList.addAll(slots);
                slotNames = slotList.toArray(new String[0]);
            }
            // Parents are queried like any other placement, so they carry their own status and
            // created flag.
            PlacementRow row = buildRow(id, name);
            // Rebuild row with isMRVParent + slotNames without duplicating buildRow logic.
            all.add(new PlacementRow(id, name, row.status, row.lastLoadDesc, row.created,
                    isMRV, slotNames));
        }

        // Case-insensitive order by name; Collections.sort is stable, so names equal apart from
        // case keep their order in flat.
        Collections.sort(all, (a, b) -> a.name.compareToIgnoreCase(b.name));
        return all;
    }

    /**
     * Builds rows for the exact slot names passed in. Used by MRV child mode.
     * Rows with missing status are still shown.
     */
    @NonNull
    private List<PlacementRow> loadNamedSlots(@Nullable String[] names) {
        List<PlacementRow> rows = new ArrayList<>();
        if (names == null) return rows;
        for (String name : names) {
            // Every given name becomes a row with an empty id, including the parent name, whether
            // or not it has status.
            rows.add(buildRow("", name));
        }
        // Sorting reorders the given array: the parent still comes first because it is a prefix of
        // each slot name, but "p_10" sorts before "p_2".
        Collections.sort(rows, (a, b) -> a.name.compareToIgnoreCase(b.name));
        return rows;
    }

    private void populateRows() {
        // Resets every piece of view state from an earlier build, including the toggle reference,
        // before new views are made.
        mContentLayout.removeAllViews();
        mUncreatedViews.clear();
        mToggleButton = null;

        List<PlacementRow> rows = loadPlacements();
        List<PlacementRow> createdRows = new ArrayList<>();
        List<PlacementRow> uncreatedRows = new ArrayList<>();
        for (PlacementRow row : rows) {
            if (row.created) {
                createdRows.add(row);
            } else {
                uncreatedRows.add(row);
            }
        }

        // Checked only after the split; both sections being empty means there is nothing at all to
        // show.
        if (rows.isEmpty()) {
            TextView empty = new TextView(requireContext());
            empty.setText("No placements available.\nEnsure the SDK has initialised and AppConfig has been fetched.");
            empty.setTextSize(14);
            empty.setTextColor(mColors.textTertiary);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(24), dp(32), dp(24), dp(32));
            mContentLayout.addView(empty, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return;
        }

        // Only the default mode gets a toggle, and it is disabled when there is no uncreated row
        // to reveal.
        if (!mIsChildMode) {
            mToggleButton = new DebugViewerButton(requireContext());
            mToggleButton.setTextSize(12);
            mToggleButton.setText(mShowUncreated ? "Hide Uncreated" : "Show Uncreated");
            mToggleButton.setEnabled(!uncreatedRows.isEmpty());
            mToggleButton.setOnClickListener(v -> onToggleUncreated());
        }

        // The CREATED header is always added, even with no created rows, because the toggle button
        // lives in it.
        mContentLayout.addView(makeSectionHeader("CREATED", mToggleButton));
        for (PlacementRow row : createdRows) {
            mContentLayout.addView(makePlacementRow(row, false));
        }

        if (!uncreatedRows.isEmpty()) {
            View uncreatedHeader = makeSectionHeader("UNCREATED", null);
            // Visibility follows the current flag, so a reload keeps uncreated rows shown or
            // hidden as the user left them. The slot screen has no toggle and always shows them.
            int uncreatedVisibility = mShowUncreated || mIsChildMode ? View.VISIBLE : View.GONE;
            uncreatedHeader.setVisibility(uncreatedVisibility);
            mUncreatedViews.add(uncreatedHeader);
            mContentLayout.addView(uncreatedHeader);
            for (PlacementRow row : uncreatedRows) {
                View uncreatedRow = makePlacementRow(row, true);
                uncreatedRow.setVisibility(uncreatedVisibility);
                mUncreatedViews.add(uncreatedRow);
                mContentLayout.addView(uncreatedRow);
            }
        }
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    private void reload() {
        // With zero handles there is no view to fill, as in onResume.
        if (mContentLayout != null) {
            populateRows();
        }
    }

    private void onToggleUncreated() {
        // Changes only visibility of the stored views; no native data is reloaded.
        mShowUncreated = !mShowUncreated;
        if (mToggleButton != null) {
            mToggleButton.setText(mShowUncreated ? "Hide Uncreated" : "Show Uncreated");
        }
        int visibility = mShowUncreated ? View.VISIBLE : View.GONE;
        for (View view : mUncreatedViews) {
            view.setVisibility(visibility);
        }
    }

    // ── Row builders ──────────────────────────────────────────────────────────

    private View makeSectionHeader(String title, @Nullable Button toggleButton) {
        // A fixed 36dp bar holding the title and, when given, the toggle.
        LinearLayout header = new LinearLayout(requireContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setBackgroundColor(mColors.surface);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), 0, dp(16), 0);
        header.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(36)));

        TextView tv = new TextView(requireContext());
        tv.setText(title);
        tv.setTextSize(12);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(mColors.textTertiary);

        // Weight 1 on the title pushes the toggle button to the right edge.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        header.addView(tv, lp);

        if (toggleButton != null) {
            header.addView(toggleButton, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return header;
    }

    private View makePlacementRow(PlacementRow row, boolean uncreated) {
        LinearLayout wrapper = new LinearLayout(requireContext());
        wrapper.setOrientation(LinearLayout.HORIZONTAL);
        wrapper.setPadding(dp(16), dp(10), dp(16), dp(10));
        wrapper.setBackgroundColor(mColors.background);
        wrapper.setGravity(Gravity.CENTER_VERTICAL);

        // Left: name + status labels
        LinearLayout textCol = new LinearLayout(requireContext());
        textCol.setOrientation(LinearLayout.VERTICAL);

        TextView name = new TextView(requireContext());
        name.setText(row.name);
        name.setTextSize(15);
        name.setTextColor(mColors.textPrimary);
        name.setSingleLine(true);
        textCol.addView(name);

        // Status is shown for created rows and for MRV parents even when they are uncreated.
        if (row.created || row.isMRVParent) {
            TextView status = new TextView(requireContext());
            status.setText(statusLabel(row.status));
            status.setTextSize(12);
            status.setTextColor(statusColor(row.status));
            textCol.addView(status);

            // MRV parents show status but never the last load description.
            if (row.lastLoadDesc != null && !row.isMRVParent) {
                TextView last = new TextView(requireContext());
                last.setText(row.lastLoadDesc);
                last.setTextSize(11);
                last.setTextColor(statusColor(row.status));
                textCol.addView(last);
            }
        }

        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        wrapper.addView(textCol, textLp);

        // Right button
        if (row.isMRVParent && row.created) {
            DebugViewerButton mrvBtn = new DebugViewerButton(requireContext());
            mrvBtn.setText("MRV");
            mrvBtn.setTextSize(14);
            mrvBtn.setPadding(dp(16), dp(4), dp(16), dp(4));
            mrvBtn.setMinHeight(0);
            mrvBtn.setMinimumHeight(0);
            // Replacing with a back-stack entry pauses this fragment, which removes its toolbar
            // action; going back recreates the view and resume reinstalls the action and rebuilds
            // the list.
            mrvBtn.setOnClickListener(v -> {
                DebugViewerActivity act = (DebugViewerActivity) requireActivity();
                DebugViewerPlacementsFragment slotFrag =
                        DebugViewerPlacementsFragment.newInstanceForMrvSlots(
                                mDebugHandle, mDebugServiceHandle,
                                row.mrvSlotNames, row.name);
                act.getSupportFragmentManager().beginTransaction()
                        .replace(act.getFragmentContainerViewId(), slotFrag)
                        .addToBackStack(null)
                        .commit();
            });
            wrapper.addView(mrvBtn, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else if (row.created) {
            DebugViewerButton infoBtn = new DebugViewerButton(requireContext());
            infoBtn.setText("Config");
            infoBtn.setTextSize(14);
            infoBtn.setPadding(dp(16), dp(4), dp(16), dp(4));
            infoBtn.setMinHeight(0);
            infoBtn.setMinimumHeight(0);
            infoBtn.setOnClickListener(v -> {
                DebugViewerActivity act = (DebugViewerActivity) requireActivity();
                DebugViewerPlacementConfigFragment f =
                        DebugViewerPlacementConfigFragment.newInstance(mDebugServiceHandle, row.name);
                act.getSupportFragmentManager().beginTransaction()
                        .replace(act.getFragmentContainerViewId(), f)
                        .addToBackStack(null)
                        .commit();
            });
            wrapper.addView(infoBtn, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // Wrap in a vertical container so row and its divider share visibility and alpha.
        LinearLayout outer = new LinearLayout(requireContext());
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.addView(wrapper, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        View divider = new View(requireContext());
        divider.setBackgroundColor(mColors.rowDivider);
        // Divider height is one raw pixel, not converted with dp.
        outer.addView(divider, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // Uncreated rows are dimmed; the outer container makes the divider fade with the row.
        if (uncreated) outer.setAlpha(0.4f);
        return outer;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static String statusLabel(int code) {
        // Codes 0 to 6 map to fixed labels; any other value, including new native codes, shows
        // "Unknown".
        switch (code) {
            case 0:  return "Not Loaded";
            case 1:  return "Loading…";
            case 2:  return "Frequency Capped";
            case 3:  return "Ready";
            case 4:  return "Showing…";
            case 5:  return "Completed";
            case 6:  return "Unavailable";
            default: return "Unknown";
        }
    }

    private static int statusColor(int code) {
        switch (code) {
            // Codes 3 and 4 share the green; codes 0, 2 and 6 share the red; unmapped codes use
            // the grey default.
            case 3:  return 0xFF34C759; // success green
            case 4:  return 0xFF34C759;
            case 5:  return 0xFF444444; // dark grey
            case 1:  return 0xFFFF9500; // warning orange
            case 6:  return 0xFFFF3B30; // destructive red
            case 2:  return 0xFFFF3B30; // destructive red
            case 0:  return 0xFFFF3B30; // destructive red
            default: return 0xFF636366; // tertiary
        }
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding, e.g. 16dp at density 2.625 gives 42.0, so 42
        // pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
