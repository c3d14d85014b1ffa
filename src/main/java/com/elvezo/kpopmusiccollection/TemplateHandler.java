package com.elvezo.kpopmusiccollection;

import android.content.Context;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Turns a fetched HTML page (an error page in place of audio) into the status text shown for the track. */
public class TemplateHandler {
    /**
     * Case-insensitive. A doctype, or an html, body or title tag anywhere in the text, marks a
     * page.
     */
    private static final Pattern HTML = Pattern.compile("(?i)<!doctype\\s+html|<(html|body|title)[\\s>]");
    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
    /**
     * Stops at </body> or at the end of the text, so an unclosed body is still used.
     */
    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*?)(</body>|$)");
    private final Context context;

    public TemplateHandler(Context context) {
        this.context = context;
    }

    /** The page's title, else its visible body text, in R.string.template_status; null when page is no HTML page or has no text. */
    public String getTemplateText(String page) {
        if (page == null || !HTML.matcher(page).find()) {
            return null;
        }
        Matcher title = TITLE.matcher(page);
        // The lazy match takes the first title.
        String text = title.find() ? BaseLoadTask.textOf(title.group(1)) : "";
        if (text.isEmpty()) {
            Matcher body = BODY.matcher(page);
            // Without a body, the head is removed so that its text is not shown.
            String html = body.find() ? body.group(1) : page.replaceAll("(?is)<head[^>]*>.*?</head>", "");
            // \1 closes the same tag that opened, so script and style blocks are removed whole.
            text = BaseLoadTask.textOf(html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", ""));
        }
        return text.isEmpty() ? null : context.getString(R.string.template_status, text);
    }
}
