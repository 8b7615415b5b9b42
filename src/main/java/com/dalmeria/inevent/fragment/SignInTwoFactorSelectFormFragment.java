/*
 * Runs the two-step second-factor sign-in over the event bus. The first tap on Next asks
 * SignInService to send a code through the chosen channel. After a 200 reply the channel choice is
 * hidden and the code field shown, so the next tap posts a verify request instead. Username,
 * password and an optional eventID come from the fragment arguments, which newInstance sets; a
 * verified reply hands them, with the returned person, to SignInFormFragment.successSignIn. The
 * bus subscription lives only between onResume and onPause, so replies are handled only while the
 * fragment is resumed.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.SignInService;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Second step of signing in an account with two-factor: the user picks where the code goes
 * (email or SMS), types it, and is signed in.
 */
public class SignInTwoFactorSelectFormFragment extends Fragment {
    public static final String TAG = SignInTwoFactorSelectFormFragment.class.getName();

    private RadioGroup radioChannel;
    private MaterialEditText editCode;
    private Button buttonNext;
    private ProgressDialog progressDialog;
    /**
     * Decides what next() posts. It stays false until a send reply with code 200 arrives, then
     * stays true, since nothing resets it; after that no other channel can be chosen.
     */
    private boolean codeSent = false;

    public static Fragment newInstance(Bundle args) {
        SignInTwoFactorSelectFormFragment fragment = new SignInTwoFactorSelectFormFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_two_factor, container, false);
        radioChannel = view.findViewById(R.id.radioChannel);
        editCode = view.findViewById(R.id.editCode);
        buttonNext = view.findViewById(R.id.buttonNext);
        // Hidden until a code has been sent; onCodeSent makes it visible.
        editCode.setVisibility(View.GONE);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        // Cast without a check, so the host activity must be a ToolbarActivity.
        ToolbarActivity activity = (ToolbarActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(R.string.two_factor_title);
        }
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    private void next() {
        String username = getArguments().getString("username");
        String password = getArguments().getString("password");
        // A new dialog is shown before every post and replaces the field; whichever of the three
        // reply handlers runs dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_please_wait), true);
        if (!codeSent) {
            // Any checked id other than the SMS button sends by email, including none checked
            // (-1).
            String channel = radioChannel.getCheckedRadioButtonId() == R.id.radioSms ? "sms" : "email";
            EventBus.getDefault().post(new SignInService.TwoFactorSendEvent(username, password, channel));
        } else {
            // The typed code is trimmed, so spaces around it don't count; an empty code is still
            // posted.
            EventBus.getDefault().post(new SignInService.TwoFactorVerifyEvent(username, password, editCode.getText().toString().trim()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCodeSent(SignInService.TwoFactorSentEvent ev) {
        progressDialog.dismiss();
        // Only status 200 counts as sent; any other status leaves codeSent false, so the next tap
        // asks for a code again.
        if (ev.jsonResponse.code() == 200) {
            codeSent = true;
            radioChannel.setVisibility(View.GONE);
            editCode.setVisibility(View.VISIBLE);
        } else {
            SnackbarHelper.make(getView(), R.string.toastSomethingWentWrong);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCodeVerified(SignInService.TwoFactorVerifiedEvent ev) {
        progressDialog.dismiss();
        // A 200 with an empty body is treated as a wrong code, because the person is built from
        // body().self.
        if (ev.jsonResponse.code() == 200 && ev.jsonResponse.body() != null) {
            Bundle args = getArguments();
            // eventID is 0 when the arguments don't hold it.
            SignInFormFragment.successSignIn(getActivity(), this, new SignInFormFragment.SignInInfo(args.getString("username"),
                    args.getString("password"), new Person(ev.jsonResponse.body().self), args.getInt("eventID", 0)));
        } else {
            editCode.setError(getString(R.string.two_factor_code_invalid));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInError(SignInService.SignInErrorEvent ev) {
        progressDialog.dismiss();
        SnackbarHelper.make(getView(), R.string.snackbar_text_network_error);
    }
}
