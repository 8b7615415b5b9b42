/*
 * Shows event attendees in a paged list with pull-to-refresh, tag filtering and endless scroll.
 * onResume fills the first page of 25 from the people stored with the event, on a background
 * thread. onViewCreated may schedule a delayed network refresh. onRefresh and the scroll listener
 * post load requests tagged with CLASS_ID, track the page in offset and set apiLock; onPeopleList
 * replaces the list for page 0 or appends later pages, then posts the result for saving. On a
 * network error, later pages fall back to the people stored with the event. Taps go to a selection
 * listener, to lodging room selection, or to PersonActivity.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.LodgingActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.NetworkingPeopleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.NetworkingFragmentInterface;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.JsonArray;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetworkingPeopleFragment extends Fragment implements RecyclerRefreshLayout.OnRefreshListener,
        NetworkingFragmentInterface {
    /**
     * Tags load requests so onPeopleList acts only on answers to this fragment's own requests.
     */
    public static final int CLASS_ID = 2;
    /**
     * Used as the local first-page size, the network page limit, and the step the endless scroll
     * uses to decide whether another page may exist.
     */
    private static final int PAGE_SIZE = 25;

    private List<Person> personList = null;
    private NetworkingPeopleAdapter adapter;
    private RecyclerRefreshLayout mPullToRefreshLayout;
    private RecyclerView peopleRecyclerView;
    private Event event;
    private Person user;
    private ToolbarActivity mainActivity;
    /**
     * Null for no filter; otherwise a JSON array of the first words of the selected tag names,
     * sent with every load.
     */
    private String query = null;
    /**
     * Page index, not item index; requests use offset * PAGE_SIZE, so offset 2 asks for items 50
     * to 74.
     */
    private int offset = 0;
    /**
     * True while a request is out. onRefresh refuses to start another while it is set.
     * onPeopleList, onPersonErrorEvent and notEnrolledToEvent clear it.
     */
    private boolean apiLock = false;
    private LinearLayoutManager layoutManager;
    private GlobalContents globalContents;
    private DatabaseHelper dh;
    /**
     * When set, item taps are handed to it instead of opening any screen.
     */
    private OnPersonSelectedListener onPersonSelectedListener;
    private boolean simplified = false;
    private boolean forLodging = false;

    public NetworkingPeopleFragment() {
    }

    /**
     * Applies the filter to the adapter, rebuilds query and reloads from page 0. Tags "Data
     * Science" and "Marketing" give ["Data","Marketing"]; clearing the tags sets query to null.
     * Nothing happens before the adapter exists.
     */
    public void setTagFilter(List<Tag> tagList) {
        if (adapter != null) {
            adapter.setTagFilter(tagList, mainActivity);

            if (tagList != null && tagList.size() != 0) {
                JsonArray jsonArray = new JsonArray();

                for (Tag tag : tagList) {
                    String[] name = tag.getName().split(" ");

                    // A name made only of spaces splits to an empty array, which this check skips.
                    if (name.length > 0) {
                        jsonArray.add(name[0]);
                    }

                }

                query = jsonArray.toString();

                // If a load is still running, onRefresh only stops the spinner, so the new query
                // takes effect on the next load.
                onRefresh();
            } else {
                query = null;
                onRefresh();
            }
        }
    }

    /**
     * The flags go into the arguments Bundle, which Android restores when the fragment is
     * recreated; onCreate reads them back.
     */
    public static NetworkingPeopleFragment instantiate(boolean simplified, boolean forLodging) {
        Bundle args = new Bundle();
        args.putBoolean("simplified", simplified);
        args.putBoolean("forLodging", forLodging);
        NetworkingPeopleFragment fragment = new NetworkingPeopleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalContents = GlobalContents.getGlobalContents(getActivity());
        dh = ContentHelper.getDbHelper(getActivity());
        event = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();
        mainActivity = (ToolbarActivity) getActivity();
        // A fragment made with the plain constructor has no arguments, so both flags stay false.
        if (getArguments() != null){
            simplified = getArguments().getBoolean("simplified", false);
            forLodging = getArguments().getBoolean("forLodging");

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBusHelper.register(EventBus.getDefault(), this);


        // Loads from local storage only when nothing is held yet; otherwise it just re-attaches
        // the scroll listener.
        if (personList == null || personList.size() == 0) {
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... params) {

                    try {
                        // A database error is only printed, and the people list is still read
                        // afterwards.
                        event.populatePeople(dh, true);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    personList = event.getPeople();
                    if (personList == null) {
                        personList = new ArrayList<>();
                    }
                    // Keeps the first page only. subList returns a view backed by the event's own
                    // list.
                    if (personList.size() > PAGE_SIZE) {
                        personList = personList.subList(0,PAGE_SIZE);
                    }

                    return null;

                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);

                    if (adapter != null) {

                        adapter.setDataList(personList);
                        // The scroll listener is attached once data is in the adapter;
                        // setupEndlessScroll drops any earlier listener.
                        setupEndlessScroll();
                    }
                }
            }.execute();
        } else {
            if (adapter != null) setupEndlessScroll();
        }
    }

    @Override
    public void onPause() {
        // The adapter is emptied here while the personList field keeps its value.
        EventBusHelper.unregister(EventBus.getDefault(), this);

        if (mPullToRefreshLayout != null)
            mPullToRefreshLayout.setRefreshing(false);


        if (adapter != null){
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_networking_people, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        peopleRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mPullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);

        RecyclerRefreshView.setRefreshViewForRecyclerView(mPullToRefreshLayout);

        mPullToRefreshLayout.setOnRefreshListener(this);
        adapter = new NetworkingPeopleAdapter(mainActivity, simplified);
        layoutManager = new LinearLayoutManager(peopleRecyclerView.getContext());
        peopleRecyclerView.setItemAnimator(new DefaultItemAnimator());
        peopleRecyclerView.setLayoutManager(layoutManager);
        peopleRecyclerView.setAdapter(adapter);



        // Refills a recreated view from a list the fragment kept.
        if (personList != null) adapter.setDataList(personList);

        // Refreshes from the network when less than a full page is held and UpdateManager reports
        // that "networking/people" is due. Lodging mode refreshes every time. onRefresh runs 250
        // ms later on the main thread.
        if (personList == null || personList.size() < PAGE_SIZE || forLodging) {
            boolean shouldUpdate = UpdateManager.shouldUpdate("networking/people", mainActivity);
            if (shouldUpdate || forLodging) {

                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onRefresh();
                    }
                }, 250);
            }
        }

        // The selection listener takes priority. Without one, the user's own entry does nothing.
        // Another person opens room selection when in lodging mode inside a LodgingActivity, and
        // PersonActivity otherwise.
        adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<NetworkingPeopleAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, NetworkingPeopleAdapter.ViewHolder vh) {
                Person person = vh.data;

                if (onPersonSelectedListener != null) {
                    onPersonSelectedListener.onPersonSelected(person);
                } else {
                    int meID = globalContents.getAuthenticatedUser().getPersonID();
                    if (person.getPersonID() != meID) {
                        if (forLodging && mainActivity instanceof LodgingActivity){
                            ((LodgingActivity)mainActivity).loadSelectionRoomForPerson(person);

                        }else {
                            globalContents.setCurrentPerson(person);

                            Intent intent = new Intent(mainActivity, PersonActivity.class);
                            intent.putExtra("personID", person.getPersonID());
                            mainActivity.startActivity(intent);
                            GlobalContents.slideTransitionBegin(mainActivity);
                        }
                    }
                }
            }

        });

    }

    @Override
    public void onRefresh() {
        // A load is already out, so this pull only stops the spinner.
        if (apiLock) {
            mPullToRefreshLayout.setRefreshing(false);
        } else {
            mPullToRefreshLayout.setRefreshing(true);
            // A refresh always restarts at page 0, so onPeopleList replaces the list rather than
            // appending to it.
            offset = 0;

            apiLock = true;
            // Lodging mode and admins load the full people list; other users load only downloaded
            // people. Both ask for PAGE_SIZE items from item 0.
            if (forLodging || user.isAdmin())
                EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user, event, query, PAGE_SIZE, offset * PAGE_SIZE, CLASS_ID));
            else
                EventBus.getDefault().post(new PersonService.LoadDownloadedPeopleListEvent(user, event, query, PAGE_SIZE, offset * PAGE_SIZE, CLASS_ID));
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void notEnrolledToEvent(InEvent.InEventerNotEnrolled event) {
        ToastHelper.make(getString(R.string.not_enrolled_at_this_event), getActivity());

        mPullToRefreshLayout.setRefreshing(false);
        apiLock = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPeopleList(PersonService.PeopleListEvent ev) {

        // Skips results whose source is another fragment's CLASS_ID, such as the favorites
        // fragment's 3.
        if (ev.source == CLASS_ID) {

            if (ev.response.body() == null) {
                continueLoadWithoutConnection();
            } else {
                // After this, personList holds only the latest page, not everything shown.
                personList = ev.response.body();

                // Later pages are appended, and the insertion starts at the old count: with 25
                // rows shown and 25 new ones, the range notified is (25, 25).
                if (offset == 0) {
                    adapter.setDataList(personList);
                } else {
                    int oldSize = adapter.getItemCount();
                    adapter.appendToDataList(personList);
                    adapter.notifyItemRangeInserted(oldSize, personList.size());
                }

                // Each received page is posted for saving.
                EventBus.getDefault().post(new PersonService.PeopleListSaveEvent(ev.response.body(), user, event,
                        getActivity().getApplicationContext()));
            }

            mPullToRefreshLayout.setRefreshing(false);
            apiLock = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonErrorEvent(PersonService.PersonErrorEvent ev) {
        // Not filtered by source. The fallback uses the current offset to choose between an error
        // message and a local page.
        continueLoadWithoutConnection();

        mPullToRefreshLayout.setRefreshing(false);
        apiLock = false;
    }


    /**
     * At page 0 it only shows an error, and the rows on screen stay. At a later page it slices
     * that page from the people stored with the event. With offset 1 it needs more than 50 stored
     * people and then appends items 25 to 49.
     */
    public void continueLoadWithoutConnection() {
        if (offset == 0) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        } else {
            personList = event.getPeople();
            if (personList != null && personList.size() > (offset + 1) * PAGE_SIZE) {
                personList = personList.subList(offset * PAGE_SIZE, (offset + 1) * PAGE_SIZE);
                int oldSize = adapter.getItemCount();
                adapter.appendToDataList(personList);
                adapter.notifyItemRangeInserted(oldSize, personList.size());
            } else {
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            }
        }
    }


    public void setupEndlessScroll() {
        if (peopleRecyclerView != null) {
            // Clearing first keeps repeated calls from onResume from stacking several listeners.
            peopleRecyclerView.clearOnScrollListeners();
            peopleRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {

                    // A total that is not a multiple of PAGE_SIZE means the last page came back
                    // short, so nothing more is requested: 50 loads more, 43 stops.
                    if (!(totalItemsCount % PAGE_SIZE == 0)) return;

                    // Without the refresh layout no request is made and offset stays as it is.
                    if (mPullToRefreshLayout != null) {
                        // Lodging mode and admins page through the full list, as onRefresh does.
                        // Other users page only through downloaded people. Both pass the tag
                        // query, so scrolled pages are filtered as the first.
                        if (forLodging || user.isAdmin()){
                            EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user, event, query,
                                    PAGE_SIZE, ++offset * PAGE_SIZE, CLASS_ID));
                        }else {
                            EventBus.getDefault().post(new PersonService.LoadDownloadedPeopleListEvent(user, event, query,
                                    PAGE_SIZE, ++offset * PAGE_SIZE, CLASS_ID));
                        }
                        // ++offset has already moved to the next page, so the first scroll load
                        // asks for items 25 to 49.
                        apiLock = true;
                        mPullToRefreshLayout.setRefreshing(true);
                    }
                }
            });
        }
    }

    public RecyclerView getRecyclerView() {
        return peopleRecyclerView;
    }

    public OnPersonSelectedListener getOnPersonSelectedListener() {
        return onPersonSelectedListener;
    }

    public void setOnPersonSelectedListener(OnPersonSelectedListener onPersonSelectedListener) {
        this.onPersonSelectedListener = onPersonSelectedListener;
    }

    /**
     * Lets a host pick a person from this list instead of having the fragment open a screen.
     */
    public interface OnPersonSelectedListener {
        void onPersonSelected(Person person);
    }
}
