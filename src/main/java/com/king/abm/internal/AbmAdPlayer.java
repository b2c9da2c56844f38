package com.king.abm.internal;

import java.util.Map;
import java.util.Optional;

/**
 * The ad player that shows a page (such as AbmHtmlPage) and hears how it went: whether its content
 * preloaded, whether it was dismissed, and the events its creative raised.
 */
public interface AbmAdPlayer {

    /**
     * The value of key in the player's custom map, or defaultValue when the map, the key or its
     * value is missing.
     */
    static String getOrDefault(Map<String, String> map, String key, String defaultValue) {
        String value = map != null ? map.get(key) : null;
        return value != null ? value : defaultValue;
    }

    /** Code 6: the page could not be shown or stopped working, with the reason. */
    void onPlayerDismissed(int code, String message);

    /** Code 0 with an empty message when the content of ad adIndex loaded, else the failure code and reason. */
    void onPlayerContentPreloadCompleted(int adIndex, int code, String message);

    /** An event of the creative (open_url, track_cta_click, close, ...), with its data if it has any. */
    void onPlayerEvent(String event, Optional<AdProviderNameValuePairs> data);
}
