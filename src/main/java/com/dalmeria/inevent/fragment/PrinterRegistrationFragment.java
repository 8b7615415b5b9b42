/*
 * Runs a one-card-at-a-time sign-up form inside PrinterActivity. Six blurred cards (email,
 * optional username, password, name, company, role) take turns on screen, and the short field step
 * records which one is current. Forward moves go through the from* methods, fired by each card's
 * next label or the Enter key. Back, whether the system key or the toolbar home item, goes through
 * rollbackStep; on the email card it instead wipes the form and asks the activity to load the mode
 * selector. Text changes and most key presses call the activity's renewTiming, and the role card
 * ends in verifyFields, which packs all six inputs into a JsonObject for the
 * OnRegistrationListener.
 */
package com.dalmeria.inevent.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.PrinterActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.Tool;
import com.google.gson.JsonObject;

import eightbitlab.com.blurview.BlurView;

/**
 * Uses the inherited activity field and overrides the superclass onBackPressed hook. The step
 * value lives on the fragment instance, while every view reference is re-bound in onViewCreated.
 */
public class PrinterRegistrationFragment extends PrinterActivity.PrinterFragment {

    public static final String TAG = "$PRegistration";

    /**
     * Receives the payload built by verifyFields. While it is null, a completed form is still
     * checked and built, but it goes nowhere.
     */
    private OnRegistrationListener onRegistrationListener = null;

    /**
     * Card containers for the six steps. Each step transition hides the card it leaves and shows
     * the card it enters. All six blur the activity's coordinatorLayout once applyBlur has run.
     */
    private BlurView cardEmail, cardPassword, ctnName, ctnRole, ctnCompany, ctnUsername;

    private EditText edtEmail, edtPassword, edtName, edtRole, edtCompany, edtUsername;
    /**
     * Next labels, shown only while their field holds text. Clicking one advances the wizard the
     * same way Enter does, but without the Enter path's trimmed-length check.
     */
    private TextView txtNextEmail, txtNextRole, txtNextCompany, txtNextName, txtNextUsername;
    /**
     * Field captions; their texts come from refreshPlaceholders and the global Placeholder.
     */
    private TextView txtPasswordNext, txtPlaceholderCompany, txtPlaceholderEmail, txtPlaceholderName, txtPlaceholderPassword,
            txtPlaceholderUsername, txtPlaceholderRole;
    /**
     * Toggles password masking. It appears and hides together with the password next label, at
     * more than 3 characters.
     */
    private ImageView imgPasswordVisibility;

    private FrameLayout root;

    /**
     * Loaded in onViewCreated. Its isUsername() decides whether the username card sits between
     * email and password, both going forward in fromEmail and going back in rollbackStep. It must
     * be set before either runs.
     */
    private Tool tool;

    /**
     * Set by setClearViews and consumed by onResume. onResume resets it before wiping, so one
     * request causes exactly one wipe.
     */
    private boolean clearViews = false;

    /**
     * The root view from onViewCreated. clearViews() falls back to it when getView() returns null.
     */
    private View view;

    /**
     * Wizard steps in forward order: EMAIL, then USERNAME when the tool asks for one, then
     * PASSWORD, NAME, COMPANY, ROLE.
     */
    private final int
            EMAIL = 0,
            PASSWORD = 1,
            NAME = 2,
            ROLE = 3,
            COMPANY = 4,
            USERNAME = 5;

    /**
     * A short holding one of the int step constants. Comparisons and the switch in rollbackStep
     * work because the constants are compile-time ints within short range. Because it sits on the
     * fragment rather than in the view, it outlasts a view recreation, and the ROLE restore at the
     * end of onViewCreated relies on that.
     */
    private short step = EMAIL;

