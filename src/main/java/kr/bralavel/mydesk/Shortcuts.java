package kr.bralavel.mydesk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;

import java.util.Collections;

/**
 * Dynamic shortcuts: install the "mail" shortcut when asked to, and remove it
 * otherwise.
 */
final class Shortcuts {

    /**
     * Adding, removing and disabling must all use this one id, or a pinned or listed copy is left
     * behind.
     */
    private static final String MAIL = "desk_mail";

    private Shortcuts() {}

    /**
     * Add or remove the mail shortcut.
     *
     * @param hasMail whether to offer the mail entrance at all
     */
    static void mail(Context c, boolean hasMail) {
        ShortcutManager sm = c.getSystemService(ShortcutManager.class);
        if (sm == null) return;
        // Any RuntimeException from the shortcut service is swallowed, so toggling the shortcut
        // never fails the caller.
        try {
            if (hasMail) {
                // The link goes through ShortcutActivity, which forwards it to MainActivity as a
                // VIEW with this data.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Api.url("/mail")), c, ShortcutActivity.class);
                ShortcutInfo shortcut = new ShortcutInfo.Builder(c, MAIL)
                        .setShortLabel(c.getString(R.string.shortcut_mail))
                        .setIcon(Icon.createWithResource(c, R.drawable.ic_shortcut_mail))
                        .setIntent(intent)
                        .setRank(3)
                        .build();
                sm.addDynamicShortcuts(Collections.singletonList(shortcut));
            } else {
                // Removing takes it out of the dynamic list. Disabling also covers copies the user
                // has already pinned.
                sm.removeDynamicShortcuts(Collections.singletonList(MAIL));
                sm.disableShortcuts(Collections.singletonList(MAIL));
            }
        } catch (RuntimeException ignored) {}
    }
}
