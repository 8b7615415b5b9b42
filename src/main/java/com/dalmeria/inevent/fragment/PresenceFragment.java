/*
 * Shows a paged list of people for the current event or lecture and lets the user confirm a
 * check-in or check-out for any of them. load() posts a request event on the EventBus, and the
 * @Subscribe methods receive the answer. handlePersonResponse either replaces or appends each page
 * and moves the paging state forward. On a network error, loadFromBD shows the enrolled people
 * stored in the local database instead. The fields offset, counter, reachedEnd and query hold the
 * paging and search state, and flush resets them while also rebuilding the adapter and scroll
 * listener. Bus registration happens in onResume, which then refreshes, and is undone in onPause.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PresenceAdapter;
import com.dalmeria.inevent.content.AbstractModel;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Enrollment;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.DelayedQueryTextListener;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PersonActivityLoader;
import com.dalmeria.inevent.helper.PresenceFor;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.CheckInOutService;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.DividerItemDecoration;
import com.google.gson.JsonElement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PresenceFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Page size sent with each request; offset advances in multiples of it, and endless scrolling
	 * only starts once the list holds at least this many rows.
	 */
	public static final int LIMIT = 25;
	public static final String PRESENCE_FOR = "presenceFor";
	/**
	 * Replaced from the fragment arguments in onCreateView; load treats every value other than
	 * EVENT as the lecture case.
	 */
	private PresenceFor presenceFor = PresenceFor.UNDEFINED; 
	private PresenceAdapter adapter;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout mPullToRefreshLayout;
	/**
	 * Position of the next page sent to the server; it is derived from counter as counter * LIMIT
	 * after each non-filtered page.
	 */
	private int offset = 0;
	/**
	 * Number of page steps taken since the last flush; it is bumped once extra on the first
	 * unfiltered page, so the next offset becomes LIMIT rather than 0.
	 */
	private int counter = 0;
	/**
	 * Set when an empty page arrives, which stops onLoadMore; only flush clears it.
	 */
	private boolean reachedEnd = false;
	private SearchView searchView;
	/**
	 * Empty means no search is active; it is set by the search view callback and cleared by
	 * flush(true).
	 */
	private String query = "";
	/**
	 * A new loader is created on every onResume, and its bus registration is undone in onPause.
	 */
	private PersonActivityLoader personActivityLoader;
	
	@Override    
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called, so the search and refresh items appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		//Title of Action Bar
		if (getActivity() instanceof ToolbarActivity) {
			ToolbarActivity actionBarActivity = (ToolbarActivity) getActivity();
			ActionBar actionBar = actionBarActivity.getSupportActionBar();
			if(actionBar!=null){
				actionBar.setTitle(R.string.Presence);
			}
		}
		
		Bundle b = getArguments();
		if (b != null) {
			// A missing or null argument falls back to UNDEFINED on the next line.
			presenceFor = (PresenceFor) b.getSerializable(PRESENCE_FOR);
			if (presenceFor == null) {
				presenceFor = PresenceFor.UNDEFINED;
			}
		}

		// Without a target the hosting activity is finished, but the view is still inflated and
		// returned.
		if (presenceFor == PresenceFor.UNDEFINED && getActivity() != null) {
			getActivity().finish();
		}
		
		View v = inflater.inflate(R.layout.fragment_presence, container, false);
		
		recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, R.drawable.qrcodeselector_divider));
	    
		mPullToRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.pullToRefreshLayout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
		return v;
	}
	
	/**
	 * Creates a new layout manager and a new adapter on each call, so any rows shown before are
	 * dropped; flush calls it before every fresh load. The adapter's toggle callback leads into
	 * togglePresence.
	 */
	public void configureScrollListener() {
		// configure scroll listener to load content on scrolling
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
	    recyclerView.setLayoutManager(linearLayoutManager);
		// initialize adapter
	    adapter = new PresenceAdapter(GlobalContents.getGlobalContents(getActivity()), new PresenceAdapter.OnToggleClick() {
			@Override
			public void click(Person person, String badgeStatus) {
				togglePresence(person, badgeStatus);
			}	        	
	    });
	    recyclerView.setAdapter(adapter);

		// add scroll listener, in place of the one an earlier flush added
		recyclerView.clearOnScrollListeners();
		recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {	
			// when we reach the end, load more presence list
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// A first page of, for example, 10 people never asks for more, because 10 < 25; a
				// full page of 25 allows the next request until an empty page sets reachedEnd.
				if (totalItemsCount >= LIMIT && !reachedEnd) {
					mPullToRefreshLayout.setRefreshing(true);
					load();
				}
			}
		});
	}

	/**
	 * A badgeStatus of "1" means check-in, and any other value, including null, means check-out.
	 * That choice sets the dialog wording and which of the four request events is posted after the
	 * user confirms.
	 */
	public void togglePresence(final Person person, String badgeStatus) {
		if (getActivity() == null)
			return;

		final boolean checkedIn;
		if (badgeStatus != null && badgeStatus.equals("1")) {
			checkedIn = true;
		} else {
			checkedIn = false;
		}
		
		String checkInText;
		if (checkedIn) {
			checkInText = "check-in";
		} else {
			checkInText = "check-out";
		}
		
		// get data
		final GlobalContents gc = GlobalContents.getGlobalContents(getActivity());
		// The user is read when the dialog is built, while the target id is read only when OK is
		// pressed.
		final Person authenticatedUser = gc.getAuthenticatedUser();
		

		// Ask for confirmation before changing the presence
		AlertDialog mAlert = new AlertDialog.Builder(getActivity())
			.setMessage(getString(R.string.are_you_sure) + " " + checkInText + " " + person.getName() + "?")
			.setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Nothing
				}
			})
			.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// get target id
					Integer targetID = getTargetId();

					// post the check-in/check-out request
					if (targetID == null || authenticatedUser == null) {
						presenceError();
					} else {
						// For lectures, the lecture's event id is parsed with a default of 0 and
						// the activity id is sent as the target. Otherwise the event id is the
						// target.
						if (presenceFor == PresenceFor.LECTURE) {
							Lecture lecture = gc.getCurrentLecture();
							if (checkedIn) {
								// The timestamp is whole seconds as a string; 1,700,000,000,123 ms
								// becomes "1700000000".
								EventBus.getDefault().post(new CheckInOutService.CheckInAtActivityEvent(
									authenticatedUser.getTokenID(),
									AbstractModel.parseInt(lecture.getEventID(), 0),
									targetID,
									person.getPersonID(),
									String.valueOf(new Date().getTime() / 1000)
								));
							} else {
								EventBus.getDefault().post(new CheckInOutService.CheckOutAtActivityEvent(
									authenticatedUser.getTokenID(),
									AbstractModel.parseInt(lecture.getEventID(), 0),
									targetID,
									person.getPersonID(),
									String.valueOf(new Date().getTime() / 1000)
								));
							}
						} else {
							if (checkedIn) {
								EventBus.getDefault().post(new CheckInOutService.CheckInAtEventEvent(
									authenticatedUser.getTokenID(),
									targetID,
									person.getPersonID(),
									String.valueOf(new Date().getTime() / 1000)
								));
							} else {
								EventBus.getDefault().post(new CheckInOutService.CheckOutAtEventEvent(
									authenticatedUser.getTokenID(),
									targetID,
									person.getPersonID(),
									String.valueOf(new Date().getTime() / 1000)
								));
							}
						}
					}
				}
			})
			.setCancelable(false)
			.create();
		mAlert.show();
	}
	
	/**
	 * Resets paging so that the next load asks for offset 0, which handlePersonResponse treats as
	 * the first page. Passing false keeps the current search text so it is sent with the request.
	 */
	private void flush(boolean cleanQuery) {
		// reset offset and reachedEnd and counter
		offset = 0;
		reachedEnd = false;
		counter = 0;
		if (cleanQuery) {
			query = "";
		}

		configureScrollListener();
        // The adapter was just rebuilt by configureScrollListener; this also leaves it with an
        // empty list before the response arrives.
        adapter.setDataList(new ArrayList<Person>());
	}

	@Override
	public void onRefresh() {
		// The spinner is shown right away, whether the call came from the gesture, the menu item
		// or onResume.
		mPullToRefreshLayout.setRefreshing(true);
		
		// Collapse an open search view
		if (searchView != null && !searchView.isIconified()) {
			// Collapsing only closes the widget; the query itself is cleared by flush(true) below.
			searchView.onActionViewCollapsed();
		}

		flush(true);
		// Load new content
		load();
	}
	
	
	/**
	 * Posts one page request; the result comes back asynchronously to the subscriber methods. It
	 * returns without posting when there is no current event or lecture or no authenticated user.
	 */
	public void load() {
		if (presenceFor == PresenceFor.EVENT) {
			// get data
			final GlobalContents gc = GlobalContents.getGlobalContents(getActivity());
			final Event currentEvent = gc.getCurrentEvent();
			final Person authenticatedUser = gc.getAuthenticatedUser();
			if (currentEvent == null || authenticatedUser == null)
				return;	
			// post the request event
			EventBus.getDefault().post(
					new PersonService.LoadAllPeopleListEvent(
							authenticatedUser, 
							currentEvent,
	        				query,
							LIMIT, // page size
							offset, // position of the next page
							0 // other		
					)
			);
		} else {
			// get data
			final GlobalContents gc = GlobalContents.getGlobalContents(getActivity());
			final Lecture currentLecture = gc.getCurrentLecture();
			final Person authenticatedUser = gc.getAuthenticatedUser();
			if (currentLecture == null || authenticatedUser == null)
				return;	
			// post the request event
			EventBus.getDefault().post(
				new LectureService.LoadActivityPersonFindEvent(
					authenticatedUser.getTokenID(), 
					currentLecture.getActivityID(),
					"all",
					"",
					query,
					LIMIT, // page size
					offset // position of the next page
				)
			);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBusHelper.register(EventBus.getDefault(), this);
		
		personActivityLoader = new PersonActivityLoader(getActivity());
		personActivityLoader.registerBus();
		
		// flush everything before loading
		flush(true);

		// actual refresh
		onRefresh();	
	}
	
	/**
	 * Offline fallback: replaces the list with the enrolled people stored for the current target
	 * and presenceFor, then re-runs the adapter filter if a search is active. On SQLException the
	 * trace is printed and the list is left unchanged.
	 */
	private void loadFromBD() {
		// get data
		Integer targetID = getTargetId();

		try {
			List<Person> enrolledPersonList = Enrollment.loadEnrolledPersonFromBD(getActivity(), targetID, presenceFor);
			if (adapter != null) {
				adapter.setDataList(enrolledPersonList);
				if (isFilteringList()) {
					applyFilter();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBusHelper.unregister(EventBus.getDefault(), this);
		
		if (personActivityLoader != null) {
			personActivityLoader.unregisterBus();
		}
	}

	// pass the result to the handle method
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotActivityPersonFindEvent(LectureService.GotActivityPersonFindEvent event) {
		Response<List<Person>> response = event.response;
		handlePersonResponse(response);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoadActivityPersonFindEventError(LectureService.LoadActivityPersonFindEventError event) {
		// A failed lecture request stops the spinner, shows the stored enrollment and reports the
		// error; onPersonErrorEvent does the same for event requests.
		mPullToRefreshLayout.setRefreshing(false);
		loadFromBD();
		SnackbarHelper.make(getView(), R.string.snackbar_text_network_error);
	}

	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoadDownloadedPeopleListEvent(PersonService.PeopleListEvent event) {
		Response<List<Person>> response = event.response;
		handlePersonResponse(response);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPersonErrorEvent(PersonService.PersonErrorEvent event) {
		mPullToRefreshLayout.setRefreshing(false);
		loadFromBD();
		SnackbarHelper.make(getView(), R.string.snackbar_text_network_error);
	}

	/**
	 * Only a 200 response with a body counts as success; any other response shows the error
	 * without falling back to stored data.
	 */
	public void handlePersonResponse(Response<List<Person>> response) {
		if (response != null && response.body() != null && response.code() == 200) {
			List<Person> newItems = response.body();
			
			// verify if new items has content
			if (!newItems.isEmpty()) {
				
				// get targetID
				Integer targetID = getTargetId();
				// True only for the first unfiltered page. Trace: counter goes 0→1 here, then
				// offset = 1*25 = 25 and counter becomes 2. On the next page offset stays 25, is
				// not dirty, and becomes 2*25 = 50.
				final boolean enrolledPersonListIsDirty = 
							(isFilteringList() ? false : (offset == 0));
				if (enrolledPersonListIsDirty) {
					counter++;
					// remove all people
					adapter.setDataList(new ArrayList<Person>());
					// remove all rows whose targetID is the same for enrollment table
					if (targetID != null) {
						Dao<Enrollment, Integer> enrollmentDao;
						try {
							enrollmentDao = ContentHelper.getDbHelper(getActivity()).getEnrollmentDao();
							DeleteBuilder<Enrollment, Integer> deleteBuilder = enrollmentDao.deleteBuilder();
							// Clears the stored enrollment rows for this presenceFor and target
							// before the fresh first page is added.
							deleteBuilder.setWhere(
									deleteBuilder.where().eq(PRESENCE_FOR, presenceFor)
											.and().eq("targetId", targetID));
							deleteBuilder.delete();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				} else if (offset == 0 && isFilteringList()) {
					// clear the list for the first page of a filtered result
		            adapter.setDataList(new ArrayList<Person>());
				}
				
				// add all people
				if (adapter != null) {
		            adapter.justAddToDataList(newItems);
				}
				
		        // While filtering, offset and counter stay at 0, so each filtered response is a
		        // first page that replaces the list and later loads request that same page again.
		        if (!isFilteringList()) {
			        offset = counter * LIMIT; // set offset
		        	counter++;
		        }
			} else {
				// An empty page marks the end; a refresh, search or clear resets it through flush.
				reachedEnd = true;
			}
		} else {
			SnackbarHelper.make(getView(), R.string.snackbar_text_network_error);
		}
		
		// finally hide mPullToRefreshLayout
		mPullToRefreshLayout.setRefreshing(false);
	}

	/**
	 * True for any non-empty query string.
	 */
	public boolean isFilteringList() {
		return (query != null && !query.isEmpty());
	}
	
	/**
	 * Dereferences adapter, so callers must have created it; loadFromBD checks for that first.
	 */
	public void applyFilter() {
		Filter filter = adapter.getFilter();
		if (filter != null) {
		    filter.filter(query);
		}
	}

	/**
	 * Returns the activity id for lectures and the event id for events. It returns null for
	 * UNDEFINED or when the app has no current lecture or event.
	 */
	public Integer getTargetId() {
		Integer targetID = null;
		GlobalContents gc = GlobalContents.getGlobalContents(getActivity());
		
		if (presenceFor == PresenceFor.LECTURE) {
			Lecture lecture = gc.getCurrentLecture();
			if (lecture != null) {
				targetID = lecture.getActivityID();
			}
		} else if (presenceFor == PresenceFor.EVENT) {
			Event event = gc.getCurrentEvent();
			if (event != null) {
				targetID = event.getEventID();
			}
		}
		
		return targetID;
	}
	
	/**
	 * When the response has a self object, a missing or JSON-null "present" counts as an error.
	 * Otherwise the row is updated from the event's value. When there is no self object, the row
	 * is still updated and the error snackbar is also shown.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onActivityPersonOperateSuccess(CheckInOutService.CheckInOutSuccessEvent event) {
		if (event.jsonResponse != null && event.jsonResponse.self != null) {
			JsonElement code = event.jsonResponse.self.get("code");
			JsonElement present = event.jsonResponse.self.get("present");
			if (present == null || present.isJsonNull()) {
				presenceError();
			} else {
				if (event.personID != null && event.value != null && adapter != null && adapter.getDataList() != null) {
					handleOperateResponse(event.personID, event.value);
				}
			}
		} else {
			if (event.personID != null && event.value != null && adapter != null && adapter.getDataList() != null) {
				handleOperateResponse(event.personID, event.value);
			}
			presenceError();
		}
	}

	public void presenceError() {
		SnackbarHelper.make(getView(), getString(R.string.set_presence_error));
	}
	
	/**
	 * Scans the whole list, so every entry with this person id is updated; "1" marks the person
	 * present and anything else absent. The full redraw follows.
	 */
	public void handleOperateResponse(Integer personID, String status) {
		List<Person> persons = adapter.getDataList();
		for(int i = 0 ; i < persons.size() ; i++) {
			Person person = persons.get(i);
			if (person != null && personID.equals(person.getPersonID())) {
				if (status.equals("1")) {
					person.setPresent(true);
				} else {
					person.setPresent(false);
				}
			}
		}

		adapter.notifyDataSetChanged();
	}
	
	// EventBus end

	// ActionView start
	@Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		// Important! This condition prevents duplicated items in the options menu
		if (menu.size() == 0) {
        	// Inflate the presence menu
        	inflater.inflate(R.menu.presence, menu);
			
			// Locate the search MenuItem
	        MenuItem searchItem = menu.findItem(R.id.item_search);

	        // Fetch and store the SearchView
	        searchView = (SearchView) searchItem.getActionView();
	        // The callbacks work as follows: nonZeroTextQuery stores the text as query,
	        // beginSearch empties the visible list, search reloads while keeping the query, and
	        // clearSearch resets the query and reloads.
	        searchView.setOnQueryTextListener(new DelayedQueryTextListener(getActivity(), new DelayedQueryTextListener.Callbacks() {

				@Override
				public void search() {
					PresenceFragment.this.search();
				}

				@Override
				public void beginSearch() {
					if (adapter != null) {
						adapter.setDataList(new ArrayList<Person>());
					}
				}

				@Override
				public void clearSearch() {
					PresenceFragment.this.clearSearch();					
				}

				@Override
				public void nonZeroTextQuery(String text) {
					query = text;
				}

	        }));
	        
	        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() {
					clearSearch();
					// Returning false lets the SearchView still run its own close handling after
					// the reload.
					return false;
				}
	        });
	        
	        searchView.setOnSearchClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Opening the search widget runs a search with whatever query is currently
					// stored.
					search();					
				}
	        });
        }
		super.onCreateOptionsMenu(menu, inflater);
    }

	/**
	 * Keeps query so load sends it, and restarts paging from offset 0.
	 */
	public void search() {
		mPullToRefreshLayout.setRefreshing(true);
		// Do not clean query var
		flush(false);
		// Load new content
		load();
	}

	/**
	 * Resets query to empty before reloading, so the full unfiltered list comes back.
	 */
	public void clearSearch() {
		mPullToRefreshLayout.setRefreshing(true);
		// Clean query var
		flush(true);
		// Load new content
		load();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
	    switch (item.getItemId()) {
	        case R.id.action_refresh:
	        	onRefresh();
	            return true;
	        case R.id.item_search:
	            // Consumed here because the search action view itself handles the interaction.
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	// ActionView end

}
