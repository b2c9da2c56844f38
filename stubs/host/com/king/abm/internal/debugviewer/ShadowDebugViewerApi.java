/*
 * Stand-in for the game's native engine side of DebugViewerApi (a Robolectric shadow, registered in
 * robolectric.properties). It holds the placements that the example or test puts into it, answers the
 * debug viewer's queries from them and records each call in `calls`.
 */
package com.king.abm.internal.debugviewer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DebugViewerApi.class)
public class ShadowDebugViewerApi {

    /** One call a line, e.g. "getPlacementStatus(2, a)". */
    public static final List<String> calls = new ArrayList<>();

    private static final Map<String, Placement> placements = new LinkedHashMap<>();

    private static class Placement {
        String id; boolean mrvParent; int status; String[] lastLoadResult; String request; String response;
    }

    /**
     * Adds or replaces a placement of the engine. request and response both null: it has made no request.
     */
    public static void putPlacement(String id, String name, boolean mrvParent, int status,
                                    String[] lastLoadResult, String request, String response) {
        Placement p = new Placement();
        p.id = id; p.mrvParent = mrvParent; p.status = status;
        p.lastLoadResult = lastLoadResult; p.request = request; p.response = response;
        placements.put(name, p);
    }

    /** Forgets every placement and call (the sandbox keeps statics from test to test). */
    public static void reset() {
        calls.clear();
        placements.clear();
    }

    @Implementation
    protected static String[] getMediationPlacements(long debugHandle, boolean parentsOnly) {
        calls.add("getMediationPlacements(" + debugHandle + ", " + parentsOnly + ")");
        List<String> flat = new ArrayList<>();
        for (Map.Entry<String, Placement> e : placements.entrySet()) {
            if (parentsOnly && !e.getValue().mrvParent) continue;
            flat.add(e.getValue().id);
            flat.add(e.getKey());
        }
        return flat.toArray(new String[0]);
    }

    @Implementation
    protected static int getPlacementStatus(long debugServiceHandle, String placementName) {
        calls.add("getPlacementStatus(" + debugServiceHandle + ", " + placementName + ")");
        Placement p = placements.get(placementName);
        return p == null ? 0 : p.status;
    }

    @Implementation
    protected static String[] getPlacementLastLoadResult(long debugServiceHandle, String placementName) {
        calls.add("getPlacementLastLoadResult(" + debugServiceHandle + ", " + placementName + ")");
        Placement p = placements.get(placementName);
        return p == null ? null : p.lastLoadResult;
    }

    @Implementation
    protected static String[] getRequestInfoForPlacement(long debugServiceHandle, String placementName) {
        calls.add("getRequestInfoForPlacement(" + debugServiceHandle + ", " + placementName + ")");
        Placement p = placements.get(placementName);
        if (p == null || (p.request == null && p.response == null)) return null;
        return new String[]{p.request, p.response};
    }
}
