/*
 * Lets a kiosk user find a person by typing text, searching the local ORMLite person table first
 * and asking the server through EventBus when nothing matches. The search button or Enter calls
 * doQuerySearch, which posts EventSearchResults; onSearch receives it on a background thread, runs
 * findPeopleOnDB, then on the UI thread either fills the adapter or calls loadPerson. Server
 * replies come back as PersonService events to onLoadPerson and onLoadPersonError. The
 * mRunningSearch flag blocks overlapping searches, and EventBus delivery to this fragment only
 * happens between onResume and onPause. A search field of the form "feedback#<id>" switches lookup
 * to a feedback answer, whose label and CPF mask are set up in feedbackLoadSuccess.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.PrinterActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.PrinterSearchAdapter;
import com.dalmeria.inevent.content.AbstractModel;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FeedbackHelperTotem;
import com.dalmeria.inevent.helper.Mask;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.JsonArray;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import eightbitlab.com.blurview.BlurView;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Printer-flow search screen; a picked person goes either to the ConfirmData screen or to the
 * OnSearchFound listener, and FeedbackListener callbacks deliver the feedback form data that
 * defines the searched field.
 */
public class PrinterPersonSearchFragment extends PrinterActivity.PrinterFragment implements FeedbackHelperTotem.FeedbackListener {

    public static final String TAG = "$PPSearch";
    private EditText mSearchView;
    private ImageView closeCircle;
    private TextView mSearchBy;
    private FrameLayout root;
    private PrinterSearchAdapter mPrinterSearchAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Raw text of the last query, compared against the returned person's email in
     * defaultResponseHandler.
     */
    private String mSearchQuery;
    /**
     * True from doQuerySearch until onSearch, a server error or defaultResponseHandler clears it;
     * while true, new search requests are dropped.
     */
    private boolean mRunningSearch;
    /**
     * Fetched on first use in findPeopleOnDB and reused afterwards.
     */
    private Dao<Person, Integer> personDao;
    private AlertDialog alertDialog;
    private TextView txtBtnSearch;

    private ProgressDialog progressDialog;
    private FeedbackHelperTotem feedbackHelper;
    /**
     * Feedback form definitions, taken from saved state or from the activity in onViewCreated;
     * when present, onResume reuses them instead of loading the form again.
     */
    private List<FeedbackHelperTotem.Data> dataList = null;
    private Person person;
    private Event currentEvent;
    /**
     * Type of the feedback field being searched, set in feedbackLoadSuccess; CPF makes both the
     * local and server lookups unmask the typed text.
     */
    private FeedbackHelperTotem.TYPE searchFieldType = null;

    public OnSearchFound getOnSearchFound() {
        return onSearchFound;
    }

    public void setOnSearchFound(OnSearchFound onSearchFound) {
        this.onSearchFound = onSearchFound;
    }

    public interface OnSearchFound {
        void onSearchFound(Person person);
    }

    /**
     * Receives the tapped person when the printer's modifyBadge setting is non-zero.
     */
    private OnSearchFound onSearchFound;

    public PrinterPersonSearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_printer_person_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        mSearchView = (EditText) view.findViewById(R.id.searchView);
        root = (FrameLayout) view.findViewById(R.id.root);
        closeCircle = (ImageView) view.findViewById(R.id.closeCircle);

        mSearchBy = (TextView) root.findViewById(R.id.searchBy);
        txtBtnSearch = (TextView) view.findViewById(R.id.txtBtnSearch);

