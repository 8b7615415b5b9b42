/*
 * Lets the user enter a numeric company code, requests that company over the default EventBus, and
 * on a good reply stores the company and opens MainActivity. The Continue button posts a
 * CompanyService.LoadCompanyEvent. The reply is handled in loadCompany, which receives events only
 * while the activity is registered, between onResume and onPause.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.service.CompanyService;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CompanySelectorActivity extends Activity {


    private EditText mInputCompanyID;
    private Button mButtonContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_selector);
        mInputCompanyID = (EditText) findViewById(R.id.inputCompanyID);
        mButtonContinue = (Button) findViewById(R.id.buttonContinue);
        mInputCompanyID.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Continue is enabled only while the field holds at least one character,
                        // and emptying the field disables it again.
                        mButtonContinue.setEnabled(editable.toString().length() > 0);
                    }
                }
        );

        mButtonContinue.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Input that is not a valid int, such as letters or a number above
                        // Integer.MAX_VALUE, leaves the ID at 0, and the request is still posted
                        // with 0.
                        int companyID = 0;
                        try {
                            companyID = Integer.parseInt(mInputCompanyID.getText().toString());
                        } catch (NumberFormatException e) {
                        }
                        EventBus.getDefault().post(new CompanyService.LoadCompanyEvent(companyID, getApplicationContext()));
                    }
                }
        );


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loadCompany(CompanyService.LoadToolResponse ev) {
        if (ev.response.isSuccessful()) {
            try {
                // A null body, or a company object without a companyID entry, throws inside this
                // try and ends in the same code-not-found toast as an unsuccessful response.
                JsonObject company = ev.response.body().self;
                int cID = company.get("companyID").getAsInt();
                // The ID goes into the static Constants.COMPANY_ID for the running process and is
                // also handed to ContentHelper, together with the full company object.
                Constants.COMPANY_ID = cID;
                ContentHelper.setNonWlCompanyID(this, cID);
                ContentHelper.setNonWlCompany(this, company);
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                // Finishing here takes the selector off the back stack, so Back from MainActivity
                // does not return to it.
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.make(R.string.toast_code_not_found, this);
            }
        } else {
            ToastHelper.make(R.string.toast_code_not_found, this);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }
}
