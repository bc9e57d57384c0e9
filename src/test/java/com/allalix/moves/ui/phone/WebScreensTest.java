/*
 * Drives the web screens under Robolectric. Each test builds an activity from its real intent and
 * finds the WebView by id. It plays the page lifecycle by calling the installed WebViewClient
 * directly, then reads what the shadow web view recorded: loads, reloads and back steps. Screens
 * that get started are read back through nextStarted, which turns the next recorded intent into a
 * short class name or a data string, so one assertion covers both explicit screens and URLs handed
 * out. MovesServerRule supplies the base URL for page addresses and, in the help test, a
 * registered user whose profile feeds the page's scripts.
 */
package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.allalix.moves.MovesServerRule;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.util.ResourceStrings;
import com.allalix.moves.util.TextHelpers;
import com.allalix.moves.util.TextLinkMovement;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The web screens: simple web view, help, acknowledgments, terms, privacy, survey, and deep links. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * Each test gets its own rule instance; rule.get().baseUrl() is the root that every page URL
     * in this class is built on.
     */
    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Terms, privacy, acknowledgments, survey and help activities are passed here too, so by Java
     * typing they are SimpleWebViewActivity subclasses, and one id lookup finds the web view in
     * each of them.
     */
    private static WebView webView(SimpleWebViewActivity activity) {
        return (WebView) activity.findViewById(R.id.m_webview);
    }

    /**
     * Explicit intents answer with the component's short class name, relative to the app package,
     * e.g. ".ui.phone.TermsOfUseActivity". Implicit ones, such as a link handed to the browser,
     * answer with their data URI.
     */
    private static String nextStarted(SimpleWebViewActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getDataString();
    }

    @Test
    public void simpleWebViewShowsProgressErrorRetryAndWalksBackThroughHistory() {
        String page = rule.get().baseUrl() + "guide";
        // The fourth createIntent argument is false here, so links stay inside the web view; the
        // browser case further down passes true.
        SimpleWebViewActivity activity = Robolectric.buildActivity(SimpleWebViewActivity.class,
                SimpleWebViewActivity.createIntent(context, "Guide", page, false, R.style.Theme_Moves)).setup().get();
        WebView webView = webView(activity);
        assertEquals("Guide", activity.getTitle());
        // setup() has already run the lifecycle through onResume, and the page URL is loaded by
        // then.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        // progress while the first page loads, then the page
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View progress = activity.findViewById(R.id.m_progress);
        // The web view is hidden only while a page loads, with the progress view in its place;
        // onPageFinished swaps the two back.
        client.onPageStarted(webView, page, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        client.onPageFinished(webView, page);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // an error shows the error view; retry hides it and reloads
        View error = activity.findViewById(R.id.m_error);
        // A connection error brings up the error view. Retry hides it with GONE and calls reload()
        // exactly once, leaving the URL to the web view.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", page);
        assertEquals(View.VISIBLE, error.getVisibility());
        activity.findViewById(R.id.m_retry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // links load inside; back walks the history
        assertFalse(client.shouldOverrideUrlLoading(webView, rule.get().baseUrl() + "guide/2"));
        // Two history entries let the back key be consumed (true) and turned into a single goBack
        // call.
        shadowOf(webView).pushEntryToHistory(page);
        shadowOf(webView).pushEntryToHistory(rule.get().baseUrl() + "guide/2");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // With canGoBack false, a second back key adds no goBack, so the count stays at 1.
        shadowOf(webView).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // open in browser: links go to the browser
        SimpleWebViewActivity browser = Robolectric.buildActivity(SimpleWebViewActivity.class,
                SimpleWebViewActivity.createIntent(context, "Guide", page, true, R.style.Theme_Moves)).setup().get();
        // With the open-in-browser flag true, shouldOverrideUrlLoading claims the link and starts
        // a view intent carrying it, so nextStarted yields the URL itself.
        String link = rule.get().baseUrl() + "elsewhere";
        assertTrue(shadowOf(webView(browser)).getWebViewClient().shouldOverrideUrlLoading(webView(browser), link));
        assertEquals(link, nextStarted(browser));
    }

    @Test
    public void deepLinksFromWebViewsAndTextOpenTheirScreens() throws Exception {
        // A terms version is committed to the profile before the screen is built, so it is in
        // place when the learn-more link below opens its dialog.
        ProfileStore.getInstance().setProfile(new JSONObject("{\"preferences\":{\"features\":{\"termsVersion\":201404}}}"))
                .commitChanges();
        SimpleWebViewActivity activity = Robolectric.buildActivity(SimpleWebViewActivity.class,
                SimpleWebViewActivity.createIntent(context, "Guide", rule.get().baseUrl() + "guide", false,
                        R.style.Theme_Moves)).setup().get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, "moves://app/terms"));
        assertEquals(".ui.phone.TermsOfUseActivity", nextStarted(activity));
        assertTrue(client.shouldOverrideUrlLoading(webView, "moves://app/privacy"));
        assertEquals(".ui.phone.PrivacyPolicyActivity", nextStarted(activity));
        assertTrue(client.shouldOverrideUrlLoading(webView, "moves://app/account"));
        assertEquals(".ui.phone.AccountStatusActivity", nextStarted(activity));
        assertTrue(client.shouldOverrideUrlLoading(webView, "moves://app/learn-more"));
        // The dialog fragment is added by a fragment transaction that runs on the main looper, so
        // it can only be found after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialogTermsLearnMore"));

        // from text: terms, privacy and account open their screens
        TextView text = new TextView(activity);
        text.setMovementMethod(TextLinkMovement.getInstance());
        text.setLayoutParams(new android.view.ViewGroup.LayoutParams(400, 100));
        String[] screens = {".ui.phone.TermsOfUseActivity", ".ui.phone.PrivacyPolicyActivity", ".ui.phone.AccountStatusActivity"};
        String[] hosts = {"terms", "privacy", "account"};
        for (int i = 0; i < hosts.length; i++) {
            String host = hosts[i];
            SpannableString link = new SpannableString(host);
            // The span covers the whole word, so the touch at (1, 1) near the top-left corner
            // lands on it.
            link.setSpan(new URLSpan("moves://app/" + host), 0, host.length(), 0);
            text.setText(link);
            // Measuring and laying out at 400 by 100 gives the text a layout that the touch can be
            // mapped onto.
            text.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            text.layout(0, 0, 400, 100);
            // Only an ACTION_UP is sent; no ACTION_DOWN precedes it, and that alone opens the link
            // here.
            text.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            assertEquals(screens[i], nextStarted(activity));
        }

        // a plain link that no app can view: nothing opens, and the screen stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, Robolectric's startActivity throws for an intent that no
        // activity resolves instead of recording it. The null below therefore shows that nothing
        // was started, and the test went on without an exception.
        SpannableString plain = new SpannableString("plain");
        plain.setSpan(new URLSpan("nosuchscheme:plain"), 0, plain.length(), 0);
        text.setText(plain);
        // Laid out again for the new text; the earlier 400 by 100 measure still applies.
        text.layout(0, 0, 400, 100);
        text.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rawPagesAndSurveyLoadTheirContent() {
        // Terms and privacy load their raw HTML resources unchanged through loadDataWithBaseURL.
        // The acknowledgments page goes through loadData and is only checked for a phrase.
        TermsOfUseActivity terms = Robolectric.buildActivity(TermsOfUseActivity.class).setup().get();
        assertEquals(ResourceStrings.readRawResource(context, R.raw.terms_html),
                shadowOf(webView(terms)).getLastLoadDataWithBaseURL().data);
        PrivacyPolicyActivity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        assertEquals(ResourceStrings.readRawResource(context, R.raw.privacy_html),
                shadowOf(webView(privacy)).getLastLoadDataWithBaseURL().data);
        AcknowledgmentsActivity acknowledgments = Robolectric.buildActivity(AcknowledgmentsActivity.class).setup().get();
        assertTrue(shadowOf(webView(acknowledgments)).getLastLoadData().data.contains("open source software"));

        // The survey screen loads the URL as given, query included, with JavaScript on and file
        // access off.
        String survey = rule.get().baseUrl() + "survey?id=7";
        SurveyActivity surveyActivity = Robolectric.buildActivity(SurveyActivity.class,
                SurveyActivity.surveyIntent(survey)).setup().get();
        WebView surveyView = webView(surveyActivity);
        assertEquals(survey, shadowOf(surveyView).getLastLoadedUrl());
        assertTrue(surveyView.getSettings().getJavaScriptEnabled());
        assertFalse(surveyView.getSettings().getAllowFileAccess());
    }

    @Test
    public void helpPassesEmailAndTechnicalInfoToThePage() throws Exception {
        // The help page is filled from the registered user's profile, so the user and the email
        // are in place before the screen starts.
        rule.register();
        ProfileStore.getInstance().setEmail("ann@mail.example", true).commitChanges();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView webView = webView(help);
        assertEquals(help.getString(R.string.m_url_help), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // The help client exposes two javascript: URLs. startUrl fills in the email, whose
        // punctuation is written as escape sequences inside the quoted argument; endUrl fills in
        // the technical info.
        HelpWebViewClient client = (HelpWebViewClient) shadowOf(webView).getWebViewClient();
        assertEquals("javascript:M.fillEmailInfo('ann\\x40mail\\x2Eexample');", client.startUrl);
        String tech = client.endUrl;
        String userId = ProfileStore.getInstance().getUserId();
        // The technical string is checked piece by piece: the user id, the SHA-1 hex of the auth
        // key rather than the key itself, and the escaped OS release. The message argument prints
        // the whole string if any part is missing.
        assertTrue(tech, tech.startsWith("javascript:M.fillTechInfo('") && tech.contains(userId)
                && tech.contains(TextHelpers.sha1Hex(ProfileStore.getInstance().getAuthKey()))
                && tech.contains(TextHelpers.escapeString(Build.VERSION.RELEASE, false)));

        // a support page gets them once loaded
        client.onPageFinished(webView, help.getString(R.string.m_url_support) + "/contact");
        // Finishing a page under the support URL makes the client load endUrl, so endUrl is the
        // last URL the shadow records.
        assertEquals(tech, shadowOf(webView).getLastLoadedUrl());

        // the menu opens the acknowledgments
        help.onOptionsItemSelected(new RoboMenuItem(R.id.m_menu_item_acknowledgements));
        // The acknowledgments menu item starts its screen by explicit intent, so nextStarted
        // returns its short class name.
        assertEquals(".ui.phone.AcknowledgmentsActivity", nextStarted(help));
    }
}
