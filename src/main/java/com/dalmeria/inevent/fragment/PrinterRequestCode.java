/*
 * Shows a form with a text field and OK/cancel buttons over a blurred footer. The host passes one
 * click listener for both buttons through setListener before the view is created, then reads the
 * entry with getCode after a button is pressed.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.PrinterActivity;
import com.dalmeria.inevent.R;

import eightbitlab.com.blurview.BlurView;

public class PrinterRequestCode extends Fragment {

    private TextView txtBtnOk, txtBtnCancel;
    private EditText inputCompanyID;

    private View.OnClickListener listener;

    private BlurView blurView;

    public PrinterRequestCode() {}

    /**
     * Returns the field's current text. inputCompanyID is only assigned in onCreateView, so call
     * this after the view exists.
     */
    public String getCode() {
        return inputCompanyID.getText().toString();
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_code_company, container, false);
        txtBtnOk = (TextView) view.findViewById(R.id.txtBtnOk);
        txtBtnCancel = (TextView) view.findViewById(R.id.txtBtnCancel);

        // Both buttons share whatever listener is held at this moment; calling setListener later
        // does not rebind them.
        txtBtnOk.setOnClickListener(listener);
        txtBtnCancel.setOnClickListener(listener);

        inputCompanyID = (EditText) view.findViewById(R.id.inputCompanyID);

        blurView = (BlurView) view.findViewById(R.id.ctnFooter);
        // Blurs the activity's coordinatorLayout behind the footer. The cast requires the host
        // activity to be a PrinterActivity.
        blurView.setupWith(((PrinterActivity)getActivity()).coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                .blurRadius(5)
                .setHasFixedTransformationMatrix(true);


        return view;
    }
}
