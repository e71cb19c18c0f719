/*
 * Connects the app to Facebook: login through the Facebook SDK followed by server preregistration
 * or sign-in, invite secrets from inbound links or deferred App Link data, the friend invite
 * dialog, and app event logging. onCreate must run first, since it creates the callback manager
 * and, when Facebook is enabled, initializes the SDK and registers the login callback. Results
 * from onActivityResult must be forwarded so the login and invite callbacks fire. onStart checks
 * for invites and then registers on the event bus, and onStop unregisters, so the @Subscribe
 * handlers only receive events between the two. Invite secrets that arrive before authentication
 * wait in shared preferences until a later check finds the user authenticated.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import bolts.AppLinks;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.RegistrationFragment;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppServerErrorCode;
import com.talvario.drivewell.model.types.AuthPinRequest;
import com.talvario.drivewell.model.types.AuthPinResponse;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.FriendFacebookText;
import com.talvario.drivewell.model.types.NetworkCallback;
import com.talvario.drivewell.model.types.PreregisterRequest;
import com.talvario.drivewell.model.types.PreregisterResponse;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.RegisterResponse;
import com.talvario.drivewell.service.CLog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.squareup.otto.Subscribe;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialFeatures {
    public static final String TAG = "SocialFeatures";
    protected static final String ARG_PROFILE = "profile";
    /**
     * This value is used both as the shared preferences file name and as the key inside it, so at
     * most one pending invite secret is stored.
     */
    protected final String SAVED_INVITE = "SAVED_INVITE";

    /**
     * The same DwApp object serves as the Android Context, the source of the inbound intent, the
     * model accessor and the fragment navigator.
     */
    protected DwApp context;
    /**
     * This is null until onCreate runs. onActivityResult, setUpCustomLoginWithFacebook and
     * showInviteDialog all depend on onCreate having run first.
     */
    protected CallbackManager mCallbackManager;
    /**
     * While this is empty, showInviteDialog shows the unavailable toast instead of the dialog.
     * onFriendFacebookText fills it and the image URL.
     */
    protected String app_url = "";
    protected String app_image_url = "";

    public SocialFeatures(DwApp context) {
        this.context = context;
    }

    public void onCreate() {
        // The manager is created even when Facebook is disabled, so onActivityResult can forward
        // results without a null check.
        mCallbackManager = CallbackManager.Factory.create();
        if (context.isFacebookEnabled()) {
            FacebookSdk.sdkInitialize(context);
            setUpCustomLoginWithFacebook();
        }
    }

    public void checkAppInvite() {
        // This yields null when the intent does not carry App Link data, and the plain intent data
        // is then used as a fallback.
        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(context, context.getIntent());
        // a link opened in the app (an invite link from a mail) is no App Link: it is the target
        targetUrl = targetUrl != null ? targetUrl : context.getIntent().getData();
        // A saved invite takes priority. When the user is authenticated and one exists, any
        // inbound link on the current intent is not examined in this call.
        if (context.isAuthenticated() && loadSavedInvite()!=null) {
            // an invite saved before the user logged in is accepted now
            CLog.v(TAG, "found saved invite");
            acceptInvite(loadSavedInvite());
            // Writing null removes the key, so the saved secret is accepted only once.
            setSavedInvite(null);
        } else if (targetUrl != null) {
            // invite secret from the inbound link: accept it, or save it until the user is logged in
            String secret = targetUrl.getQueryParameter(context.getString(R.string.invite_secret));
            if (secret != null) {
                CLog.v(TAG, "Found invite secret");
                if (context.isAuthenticated()) {
                    acceptInvite(secret);
                } else {
                    // This replaces any secret saved earlier, so only the most recent invite
                    // survives until login.
                    setSavedInvite(secret);
                }
            }
        } else {
            // The deferred lookup runs only when there is no inbound URL and no saved invite was
            // accepted. It is asynchronous, so authentication is checked again when the handler
            // runs.
            AppLinkData.fetchDeferredAppLinkData(context, new AppLinkData.CompletionHandler() {
                @Override
                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    if (appLinkData==null || appLinkData.getRefererData()==null) {
                        CLog.w(TAG, "fetchDeferredAppLinkData: appLinkData=" + appLinkData);
                    } else {
                        // Referer data values are untyped and are converted with toString.
                        Object secretObj = appLinkData.getRefererData().get(context.getString(R.string.invite_secret));
                        if (secretObj==null) {
                            CLog.w(TAG, "fetchDeferredAppLinkData: secret is null, appLinkData=" + appLinkData);
                            return;
                        }
                        String secret = secretObj.toString();
                        if (secret != null) {
                            CLog.v(TAG, "onDeferred Found invite secret");
                            if (context.isAuthenticated()) {
                                acceptInvite(secret);
                            } else {
                                setSavedInvite(secret);
                            }
                        }
                    }
                }
            });
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void loginWithFacebook() {
        // The result comes back through onActivityResult into mCallbackManager, which calls the
        // callback registered in setUpCustomLoginWithFacebook.
        LoginManager.getInstance().logInWithReadPermissions(context, Arrays.asList("public_profile", "user_friends", "email"));
    }

    // registers the handler for Facebook login results
    public void setUpCustomLoginWithFacebook() {
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                CLog.v(TAG, "Logged in with token: " + loginResult.getAccessToken());
                // If email was declined, the Graph call is skipped and preregistration proceeds
                // without an email.
                if (AccessToken.getCurrentAccessToken().getDeclinedPermissions().contains("email")) {
                    CLog.w(TAG, "user denied email permission");
                    preregister(loginResult, null);
                } else {
                    /* make the API call */
                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    CLog.i(TAG, response.toString());
                                    if (object==null) {
                                        CLog.e(TAG, "onCompleted received null object");
                                        // A null Graph result stops the flow: the user sees an
                                        // error toast, returns to the welcome screen, and no
                                        // preregistration is sent.
                                        Toast.makeText(context, R.string.appserver_error_code_6, Toast.LENGTH_LONG).show();
                                        context.showFragment("WelcomeFragment");
                                    } else {
                                        String email = null;
                                        // A missing or unreadable email field still leads to
                                        // preregistration, just with a null email.
                                        if (object.has("email")) {
                                            try {
                                                email = object.getString("email");
                                            } catch (JSONException ex) {
                                                CLog.e(TAG, "error extracting email", ex);
                                            }
                                        }
                                        preregister(loginResult, email);
                                    }
                                }
                            });
                    // Asking only for the email field keeps the /me response to that single value.
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "email");
                    request.setParameters(parameters);
                    request.executeAsync();
                }
            }

            @Override
            public void onCancel() {
                CLog.v(TAG, "Facebook login cancelled");
            }

            @Override
            public void onError(FacebookException exception) {
                CLog.e(TAG, "Facebook login failed: " + exception.toString());
            }
        });
    }

    /**
     * Sends the Facebook token to the server. The response either opens registration with a
     * prefilled profile, signs in an already registered account with the same token, or only logs
     * an error.
     */
    private void preregister(final LoginResult loginResult, final String email) {
        PreregisterRequest prereq = new PreregisterRequest();
        prereq.facebookToken = loginResult.getAccessToken().getToken();
        context.getModel().getAccountManager().preregister(prereq, new NetworkCallback<PreregisterResponse>() {
            @Override
            public void post(PreregisterResponse resp) {
                if (resp.isSuccess) {
                    // A success without a profile still opens registration with an empty one. The
                    // token is always set, and the email only replaces the server value when
                    // Facebook supplied one.
                    Profile profile = resp.profile!=null? resp.profile : new Profile();
                    profile.facebookToken = AccessToken.getCurrentAccessToken().getToken();
                    if (email != null) {
                        profile.email = email;
                    }

                    Bundle args = new Bundle();
                    args.putParcelable(ARG_PROFILE, profile);
                    // RegistrationFragment receives the profile under ARG_PROFILE.
                    context.showFragment(RegistrationFragment.TAG, args);
                } else if (resp.errorResult != null && resp.errorResult.errorCode == AppServerErrorCode.ALREADY_REGISTERED) {
                    // authenticate with facebook
                    AuthPinRequest authPinRequest = new AuthPinRequest().withFacebookToken(loginResult.getAccessToken().getToken());
                    // Only failure is handled here. Success has no further action in this
                    // callback.
                    context.getModel().getAccountManager().authenticatePin(authPinRequest, new NetworkCallback<AuthPinResponse>() {
                        @Override
                        public void post(AuthPinResponse authPinResponse) {
                            if (!authPinResponse.isSuccess) {
                                CLog.e(TAG, "Failed to authenticatePin with Facebook token");
                            }
                        }
                    });
                } else {
                    CLog.e(TAG, "Bad response from server " + resp);
                }
            }
        });
    }


    /**
     * Returns true when there is no Facebook token at all, or when the token lists user_friends as
     * declined. It returns false only for a logged-in user who granted it.
     */
    public boolean isFriendsPermissionDenied() {
        if (isFacebookLoggedIn()) {
            if (AccessToken.getCurrentAccessToken().getDeclinedPermissions().contains("user_friends")) {
                return true;
            }
        } else {
            // not logged in - also can't invite friend
            return true;
        }
        return false;
    }

    public boolean isFacebookLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    public void activateApp() {
        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(context.getApplication());
    }

    public void showInviteDialog() {
        // Both conditions must hold: the SDK must report that the dialog can be shown, and an
        // invite link must already have arrived through onFriendFacebookText.
        if (AppInviteDialog.canShow() && app_url.length() > 0) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(app_url)
                    .setPreviewImageUrl(app_image_url)
                    .build();

            AppInviteDialog appInviteDialog = new AppInviteDialog(context);
            // The dialog result comes back through onActivityResult, and only a successful invite
            // is recorded in analytics.
            appInviteDialog.registerCallback(mCallbackManager,
                    new FacebookCallback<AppInviteDialog.Result>() {
                        @Override
                        public void onSuccess(AppInviteDialog.Result result) {
                            context.logResultAnalytics(R.string.analytics_invite, R.string.analytics_action_invite_facebook_contact);
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(FacebookException e) {
                        }
                    });
            appInviteDialog.show(content);
        } else {
            // After showing the toast, the invite text is requested again so a later
            // FriendFacebookText event can fill app_url for the next attempt.
            Toast.makeText(context, context.getString(R.string.facebook_unavailable), Toast.LENGTH_LONG).show();
            /* try another fetch to get this info next time */
            context.getModel().getFriendManager().pullFriendFacebookText(null);
        }
    }

    @Subscribe
    public void onFriendFacebookText(FriendFacebookText fft) {
        // Null fields keep their previous values, so a partial event does not clear a link already
        // received.
        if (fft.link != null)
            app_url = fft.link;
        if (fft.picture != null)
            app_image_url = fft.picture;
    }

    @Subscribe
    public void onAuthentication(AuthStateChange asc) {
        // On authentication, the invite text is pulled only when the feature is enabled, and then
        // a missing account email is filled from Facebook.
        if (asc == AuthStateChange.AUTHENTICATED) {
            if (context.isFacebookInviteFriendsEnabled()) {
                context.getModel().getFriendManager().pullFriendFacebookText(null);
            }
            updateEmail();
        } else if (asc == AuthStateChange.DEREGISTERED) {
            // On deregistration, the Facebook session is ended and the login callback is
            // registered again so a later login is handled.
            if (isFacebookLoggedIn()) {
                facebookLogout();
            }
            setUpCustomLoginWithFacebook();
        }
    }

    private void updateEmail() {
        // The Graph request is made only when the account has no email, a Facebook token exists,
        // its declined permissions are readable, and email is not among them.
        if (context.getModel().getAccountManager().getUserEmail() == null
                && AccessToken.getCurrentAccessToken() != null
                && AccessToken.getCurrentAccessToken().getDeclinedPermissions()!=null
                && !AccessToken.getCurrentAccessToken().getDeclinedPermissions().contains("email")) {
            /* make the API call */
            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            CLog.d(TAG, "updateEmail");
                            if (object != null && object.has("email")) {
                                try {
                                    final String email = object.getString("email");
                                    // The stored profile is loaded so the push carries all of its
                                    // existing fields with only the email changed.
                                    context.getModel().getAccountManager().loadProfile(new Callback<Profile>() {
                                        @Override
                                        public void post(Profile profile) {
                                            // Nothing stored yet (the profile pull after login
                                            // has not ended): no fields to keep, so nothing is
                                            // pushed.
                                            if (profile == null) {
                                                return;
                                            }
                                            profile.email = email;
                                            context.getModel().getAccountManager().pushProfile(profile, null);
                                        }
                                    });
                                } catch (JSONException ex) {
                                    CLog.e(TAG, "error extracting email", ex);
                                }
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "email");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    public void facebookLogout() {
        LoginManager.getInstance().logOut();
    }


    @Subscribe
    public void onRegisterResponse(RegisterResponse resp) {
        CLog.v(TAG, "onRegisterResponse " + resp);
        if (resp.isSuccess) {
            // The standard SDK event name for a completed registration is logged only for
            // successful responses.
            AppEventsLogger.newLogger(context).logEvent("FBSDKAppEventNameCompletedRegistration");
        }
    }

    public void onStop() {
        // After this call, bus events stop reaching the @Subscribe handlers until onStart
        // registers again.
        BusProvider.getInstance().unregister(this);
    }

    public void onStart() {
        // check for app invites and social integration
        checkAppInvite();
        BusProvider.getInstance().register(this);
    }

    public CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    public void setSavedInvite(String appInviteUrl) {
        // Passing null removes the key, and apply writes in the background.
        context.getSharedPreferences(SAVED_INVITE, Context.MODE_PRIVATE).edit().putString(SAVED_INVITE, appInviteUrl).apply();
    }
    public String loadSavedInvite() {
        return context.getSharedPreferences(SAVED_INVITE, Context.MODE_PRIVATE).getString(SAVED_INVITE, null);
    }

    /**
     * The argument is the invite secret taken from a link, from deferred data or from preferences,
     * and it is passed unchanged to the friend manager.
     */
    public void acceptInvite(String link) {
        context.logResultAnalytics(R.string.analytics_invite, R.string.analytics_action_accepted_facebook_invite);
        context.getModel().getFriendManager().pushAcceptFriendInvite(link, null);
    }
}
