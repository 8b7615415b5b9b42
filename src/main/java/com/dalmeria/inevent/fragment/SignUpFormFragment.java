/*
 * Collects a name, an email used as the username and a password, and checks their lengths locally.
 * It then posts a PersonCreateEvent for PersonService and waits for the reply on the main thread.
 * The bus subscription is held only between onResume and onPause. A successful reply with a body
 * signs the new person in through SignInFormFragment.successSignIn, reusing the texts still in the
 * fields; a 406 or any other failure shows a snackbar. Field hints come from the placeholder in
 * GlobalContents, which gets the app's own hint strings as defaults.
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

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Creates an account (name, email as username, password) and signs it in.
 */
public class SignUpFormFragment extends Fragment {
    public static final String TAG = SignUpFormFragment.class.getName();

    private MaterialEditText editName;
    private MaterialEditText editEmail;
    private MaterialEditText editPassword;
    private ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_signup, container, false);
        editName = view.findViewById(R.id.editName);
        editEmail = view.findViewById(R.id.editEmail);
        editPassword = view.findViewById(R.id.editPassword);

        // Each getter gets the built-in hint string as its default.
        Placeholder placeholder = GlobalContents.getPlaceholder(getActivity());
        editName.setHint(placeholder.getFormName(getString(R.string.hint_name)));
        editEmail.setHint(placeholder.getFormEmail(getString(R.string.hint_email)));
        editPassword.setHint(placeholder.getFormPassword(getString(R.string.hint_password)));

        ((Button) view.findViewById(R.id.buttonNext)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        ToolbarActivity activity = (ToolbarActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(R.string.SignUp);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    private void signUp() {
        // Every check runs even after one fails, so all short fields are marked at once, not only
        // the first.
        boolean hasError = false;
        // Name and email are measured after trimming: "  ab  " counts as 2 characters and fails
        // the minimum of 3.
        if (editName.getText().toString().trim().length() < 3) {
            editName.setError(getString(R.string.errTextTooShort));
            hasError = true;
        }
        if (editEmail.getText().toString().trim().length() < 5) {
            editEmail.setError(getString(R.string.errUsernameInvalid));
            hasError = true;
        }
        // The password is not trimmed, here or when sent, so spaces count toward its 3-character
        // minimum and are kept.
        if (editPassword.getText().toString().length() < 3) {
            editPassword.setError(getString(R.string.errTextTooShort));
            hasError = true;
        }
        if (!hasError) {
            // The dialog is created only when a request is actually posted; both reply handlers
            // dismiss it.
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_please_wait), true);
            EventBus.getDefault().post(new PersonService.PersonCreateEvent(editName.getText().toString().trim(),
                    editEmail.getText().toString().trim(), editPassword.getText().toString()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonCreated(PersonService.PersonCreatedEvent ev) {
        progressDialog.dismiss();
        // The keyboard is hidden on every reply, success or not, before any snackbar or change of
        // screen.
        SoftKeyboardHelper.hideKeyboardEditText(editPassword, getActivity());
        if (ev.response.isSuccessful() && ev.response.body() != null) {
            // This fragment has no newInstance and may get no arguments; a null bundle gives
            // eventID 0.
            int eventID = getArguments() != null ? getArguments().getInt("eventID", 0) : 0;
            // The credentials are read back from the fields, not saved at send time, so the fields
            // must still hold what was posted.
            SignInFormFragment.successSignIn(getActivity(), this, new SignInFormFragment.SignInInfo(
                    editEmail.getText().toString().trim(), editPassword.getText().toString(), ev.response.body(), eventID));
        } else if (ev.response.code() == 406) {
            SnackbarHelper.make(getView(), R.string.toastUsernameAlreadyExists);
        } else {
            SnackbarHelper.make(getView(), R.string.toastEmptyFields);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonError(PersonService.PersonErrorEvent ev) {
        progressDialog.dismiss();
        SnackbarHelper.make(getView(), R.string.snackbar_text_network_error);
    }
}
