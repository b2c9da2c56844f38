package com.king.abm.internal;

import java.util.Map;

/**
 * Holds one media item for a mixed chapter; the constructor used fixes the content type, and every
 * field is set only there and read through the getters afterward.
 */
public class AbmMixedChapterContent {
    private AbmMixedChapterAdMediaAdapter.ContentType mType;
    private String mMediaPath;
    private String mMediaDuration;
    private String mAspectMode;
    private Map<String, String> mLayoutConfigMap;
    private Map<String, String> mCustomMap;

    public AbmMixedChapterContent(String mediapath, String mediaDuration, Map<String, String> layoutConfigMap,
                                  boolean image, String aspectMode,
                                  Map<String, String> customMap) {
        mMediaPath = mediapath;
        mMediaDuration = mediaDuration;
        mLayoutConfigMap = layoutConfigMap;
        mAspectMode = aspectMode;
        mCustomMap = customMap;
        // The image flag picks between the two non-video types: true gives IMAGE, false gives GIF.
        if (image)
            mType =  AbmMixedChapterAdMediaAdapter.ContentType.IMAGE;
        else
            mType =  AbmMixedChapterAdMediaAdapter.ContentType.GIF;
    }

    /**
     * Variant whose type is always VIDEO; mAspectMode is never assigned here, so getAspectMode
     * returns null for content built this way.
     */
    public AbmMixedChapterContent(String mediapath, String mediaDuration,
                                  Map<String, String> layoutConfigMap,
                                  Map<String, String> customMap) {
        mMediaPath = mediapath;
        mMediaDuration = mediaDuration;
        mLayoutConfigMap = layoutConfigMap;
        mCustomMap = customMap;
        mType =  AbmMixedChapterAdMediaAdapter.ContentType.VIDEO;
    }

    public AbmMixedChapterAdMediaAdapter.ContentType getType() {
        return mType;
    }

    public String getMediaPath() {
        return mMediaPath;
    }

    public String getMediaDuration() {
        return mMediaDuration;
    }

    /**
     * Returns the same map object the constructor received, so changes made through it by any
     * holder are seen here too.
     */
    public Map<String, String> getLayoutConfigMap() {
        return mLayoutConfigMap;
    }

    public String getAspectMode(){ return mAspectMode;}

    /**
     * Like the layout map, this is the caller's map itself and may be null if null was passed in.
     */
    public Map<String, String> getCustomMap() {
        return mCustomMap;
    }

}
