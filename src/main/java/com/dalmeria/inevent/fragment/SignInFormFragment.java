/*
 * Shows a sign-in form that takes either a username and password or, in one-time-login mode, only
 * a name for which a generated account is created. signIn validates the fields, shows a progress
 * dialog and posts a request on the default EventBus. Replies arrive through the @Subscribe
 * handlers, which are registered only between onResume and onPause; they dismiss the dialog and,
 * on success, pass the result to successSignIn. successSignIn either pushes the two-factor
 * selection screen or stores the user and restarts MainActivity. The static helpers switch
 * split-layout panes and push follow-up forms, and eventID is carried through arguments and saved
 * state.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.BundleHelper;
import com.dalmeria.inevent.helper.ConfigureGcm;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FragmentManagerHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;
import com.google.gson.JsonObject;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignInFormFragment extends Fragment {
    public static final String TAG = SignInFormFragment.class.getName();

    /**
     * Credentials last sent by signIn; in one-time-login mode they hold the generated values,
     * which getUsername and getPassword fall back to when the edit fields are absent or empty.
     */
    private String username, password;
    private MaterialEditText editName;
    private MaterialEditText editUsername;
    private MaterialEditText editPassword;
    private Button buttonNext;
    private ToolbarActivity mainActivity = null;
    /**
     * Stays 0 when neither the arguments nor the saved state supply a value; it is forwarded to
     * the sign-up, two-factor and main screens.
     */
    private int eventID = 0;
    /**
     * Created anew by each signIn that passes validation; every reply handler and onPause dismiss
     * it if it is still showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Decides both the inflated layout and which fields signIn validates, so the two always follow
     * the same mode.
     */
    private Tool tool;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments win over saved state, so the saved value is read only when the fragment was
        // built without an arguments bundle.
        if (getArguments() != null) {
            eventID = getArguments().getInt("eventID", 0);
        } else if (savedInstanceState != null) {
            eventID = savedInstanceState.getInt("eventID", 0);
        }

        tool = GlobalContents.getTool(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written here so onCreate can restore it when the fragment is recreated without
        // arguments.
        outState.putInt("eventID", eventID);
    }

    public static SignInFormFragment newInstance(Bundle bundle) {
        SignInFormFragment fragment = new SignInFormFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Only eventID is handed to the sign-up form; no credentials are passed on.
     */
    private Bundle buildArguments() {
        Bundle bundle = new Bundle();

        bundle.putInt("eventID", eventID);

        return bundle;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // dialog_join is used for one-time login and dialog_signin otherwise, matching the branch
        // signIn takes on the same flag.
        return (tool.isOneTimeLogin())
                ? inflater.inflate(R.layout.dialog_join, container, false)
                : inflater.inflate(R.layout.dialog_signin, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tool = GlobalContents.getTool(getActivity());
        // Requests the company data
        EventBus.getDefault().post(new CompanyService.LoadCompanyEvent(Constants.COMPANY_ID, getActivity()));

        // Assumes the host activity is a ToolbarActivity; the reference is reused later for its
        // coordinatorLayout snackbars and for pane switching.
        mainActivity = (ToolbarActivity) getActivity();

        editName = (MaterialEditText) view.findViewById(R.id.editName);
        editUsername = (MaterialEditText) view.findViewById(R.id.editUsername);
        editPassword = (MaterialEditText) view.findViewById(R.id.editPassword);
        buttonNext = (Button) view.findViewById(R.id.buttonNext);

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        // In case of split layout, make the panel layout visible again
        View split = mainActivity.findViewById(R.id.layoutSplitFragment);
        if (split != null) {
            split.setVisibility(View.VISIBLE);
        }

        // Placeholder hints, the sign-up button and the forgot-password button are set up only for
        // the username/password layout.
        if (!tool.isOneTimeLogin()) {
            // Changes the password and username's more specific of your application(optional)
            Placeholder placeholder = GlobalContents.getPlaceholder(getActivity());
            // A hint is replaced only when the placeholder text is non-null and not blank, so " "
            // or null keeps the layout's default hint and label.
            if (placeholder.getAppPassword() != null && placeholder.getAppPassword().trim().length() > 0) {
                editPassword.setHint(placeholder.getAppPassword());
                editPassword.setFloatingLabelText(placeholder.getAppPassword());
            }
            if (placeholder.getAppUsername() != null && placeholder.getAppUsername().trim().length() > 0) {
                editUsername.setHint(placeholder.getAppUsername());
                editUsername.setFloatingLabelText(placeholder.getAppUsername());
            }

            LinearLayout buttonForgotPassword = (LinearLayout) view.findViewById(R.id.buttonForgotPassword);

            // When registration is off the sign-up button is hidden and gets no listener.
            if (!GlobalContents.getTool(getActivity()).isRegistration()) {
                view.findViewById(R.id.buttonSignUp).setVisibility(View.GONE);
            }
            else {
                view.findViewById(R.id.buttonSignUp).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeScreen(mainActivity);
                        FragmentManager fragmentManager = getFragmentManager();
                        // An existing SignUpFormFragment found by tag is reused as it is; only a
                        // newly created one receives the arguments from buildArguments.
                        Fragment signUpFormFragment = fragmentManager.findFragmentByTag(SignUpFormFragment.TAG);
                        if (signUpFormFragment == null) {
                            signUpFormFragment = new SignUpFormFragment();
                            signUpFormFragment.setArguments(buildArguments());
                        }
                        FragmentManagerHelper.pushStackAndPause(SignInFormFragment.this, fragmentManager, R.id.container, signUpFormFragment, SignUpFormFragment.TAG);
                    }
                });
            }

            if (buttonForgotPassword != null) {
                buttonForgotPassword.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only ACTION_UP opens the form, with an empty username, and consumes the
                        // event; every other action returns false.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            openForgotPasswordForm(mainActivity, SignInFormFragment.this, "");
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Hides the split panel and shows the container so a fragment pushed into R.id.container is
     * visible; a null activity leaves everything unchanged, as does either view being absent.
     */
    public static void changeScreen(Activity activity) {
        if (activity != null) {
            // In case of split layout, make the panel layout invisible
            View split = activity.findViewById(R.id.layoutSplitFragment);
            if (split != null) {
                split.setVisibility(View.GONE);
            }
            // In case of split layout, make the content for sign up layout visible
            View container = activity.findViewById(R.id.container);
            if (container != null) {
                container.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * userName is passed under EMAIL_EXTRA: the forgot-password button sends an empty string,
     * while the account lookup handlers send the username from their event.
     */
    public static void openForgotPasswordForm(Activity activity, Fragment fragment, String userName) {
        ForgotPasswordFormFragment forgotPasswordFormFragment = new ForgotPasswordFormFragment();
        Bundle bundle = new Bundle();
        bundle.putString("EMAIL_EXTRA", userName);
        forgotPasswordFormFragment.setArguments(bundle);
        changeScreen(activity);
        FragmentManagerHelper.pushStackAndPause(fragment, fragment.getFragmentManager(), R.id.container, forgotPasswordFormFragment, ForgotPasswordFormFragment.TAG);
    }

    /**
     * Registering here and unregistering in onPause means replies are delivered only while the
     * form is in the foreground. The toolbar is changed only when a support action bar exists, and
     * in a split layout the panel is shown and the container hidden, the reverse of changeScreen,
     * so returning from a pushed form restores the panes.
     */
    @Override
    public void onResume() {
        super.onResume();

        // EventBus binding
        EventBusHelper.register(EventBus.getDefault(), this);

        if (((ToolbarActivity) getActivity()).getSupportActionBar() != null) {
            ((ToolbarActivity) getActivity()).setToolbarTitle(getString(R.string.SignIn));

            ((ToolbarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((ToolbarActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.m_ic_action_cancel);
        }

        // Shows the panel layout and hides the content container, in case of split layout
        View split = getActivity().findViewById(R.id.layoutSplitFragment);
        if (split != null) {
            split.setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.container).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBusHelper.unregister(EventBus.getDefault(), this);
        // No handler is left to take the reply, so the form is given back to the user, who can
        // send it again
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Every check runs before the result is used, so several field errors can show at once; for
     * example a 4-character username fails the minimum of 5 even when the password has the
     * required 3 characters.
     */
    public void signIn() {
        boolean hasError = false;

        // The username/password rules apply only in the normal mode; one-time login checks only
        // that the name has at least 3 characters.
        if (!tool.isOneTimeLogin()) {
            if (editUsername.getText().toString().length() < 5) {
                editUsername.setError(getString(R.string.errUsernameInvalid));
                hasError = true;
            }

            if (editPassword.getText().toString().length() < 3) {
                editPassword.setError(getString(R.string.errTextTooShort));
                hasError = true;
            }
        } else {
            if (editName.getText().toString().length() < 3) {
                editName.setError(getString(R.string.errTextTooShort));
                hasError = true;
            }
        }

        if (!hasError) {
            // Shown as an indeterminate dialog with an empty title; it stays open until a reply
            // handler or onPause dismisses it.
            progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.signInProgress), true);
            if (!tool.isOneTimeLogin()) {
                // The assignments inside the argument list keep the sent credentials in the
                // fields, where getUsername and getPassword can fall back to them.
                EventBus.getDefault().post(new SignInService.SignInEvent(username = editUsername.getText().toString(), password = editPassword.getText().toString()));
            }
            else {
                // Both generated values come from one timestamp, so a time of 1700 gives "u_1700"
                // and "p_1700", and the pair is sent with the entered name to create the person.
                Date date = new Date();
                username = "u_" + date.getTime();
                password = "p_" + date.getTime();
                EventBus.getDefault().post(new PersonService.PersonCreateEvent(editName.getText().toString(), username, password));
            }
        }
    }

    /**
     * With two-factor enabled the person's JSON and credentials go to the selection screen and
     * nothing is stored yet; otherwise the person is refreshed for the current event, a device
     * binding is posted, the user is stored and the app restarts.
     */
    public static void successSignIn(Activity activity, Fragment fragment, SignInInfo info) {
        // The bundle carries everything the two-factor screen needs to finish the sign-in itself,
        // including eventID.
        if (info.person.isTwoFactor()) {
            changeScreen(activity);
            Bundle args = BundleHelper.init()
                    .put("eventID", info.eventID)
                    .put("personJson", info.person.getJson())
                    .put("username", info.username)
                    .put("password", info.password)
                    .create();

            Fragment signInTwoFactorSelectFormFragment = SignInTwoFactorSelectFormFragment.newInstance(args);
            FragmentManagerHelper.pushStackAndPause(fragment, fragment.getFragmentManager(), R.id.container, signInTwoFactorSelectFormFragment, SignInTwoFactorSelectFormFragment.TAG);
        } else {
            // Inserts the authenticated user
            ContentHelper ch = ContentHelper.getContentHelper(activity);
            GlobalContents globalContents = GlobalContents.getGlobalContents(activity);
            Event event = globalContents.getCurrentEvent();

            // The refresh is skipped when no current event is set.
            if (event != null) {
                info.person.refresh(event, activity);
            }
            // Bind device to the person GCM
            EventBus.getDefault().post(new PersonService.BindDeviceEvent(info.person.getTokenID(), "0", ConfigureGcm.getInstance().getRegistrationId(activity)));

            // The user is stored before MainActivity starts, so the restarted stack sees the
            // authenticated person.
            ch.insertAuthenticatedUser(info.person, activity);

            // restarts the application activity stack
            Intent intent = new Intent(activity, MainActivity.class);
            // NEW_TASK with CLEAR_TOP restarts the activity stack with eventID, and finish closes
            // the current activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("eventID", info.eventID);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInResponseEvent(SignInService.SignInResponseEvent signInResponseEvent) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        SoftKeyboardHelper.hideKeyboardEditText(editUsername, getActivity());

        // A null response only dismisses the dialog and hides the keyboard, with no message to the
        // user.
        if (signInResponseEvent.jsonResponse != null) {
            switch (signInResponseEvent.jsonResponse.code()) {
                case 200:
                    // A 200 without a body ends silently, leaving the form as it is.
                    if (signInResponseEvent.jsonResponse.body() != null) {
                        JsonObject body = signInResponseEvent.jsonResponse.body().self;
                        // Credentials come from the edit fields, or from the stored values when
                        // those fields are empty.
                        successSignIn(getActivity(), this, new SignInInfo(getUsername(), getPassword(), new Person(body), eventID));
                    }
                    break;
                // The snackbar action posts an account lookup for the username in the response
                // event, and both the found and not-found replies open the forgot-password form.
                case 401:
                    editPassword.setError(getString(R.string.passwordIncorrect));
                    SnackbarHelper.make(getView(), R.string.passwordIncorrect, R.string.toastRecoveryPassword, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EventBus.getDefault().post(new PersonService.VerifyAccountEvent(signInResponseEvent.username));
                        }
                    });
                    break;
                case 400:
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.text_forgot_password);
                    break;
                case 409:
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastEmptyFields);
                    break;
                // Any code other than 200, 400, 401 and 409 is reported as a network error.
                default:
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInErrorEvent(SignInService.SignInErrorEvent signInErrorEvent) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        SoftKeyboardHelper.hideKeyboardEditText(editUsername, getActivity());
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonCreated(PersonService.PersonCreatedEvent ev) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        SoftKeyboardHelper.hideKeyboardEditText(editName, getActivity());

        // Success needs both a successful status and a non-null body, which is already a Person;
        // other failures reach the switch below.
        if (ev.response.isSuccessful() && ev.response.body() != null) {
            // In one-time mode this normally resolves to the generated username and password,
            // since the credential fields are absent or empty.
            successSignIn(getActivity(), this, new SignInInfo(getUsername(), getPassword(), ev.response.body(), eventID));
        }
        else {
            // Only 409 and 406 produce a message; any other failing code just closes the dialog.
            switch (ev.response.code()) {
                case 409:
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastEmptyFields);
                    break;
                case 406:
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastUsernameAlreadyExists);
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonError(PersonService.PersonErrorEvent ev) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        SoftKeyboardHelper.hideKeyboardEditText(editName, getActivity());
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountFoundEvent(PersonService.AccountFoundEvent accountFoundEvent) {
        // The form opens prefilled with the username that was looked up.
        openForgotPasswordForm(mainActivity, this, accountFoundEvent.username);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountNotFoundEvent(PersonService.AccountNotFoundEvent accountNotFoundEvent) {
        // The not-found case also opens the form, prefilled the same way as the found case.
        openForgotPasswordForm(mainActivity, this, accountNotFoundEvent.username);
    }

    /**
     * Prefers non-empty text in the username field and otherwise returns the value kept by signIn,
     * which is null before any request.
     */
    public String getUsername() {
        return (editUsername != null && !editUsername.getText().toString().isEmpty())
                ? editUsername.getText().toString()
                : username;
    }

    /**
     * Follows the same rule as getUsername, using the password field and the stored password.
     */
    public String getPassword() {
        return (editPassword != null && !editPassword.getText().toString().isEmpty())
                ? editPassword.getText().toString()
                : password;
    }

    /**
     * Groups the credentials, the signed-in person and eventID so successSignIn can finish or
     * forward the sign-in with one argument.
     */
    public static class SignInInfo {
        public String username;
        public String password;
        public Person person;
        public int eventID;

        public SignInInfo(String username, String password, Person person, int eventID) {
            this.username = username;
            this.password = password;
            this.person = person;
            this.eventID = eventID;
        }
    }
}
