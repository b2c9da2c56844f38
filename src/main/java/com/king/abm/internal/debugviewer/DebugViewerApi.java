/*
 * The native engine's debug queries behind the debug viewer screens. Every method is implemented by the
 * engine through JNI: getMediationPlacements reads its DebugManager, the others its DebugService, each
 * through the native handle that the engine put into the DebugViewerActivity intent.
 */
package com.king.abm.internal.debugviewer;

public final class DebugViewerApi {

    private DebugViewerApi() {}

    /** Mediation placements as a flat array alternating id and name; with parentsOnly only MRV parents. */
    public static native String[] getMediationPlacements(long debugHandle, boolean parentsOnly);

    /** Status code of the named placement, 0 to 6 as DebugViewerPlacementsFragment labels them. */
    public static native int getPlacementStatus(long debugServiceHandle, String placementName);

    /** Last load result of the named placement; index 1 describes it, e.g. "timeout". */
    public static native String[] getPlacementLastLoadResult(long debugServiceHandle, String placementName);

    /** Request (index 0) and response (index 1) of the named placement; null when it has made none. */
    public static native String[] getRequestInfoForPlacement(long debugServiceHandle, String placementName);
}
