package com.king.abm.internal;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds script tags and puts them at the start of an HTML creative, inline or into a copy of the
 * creative's file (written beside it) that the page then loads.
 */
public final class AbmJsInjector {

    private static final String INJECTED_SUFFIX = ".injected.html";
    private static final Pattern[] DOCUMENT_START = {
            Pattern.compile("<head\\b[^>]*>", Pattern.CASE_INSENSITIVE),
            Pattern.compile("<html\\b[^>]*>", Pattern.CASE_INSENSITIVE),
            Pattern.compile("<!doctype[^>]*>", Pattern.CASE_INSENSITIVE)};

    private AbmJsInjector() {}

    public static String buildInlineScript(String js) {
        return "<script type=\"text/javascript\">\n" + js + "\n</script>\n";
    }

    /** An external script tag; vendorKey and params go in data attributes for the verification script. */
    public static String buildExternalScript(String src, boolean async, String vendorKey, String params) {
        StringBuilder tag = new StringBuilder("<script type=\"text/javascript\" src=\"")
                .append(TextUtils.htmlEncode(src)).append('"');
        if (async) tag.append(" async");
        if (!TextUtils.isEmpty(vendorKey)) {
            tag.append(" data-vendor-key=\"").append(TextUtils.htmlEncode(vendorKey)).append('"');
        }
        if (!TextUtils.isEmpty(params)) {
            tag.append(" data-verification-parameters=\"").append(TextUtils.htmlEncode(params)).append('"');
        }
        return tag.append("></script>\n").toString();
    }

    /** True when html has a script tag whose src is (or starts with) src. */
    public static boolean containsExternalScript(String html, String src) {
        if (TextUtils.isEmpty(html) || TextUtils.isEmpty(src)) return false;
        return Pattern.compile("<script\\b[^>]*\\bsrc\\s*=\\s*[\"']?" + Pattern.quote(src), Pattern.CASE_INSENSITIVE)
                .matcher(html).find();
    }

    /**
     * Puts content right after the opening head tag, else after the html tag, else after the
     * doctype, else before everything, so it runs before the creative's own scripts.
     */
    public static String injectContentAtDocumentStart(String html, String content) {
        if (TextUtils.isEmpty(content)) return html;
        for (Pattern start : DOCUMENT_START) {
            Matcher m = start.matcher(html);
            if (m.find()) {
                return html.substring(0, m.end()) + content + html.substring(m.end());
            }
        }
        return content + html;
    }

    /** Writes the creative at mediaPath with script injected to a new file beside it; returns its path. */
    public static String inject(String mediaPath, String script) throws IOException {
        File source = new File(mediaPath);
        String html;
        try (InputStream in = new FileInputStream(source)) {
            html = AbmHtmlPage.readUtf8(in);
        }
        File injected = new File(source.getParentFile(), source.getName() + INJECTED_SUFFIX);
        try (OutputStream out = new FileOutputStream(injected)) {
            out.write(injectContentAtDocumentStart(html, script).getBytes(StandardCharsets.UTF_8));
        }
        return injected.getPath();
    }

    public static boolean injectedFileExists(String injectedPath) {
        return !TextUtils.isEmpty(injectedPath) && new File(injectedPath).exists();
    }

    public static boolean deleteInjectedFile(String injectedPath) {
        return injectedFileExists(injectedPath) && new File(injectedPath).delete();
    }
}