    public PrinterRegistrationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onOptionsItemSelected would not receive the toolbar home item, which is
        // mapped to back.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_printer_registration, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The activity asks for a fresh form (setClearViews, or its own flag); both are reset first
        // so the wipe runs once per request, and the email screen is shown again.
        if (activity.initCleanRegistration || clearViews) {
            activity.initCleanRegistration = false;
            clearViews = false;

            edtRole.setText("");
            edtCompany.setText("");
            edtName.setText("");
            edtPassword.setText("");
            edtUsername.setText("");
            edtEmail.setText("");
            // Resetting step together with the card visibilities keeps back navigation consistent:
            // at EMAIL, the next back press leaves the screen instead of rolling back a card.
            step = EMAIL;

            cardEmail.setVisibility(View.VISIBLE);
            cardPassword.setVisibility(View.GONE);
            ctnUsername.setVisibility(View.GONE);
            ctnRole.setVisibility(View.GONE);
            ctnName.setVisibility(View.GONE);
            ctnCompany.setVisibility(View.GONE);
        }
    }

    /**
     * The null check on txtPlaceholderRole stands in for all six captions, which onViewCreated
     * binds together just before its own call. A call made earlier is therefore skipped instead of
     * failing. Each Placeholder getter receives a string resource as its fallback; the username
     * caption is passed the email resource.
     */
    public void refreshPlaceholders() {
        if (txtPlaceholderRole != null) {
            Placeholder placeholder = GlobalContents.getPlaceholder(getActivity());
            txtPlaceholderRole.setText(placeholder.getFormRole(getString(R.string.printer_registration_field_role)));
            txtPlaceholderUsername.setText(placeholder.getFormUsername(getString(R.string.printer_registration_field_email)));
            txtPlaceholderName.setText(placeholder.getFormName(getString(R.string.printer_registration_field_name)));
            txtPlaceholderCompany.setText(placeholder.getFormCompanay(getString(R.string.printer_registration_field_company)));
            txtPlaceholderPassword.setText(placeholder.getFormPassword(getString(R.string.printer_registration_field_password)));
            txtPlaceholderEmail.setText(placeholder.getFormEmail(getString(R.string.printer_registration_field_email)));
        }
    }

    /**
     * Gives each of the six cards the activity's coordinatorLayout as blur source, with radius 5
     * and a fixed transformation matrix. If getActivity() is null, no card is set up. It is called
     * from onViewCreated right after the cards are bound.
     */
    private void applyBlur() {
        PrinterActivity activity = (PrinterActivity) getActivity();

        if (activity != null) {

            cardEmail.setupWith(activity.coordinatorLayout)
                    .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                    .blurRadius(5f)
                    .setHasFixedTransformationMatrix(true);

            cardPassword.setupWith(activity.coordinatorLayout)
                    .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                    .blurRadius(5f)
                    .setHasFixedTransformationMatrix(true);

            ctnName.setupWith(activity.coordinatorLayout)
                    .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                    .blurRadius(5f)
                    .setHasFixedTransformationMatrix(true);

            ctnRole.setupWith(activity.coordinatorLayout)
                    .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                    .blurRadius(5f)
                    .setHasFixedTransformationMatrix(true);

            ctnCompany.setupWith(activity.coordinatorLayout)
                    .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                    .blurRadius(5f)
                    .setHasFixedTransformationMatrix(true);

            ctnUsername.setupWith(activity.coordinatorLayout)
                    .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                    .blurRadius(5f)
                    .setHasFixedTransformationMatrix(true);
        }
    }

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private void fromEmail() {
        String email = edtEmail.getText().toString();

        if (!isValidEmail(email)) {
            edtEmail.setError(getString(R.string.invalid_email));
        } else {
            cardEmail.setVisibility(View.GONE);

            if (tool.isUsername()) {
                ctnUsername.setVisibility(View.VISIBLE);
                edtUsername.requestFocus();
                step = USERNAME;
            } else {
                step = PASSWORD;
                cardPassword.setVisibility(View.VISIBLE);
                edtPassword.requestFocus();
            }
        }
    }

    /**
     * The remaining from* methods check nothing themselves; the callers' length tests are the only
     * gate. This one moves NAME to COMPANY.
     */
    private void fromName() {
        ctnName.setVisibility(View.GONE);
        ctnCompany.setVisibility(View.VISIBLE);
        edtCompany.requestFocus();
        step = COMPANY;
    }

    /**
     * USERNAME to PASSWORD. It is reached only when tool.isUsername() sent the wizard through the
     * username card.
     */
    private void fromUsername() {
        ctnUsername.setVisibility(View.GONE);
        cardPassword.setVisibility(View.VISIBLE);
        edtPassword.requestFocus();
        step = PASSWORD;
    }

    /**
     * COMPANY to ROLE, the last card; leaving ROLE goes through verifyFields, not another from*
     * method.
     */
    private void fromCompany() {
        ctnCompany.setVisibility(View.GONE);
        ctnRole.setVisibility(View.VISIBLE);
        edtRole.requestFocus();
        step = ROLE;
    }

    /**
     * PASSWORD to NAME. It is reached by the next label (shown above 3 characters) or by Enter
     * once the trimmed length is above 3.
     */
    private void fromPassword() {
        cardPassword.setVisibility(View.GONE);
        ctnName.setVisibility(View.VISIBLE);
        edtName.requestFocus();
        step = NAME;
    }

    /**
     * Moves the wizard one screen back, mirroring the forward from* methods: ROLE goes to COMPANY,
     * COMPANY to NAME, NAME to PASSWORD, and PASSWORD to USERNAME or EMAIL depending on
     * tool.isUsername(), and USERNAME to EMAIL. EMAIL has no case; it is handled by onBackPressed
     * instead.
     */
    private void rollbackStep() {
        switch (step) {
            case PASSWORD:
                if (tool.isUsername()) {
                    ctnUsername.setVisibility(View.VISIBLE);
                    cardPassword.setVisibility(View.GONE);
                    edtUsername.requestFocus();
                    step = USERNAME;
                } else {
                    cardEmail.setVisibility(View.VISIBLE);
                    cardPassword.setVisibility(View.GONE);
                    edtEmail.requestFocus();
                    step = EMAIL;
                }
                break;
            case USERNAME:
                cardEmail.setVisibility(View.VISIBLE);
                ctnUsername.setVisibility(View.GONE);
                edtEmail.requestFocus();
                step = EMAIL;
                break;
            case NAME:
                cardPassword.setVisibility(View.VISIBLE);
                ctnName.setVisibility(View.GONE);
                edtPassword.requestFocus();
                step = PASSWORD;
                break;
            case ROLE:
                ctnCompany.setVisibility(View.VISIBLE);
                ctnRole.setVisibility(View.GONE);
                edtCompany.requestFocus();
                step = COMPANY;
                break;
            case COMPANY:
                ctnName.setVisibility(View.VISIBLE);
                ctnCompany.setVisibility(View.GONE);
                edtName.requestFocus();
                step = NAME;
                break;
        }
    }

    /**
     * Binds every view, wires each step's listeners, then focuses the email field with the
     * keyboard forced open. The order matters: applyBlur needs the cards bound, and
     * refreshPlaceholders needs every caption bound because it null-checks only the role caption.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        root = (FrameLayout) view.findViewById(R.id.root);
        // Read before any listener exists, since fromEmail and rollbackStep dereference it.
        tool = GlobalContents.getTool(getActivity());

        cardEmail = (BlurView) view.findViewById(R.id.ctnEmail);
        cardPassword = (BlurView) view.findViewById(R.id.ctnPassword);
        ctnName = (BlurView) view.findViewById(R.id.ctnName);
        ctnRole = (BlurView) view.findViewById(R.id.ctnRole);
        ctnCompany = (BlurView) view.findViewById(R.id.ctnCompany);
        ctnUsername = (BlurView) view.findViewById(R.id.ctnUsername);

        applyBlur();

        txtPlaceholderCompany = (TextView) view.findViewById(R.id.txtPlaceholderCompany);
        txtPlaceholderEmail = (TextView) view.findViewById(R.id.txtPlaceholderEmail);
        txtPlaceholderName = (TextView) view.findViewById(R.id.txtPlaceholderName);
        txtPlaceholderPassword = (TextView) view.findViewById(R.id.txtPlaceholderPassword);
        txtPlaceholderUsername = (TextView) view.findViewById(R.id.txtPlaceholderUsername);
        txtPlaceholderRole = (TextView) view.findViewById(R.id.txtPlaceholderRole);
        refreshPlaceholders();

        edtUsername = (EditText) view.findViewById(R.id.edtUsername);
        txtNextUsername = (TextView) view.findViewById(R.id.txtNextUsername);
        // Each field below repeats the same pattern. The next label advances on click, Enter on
        // key down advances when the trimmed text is non-empty, and a TextWatcher shows the label
        // only while the raw text is non-empty. A field holding only spaces therefore shows the
        // label, and clicking it advances, while Enter does nothing.
        txtNextUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromUsername();
            }
        });
        // This key listener does not call renewTiming, though the username TextWatcher below does.
        // Returning true for Enter consumes the key even when the field is blank and nothing
        // advances.
        edtUsername.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isConsumed = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            isConsumed = true;

                            if (edtUsername.getText().toString().trim().length() > 0) {
                                fromUsername();

                                // toggleSoftInput flips the keyboard's current state rather than
                                // setting it. It runs only on this Enter path, not on the label
                                // click.
                                InputMethodManager inputManager =
                                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.toggleSoftInput(0, 0);
                            }
                            break;
                    }
                }
                return isConsumed;
            }
        });
        edtUsername.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                ((PrinterActivity) getActivity()).renewTiming();

                if (s.length() > 0) {
                    txtNextUsername.setVisibility(View.VISIBLE);
                } else {
                    txtNextUsername.setVisibility(View.GONE);
                }
            }
        });

        edtEmail = (EditText) view.findViewById(R.id.edtEmail);
        txtNextEmail = (TextView) view.findViewById(R.id.txtNextEmail);
        txtNextEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromEmail();
            }
        });
        // Only Enter on key down is consumed. Key-up events and every other key return false, so
        // normal typing still reaches the field.
        edtEmail.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                ((PrinterActivity) getActivity()).renewTiming();

                boolean isConsumed = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            isConsumed = true;

                            if (edtEmail.getText().toString().trim().length() > 0) {
                                // This only keeps a blank field from triggering an error; the
                                // address format is checked in fromEmail.
                                fromEmail();
                            }
                            break;
                    }
                }
                return isConsumed;
            }
        });
        edtEmail.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                ((PrinterActivity) getActivity()).renewTiming();

                if (s.length() > 0) {
                    txtNextEmail.setVisibility(View.VISIBLE);
                } else {
                    txtNextEmail.setVisibility(View.GONE);
                }
            }
        });

        edtName = (EditText) view.findViewById(R.id.edtName);
        txtNextName = (TextView) view.findViewById(R.id.txtNextName);
        txtNextName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromName();
            }
        });
        edtName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                ((PrinterActivity) getActivity()).renewTiming();
                boolean isConsumed = false;

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            isConsumed = true;

                            if (edtName.getText().toString().trim().length() > 0) {
                                fromName();
                            }
                            break;
                    }
                }
                return isConsumed;
            }
        });
        edtName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                ((PrinterActivity) getActivity()).renewTiming();

                if (s.length() > 0) {
                    txtNextName.setVisibility(View.VISIBLE);
                } else {
                    txtNextName.setVisibility(View.GONE);
                }
            }
        });

        edtCompany = (EditText) view.findViewById(R.id.edtCompany);
        txtNextCompany = (TextView) view.findViewById(R.id.txtNextEmpresa);
        txtNextCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromCompany();
            }
        });
        edtCompany.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                ((PrinterActivity) getActivity()).renewTiming();
                boolean isConsumed = false;

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            isConsumed = true;

                            if (edtCompany.getText().toString().trim().length() > 0) {
                                fromCompany();
                            }
                            break;
                    }
                }
                return isConsumed;
            }
        });
        edtCompany.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                ((PrinterActivity) getActivity()).renewTiming();

                if (s.length() > 0) {
                    txtNextCompany.setVisibility(View.VISIBLE);
                } else {
                    txtNextCompany.setVisibility(View.GONE);
                }
            }
        });

        edtRole = (EditText) view.findViewById(R.id.edtRole);
        txtNextRole = (TextView) view.findViewById(R.id.txtNextRole);
        txtNextRole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The role card ends the wizard, so its label submits the form instead of moving
                // to another card.
                verifyFields();
            }
        });
        edtRole.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                ((PrinterActivity) getActivity()).renewTiming();
                boolean isConsumed = false;

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            isConsumed = true;

                            if (edtRole.getText().toString().trim().length() > 0) {
                                verifyFields();

                                // Same keyboard toggle as on the username card, applied only after
                                // an Enter submit.
                                InputMethodManager inputManager =
                                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.toggleSoftInput(0, 0);
                            }
                            break;
                    }
                }
                return isConsumed;
            }
        });
        edtRole.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                ((PrinterActivity) getActivity()).renewTiming();

                if (s.length() > 0) {
                    txtNextRole.setVisibility(View.VISIBLE);
                } else {
                    txtNextRole.setVisibility(View.GONE);
                }
            }
        });

        edtPassword = (EditText) view.findViewById(R.id.edtPassword);
        txtPasswordNext = (TextView) view.findViewById(R.id.txtPasswordNext);
        txtPasswordNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromPassword();
            }
        });
        imgPasswordVisibility = (ImageView) view.findViewById(R.id.imgPasswordVisibility);
        edtPassword.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                ((PrinterActivity) getActivity()).renewTiming();

                // At length 4 both the eye icon and the next label appear; at 3 or fewer both
                // hide. verifyFields itself rejects only lengths below 3.
                imgPasswordVisibility.setVisibility(s.length() > 3 ? View.VISIBLE : View.GONE);
                txtPasswordNext.setVisibility(s.length() > 3 ? View.VISIBLE : View.GONE);
            }
        });
        edtPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                ((PrinterActivity) getActivity()).renewTiming();
                boolean isConsumed = false;

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            isConsumed = true;

                            // Unlike the watcher, this check trims. "ab  " with two trailing
                            // spaces is 4 characters, so it shows the next label, but trims to 2,
                            // so Enter does not advance.
                            if (edtPassword.getText().toString().trim().length() > 3) {
                                fromPassword();
                            }
                            break;
                    }
                }
                return isConsumed;
            }
        });
        // mPasswordVisibleClickListener is a field initialised when the fragment is constructed,
        // so it is already set here even though it is declared further down.
        imgPasswordVisibility.setOnClickListener(mPasswordVisibleClickListener);

        // The email field takes focus on every view creation; the ROLE restore below then moves
        // focus to the role field.
        edtEmail.requestFocus();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        this.view = view;

        // restore the role step when the view is recreated
        if (step == ROLE) {
            // Mirrors fromCompany's visibility change. No other value of step changes card
            // visibility at this point.
            ctnCompany.setVisibility(View.GONE);
            ctnRole.setVisibility(View.VISIBLE);
            edtRole.requestFocus();
        }
    }

    /**
     * Compares the exact input type. Only TEXT|PASSWORD switches to visible; any other value is
     * reset to masked. The icon follows the state: ic_eye_off while the text is shown, ic_eye
     * while it is masked.
     */
    private View.OnClickListener mPasswordVisibleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Changing the input type can move the caret, so its start is saved first and restored
            // afterwards.
            int cursor = edtPassword.getSelectionStart();

            if (edtPassword.getInputType() ==
                    (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                imgPasswordVisibility.setImageResource(R.drawable.ic_eye_off);
            } else {
                edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                imgPasswordVisibility.setImageResource(R.drawable.ic_eye);
            }

            edtPassword.setSelection(cursor);
        }
    };

    /**
     * A depth-first walk that blanks the text and clears the error of every EditText under the
     * group, at any depth. Other views keep their state.
     */
    private void clearViews(ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View v = view.getChildAt(i);
            if (v instanceof EditText) {
                ((EditText) v).setText("");
                ((EditText) v).setError(null);
            } else if (v instanceof ViewGroup) {
                clearViews((ViewGroup) v);
            }
        }
    }

    /**
     * Looks the six fields up again through getView() instead of using the bound fields; with no
     * view it does nothing. Only the password is checked. The username is always included in the
     * payload, whatever tool.isUsername() says.
     */
    private void verifyFields() {
        View view = getView();
        if (view != null) {
            EditText edtName = (EditText) view.findViewById(R.id.edtName);
            EditText editEmail = (EditText) view.findViewById(R.id.edtEmail);
            EditText editPassword = (EditText) view.findViewById(R.id.edtPassword);
            EditText edtUsername = (EditText) view.findViewById(R.id.edtUsername);
            EditText edtRole = (EditText) view.findViewById(R.id.edtRole);
            EditText edtCompany = (EditText) view.findViewById(R.id.edtCompany);

            String name = edtName.getText().toString(),
                    email = editEmail.getText().toString(),
                    password = editPassword.getText().toString(),
                    role = edtRole.getText().toString(),
                    company = edtCompany.getText().toString(),
                    username = edtUsername.getText().toString();

            // Under 3 characters, the password gets an error and focus, and no payload is built.
            // Exactly 3 passes.
            if (password.length() < 3) {
                editPassword.setError(getString(R.string.errPasswordTooShort));
                editPassword.requestFocus();
            } else {
                // The keys are fixed as name, username, email, password, role and company. Each
                // value is the field's raw, untrimmed text.
                JsonObject data = new JsonObject();

                data.addProperty("name", name);
                data.addProperty("username", username);
                data.addProperty("email", email);
                data.addProperty("password", password);
                data.addProperty("role", role);
                data.addProperty("company", company);

                // Each successful submit calls the listener again, so a second submit from the
                // role card delivers a second payload.
                if (onRegistrationListener != null) {
                    onRegistrationListener.onRegistered(data);
                }
            }
        }
    }

    /**
     * Defers the wipe to the next onResume instead of touching the views now, so it can be called
     * while the fragment has no view.
     */
    public void setClearViews() {
        this.clearViews = true;
    }

    /**
     * An immediate reset that clears every EditText under getView(), or under the saved view if
     * getView() is null. It then shows only the email card and sets step to EMAIL. The card fields
     * are used directly, so onViewCreated must already have run.
     */
    public void clearViews() {
        if (getView() != null) {
            clearViews((ViewGroup) getView());
        } else if (view != null) {
            clearViews((ViewGroup) view);
        }
        cardEmail.setVisibility(View.VISIBLE);
        ctnCompany.setVisibility(View.GONE);
        ctnName.setVisibility(View.GONE);
        ctnRole.setVisibility(View.GONE);
        ctnUsername.setVisibility(View.GONE);
        cardPassword.setVisibility(View.GONE);
        edtEmail.requestFocus();
        step = EMAIL;
    }

    @Override
    public boolean onBackPressed() {
        // If the inherited activity field is still null, it is taken from getActivity() before
        // lockScreen is read.
        if (activity == null) {
            activity = (PrinterActivity) getActivity();
        }

        // While activity.lockScreen is set, back changes nothing, yet the method still returns
        // true.
        if (!activity.lockScreen) {
            if (step == EMAIL) {
                clearViews();

                // On the first card, back clears the form and asks the activity to show
                // ModeSelector, passing Registration as the second screen argument.
                activity.loadFragment(PrinterActivity.Screen.ModeSelector, PrinterActivity.Screen.Registration);
            } else {
                ((PrinterActivity) getActivity()).renewTiming();

                rollbackStep();
            }
        }

        // True is returned in every branch.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume = false;

        // The toolbar home item is handled exactly like back: onBackPressed's result is ignored
        // and the item is always consumed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            consume = true;
        } else {
            // Any other item is left to the superclass.
            consume = super.onOptionsItemSelected(item);
        }

        return consume;
    }

    public OnRegistrationListener getOnRegistrationListener() {
        return onRegistrationListener;
    }

    /**
     * Replaces any earlier listener; passing null stops delivery without stopping validation.
     */
    public void setOnRegistrationListener(OnRegistrationListener onRegistrationListener) {
        this.onRegistrationListener = onRegistrationListener;
    }

    /**
     * Implemented by whoever hosts the fragment. onRegistered receives the six-field JsonObject on
     * each successful verifyFields.
     */
    public interface OnRegistrationListener {
        void onRegistered(JsonObject data);
    }
}
