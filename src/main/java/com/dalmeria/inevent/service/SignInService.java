/*
 * Runs the steps that come before a session: password sign-in, a password-recovery request, and
 * sending and checking a second-factor code. Each request event posted on the bus reaches its
 * handler on a background thread. The handler builds a form-encoded POST from the typed fields and
 * hands it to sendSignedOut with a factory for the reply event and an error event. None of these
 * calls sends a tokenID, unlike the other services here, and a subscriber to SignInErrorEvent sees
 * failures from sign-in and from both second-factor steps.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.service.abstractions.AbstractService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Signing in with a username and password (and a second-factor code where the account asks for
 * one), and asking for a password recovery. A 401 here means
 * wrong credentials, not a lost session.
 */
public class SignInService extends AbstractService {

    public interface Calls {
        @FormUrlEncoded
        @POST("?action=person.signIn")
        Call<JsonResponse> signIn(@Field("username") String username, @Field("password") String password);

        @FormUrlEncoded
        @POST("?action=person.password.recover")
        Call<JsonResponse> forgotPassword(@Field("username") String username);

        @FormUrlEncoded
        @POST("?action=person.twoFactor.send")
        Call<JsonResponse> sendCode(@Field("username") String username, @Field("password") String password, @Field("channel") String channel);

        @FormUrlEncoded
        @POST("?action=person.twoFactor.verify")
        Call<JsonResponse> verifyCode(@Field("username") String username, @Field("password") String password, @Field("code") String code);
    }

    public SignInService(EventBus bus, Context context) {
        super(bus, Calls.class, context);
    }

    public static class SignInEvent {
        public final String username;
        public final String password;

        public SignInEvent(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    /**
     * On 200, jsonResponse's self is the signed-in person.
     */
    public static class SignInResponseEvent {
        public final Response<JsonResponse> jsonResponse;
        /**
         * The lambda in onSignIn copies this from the SignInEvent, so the reply names the account
         * that was tried even when the body is null, as it is on a 401.
         */
        public final String username;

        public SignInResponseEvent(Response<JsonResponse> jsonResponse, String username) {
            this.jsonResponse = jsonResponse;
            this.username = username;
        }
    }

    /**
     * This is an empty marker, and the same type also serves as the failure event for both
     * second-factor steps.
     */
    public static class SignInErrorEvent {
    }

    public static class ForgotPasswordEvent {
        public final String username;

        public ForgotPasswordEvent(String username) {
            this.username = username;
        }
    }

    /**
     * Like the other replies here, this holds the raw response, so the subscriber checks the
     * status and the nullable body.
     */
    public static class ForgotPasswordResponseEvent {
        public final Response<JsonResponse> jsonResponse;

        public ForgotPasswordResponseEvent(Response<JsonResponse> jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    public static class ForgotPasswordErrorEvent {
    }

    /**
     * Asks for the second-factor code to be sent by the channel ("email" or "sms").
     */
    public static class TwoFactorSendEvent {
        public final String username;
        public final String password;
        public final String channel;

        public TwoFactorSendEvent(String username, String password, String channel) {
            this.username = username;
            this.password = password;
            this.channel = channel;
        }
    }

    public static class TwoFactorSentEvent {
        public final Response<JsonResponse> jsonResponse;

        public TwoFactorSentEvent(Response<JsonResponse> jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    public static class TwoFactorVerifyEvent {
        public final String username;
        public final String password;
        public final String code;

        public TwoFactorVerifyEvent(String username, String password, String code) {
            this.username = username;
            this.password = password;
            this.code = code;
        }
    }

    /**
     * On 200, jsonResponse's self is the signed-in person.
     */
    public static class TwoFactorVerifiedEvent {
        public final Response<JsonResponse> jsonResponse;

        public TwoFactorVerifiedEvent(Response<JsonResponse> jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSignIn(final SignInEvent e) {
        // A lambda is used here instead of a constructor reference, because the reply needs
        // e.username as well as the response, and the lambda captures e to get it.
        sendSignedOut(getCalls(Calls.class).signIn(e.username, e.password),
                response -> new SignInResponseEvent(response, e.username), new SignInErrorEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onForgotPassword(ForgotPasswordEvent e) {
        // Only the username is sent, and the failure type is ForgotPasswordErrorEvent, kept
        // separate from the sign-in failures.
        sendSignedOut(getCalls(Calls.class).forgotPassword(e.username), ForgotPasswordResponseEvent::new, new ForgotPasswordErrorEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onTwoFactorSend(TwoFactorSendEvent e) {
        // This reuses SignInErrorEvent, so a failure to send the code looks the same to
        // subscribers as a failed sign-in.
        sendSignedOut(getCalls(Calls.class).sendCode(e.username, e.password, e.channel), TwoFactorSentEvent::new, new SignInErrorEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onTwoFactorVerify(TwoFactorVerifyEvent e) {
        // A successful reply plays the same role as SignInResponseEvent but has no username field.
        sendSignedOut(getCalls(Calls.class).verifyCode(e.username, e.password, e.code), TwoFactorVerifiedEvent::new, new SignInErrorEvent());
    }
}
