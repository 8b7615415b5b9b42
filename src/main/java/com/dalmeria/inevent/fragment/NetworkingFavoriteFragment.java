/*
 * Shows the signed-in user's favorite people for the current event in a pull-to-refresh list.
 * onResume registers on the EventBus and runs a background query for people that are both favorite
 * and downloaded; onViewCreated builds the adapter, the empty-state layout and the click handlers.
 * A pull-to-refresh posts a load request tagged with CLASS_ID, and the matching PeopleListEvent is
 * filtered to favorites, shown, and posted back for saving. personList is shared by the background
 * query, the refresh result and the star handler, and the empty layout is shown whenever it is
 * null or empty.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.NetworkingFavoriteAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonEvent;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.NetworkingFragmentInterface;
import com.dalmeria.inevent.service.PersonService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetworkingFavoriteFragment extends Fragment implements RecyclerRefreshLayout.OnRefreshListener,
        NetworkingFragmentInterface {
    /**
     * Tags load requests so that onPeopleList handles only the answers to this fragment's own
     * requests; NetworkingPeopleFragment uses 2.
     */
    public static final int CLASS_ID = 3;
    /**
     * Null until the first database query or refresh result. It is written on the AsyncTask's
     * background thread and read on the main thread in onPostExecute and the click handlers.
     */
    private List<Person> personList;
    private NetworkingFavoriteAdapter adapter;
    private RecyclerRefreshLayout mPullToRefreshLayout;
    private RecyclerView peopleRecyclerView;
    private Event event;
    private Person user;
    private View layoutNoFavorite;
    private ToolbarActivity mainActivity;
    private Dao<Person, Integer> personDao;
    private Dao<PersonEvent, Integer> personEventDao;
    private DatabaseHelper dh;
    private GlobalContents globalContents;


    public NetworkingFavoriteFragment() {
    }

    /**
     * Does nothing before onViewCreated has made the adapter. Filtering is left to the adapter and
     * no new load is started.
     */
    public void setTagFilter(List<Tag> tagFilter) {
        if (adapter != null) {
            adapter.setTagFilter(tagFilter, mainActivity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalContents = GlobalContents.getGlobalContents(getActivity());
        dh = ContentHelper.getDbHelper(getActivity());
        event = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();
        mainActivity = (ToolbarActivity) getActivity();

        // If getting a DAO fails, the error is only printed and that DAO field stays null.
        try {
            personEventDao = dh.getPersonEventDao();
            personDao = dh.getPersonDao();
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so onPeopleList receives results only while the
        // fragment is resumed.
        EventBus.getDefault().register(this);

        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {

                try {

                    // Selects rows with favorite = true AND downloaded = true, sorted by name
                    // ascending.
                    QueryBuilder<Person, Integer> personQb = personDao.queryBuilder();
                    personQb.where()
                            .eq("favorite", true)
                            .and()
                            .eq("downloaded", true);
                    personQb.orderBy("name", true);
                    PreparedQuery<Person> favoritePeopleQuery = personQb.prepare();

                    personList = personDao.query(favoritePeopleQuery);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // The adapter is created in onViewCreated; the check skips the UI update when it
                // does not exist yet.
                if (adapter != null) {
                    adapter.setDataList(personList);
                    if (personList != null && personList.size() > 0) {
                        layoutNoFavorite.setVisibility(View.GONE);
                    } else {
                        layoutNoFavorite.setVisibility(View.VISIBLE);
                    }
                }
            }
        }.execute();

        // Runs at once, before the background query ends, so a list kept from an earlier load is
        // shown without waiting for the new query.
        if (personList != null && personList.size() > 0 && adapter != null) {
            adapter.setDataList(personList);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        // Stops the spinner so it is not left spinning when the fragment is shown again.
        if (mPullToRefreshLayout != null)
            mPullToRefreshLayout.setRefreshing(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_networking_people, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutNoFavorite = view.findViewById(R.id.layoutNoFavorite);
        peopleRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mPullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);

        RecyclerRefreshView.setRefreshViewForRecyclerView(mPullToRefreshLayout);

        mPullToRefreshLayout.setOnRefreshListener(this);
        adapter = new NetworkingFavoriteAdapter(mainActivity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(peopleRecyclerView.getContext());
        peopleRecyclerView.setItemAnimator(new DefaultItemAnimator());
        peopleRecyclerView.setLayoutManager(layoutManager);
        peopleRecyclerView.setAdapter(adapter);

        View actionAddFavorite = view.findViewById(R.id.buttonAddFavorite);
        // getParentFragment must be a NetworkingFragment, or the cast throws ClassCastException.
        actionAddFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The people page comes first when chats are blocked.
                ((NetworkingFragment) getParentFragment()).pager.setCurrentItem(GlobalContents.getTool(getActivity()).isBlockChats() ? 0 : 1);
            }
        });




        // Null means nothing has loaded yet, so the empty layout shows until onResume's query or a
        // refresh fills the list.
        if (personList == null) {
            layoutNoFavorite.setVisibility(View.VISIBLE);

        } else {

            adapter.setDataList(personList);
            if (personList.size() > 0) {
                layoutNoFavorite.setVisibility(View.GONE);

            } else {
                layoutNoFavorite.setVisibility(View.VISIBLE);

            }
        }


        // Taps on another person set them as the current person and open PersonActivity with their
        // ID. A tap on the user's own entry opens ProfileActivity.
        adapter.setOnClickListener(new NetworkingFavoriteAdapter.OnClickListener<NetworkingFavoriteAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View v, NetworkingFavoriteAdapter.ViewHolder vh) {
                Person person = vh.data;
                int meID = globalContents.getAuthenticatedUser().getPersonID();
                if (person.getPersonID() != meID) {
                    globalContents.setCurrentPerson(person);

                    Intent intent = new Intent(mainActivity, PersonActivity.class);
                    intent.putExtra("personID", person.getPersonID());
                    mainActivity.startActivity(intent);
                    GlobalContents.slideTransitionBegin(mainActivity);
                }else {
                    Intent intent = new Intent(mainActivity, ProfileActivity.class);
                    mainActivity.startActivity(intent);
                    GlobalContents.slideTransitionBegin(mainActivity);
                }
            }

            @Override
            public void onStarClick(View v, NetworkingFavoriteAdapter.ViewHolder vh) {
                Person person = vh.data;
                // Clears the favorite flag for this user and event, then saves it. The person is
                // removed from both the adapter and personList, so a later onResume does not
                // re-show them before the new query ends.
                person.setFavorite(false, user, event);
                person.saveToBD(getActivity());
                adapter.removeFromDataList(person);
                personList.remove(person);
                // Removing the last favorite brings back the empty layout.
                if (personList.size() == 0) {
                    layoutNoFavorite.setVisibility(View.VISIBLE);
                }
            }
        });


    }


    @Override
    public void onRefresh() {
        // The request has no query, limit or offset, so it asks for every downloaded person. Its
        // result comes back as a PeopleListEvent with source CLASS_ID.
        EventBus.getDefault().post(new PersonService.LoadDownloadedPeopleListEvent(user, event, null, null, null, CLASS_ID));
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPeopleList(PersonService.PeopleListEvent ev) {

        // Ignores results meant for other fragments, such as NetworkingPeopleFragment's requests
        // with source 2.
        if (ev.source == CLASS_ID) {

            if (ev.response.body() == null) {
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

            } else {
                // The request had no favorite filter, so filtering happens here: a response of 10
                // people with 3 favorites gives a 3-row list.
                personList = new ArrayList<>();
                for (Person person : ev.response.body()) {
                    if (person.isFavorite()) {
                        personList.add(person);
                    }
                }

                if (personList.size() > 0) {
                    layoutNoFavorite.setVisibility(View.GONE);

                } else {
                    layoutNoFavorite.setVisibility(View.VISIBLE);
                }

                adapter.setDataList(personList);
            }

            // The spinner stops on both the error path and the success path.
            mPullToRefreshLayout.setRefreshing(false);


            // The full unfiltered response body is posted for saving, not just the favorites.
            EventBus.getDefault().post(new PersonService.PeopleListSaveEvent(ev.response.body(), user, event,
                    getActivity().getApplicationContext()));
        }
    }

    public RecyclerView getRecyclerView() {
        return peopleRecyclerView;
    }
}
