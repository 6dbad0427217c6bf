package kr.bralavel.mydesk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * Widget colours chosen through a deep link: a mode (light, dark or follow the
 * system) and optional light and dark surface colours. When a surface is
 * chosen, the readable text colours are derived from it.
 */
final class WidgetColors {

    private WidgetColors() {}

    static final String LINK = "mydesk-app://widget-colors";

    private static final String KEY_MODE = "widget_mode";
    private static final String KEY_LIGHT = "widget_light";
    private static final String KEY_DARK = "widget_dark";

    /** What one render needs. */
    static final class Palette {
        int bg, text, sub, line, chip, accent, onAccent, sun, sat;
        int todo, late, routine;
        /**
         * Whether any paint should run at all. Skipped when following the
         * system with no chosen surface, which keeps the authored look.
         */
        boolean apply;
    }

    // ── storage ──────────────────────────────────────

    /** Store the colours from a widget-colors link and redraw both widgets. */
    static void save(Context c, Uri link) {
        String mode = link.getQueryParameter("mode");
        // Anything other than light or dark, including a missing value, is stored as follow.
        if (!"light".equals(mode) && !"dark".equals(mode)) mode = "follow";
        CheckJob.prefs(c).edit()
                .putString(KEY_MODE, mode)
                .putString(KEY_LIGHT, hex(link.getQueryParameter("light")))
                .putString(KEY_DARK, hex(link.getQueryParameter("dark")))
                .apply();
        // Both widgets read these prefs. Each refreshAll returns early when that widget has no
        // instances.
        TodayWidget.refreshAll(c);
        CalendarWidget.refreshAll(c);
    }

    private static String hex(String raw) {
        // Only #rrggbb is kept, lowercased. Example: "#FFAA00" → "#ffaa00", while "#fa0" → "",
        // which means no chosen surface.
        return raw != null && raw.matches("#[0-9a-fA-F]{6}") ? raw.toLowerCase() : "";
    }

    static Palette resolve(Context c) {
        SharedPreferences p = CheckJob.prefs(c);
        String mode = p.getString(KEY_MODE, "follow");
        boolean systemDark = (c.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // The dark mode forces dark and the light mode forces light. follow uses the system night
        // bit.
        boolean dark = "dark".equals(mode) || (!"light".equals(mode) && systemDark);
        String seed = dark ? p.getString(KEY_DARK, "") : p.getString(KEY_LIGHT, "");

        Palette t = new Palette();
        // apply is decided before a seed can flip dark, so follow with no seed keeps the authored
        // look.
        t.apply = !"follow".equals(mode) || !seed.isEmpty();
        // A chosen surface decides light or dark by its own brightness.
        if (!seed.isEmpty()) dark = isDark(Color.parseColor(seed));

        Context themed = themed(c, dark);
        t.bg = themed.getColor(R.color.w_bg);
        t.text = themed.getColor(R.color.w_text);
        t.sub = themed.getColor(R.color.w_sub);
        t.line = themed.getColor(R.color.w_line);
        t.chip = themed.getColor(R.color.w_chip);
        t.accent = themed.getColor(R.color.w_accent);
        t.onAccent = themed.getColor(R.color.w_on_accent);
        t.sun = themed.getColor(R.color.w_sun);
        t.sat = themed.getColor(R.color.w_sat);
        t.todo = themed.getColor(R.color.w_todo);
        t.late = themed.getColor(R.color.w_late);
        t.routine = themed.getColor(R.color.w_routine);

        if (!seed.isEmpty()) {
            // Rebuild the readable colours around the chosen surface.
            int surface = Color.parseColor(seed);
            int ink = dark ? 0xFFF4F4F5 : 0xFF18181B;
            t.bg = surface;
            t.text = ink;
            // Example: surface #ffffff with light ink #18181b at 0.62 gives sub #707072.
            t.sub = mix(surface, ink, dark ? 0.60f : 0.62f);
            t.line = mix(surface, ink, 0.12f);
            t.chip = mix(surface, ink, 0.08f);
        }
        return t;
    }

    /** The XML set is the light one; dark swaps in values-night through a config context. */
    private static Context themed(Context c, boolean dark) {
        Configuration cfg = new Configuration(c.getResources().getConfiguration());
        // Only the night bits are replaced. The other uiMode bits are kept.
        cfg.uiMode = (cfg.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (dark ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        return c.createConfigurationContext(cfg);
    }

    /** Weighted brightness below 140 counts as a dark surface. */
    static boolean isDark(int argb) {
        // Example: #808080 weighs 128, which is below 140, so it counts as dark.
        double lum = Color.red(argb) * 0.299 + Color.green(argb) * 0.587 + Color.blue(argb) * 0.114;
        return lum < 140.0;
    }

    // ── colour arithmetic ────────────────────────────

    /** WCAG relative luminance, the channel maths the contrast ratio is defined over. */
    static double luminance(int argb) {
        double[] ch = {Color.red(argb)/255.0, Color.green(argb)/255.0, Color.blue(argb)/255.0};
        for (int i = 0; i < 3; i++)
            ch[i] = ch[i] <= 0.03928 ? ch[i] / 12.92 : Math.pow((ch[i] + 0.055) / 1.055, 2.4);
        return 0.2126 * ch[0] + 0.7152 * ch[1] + 0.0722 * ch[2];
    }

    /** WCAG contrast ratio, 1..21. 4.5 is the floor for body text. */
    static double contrast(int a, int b) {
        double la = luminance(a), lb = luminance(b);
        double hi = Math.max(la, lb), lo = Math.min(la, lb);
        // Example: white against black gives (1.0 + 0.05) / (0 + 0.05) = 21, the top of the range.
        return (hi + 0.05) / (lo + 0.05);
    }

    /**
     * t = 0 gives a and t = 1 gives b, with each channel rounded. Alpha is dropped and the result
     * is always opaque.
     */
    static int mix(int a, int b, float t) {
        return Color.rgb(
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    /** setBackgroundTintList is used from Android 12; older SDKs get the plain colour. */
    static void tint(RemoteViews v, int id, int color) {
        if (Build.VERSION.SDK_INT >= 31) v.setColorStateList(id, "setBackgroundTintList", ColorStateList.valueOf(color));
        else v.setInt(id, "setBackgroundColor", color);
    }

    /** Like tint, but below Android 12 the authored colour is kept. */
    static void tintLine(RemoteViews v, int id, int color) {
        if (Build.VERSION.SDK_INT >= 31) v.setColorStateList(id, "setBackgroundTintList", ColorStateList.valueOf(color));
    }
}
