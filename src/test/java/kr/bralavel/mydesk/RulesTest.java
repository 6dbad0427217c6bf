package kr.bralavel.mydesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest extends DeskTest {

    private static final String B = BuildConfig.BASE_URL;
    private static final String HOST = B.substring(B.indexOf("://") + 3);
    private static final String BARE = HOST.replaceFirst("^www\\.", "");

    @Test
    public void apiMapsDeskPathsAndRefusesTrickyAddresses() {
        assertEquals(B + "/mail", Api.url("/mydesk/mail"));
        assertEquals(Api.HOME, Api.url("/mydesk"));
        assertEquals(Api.HOME + "?x=1", Api.url("/mydesk?x=1"));
        assertEquals(Api.HOME, Api.url("//evil.invalid/x"));
        // /mydeskx is not under /mydesk, so the prefix must end at a path boundary before it is
        // mapped.
        assertEquals(B + "/mydeskx", Api.url("/mydeskx"));

        // parse rejects plain http, user info, an explicit port (even 443), an encoded dot segment
        // in mixed case, and a backslash before an @.
        assertNull(Api.parse("http://" + HOST + "/a"));
        assertNull(Api.parse("https://user@" + HOST + "/a"));
        assertNull(Api.parse("https://" + HOST + ":443/a"));
        assertNull(Api.parse(B + "/a/%2E%2e/b"));
        assertNull(Api.parse(B + "\\@evil.invalid/"));

        // The bare host counts as the desk but a subdomain does not, and toHome keeps both the
        // query and the fragment.
        assertEquals("/mail", Api.deskPath("https://" + BARE + "/mail"));
        assertNull(Api.deskPath("https://sub." + BARE + "/mail"));
        assertEquals(B + "/todos?a=1#x", Api.toHome("https://" + BARE + "/todos?a=1#x"));

        assertFalse(Api.isDeskUrl(B + "/board/1"));
        assertTrue(Api.isDeskUrl(B + "/boards"));
        assertTrue(Api.isSignedOutPage(B + "/login?next=/"));
        assertTrue(Api.isGoogleSignIn(B + "/auth/google/start"));
        assertFalse(Api.isInAppLogin("https://naver.com/"));
        assertEquals(Api.HOME, Api.absolute("https://evil.invalid/"));
        assertEquals(Api.HOME, Api.absolute("/mydesk/static/x.js"));
        // An outside link to a single mail item is cut back to the mail section.
        assertEquals(B + "/mail", Api.forOutsideLink(B + "/mail/42"));
    }

    @Test
    public void apiTellsASignedOutReplyFromOtherFailures() throws Exception {
        Api.Reply ok = Api.ask("/mydesk/calendar/today.json");
        assertEquals(200, ok.status);
        assertEquals("", Api.lastError);
        assertEquals(404, Api.ask("/mydesk/nothing.json").status);
        // Putting null removes the mail key, so the mail feed answers 404 instead of signing out.
        put("mail", null);
        assertEquals(404, Api.ask("/mydesk/mail/latest.json").status);
        // The app still sends session=test, so once the stub expects another cookie every call
        // reads as signed out: get throws SignedOut and postJson returns false.
        put("cookie", "session=other");
        Api.Reply out = Api.ask("/mydesk/calendar/today.json");
        assertTrue(out.signedOut);
        assertEquals("로그인 필요", out.error);
        try {
            Api.get("/mydesk/todos/today.json");
            throw new AssertionError("no SignedOut");
        } catch (Api.SignedOut expected) {
        }
        assertFalse(Api.postJson("/mydesk/account/push-token", new org.json.JSONObject()));
        // With the stub stopped, the failure is a lost connection and not a sign-out.
        desk.stop();
        Api.Reply down = Api.ask("/mydesk/calendar/today.json");
        assertFalse(down.signedOut);
        assertEquals("연결이 끊겼어요", down.error);
        // The stub is restarted so the @After stop still has a running stub to stop.
        startDesk();
    }

    @Test
    public void downloadNamesAreDecodedAndMadeSafe() {
        // filename* is preferred over filename. When its charset is not recognised, the plain
        // filename is used instead.
        assertEquals("보고서 1.pdf", Downloads.fileName("https://x.invalid/a", "attachment; filename*=UTF-8''%EB%B3%B4%EA%B3%A0%EC%84%9C%201.pdf; filename=\"r.pdf\"", null));
        assertEquals("r.pdf", Downloads.fileName("https://x.invalid/a", "attachment; filename*=bogus''%EB; filename=\"r.pdf\"", null));
        assertEquals("plain.txt", Downloads.fromDisposition("inline; filename=plain.txt"));
        // Path parts are dropped, characters such as : and ? become _, and a name that is only
        // dots becomes download.
        assertEquals("passwd", Downloads.safeName("../../etc/passwd"));
        assertEquals("a_b_.txt", Downloads.safeName("a:b?.txt"));
        assertEquals("download", Downloads.safeName(".."));
        // 126 x plus .pdf is 130 characters. It is cut to 120 with the extension kept: 116 x
        // followed by .pdf.
        String longName = Downloads.safeName("x".repeat(126) + ".pdf");
        assertEquals(120, longName.length());
        assertTrue(longName.endsWith("x.pdf"));
        assertNull(Downloads.percentDecode("%ZZ", "UTF-8"));
    }

    @Test
    public void widgetColoursMixAndKeepTextReadable() {
        // mix weights the second colour by t. For red, 255×0.38 + 24×0.62 ≈ 112 = 0x70. At t=0 the
        // result is still opaque, even when the first colour has zero alpha.
        assertEquals(0xFF707072, WidgetColors.mix(0xFFFFFFFF, 0xFF18181B, 0.62f));
        assertEquals(0xFF000000, WidgetColors.mix(0x00000000, 0xFFFFFFFF, 0f));
        // White against black gives the largest ratio, 21, and any colour against itself gives 1.
        assertEquals(21.0, WidgetColors.contrast(0xFFFFFFFF, 0xFF000000), 1e-9);
        assertEquals(1.0, WidgetColors.contrast(0xFF336699, 0xFF336699), 1e-9);
        assertTrue(WidgetColors.isDark(0xFF808080));
        assertFalse(WidgetColors.isDark(0xFFA0A0A0));
        // a light or dark chosen surface gets ink that reads on it
        for (String seed : new String[]{"%23ffffff", "%23000000", "%23ffeedd", "%23123456"}) {
            WidgetColors.save(app, android.net.Uri.parse(WidgetColors.LINK + "?mode=light&light=" + seed));
            WidgetColors.Palette p = WidgetColors.resolve(app);
            // Whatever light seed is chosen, the text colour resolved for it reaches at least 4.5
            // contrast against the background.
            assertTrue(seed, WidgetColors.contrast(p.text, p.bg) >= 4.5);
        }
        // A link with no mode and a three-digit colour leaves the palette unapplied.
        WidgetColors.save(app, android.net.Uri.parse(WidgetColors.LINK + "?light=%23fa0"));
        assertFalse(WidgetColors.resolve(app).apply);
    }
}
