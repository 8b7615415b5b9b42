/*
 * Shows the signed-in user's profile and keeps it current. onCreateView loads the Tool flags, and
 * onViewCreated binds the views, snapshots the current event and wires sign-out. onResume
 * registers on the EventBus, draws the cached user at once and, 500 ms later, posts a refresh
 * request whose PersonEvent reply reaches onPersonRefresh. configureProfileFragment does all the
 * drawing, hiding rows according to the Tool flags and whether an event is open. The edit menu and
 * the inner UpdateFacebook delegate both end by rebuilding the profile screen.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.ProfileEditActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SocialNetworkHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.Picture;
import com.dalmeria.view.RowLayout;
import com.dalmeria.view.TagView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

@SuppressLint("DefaultLocale")
public class ProfileFragment extends Fragment {

    public static String TAG = "EventActivity$ProfileFragment";

    /**
     * View references are bound in onViewCreated; userPhone, switchCompat and the sign-out view
     * are null-checked because the layout may lack them.
     */
    private ImageView userPicture;
    private TextView userName, userEmail, txtUserSummary, userHeadline, userPhone, userCity, facebookID, linkedInID;
    private View facebookProfile, linkedinProfile;
    private RowLayout layoutTags;
    private View layoutQRCode;
    private View layoutInterests;
    private View layoutSummary;
    private ImageView qrCodeImage;

    private SwitchCompat switchCompat;

    private View actionMyCode;

    /**
     * Set in onViewCreated and fetched again in each onResume.
     */
    private GlobalContents globalContents;

    /**
     * Loaded in onCreateView, which runs before onViewCreated and configureProfileFragment read
     * its flags.
     */
    private Tool tool;

    /**
     * The host must be a ToolbarActivity, or the cast in onViewCreated throws; UpdateFacebook also
     * swaps its currentFragment.
     */
    private ToolbarActivity mainActivity = null;

    /**
     * Snapshot taken in onViewCreated; null means no event is open, which removes the menu, the
     * refresh request and every event-specific section.
     */
    private Event currentEvent = null;

    /**
     * Shared with UpdateFacebook, which shows it in its constructor and dismisses it in
     * requestResults.
     */
    private AlertDialog dialog = null;

    public ProfileFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        tool = GlobalContents.getTool(getActivity());

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {

        mainActivity = (ToolbarActivity) getActivity();

        globalContents = GlobalContents.getGlobalContents(mainActivity);

        currentEvent = globalContents.getCurrentEvent();

        userPicture = (ImageView) rootView.findViewById(R.id.userPicture);
        userName = (TextView) rootView.findViewById(R.id.textName);
        userEmail = (TextView) rootView.findViewById(R.id.textUserEmail);
        txtUserSummary = (TextView) rootView.findViewById(R.id.txtUserSummary);
        userHeadline = (TextView) rootView.findViewById(R.id.textUserHeadline);
        userPhone = (TextView) rootView.findViewById(R.id.textUserPhone);
        userCity = (TextView) rootView.findViewById(R.id.textUserCity);
        facebookID = (TextView) rootView.findViewById(R.id.facebookID);
        linkedInID = (TextView) rootView.findViewById(R.id.linkedInID);
        facebookProfile = rootView.findViewById(R.id.facebookProfile);
        linkedinProfile = rootView.findViewById(R.id.linkedinProfile);
        layoutTags = (RowLayout) rootView.findViewById(R.id.layoutTags);
        layoutInterests = rootView.findViewById(R.id.layoutInterests);
        layoutQRCode = rootView.findViewById(R.id.layoutQRCode);
        layoutSummary = rootView.findViewById(R.id.layoutSummary);
        actionMyCode = rootView.findViewById(R.id.actionMyCode);
        qrCodeImage = (ImageView) rootView.findViewById(R.id.qrCode);
        switchCompat = (SwitchCompat) rootView.findViewById(R.id.switchPrivate);

        // The switch only displays the privacy state, which configureProfileFragment sets, so taps
        // must not toggle it.
        if (switchCompat != null)
            switchCompat.setClickable(false);

        // When telephones are blocked the row stays hidden, although configureProfileFragment may
        // still set its text.
        if(userPhone != null) {
            if(tool.isBlockTelephones())
                userPhone.setVisibility(View.GONE);
            else
                userPhone.setVisibility(View.VISIBLE);
        }

        View actionSignOut = rootView.findViewById(R.id.actionSignOut);

        if (actionSignOut != null) {
            // When logout is blocked the button is hidden and gets no listener at all.
            if(GlobalContents.getTool(getActivity()).isBlockLogout())
                actionSignOut.setVisibility(View.GONE);
            else {
                actionSignOut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        new AlertDialog.Builder(mainActivity)
                                .setTitle(String.format(
                                        getString(R.string.signOutAsk),
                                        getString(R.string.app_name)))
                                .setPositiveButton(getString(R.string.buttonYes),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {

                                                // Sign-out is carried out by whichever subscriber
                                                // handles UnauthorizedEvent; this dialog only asks
                                                // for confirmation and posts it.
                                                EventBus.getDefault().post(new InEvent.UnauthorizedEvent());

                                                dialog.dismiss();
                                            }
                                        }).setNegativeButton(getString(R.string.buttonNo), null)
                                .show();
                    }
                });
            }

        }

        // The title is set only when the host is not MainActivity.
        if(!(mainActivity instanceof  MainActivity))
            mainActivity.getSupportActionBar().setTitle(R.string.Profile);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonRefresh(PersonService.PersonEvent personEvent) {
        Person user;

        // A reply with no body, such as an error response, falls back to the cached user; if that
        // is also null, configureProfileFragment draws nothing.
        if(personEvent.response.body() != null) {
            user = personEvent.response.body();
        } else {
            user = globalContents.getAuthenticatedUser();
        }


        configureProfileFragment(user);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here, before the delayed post below, lets the PersonEvent reply reach
        // onPersonRefresh.
        EventBusHelper.register(EventBus.getDefault(), this);

        globalContents = GlobalContents.getGlobalContents(getActivity());

        final Person authenticatedUser = globalContents.getAuthenticatedUser();

        // The cached user is drawn at once, and the network refresh may redraw it later.
        if(authenticatedUser != null) {
            configureProfileFragment(authenticatedUser);
        }

        // The 500 ms delay runs after onResume returns, so by then the fragment may be detached;
        // the getActivity check skips the post in that case.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // With no event open or no signed-in user, no refresh is requested and the cached
                // view stays.
                if(currentEvent != null && authenticatedUser != null && getActivity() != null) {
                    EventBus.getDefault().post(new PersonService.RefreshAuthenticatedEventPersonEvent(authenticatedUser, currentEvent, getActivity().getApplicationContext()));
                }
            }
        }, 500);
    }

    @Override
    public void onStop() {
        // Unregistering here stops PersonEvent replies from reaching a stopped fragment.
        EventBusHelper.unregister(EventBus.getDefault(), this);

        super.onStop();
    }

    /**
     * Fills the views from user, and does nothing when user is null. Text is set only for
     * non-empty values, so an empty field keeps the text already shown. For example, an email of
     * "" leaves the layout default or the previous user's email. The string getters must return
     * non-null values, because equals or isEmpty is called on them. Visibility changes only ever
     * hide views, and the final no-event block overrides everything before it.
     */
    private void configureProfileFragment(final Person user) {
        if (user != null) {
            // The QR code button works only for scanner tools with an open event; it opens the
            // user's QR code URL full screen.
            if (tool.isScanner() && globalContents.getCurrentEvent() != null) {
                actionMyCode.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
                        intent.putExtra("photoUrl", user.getQRCode(getActivity()));
                        intent.putExtra("forQrCode", true);
                        intent.putExtra("display", true);
                        mainActivity.startActivity(intent);
                    }
                });
            } else {
                layoutQRCode.setVisibility(View.GONE);
            }

            facebookProfile.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    startActivity(user.getOpenFacebookIntent(getActivity()));
                }
            });

            linkedinProfile.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    startActivity(SocialNetworkHelper.getOpenLinkedinIntent(getActivity(), user.getLinkedInID()));
                }
            });


            // With no image URL, the initials are drawn into a bitmap instead of loading a
            // picture.
            if (!user.getImage().equals(""))
                globalContents.getImageLoader(user.getImage(), userPicture, R.drawable.default_picture);
            else  {
                userPicture.setImageBitmap(Picture.drawTextToBitmap(mainActivity, user.getInitials(),true));
            }

            userName.setText(user.getName());

            if (!user.getEmail().equals(""))
                userEmail.setText(user.getEmail());

            if (!user.getHeadline().equals(""))
                userHeadline.setText(user.getHeadline());

            if (userPhone != null && !user.getTelephone().equals(""))
                userPhone.setText(user.getTelephone());

            if (!user.getSummary().isEmpty())
                txtUserSummary.setText(user.getSummary());

            if (!user.getCity().equals(""))
                userCity.setText(user.getCity());

            // A network row is hidden if the tool blocks it or if the ID below is "" or "0";
            // either condition is enough.
            if(tool.isBlockFacebook())
                facebookProfile.setVisibility(View.GONE);
            if(tool.isBlockLinkedIn())
                linkedinProfile.setVisibility(View.GONE);

            if (!user.getFacebook().equals("0")
                    && !user.getFacebook().equals(""))
                facebookID.setText(user.getFacebook());
            else
                facebookProfile.setVisibility(View.GONE);

            Log.d("UserLinkedIn", user.getLinkedIn());
            if (!user.getLinkedIn().equals("0")
                    && !user.getLinkedIn().equals(""))
                linkedInID.setText(user.getLinkedIn());
            else
                linkedinProfile.setVisibility(View.GONE);

            // Cleared first because this method runs again on each refresh, and the tags would
            // otherwise be added twice.
            layoutTags.removeAllViews();

            // The interests block is hidden when there is no event or the user has no tags for it;
            // otherwise one TagView is added per tag.
            if(globalContents.getCurrentEvent() == null) {
                layoutInterests.setVisibility(View.GONE);
            }  else if (globalContents.getCurrentEvent() != null && user.getTags(globalContents.getCurrentEvent()).size() == 0) {
                layoutInterests.setVisibility(View.GONE);
            } else {

                for(Tag tag : user.getTags(globalContents.getCurrentEvent())){
                    View tagView = TagView.createTag(getActivity(), tag);
                    layoutTags.addView(tagView);
                }

            }

            // Checked means public: isPrivate true leaves the switch unchecked.
            if(switchCompat != null)
                switchCompat.setChecked(!user.isPrivate());

            // Uses the onViewCreated snapshot, so all event-specific sections stay hidden until
            // the view is created again.
            if (currentEvent == null) {
                txtUserSummary.setVisibility(View.GONE);
                layoutSummary.setVisibility(View.GONE);
                userHeadline.setVisibility(View.GONE);
                facebookID.setVisibility(View.GONE);
                linkedInID.setVisibility(View.GONE);
                facebookProfile.setVisibility(View.GONE);
                linkedinProfile.setVisibility(View.GONE);
                layoutTags.setVisibility(View.GONE);
                layoutInterests.setVisibility(View.GONE);
                layoutQRCode.setVisibility(View.GONE);
                actionMyCode.setVisibility(View.GONE);
                qrCodeImage.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The edit menu exists only while an event is open, matching the guard in
        // onOptionsItemSelected.
        if(currentEvent != null)
            inflater.inflate(R.menu.settings, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // With no event, the edit action is never handled here.
        if (currentEvent == null)
            return super.onOptionsItemSelected(item);

        switch (item.getItemId()) {

            case R.id.action_edit:
                Intent intent = new Intent(mainActivity, ProfileEditActivity.class);
                // FOR_REFRESH marks the edit screen. Its result, like FOR_LINKEDIN_LINKAGE,
                // restarts the profile screen whatever the resultCode is.
                startActivityForResult(intent, Constants.FOR_REFRESH);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("RESULT", "ENTERING");

        // The restart launches a new ProfileActivity and finishes the current host, so the new
        // screen replaces it rather than stacking on it.
        if (requestCode == Constants.FOR_REFRESH || requestCode == Constants.FOR_LINKEDIN_LINKAGE) {
            Log.d("RESULT", "OK");
            Intent intent;

            intent = new Intent(mainActivity, ProfileActivity.class);
            startActivity(intent);

            mainActivity.finish();

        }
    }

    /**
     * A Delegate that sends a Facebook access token for the user through DefAPI and receives the
     * reply in requestResults.
     */
    class UpdateFacebook extends Delegate {

        /**
         * Field initializers run before the constructor body, so api already exists when the
         * constructor calls updateFacebook.
         */
        private DefAPI api = new DefAPI(this);

        private Person user;

        public UpdateFacebook(String accessToken, Person user) {

            this.user = user;

            // The request starts in the constructor, so creating an instance sends it, behind the
            // outer dialog that the callback dismisses.
            dialog = new AlertDialog.Builder(mainActivity).setMessage(R.string.progress_please_wait).setCancelable(false).show();
            user.updateFacebook(accessToken, api);
        }

        @Override
        public void requestResults(boolean isConnected, Response<String> responseData, JSONObject responseHeader, String requestTag) {

            // The wait dialog is dismissed first, on success and on failure alike.
            dialog.dismiss();

            if (isConnected) {
                // Only a 200 status counts as success; every other code shows the network error
                // toast.
                switch (responseData.code()) {

                    case 200:

                        // The user is saved and set as the authenticated user before its picture
                        // URL is rewritten below.
                        user.saveToBD(mainActivity);
                        GlobalContents.getGlobalContents(mainActivity)
                                .setAuthenticatedUser(user);

                        if (!user.getFacebook().equals("0"))
                            user.setImage("http://graph.facebook.com/"
                                    + user.getFacebook()
                                    + "/picture?width=300&height=300");

                        if (user.getImage().contains("https://fbcdn")) {
                            user.setImage(user.getImage().replace(
                                    "/c13.0.50.50", "/c30.0.120.120"));
                            user.setImage(user.getImage().replace("_t.jpg",
                                    "_a.jpg"));
                        }

                        // The old fragment is removed and a fresh ProfileFragment is added in two
                        // separate transactions, so the screen is rebuilt around the updated user.
                        mainActivity
                                .getSupportFragmentManager()
                                .beginTransaction()
                                .remove(mainActivity.currentFragment)
                                .commit();

                        mainActivity.currentFragment = new ProfileFragment();

                        mainActivity
                                .getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.container,
                                        mainActivity.currentFragment)
                                .commit();

                        ToastHelper.make(R.string.toastAccountLinked, mainActivity);
                        break;
                    default:
                        ToastHelper.make(R.string.toastNetworkError, mainActivity);
                        break;
                }

            } else {
                ToastHelper.make(R.string.toastNetworkError, mainActivity);
            }
        }

        /**
         * Left empty because this delegate only handles the text response.
         */
        @Override
        public void bitmapDelegate(Bitmap bm, int id, int flag) {

        }

        @Override
        public DefAPI getAPI() {
            // Returns the same DefAPI instance that sent the request.
            return api;
        }

        @Override
        public Context getContext() {
            // The host activity serves as the context for DefAPI calls made through this delegate.
            return mainActivity;
        }

    }
}
