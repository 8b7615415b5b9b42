/*
 * Handles an incoming VIEW link by splitting its URI on slashes and choosing one of two paths from
 * the ref segment. A "sign" ref starts MainActivity in recovery mode with the token taken from the
 * link. Any other ref is treated as an event ID. FindPerson loads the person for the token and
 * stores it as the authenticated user, then starts FindEvent, which loads the event, makes it
 * current and opens EventActivity. Both delegates share the activity's tokenID, eventID,
 * globalContents and a single progress dialog, which stays up across the two requests.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class DeepLinkingActivity extends Activity{
    /**
     * Shown in onCreate before the person request and dismissed by whichever delegate ends the
     * chain.
     */
    private ProgressDialog progressDialog;


    private GlobalContents globalContents;
    private String eventID;
    /**
     * Starts empty, so a link of an unknown scheme still leaves a non-null token for the checks
     * below.
     */
    private String tokenID = "";

    /**
     * Tries to get a index of a array and if fail, returns empty string
     */
    private String safeArrayAccess(String[] array, int index) {
        // An out-of-range index is logged and yields "", so a short link gives an empty ref, token
        // or ID rather than a crash.
        try {
            return array[index];
        } catch (ArrayIndexOutOfBoundsException | IllegalAccessError e) {
            Log.e(DeepLinkingActivity.class.getName(), "", e);
            return "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        if (action.equals(Intent.ACTION_VIEW) && data != null) {

            // trying to extract eventID from the link.
            String[] linkParts = data.toString().split("/");

            // android-app links carry ref, token and event ID at indices 5 to 7,
            // x-deeplinking links at indices 3 to 5
            String ref = "";
            // Splitting on "/" puts the scheme with its colon in part 0 and the empty text between
            // the two leading slashes in part 1. That is why part 0 is compared against
            // "android-app:" and "x-deeplinking:". A link with any other scheme leaves ref empty
            // and falls into the event branch.
            if (linkParts[0].equals("android-app:")) {
                ref = safeArrayAccess(linkParts, 5);
                tokenID = safeArrayAccess(linkParts, 6);
                eventID = safeArrayAccess(linkParts, 7);
            } else if (linkParts[0].equals("x-deeplinking:")) {
                ref = safeArrayAccess(linkParts, 3);
                tokenID = safeArrayAccess(linkParts, 4);
                eventID = safeArrayAccess(linkParts, 5);
            }

            Log.d("DEEPLINKING","ref '"+ref+"' ");

            if (ref.trim().equals("sign")){
                Log.d("DEEPLINKING", "RECOVERY");

                try {
                    // A token that contains the "$2a$08" marker is kept exactly as received; any
                    // other token is URL-decoded as UTF-8, so for example %2F becomes a slash.
                    if (!tokenID.contains("$2a$08")){
                        tokenID = URLDecoder.decode(tokenID,"UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                // Recovery makes no network request; MainActivity receives the forRecovery flag
                // and the decoded token as extras.
                Intent returnIntent = new Intent(this, MainActivity.class);
                returnIntent.putExtra("forRecovery",true);
                returnIntent.putExtra("tokenID",tokenID);
                startActivity(returnIntent);
            }
            else {

                // In the event branch the ref segment itself is the event ID, so the value read at
                // the later index is replaced here.
                eventID = ref;

                Log.d("DEEPLINKING", "EVENT " + eventID);

                // globalContents must be set before FindPerson is created, because its result
                // handler stores the authenticated user there.
                globalContents = GlobalContents.getGlobalContents(this);

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.progress_please_wait));
                progressDialog.show();
                // Passing false makes a successful person lookup continue with FindEvent instead
                // of the recovery screen.
                new FindPerson(false);
            }

        } else {
            ToastHelper.make(R.string.toastSomethingWentWrong, this);
            finish();
        }
    }

    /**
     * This Class finds the event with the given ID, and handle the result (see below)
     */
    class FindEvent extends Delegate{
        /**
         * As a field initializer this runs before the constructor body, so the API exists when
         * Event.get is called with it.
         */
        private DefAPI api = new DefAPI(this);
        public FindEvent(){
            Event.get(tokenID, eventID, api);
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int position, int id) {

        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response,
                                      JSONObject jsonObject, String body) {
            // The dialog is dismissed first because this handler ends the chain on every outcome.
            progressDialog.dismiss();

            if (hasInternet){
                switch (response.code()){
                    case 200:
                        try {

                            // Only the first element of the response's data array is read; an
                            // empty array or a missing key throws JSONException, which closes the
                            // activity with a toast.
                            Event event = new Event(jsonObject.getJSONArray("data").getJSONObject(0));

                            globalContents.setCurrentEvent(event);
                            event.saveToBD(DeepLinkingActivity.this);

                            Intent intent = new Intent(DeepLinkingActivity.this, EventActivity.class);
                            startActivity(intent);
                            finish();

                        } catch (JSONException e) {
                            ToastHelper.make(R.string.toastSomethingWentWrong, DeepLinkingActivity.this);
                            finish();
                            e.printStackTrace();
                        }
                        break;

                    // Any status other than 200 is reported as a network error and closes the
                    // activity.
                    default:
                        ToastHelper.make(R.string.toastNetworkError, DeepLinkingActivity.this);
                        finish();
                }
            }
            else {
                ToastHelper.make(R.string.toastSomethingWentWrong, DeepLinkingActivity.this);
                finish();
            }
        }

        @Override
        public DefAPI getAPI() {
            return api;
        }

        @Override
        public Context getContext() {
            return DeepLinkingActivity.this;
        }


    }



    /**
     * This Class finds the Person with the given token, and handle the result (see below)
     */
    class FindPerson extends Delegate{
        private DefAPI api;
        private boolean forRecovery;
        public FindPerson(boolean forRecovery){
            this.forRecovery = forRecovery;
            // The API must exist before Person.find is called, since that call is handed the API
            // built around this delegate.
            api = new DefAPI(this);
            Person.find(tokenID, api);
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int position, int id) {

        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response,
                                      JSONObject jsonObject, String body) {

            if (hasInternet){
                switch (response.code()){
                    case 200:
                        try {

                            Person p = new Person(jsonObject.getJSONArray("data").getJSONObject(0));
                            // The token from the link is attached to the parsed person before it
                            // is saved and made the authenticated user.
                            p.setTokenID(tokenID);

                            p.saveToBD(DeepLinkingActivity.this);
                            globalContents.setAuthenticatedUser(p);

                            // On the event path the dialog stays visible, since FindEvent
                            // dismisses it when the second request returns.
                            if (!forRecovery){
                                new FindEvent();
                            }
                            else{
                                progressDialog.dismiss();
                                Intent intent = new Intent(DeepLinkingActivity.this, MainActivity.class);
                                intent.putExtra("forRecovery", true);
                                startActivity(intent);
                                finish();
                            }

                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            ToastHelper.make(R.string.toastSomethingWentWrong, DeepLinkingActivity.this);
                            finish();
                            e.printStackTrace();
                        }
                        break;

                    // A non-200 status gives the generic error toast and a missing connection
                    // gives the network toast; either way the activity closes.
                    default:
                        ToastHelper.make(R.string.toastSomethingWentWrong, DeepLinkingActivity.this);
                        finish();
                        progressDialog.dismiss();
                }
            }
            else {
                ToastHelper.make(R.string.toastNetworkError, DeepLinkingActivity.this);
                finish();
                progressDialog.dismiss();
            }
        }

        @Override
        public DefAPI getAPI() {
            return api;
        }

        @Override
        public Context getContext() {
            return DeepLinkingActivity.this;
        }


    }

}
