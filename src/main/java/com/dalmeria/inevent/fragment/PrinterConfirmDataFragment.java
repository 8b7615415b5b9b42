/*
 * Shows the person held in activity.viewHolderPerson (name, role and company), lets the user edit
 * and save those fields, and sends the person on to print. The Edit button switches between
 * read-only TextViews and EditTexts, and it decides which mode it is in by reading its own label.
 * Saving copies the edits into viewHolderPerson, posts a PersonEventEditEvent on the EventBus and
 * returns to display mode. Print calls the OnConfirmedData listener and goes back to lastScreen,
 * and typing or tapping Edit calls renewTiming on the host activity.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.PrinterActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.KeyboardUtils;
import com.dalmeria.inevent.listener.BackPressedListener;
import com.dalmeria.inevent.service.PersonService;

import eightbitlab.com.blurview.BlurView;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrinterConfirmDataFragment extends PrinterActivity.PrinterFragment implements BackPressedListener, TextWatcher {

    /**
     * Must be set before Print is tapped or a PersonEditedEvent arrives, because both call it
     * without a null check.
     */
    private OnConfirmedData onConfirmedData;

    /**
     * user and event are read once in onCreate from GlobalContents and only used to build the edit
     * request.
     */
    private Person user;
    private BlurView blurCenter, ctnFooter;
    private Event event;
    /**
     * The screen to return to after Back or Print; the caller must set it before either happens.
     */
    private PrinterActivity.Screen lastScreen;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        this.user = globalContents.getAuthenticatedUser();
        this.event = globalContents.getCurrentEvent();

        // The keyboard is hidden on creation, and onDetach resets KeyboardUtils' showing flag when
        // the fragment leaves.
        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        KeyboardUtils.setShowing(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm_data, container, false);
        final TextView txtName = (TextView) view.findViewById(R.id.txtName);
        final TextView txtRole = (TextView) view.findViewById(R.id.txtRole);
        final TextView txtCompany = (TextView) view.findViewById(R.id.txtCompany);
        final EditText edtName = (EditText) view.findViewById(R.id.edtName);
        final EditText edtRole = (EditText) view.findViewById(R.id.edtRole);
        final EditText edtCompany = (EditText) view.findViewById(R.id.edtCompany);
        blurCenter = (BlurView) view.findViewById(R.id.blurCenter);
        ctnFooter = (BlurView) view.findViewById(R.id.ctnFooter);

        // Both panels blur the activity's coordinatorLayout at radius 5.
        blurCenter.setupWith(((PrinterActivity) getActivity()).coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                .blurRadius(5f)
                .setHasFixedTransformationMatrix(true);
        ctnFooter.setupWith(((PrinterActivity) getActivity()).coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                .blurRadius(5f)
                .setHasFixedTransformationMatrix(true);

        // One watcher serves all three fields; only afterTextChanged does anything, keeping the
        // timing alive while the user types.
        edtName.addTextChangedListener(this);
        edtRole.addTextChangedListener(this);
        edtCompany.addTextChangedListener(this);
        TextView txtBtnPrint = (TextView) view.findViewById(R.id.txtBtnPrint);
        txtBtnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends viewHolderPerson including any saved edits, then navigates back through
                // onBackPressed.
                onConfirmedData.onConfirmed(activity.viewHolderPerson);
                onBackPressed();
            }
        });
        final TextView txtEdit = (TextView) view.findViewById(R.id.txtBtnEdit);
        txtEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PrinterActivity) getActivity()).renewTiming();
                // The label both shows and stores the mode: the "edit" label means display mode,
                // so a tap enters edit mode; any other label means a save. Both branches use the
                // same string resources, so they stay in step.
                if (txtEdit.getText().toString().equals(getString(R.string.confirmEditUpperCase))) {
                    txtName.setVisibility(View.GONE);
                    txtRole.setVisibility(View.GONE);
                    txtCompany.setVisibility(View.GONE);

                    edtName.setVisibility(View.VISIBLE);
                    edtRole.setVisibility(View.VISIBLE);
                    edtCompany.setVisibility(View.VISIBLE);

                    // The edit fields are prefilled from the shown text, which matches
                    // viewHolderPerson after the initial fill or a save.
                    edtCompany.setText(txtCompany.getText().toString());
                    edtName.setText(txtName.getText().toString());
                    edtRole.setText(txtRole.getText().toString());

                    txtEdit.setText(getString(R.string.confirmSaveUpperCase));
                } else {
                    // The model is updated first, so the request below reads the new values from
                    // it.
                    activity.viewHolderPerson.setName(edtName.getText().toString());
                    activity.viewHolderPerson.setRole(edtRole.getText().toString());
                    activity.viewHolderPerson.setCompany(edtCompany.getText().toString());

                    // The field names and values pair up by index: "role" with getRole(),
                    // "company" with getCompany(), "name" with getName(); reordering one list
                    // without the other sends the wrong values.
                    EventBus.getDefault().post(new PersonService.PersonEventEditEvent(user,
                            activity.viewHolderPerson.getPersonID(),
                            event,
                            Arrays.asList("role", "company", "name"),
                            Arrays.asList(activity.viewHolderPerson.getRole(), activity.viewHolderPerson.getCompany(), activity.viewHolderPerson.getName())));

                    // The display is updated at once, without waiting for the server's
                    // PersonEditedEvent.
                    txtName.setText(edtName.getText().toString());
                    txtRole.setText(edtRole.getText().toString());
                    txtCompany.setText(edtCompany.getText().toString());

                    txtName.setVisibility(View.VISIBLE);
                    txtRole.setVisibility(View.VISIBLE);
                    txtCompany.setVisibility(View.VISIBLE);

                    edtName.setVisibility(View.GONE);
                    edtRole.setVisibility(View.GONE);
                    edtCompany.setVisibility(View.GONE);

                    txtEdit.setText(getString(R.string.confirmEditUpperCase));

                }
            }
        });

        // The initial text comes from viewHolderPerson, so the activity must already hold the
        // person to confirm.
        txtName.setText(activity.viewHolderPerson.getName());
        txtRole.setText(activity.viewHolderPerson.getRole());
        txtCompany.setText(activity.viewHolderPerson.getCompany());

        ((PrinterActivity) getActivity()).renewTiming();
        return view;
    }

    public OnConfirmedData getOnConfirmedData() {
        return onConfirmedData;
    }

    public void setOnConfirmedData(OnConfirmedData onConfirmedData) {
        this.onConfirmedData = onConfirmedData;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        ((PrinterActivity) getActivity()).renewTiming();
    }

    /**
     * A confirmed edit sends the updated person to the listener on the main thread, the same way
     * the Print button does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonEdited(PersonService.PersonEditedEvent ev) {
        //Send the edited data
        onConfirmedData.onConfirmed(activity.viewHolderPerson);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public PrinterActivity.Screen getLastScreen() {
        return lastScreen;
    }

    public void setLastScreen(PrinterActivity.Screen lastScreen) {
        this.lastScreen = lastScreen;
    }

    /**
     * Returns false while detached, so the caller handles back itself; otherwise it loads
     * lastScreen with ConfirmData as the previous screen.
     */
    @Override
    public boolean onBackPressed() {
        PrinterActivity activity = (PrinterActivity) getActivity();
        if (activity == null) {
            return false;
        }

        activity.loadFragment(lastScreen, PrinterActivity.Screen.ConfirmData);
        return true;
    }

    /**
     * Receives the person to print after Print is tapped or an edit is confirmed.
     */
    public interface OnConfirmedData {
        void onConfirmed(Person person);
    }
}