        // Renews the activity's timing, searches with server fallback enabled, then toggles the
        // soft keyboard to put it away after typing.
        txtBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PrinterActivity)getActivity()).renewTiming();
                doQuerySearch(mSearchView.getText().toString(), true);
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, 0);
            }
        });

        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        currentEvent = globalContents.getCurrentEvent();

        BlurView ctnSearchView = (BlurView) view.findViewById(R.id.ctnSearchView);
        // Blurs the content of the activity's coordinator layout behind the search container with
        // a radius of 5.
        ctnSearchView.setupWith(activity.coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                .blurRadius(5)
                .setHasFixedTransformationMatrix(true);

        mPrinterSearchAdapter = new PrinterSearchAdapter(getActivity(), root);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mPrinterSearchAdapter);

        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((PrinterActivity)getActivity()).renewTiming();
                // Three characters is the minimum for a search: typing "an" keeps the button
                // disabled and clears results, while "ann" enables it. Typing alone never starts a
                // search.
                if (s.length() >= 3) {
                    closeCircle.setVisibility(View.VISIBLE);
                    txtBtnSearch.setBackgroundResource(R.drawable.button_next_options);
                    txtBtnSearch.setEnabled(true);
                } else {
                    closeCircle.setVisibility(View.GONE);
                    mPrinterSearchAdapter.setDataList(null);
                    txtBtnSearch.setBackgroundResource(R.drawable.button_search);
                    txtBtnSearch.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Clears results and text; setting empty text also fires the watcher above, which disables
        // the search button again.
        closeCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PrinterActivity)getActivity()).renewTiming();
                closeCircle.setVisibility(View.GONE);
                mPrinterSearchAdapter.setDataList(null);
                mSearchView.setText("");
            }
        });

        mSearchView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyevent) {
                // Only the ACTION_DOWN of Enter starts a search, so one key press yields one
                // query; returning true consumes it, and the matching key-up falls through with
                // false.
                if (keyevent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER) {
                    ((PrinterActivity)getActivity()).renewTiming();
                    doQuerySearch(mSearchView.getText().toString(), true);
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInput(0, 0);
                    return true;
                }
                return false;
            }
        });

        // Results are cleared on every tap so the list is empty when this screen is shown again.
        mPrinterSearchAdapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<PrinterSearchAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View v, PrinterSearchAdapter.ViewHolder holder) {

                mPrinterSearchAdapter.setDataList(null);

                if (activity == null) {
                    activity = (PrinterActivity) getActivity();
                }

                activity.viewHolderPerson = holder.person;

                // A modifyBadge of 0 stores the person on the activity and moves to ConfirmData
                // with Search as the previous screen; otherwise the person is handed to
                // onSearchFound, if one is set.
                if (EventPrinter.fromBD(getActivity()).getModifyBadge() == 0) {
                    activity.loadFragment(PrinterActivity.Screen.ConfirmData, PrinterActivity.Screen.Search);
                } else {

                    ((PrinterActivity)getActivity()).renewTiming();
                    mPrinterSearchAdapter.setDataList(null);
                    if (onSearchFound != null) {
                        onSearchFound.onSearchFound(holder.person);
                    }
                    mPrinterSearchAdapter.setDataList(null);
                }

                mPrinterSearchAdapter.setDataList(null);

            }
        });

        // A failed unchecked cast or missing key is swallowed and leaves dataList null, so the
        // activity's list or a fresh load is used instead.
        if(dataList == null && savedInstanceState != null) {
            try {
                dataList = (List<FeedbackHelperTotem.Data>) savedInstanceState.getSerializable("dataList");
            } catch (Exception e) {}
        }

        if(getActivity() instanceof  PrinterActivity && dataList == null) {
            dataList = ((PrinterActivity)getActivity()).dataList;
        }
    }

    public void configureQueryByFeebackListener() {

    }

    /**
     * Only a search field containing '#' whose first segment is "feedback" counts, e.g.
     * "feedback#12" splits into ["feedback", "12"] and gives true, while "email" gives false.
     */
    public boolean isFeedbackSearch() {
        EventPrinter eventPrinter = activity.getPrinterHelper().getEventPrinter();

        if(eventPrinter != null) {
            String searchField   = eventPrinter.getSearchField();

            if(searchField.contains("#")) {
                String[] strings = searchField.split("#");

                if(strings.length > 0) {
                    return strings[0].equals("feedback");
                }
            }
        }

        return false;
    }

    /**
     * Parses the last '#'-separated segment, passing -1 as the fallback: "feedback#12" gives 12. A
     * field without '#', or no printer configuration, gives -1.
     */
    public int getIntSearchField() {
        EventPrinter eventPrinter = activity.getPrinterHelper().getEventPrinter();

        if(eventPrinter != null) {
            String searchField   = eventPrinter.getSearchField();

            if(searchField.contains("#")) {
                String[] strings = searchField.split("#");

                if(strings.length > 0) {
                    return AbstractModel.parseInt(strings[strings.length - 1], -1);
                }
            }
        }

        return -1;
    }

    /**
     * Produces the label shown above the input; the placeholder supplies the text, with the email
     * string resource as the default for both the email and username cases.
     */
    public String getStringSearchField() {
        EventPrinter eventPrinter = activity.getPrinterHelper().getEventPrinter();
        Placeholder placeholder   = GlobalContents.getPlaceholder(getActivity());

        if(eventPrinter != null) {
            if(eventPrinter.getSearchField().equals("email")) {
                return placeholder.getFormEmail(getString(R.string.printer_registration_field_email));
            } else if(eventPrinter.getSearchField().equals("username")) {
                return placeholder.getFormUsername(getString(R.string.printer_registration_field_email));
            }
        }

        return placeholder.getFormEmail(getString(R.string.printer_registration_field_email));
    }

    /**
     * Registering first lets results posted during this resume reach the subscriber methods, and
     * the input is emptied on every return to the screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);

        if (mSearchView != null) {
            mSearchView.setText("");
        }

        if(isFeedbackSearch()) {

            GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
            Event currentEvent = globalContents.getCurrentEvent();
            Person authenticatedUser = globalContents.getAuthenticatedUser();

            // Feedback lookups need both the current event and the signed-in user, so without
            // either an UnauthorizedEvent is posted and setup stops.
            if (currentEvent == null || authenticatedUser == null) {
                EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                return;
            }

            this.progressDialog = new ProgressDialog(getActivity());
            this.progressDialog.setMessage(getString(R.string.progress_please_wait));
            this.progressDialog.show();

            int eventFeedbackID = currentEvent.getEventID();

            this.feedbackHelper = new FeedbackHelperTotem(this);

            // A known form skips the network load; feedbackLoadSuccess then runs synchronously and
            // dismisses the dialog just shown.
            if(dataList == null) {
                this.feedbackHelper.loadFeedback(FeedbackHelperTotem.SELECTION.form, authenticatedUser, eventFeedbackID);
            } else {
                feedbackLoadSuccess(dataList);
            }
        } else {

            final String searchField   = getStringSearchField();

            mSearchView.setInputType(InputType.TYPE_CLASS_TEXT);

            // The check runs on the label text, so a label containing "CPF" or "CNPJ" in any case
            // switches to a numeric keyboard.
            if(searchField.toLowerCase().contains("cpf") || searchField.toLowerCase().contains("cnpj")) {
                mSearchView.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            mSearchBy.setText(searchField);
        }
    }

    /**
     * The list is stored only when it is Serializable at runtime; a failing cast is swallowed and
     * nothing is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            if(dataList != null) {
                outState.putSerializable("dataList", (Serializable) dataList);
            }
        } catch (Exception e) {}
    }

    /**
     * After unregistering, search and person events are no longer delivered to this fragment until
     * the next onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    public void clearViews() {
        if (mSearchView != null) {
            mSearchView.setText("");
            mSearchView.requestFocus();
        }
    }

    /**
     * The query is stored before posting so defaultResponseHandler can compare the server result
     * with the exact typed text.
     */
    private void doQuerySearch(String query, boolean searchIfNotFound) {
        if (mRunningSearch) return;
        mRunningSearch = true;
        mSearchQuery = query;
        EventBus.getDefault().post(new EventSearchResults(query, searchIfNotFound));
    }

    /**
     * Runs on a background thread so the database query stays off the main thread, then switches
     * to the UI thread to touch views. An empty result with searchIfNotFound set falls back to the
     * server with trimmed text; otherwise the list, even if empty, replaces the adapter data.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSearch(final EventSearchResults ev) {
        try {
            final List<Person> peopleList = findPeopleOnDB(ev);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (peopleList.size() == 0 && ev.searchIfNotFound) {
                        loadPerson(ev.text.trim());
                    } else {
                        mPrinterSearchAdapter.setDataList(peopleList);
                    }

                    mRunningSearch = false;

                }
            });
        } catch (SQLException e) {
            // On a database error the flag is cleared but the list is left unchanged.
            mRunningSearch = false;
        }
    }

    /**
     * Builds the WHERE clause from the printer configuration: partial mode uses LIKE matching,
     * feedback mode an exact match on feedbackAnswer, and otherwise an exact match on email or
     * username. Without a printer configuration no filter is added, so the query just takes the
     * first 10 rows.
     */
    public List<Person> findPeopleOnDB(EventSearchResults ev) throws SQLException {
        if (personDao == null) {
            personDao = ContentHelper.getDbHelper(getActivity()).getPersonDao();
        }

        QueryBuilder<Person, Integer> qb = personDao.queryBuilder();

        EventPrinter eventPrinter = activity.getPrinterHelper().getEventPrinter();

        if(eventPrinter != null) {
            if(eventPrinter.isSearchPartial()) {
                mountPartialSearchQueryBuild(ev, qb, eventPrinter);
            } else if(isFeedbackSearch()) {

                if(searchFieldType == FeedbackHelperTotem.TYPE.CPF) {
                    // Overwrites the event text with the unmasked value, so later users of ev.text
                    // see the unmasked form.
                    ev.text = Mask.unmask(ev.text);
                }

                qb.where().eq("feedbackAnswer", ev.text.trim());

            } else {
                qb.where().eq("email", ev.text.trim()).or().eq("username", ev.text.trim());
            }
        }

        qb.limit(10);

        List<Person> dbPeopleList = personDao.query(qb.prepare());

        if(activity == null) {
            activity = (PrinterActivity)getActivity();
        }

        // With ignorePreCache set the local results are discarded, so a search that asked for the
        // fallback always queries the server.
        if(activity.ignorePreCache) {
            dbPeopleList.clear();
        }

        return dbPeopleList;
    }

    /**
     * Wraps the untrimmed text in wildcards, so "ann" becomes "%ann%" and matches anywhere in the
     * column. "email" also checks username, "name/email" adds name, "username" checks only
     * username, and any other field value searches feedbackAnswer.
     */
    public void mountPartialSearchQueryBuild(EventSearchResults ev, QueryBuilder<Person, Integer> qb, EventPrinter eventPrinter) throws SQLException {
        if(eventPrinter.getSearchField().equals("email")) {
            qb.where().like("email", "%"+ev.text+"%").or().like("username", "%"+ev.text+"%");
        } else if(eventPrinter.getSearchField().equals("name/email")) {
            qb.where().like("email", "%"+ev.text+"%").or().like("username", "%"+ev.text+"%").or().like("name", "%"+ev.text+"%");
        } else if(eventPrinter.getSearchField().equals("username")) {
            qb.where().like("username", "%"+ev.text+"%");
        } else {
            qb.where().like("feedbackAnswer", "%"+ev.text+"%");
        }
    }

    /**
     * Shows the activity's progress dialog before posting; PersonService answers with PersonEvent
     * or PersonErrorEvent, which dismiss it.
     */
    private void loadPerson(String searchText) {

        activity.createProgressDialog(getString(R.string.progress_please_wait));

        if(isFeedbackSearch()) {

            String s = searchText;

            if(searchFieldType == FeedbackHelperTotem.TYPE.CPF) {
                s = Mask.unmask(searchText);
            }

            // Feedback mode asks by feedback id and answer, with CPF answers unmasked first; other
            // modes look the person up within the current event by the typed text.
            EventBus.getDefault().post(new PersonService.GetPersonByFeedback(activity.user, getIntSearchField(), s));
        } else {
            EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(activity.user, activity.event, searchText));
        }
    }

    /**
     * In feedback mode a non-200 reply only closes the dialog with no message, while other modes
     * always go through the shared handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPerson(PersonService.PersonEvent ev) {

        if (isFeedbackSearch()) {
            if (ev.response.code() == 200) {
                defaultResponseHandler(ev);
            } else {
                activity.dismissProgressDialog();
            }
        } else {
            defaultResponseHandler(ev);
        }
    }

    /**
     * Saves any returned person to the local database, so later searches for that person can be
     * answered without the server.
     */
    public void defaultResponseHandler(PersonService.PersonEvent ev) {

        EventPrinter eventPrinter = activity.getPrinterHelper().getEventPrinter();

        activity.dismissProgressDialog();
        mRunningSearch = false;

        if (ev.response.body() == null) {
            mPrinterSearchAdapter.setDataList(null);
            SnackbarHelper.error(getView(), R.string.snackbar_text_email_not_found);
        } else {
            Person person = ev.response.body();
            person.saveToBD(getActivity());

            // Feedback and partial modes accept any returned person. Otherwise the email must
            // equal the raw query exactly, so a query with a trailing space, sent trimmed to the
            // server but stored untrimmed, is reported as not found.
            if(isFeedbackSearch() || (eventPrinter != null && eventPrinter.isSearchPartial()) || person.getEmail().equals(mSearchQuery)) {
               List<Person> list = new ArrayList<>();
               list.add(person);

               mPrinterSearchAdapter.setDataList(list);
            } else {
                mPrinterSearchAdapter.setDataList(null);
                SnackbarHelper.error(getView(), R.string.snackbar_text_email_not_found);
            }
        }
    }

    /**
     * Clears the search lock and dialog so the user can retry after a network failure.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonError(PersonService.PersonErrorEvent ev) {
        mRunningSearch = false;
        activity.dismissProgressDialog();
        SnackbarHelper.error(getView(), R.string.snackbar_text_network_error);
    }

    /**
     * Always consumes back; when the activity's lockScreen is set the user stays on this screen
     * instead of returning to ModeSelector.
     */
    @Override
    public boolean onBackPressed() {

        if(activity == null) {
            activity = (PrinterActivity)getActivity();
        }

        if(!activity.lockScreen) {
            activity.loadFragment(PrinterActivity.Screen.ModeSelector, PrinterActivity.Screen.Search);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button follows the same navigation rule as back.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses only the first form entry whose feedbackID equals the configured id; if none matches,
     * the label and searchFieldType keep their previous values.
     */
    @Override
    public void feedbackLoadSuccess(List<FeedbackHelperTotem.Data> dataList) {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        int searchField   = getIntSearchField();

        for(FeedbackHelperTotem.Data data : dataList) {

            if(data.feedbackID == searchField) {

                final String titleLocalized = data.getTitleLocalized();

                if(mSearchView != null) {
                    mSearchBy.setText(titleLocalized);
                    mSearchView.setInputType(InputType.TYPE_CLASS_TEXT);
                }

                searchFieldType = data.type;

                // CPF fields get the "###.###.###-##" mask and a numeric keyboard, and the mask is
                // reapplied on every text change so typed digits stay formatted.
                if(searchFieldType == FeedbackHelperTotem.TYPE.CPF && mSearchView != null) {

                    final String mask = "###.###.###-##";
                    Mask.mask(mask, "", mSearchView);
                    mSearchView.setInputType(InputType.TYPE_CLASS_NUMBER);

                    mSearchView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            Mask.mask(mask, s.toString(), mSearchView);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }

                break;
            }
        }
    }

    /**
     * Closes the loading dialog and reports the failure; the label is left at whatever was shown
     * before.
     */
    @Override
    public void feedbackLoadError() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        SnackbarHelper.error(getView(), R.string.toastNetworkError);
    }

    /**
     * The remaining listener callbacks have no role on this screen and are left empty.
     */
    @Override
    public void feedbackViewsSuccess() {

    }

    @Override
    public void feedbackViewsNoFeedback() {

    }

    @Override
    public void onFeedbackNext(FeedbackHelperTotem.TYPE typeID) {

    }

    @Override
    public void onFeedbackBack() {

    }

    @Override
    public void onFeedbackSubmit(JsonArray jsonArray) {

    }

    /**
     * Event payload passed from doQuerySearch to onSearch. text is mutable because findPeopleOnDB
     * may replace it with the unmasked value. The one-argument constructor leaves searchIfNotFound
     * false, so an empty local result never triggers a server lookup.
     */
    public static class EventSearchResults {
        public String text;
        public boolean searchIfNotFound = false;

        public EventSearchResults(String text) {
            this.text = text;
        }

        public EventSearchResults(String text, boolean searchIfNotFound) {
            this.text = text;
            this.searchIfNotFound = searchIfNotFound;
        }
    }
}
