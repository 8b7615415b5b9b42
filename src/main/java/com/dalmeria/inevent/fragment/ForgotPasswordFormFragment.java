/*
 * Collects an e-mail or username and requests a password reset. The field label can come from the
 * app placeholder and can be pre-filled from the `EMAIL_EXTRA` argument. The Next button checks
 * only the input's length, shows a progress dialog and posts a `ForgotPasswordEvent` on the
 * EventBus. The reply arrives through the response or error subscriber, which hides the dialog and
 * the keyboard, shows a toast and, on success, pops this form off the back stack. Bus events are
 * received only between `onResume` and `onPause`.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FragmentManagerHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.SignInService;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.net.HttpURLConnection;

public class ForgotPasswordFormFragment extends Fragment {
    public static final String TAG = ForgotPasswordFormFragment.class.getName();
    private MaterialEditText editEmail;
    /**
     * Argument key for a value that pre-fills the input field.
     */
    public static final String EMAIL_EXTRA = "EMAIL_EXTRA";

    /**
     * A new dialog is made for each request in `forgot`; the handlers dismiss it only if it is
     * still showing.
     */
    private ProgressDialog progressDialog;

    private Button buttonNext;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_forgot_password, container, false);
        editEmail = (MaterialEditText) v.findViewById(R.id.editEmail);

        Placeholder placeholder = GlobalContents.getPlaceholder(getActivity());
        // The default hint stays unless the placeholder supplies a non-blank username label.
        if (placeholder.getAppUsername() != null && placeholder.getAppUsername().trim().length() > 0) {
            editEmail.setHint(placeholder.getAppUsername());
            editEmail.setFloatingLabelText(placeholder.getAppUsername());
        }

        buttonNext = (Button) v.findViewById(R.id.buttonNext);
        // The pre-fill is optional; a missing or empty value leaves the field blank.
        if (getArguments() != null && !getArguments().isEmpty()) {
            String email = getArguments().getString(EMAIL_EXTRA, "");
            if (email != null && !email.isEmpty()) {
                editEmail.setText(email);
            }
        }

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgot();
            }
        });

        SoftKeyboardHelper.showKeyboardEditText(editEmail, getActivity());

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        if (((ToolbarActivity) getActivity()).getSupportActionBar() != null) {
            ((ToolbarActivity) getActivity()).setToolbarTitle(getString(R.string.dialog_change_password_title));
            ((ToolbarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((ToolbarActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.m_ic_action_cancel);
        }
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    public void forgot() {
        boolean error = false;
        if (editEmail.getText().toString().length() < 5) {
            editEmail.setError(getString(R.string.errUsernameInvalid));
            error = true;
        }
        if (!error) {
            progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.progress_please_wait), true);
            EventBus.getDefault().post(new SignInService.ForgotPasswordEvent(editEmail.getText().toString()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onForgotPasswordResponseEvent(SignInService.ForgotPasswordResponseEvent event) {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        SoftKeyboardHelper.hideKeyboardEditText(editEmail, getActivity());
        // A null response only hides the dialog and the keyboard; no message is shown.
        if (event.jsonResponse != null) {
            // 200 confirms and leaves the form, 404 reports an unknown address, 409 reports empty
            // fields, and any other code is treated as a network error.
            switch (event.jsonResponse.code()) {
                case HttpURLConnection.HTTP_OK:
                    ToastHelper.make(R.string.toastForgotPasswordOk, getActivity());
                    FragmentManagerHelper.popBackStackAndResume(getFragmentManager(), 0);
                    break;

                case HttpURLConnection.HTTP_NOT_FOUND:
                    ToastHelper.make(R.string.toastEmailNotFound, getActivity());
                    break;

                case HttpURLConnection.HTTP_CONFLICT:
                    ToastHelper.make(R.string.toastEmptyFields, getActivity());
                    break;

                default:
                    ToastHelper.make(R.string.toastNetworkError, getActivity());
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
            public void onForgotPasswordErrorEvent(SignInService.ForgotPasswordErrorEvent event) {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        SoftKeyboardHelper.hideKeyboardEditText(editEmail, getActivity());
        ToastHelper.make(R.string.toastNetworkError, getActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The manager that holds this form is popped, then the item is still passed to the
        // superclass.
        if (item.getItemId() == android.R.id.home)
            FragmentManagerHelper.popBackStackAndResume(getFragmentManager());
        // The superclass's answer is returned even after the home item has already popped the
        // form.
        return super.onOptionsItemSelected(item);
    }
}
