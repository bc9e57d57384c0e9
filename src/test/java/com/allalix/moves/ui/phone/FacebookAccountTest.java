/*
 * Tests of Facebook sign-in and sign-up, with AsyncTasks run at once by the rule. Each test clicks
 * the Facebook button and checks that FacebookActivity was started for a result. It then plays the
 * SDK's part: login builds and installs a token, and the screen's Graph callback is called with a
 * me object, followed by idle. Sign-in matches an existing user by fbid, the start-screen path
 * creates a user through the terms and tutorial screens, and the anonymous path attaches the fbid
 * to the user the device registered.
 */
package com.allalix.moves.ui.phone;

import static com.allalix.moves.ui.phone.Screens.click;
import static com.allalix.moves.ui.phone.Screens.idle;
import static com.allalix.moves.ui.phone.Screens.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.allalix.moves.MovesServerRule;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.stubs.server.MovesServer;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;

/**
 * Facebook sign-in and sign-up: each screen runs up to the Facebook SDK's login call; the code the
 * login result and the Graph "me" answer lead to then runs against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookAccountTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule().runningAsyncTasksAtOnce();

    /** the token a Facebook login hands back */
    private static AccessToken login(String fbid) {
        // The token string and user id come from fbid. The token expires 3600000 ms (one hour)
        // after now. It is made current, so code that reads the SDK's current token finds it.
        AccessToken token = new AccessToken("token-" + fbid, FacebookSdk.getApplicationId(), fbid,
                Collections.<String>emptyList(), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600000L), new Date(), null);
        AccessToken.setCurrentAccessToken(token);
        return token;
    }

    private static void assertLoginCall(Activity activity) {
        // Fails with a NullPointerException if nothing was started for a result, and with an
        // assertion if something other than FacebookActivity was started.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
    }

    private static JSONObject me(String name) throws Exception {
        // The me answer carries only the name field, the one the callbacks are checked to store.
        return new JSONObject().put("name", name);
    }

    @Test
    public void signInOfAKnownFacebookUser() throws Exception {
        MovesServer.User user = rule.get().addUser();
        // A server user already holds fbid 1001, so the login is matched to that user and no new
        // one is created.
        user.fbid = "1001";
        SignInSelectorActivity selector = Robolectric.buildActivity(SignInSelectorActivity.class,
                SignInSelectorActivity.createIntent("ACTION_FB_CREATE_NORMAL", "accountSignIn")).setup().get();

        click(selector, R.id.m_fb_login_button);
        assertLoginCall(selector);
        // The callback is called directly with the me object and a null second argument, as the
        // Graph request would call it. idle then runs the work it posts.
        new FacebookFetchNameCallback(selector, login("1001")).onCompleted(me("Fay Example"), null);
        idle();

        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        assertEquals(String.valueOf(user.id), ProfileStore.getInstance().getUserId());
        assertEquals("1001", ProfileStore.getInstance().getFacebookId());
        assertEquals("Fay Example", ProfileStore.getInstance().getFacebookUsername());
    }

    @Test
    public void newFacebookUserFromTheStartScreenGetsAnAccountAfterTheTerms() throws Exception {
        // No server user has fbid 2002, so this login leads to the terms screen.
        SignInSelectorActivity selector = Robolectric.buildActivity(SignInSelectorActivity.class,
                SignInSelectorActivity.createIntent("ACTION_FB_CREATE_WITH_MINI_TUTORIAL", "newUser")).setup().get();
        click(selector, R.id.m_fb_login_button);
        assertLoginCall(selector);
        new FacebookFetchNameCallback(selector, login("2002")).onCompleted(me("Finn New"), null);
        idle();

        Intent agreeIntent = shadowOf(selector).getNextStartedActivityForResult().intent;
        SignInFbAccountActivity agree = Robolectric.buildActivity(SignInFbAccountActivity.class, agreeIntent).setup().get();
        click(agree, R.id.m_signin_fb_agree);
        Intent tutorial = shadowOf(agree).getNextStartedActivityForResult().intent;
        assertEquals(MiniTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        MovesServer.User user = rule.get().userByFbid("2002");
        // Agreeing already creates the server user with fbid 2002 and stores its id locally,
        // before the tutorial returns.
        assertEquals(String.valueOf(user.id), ProfileStore.getInstance().getUserId());

        shadowOf(agree).receiveResult(tutorial, Activity.RESULT_OK, null);
        // The terms version is stored only once the tutorial reports OK. The agree screen then
        // finishes OK, and passing that on makes the selector finish OK.
        assertEquals(201404, ProfileStore.getInstance().getTermsAcceptedVersion());
        assertEquals(Activity.RESULT_OK, shadowOf(agree).getResultCode());
        shadowOf(selector).receiveResult(agreeIntent, Activity.RESULT_OK, null);
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
    }

    @Test
    public void facebookAccountForTheDevicesAnonymousUser() throws Exception {
        register();
        // register made an anonymous server user; its record is fetched by the id that
        // ProfileStore now holds.
        MovesServer.User user = rule.get().users.get(Long.parseLong(ProfileStore.getInstance().getUserId()));
        CreateAccountSelectorActivity selector =
                Robolectric.buildActivity(CreateAccountSelectorActivity.class).setup().get();
        click(selector, R.id.m_fb_login_button);
        Intent intent = shadowOf(selector).getNextStartedActivityForResult().intent;
        CreateFbAccountActivity activity = Robolectric.buildActivity(CreateFbAccountActivity.class, intent).setup().get();

        click(activity, R.id.m_create_fb_ok);
        assertLoginCall(activity);
        // FacebookProfileCallback, not FacebookFetchNameCallback, handles this flow. It must write
        // fbid 3003 onto the existing anonymous user rather than create another.
        new FacebookProfileCallback(activity, login("3003")).onCompleted(me("Ada Anon"), null);
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("3003", user.fbid);
        assertEquals("3003", ProfileStore.getInstance().getFacebookId());
        assertEquals("Ada Anon", ProfileStore.getInstance().getFacebookUsername());
    }
}
