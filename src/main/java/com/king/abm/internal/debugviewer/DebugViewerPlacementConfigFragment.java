/*
 * Shows the request and response for one named placement in the JSON viewer. newInstance stores
 * the debug service handle and placement name as fragment arguments, and onCreate reads them back
 * before the base class's onCreateView calls debugServiceHandle and loadRawData. The placement
 * name also becomes the action bar title every time the fragment resumes.
 */
package com.king.abm.internal.debugviewer;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class DebugViewerPlacementConfigFragment extends DebugViewerJsonFragment {

    private static final String ARG_DEBUG_SERVICE_HANDLE = "debug_service_handle";
    private static final String ARG_PLACEMENT_NAME = "placement_name";

    private long mDebugServiceHandle;
    private String mPlacementName;

    public static DebugViewerPlacementConfigFragment newInstance(long debugServiceHandle, String placementName) {
        DebugViewerPlacementConfigFragment f = new DebugViewerPlacementConfigFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DEBUG_SERVICE_HANDLE, debugServiceHandle);
        args.putString(ARG_PLACEMENT_NAME, placementName);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing handle defaults to 0, which makes the base class build no view.
            mDebugServiceHandle = getArguments().getLong(ARG_DEBUG_SERVICE_HANDLE, 0L);
            mPlacementName = getArguments().getString(ARG_PLACEMENT_NAME, "");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume, so the title returns after another screen has changed it.
        setActionBarTitle(mPlacementName);
    }

    private void setActionBarTitle(String title) {
        // The host activity must be an AppCompatActivity or this cast throws; a missing action bar
        // is simply skipped.
        ActionBar ab = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (ab != null) ab.setTitle(title);
    }

    @Override
    protected String[] loadRawData() {
        // The base class treats index 0 as the request and index 1 as the response, substituting
        // "(none)" for missing entries.
        return DebugViewerApi.getRequestInfoForPlacement(mDebugServiceHandle, mPlacementName);
    }

    @Override
    protected String clipboardLabel() {
        return "PlacementConfig";
    }

    @Override
    protected long debugServiceHandle() {
        return mDebugServiceHandle;
    }
}
