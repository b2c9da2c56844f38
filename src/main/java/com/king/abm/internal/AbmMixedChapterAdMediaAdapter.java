package com.king.abm.internal;

/**
 * Media adapter of a mixed chapter ad; here only the kinds of content that a chapter item holds.
 */
public class AbmMixedChapterAdMediaAdapter {
    public enum ContentType { VIDEO, IMAGE, GIF }
}
