/*
 * Shows the current event's gamification tasks in a pull-to-refresh list and keeps a local copy of
 * them. The work runs through the default EventBus. The fragment posts a load request for
 * GamingService. A good answer fills the list and is saved to the database on a background thread.
 * An error or a non-200 reply makes the fragment read the stored tasks for this event and show
 * those instead. A progress dialog covers the first load and the pull-to-refresh spinner covers
 * later ones; the handlers for a loaded, failed or not-enrolled answer close both.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.GamingActivity;
import com.dalmeria.inevent.GamingPodiumActivity;
import com.dalmeria.inevent.GamingTaskDetailActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.GamingTaskAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GamificationTask;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.GamingService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implementing InEventTab lets the base class log a screen view for the gamification tab, and lets
 * the host scroll the list back to the top when the tab is selected again.
 */
public class GamingTasksFragment extends InEventFragment implements RecyclerRefreshLayout.OnRefreshListener, InEventTab {
	public static final String TAG = GamingTasksFragment.class.getName();

	private RecyclerRefreshLayout pullToRefreshLayout;
	private RecyclerView recyclerView;
	private GamingTaskAdapter gamingTaskAdapter;
	/**
	 * Read once in onCreate and sent with every load request; its eventID also limits the database
	 * fallback query to this event's tasks.
	 */
	private Event event;
	private Person user;
	private View layoutNoContent;


	/**
	 * Shown only for the first load in onViewCreated, and dismissed only by an answer handler, so
	 * onPause reads its visibility to tell whether that load is still unanswered.
	 */
	private ProgressDialog progressDialogLoading;
	/** Set when the fragment pauses while a load runs, whose answer it then misses. */
	private boolean reloadOnResume = false;


	@Override public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called, which adds the ranking item for admins;
		// event and user are read here because onViewCreated already needs both.
		setHasOptionsMenu(true);

		GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
		this.event = globalContents.getCurrentEvent();
		this.user = globalContents.getAuthenticatedUser();
	}

	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_gaming_tasks, container, false);
	}

	@Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		gamingTaskAdapter = new GamingTaskAdapter(onItemClick(), getActivity());
		recyclerView = view.findViewById(R.id.recyclerView);
		pullToRefreshLayout = view.findViewById(R.id.pullToRefreshLayout);
		RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);
		pullToRefreshLayout.setOnRefreshListener(this);

		layoutNoContent = view.findViewById(R.id.layoutNoContent);
		ImageView imagePlaceholder = view.findViewById(R.id.imagePlaceholder);
		TextView textTitle = view.findViewById(R.id.textTitle);
		TextView textMessage = view.findViewById(R.id.textMessage);
		imagePlaceholder.setBackgroundResource(R.drawable.missoes_empty);
		textTitle.setText(R.string.challenges_list);
		// The placeholder text depends on the role: admins get the staff hint, everyone else the
		// user hint.
		if(user.isAdmin()){
			textMessage.setText(R.string.challenges_hint_staff);
		} else {
			textMessage.setText(R.string.challenges_hint_user);
		}


		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(),
			LinearLayoutManager.VERTICAL,false);

		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setAdapter(gamingTaskAdapter);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		// Inside GamingActivity the fragment's own toolbar becomes the action bar, with an up
		// arrow and no title; in any other host that toolbar's appbar is hidden, and an
		// EventActivity gets its title from the tool's tab text for "gamification".
		if(getActivity() instanceof GamingActivity) {
			ToolbarActivity toolbarActivity = (ToolbarActivity) getActivity();
			Toolbar toolbar = view.findViewById(R.id.toolbar);
			toolbarActivity.setSupportActionBar(toolbar);
			if (toolbarActivity.getSupportActionBar() != null) {
				toolbarActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				toolbarActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
			}
		}else {
			View appbar = view.findViewById(R.id.appbar);
			appbar.setVisibility(View.GONE);
			if(getActivity() instanceof EventActivity) {
				((EventActivity) getActivity()).getSupportActionBar().setTitle(
					GlobalContents.getTool(getActivity()).getTabText("gamification", getString(R.string.Missions)));
			}
		}



		// Registered before the request is posted, so an answer that comes before onResume is
		// taken too.
		EventBusHelper.register(EventBus.getDefault(), this);
		EventBus.getDefault().post(new GamingService.LoadGamingTasks(user, event));

		// The dialog is built and shown after the request is posted; on a reply it is dismissed by
		// whichever answer handler runs.
		progressDialogLoading = new ProgressDialog(getContext());
		progressDialogLoading.setMessage(getString(R.string.progress_please_wait));
		progressDialogLoading.show();

	}

	BaseRecyclerAdapter.OnClickListener onItemClick() {
		// Reads the task id from the clicked row's holder and opens the detail screen with it
		// under the "gamificationID" extra.
		return (view, viewHolder) -> {
			GamingTaskAdapter.ViewHolder gamingViewHolder = (GamingTaskAdapter.ViewHolder)viewHolder;
			final int gamificationID = gamingViewHolder.data.gamificationTask.getGamificationID();
			Intent intent = new Intent(getActivity(), GamingTaskDetailActivity.class);
			intent.putExtra("gamificationID", gamificationID);
			startActivity(intent);
		};
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onExitEvent(InEvent.InEventerNotEnrolled event) {
		// Only a toast and the spinners are stopped; the list keeps what it showed and no database
		// fallback is loaded.
		ToastHelper.make(getString(R.string.not_enrolled_at_this_event), getActivity());

		if(progressDialogLoading != null && progressDialogLoading.isShowing())
			progressDialogLoading.dismiss();

		pullToRefreshLayout.setRefreshing(false);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGamingTasksLoaded(GamingService.GamingTasksLoaded e) {

		// Only a 200 reply with a body counts as success; a 200 with no body, or a 404 or 500,
		// takes the same path as a network error.
		if(e != null && e.response.code() == 200 && e.response.body() != null) {
			List<GamificationTask> gamificationTasks = e.response.body();
			// The save runs on a background thread while the list is filled right away from the
			// same list, so display does not wait on the database.
			EventBus.getDefault().post(new SaveGamingTasksToDB(gamificationTasks));
			loadGamingTasksToList(gamificationTasks);
		}else{
			SnackbarHelper.error(getView(), R.string.toastNetworkError);
			// The stored tasks are shown instead, through LoadGamingTasksFromDB and then
			// GamingTasksLoadedFromDB.
			EventBus.getDefault().post(new LoadGamingTasksFromDB());
		}

		if(progressDialogLoading != null && progressDialogLoading.isShowing())
			progressDialogLoading.dismiss();

		pullToRefreshLayout.setRefreshing(false);

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGamingTasksLoadError(GamingService.LoadGamingTaskError e) {
		SnackbarHelper.error(getView(), R.string.toastNetworkError);

		EventBus.getDefault().post(new LoadGamingTasksFromDB());

		if(progressDialogLoading != null && progressDialogLoading.isShowing())
			progressDialogLoading.dismiss();

		pullToRefreshLayout.setRefreshing(false);


	}

	/**
	 * Private message types that hand work between EventBus threads: the save runs off the main
	 * thread, while the read and the list update run on the main thread.
	 */
	private static class SaveGamingTasksToDB{
		final List<GamificationTask> gamificationTasks;

		SaveGamingTasksToDB(List<GamificationTask> gamificationTasks) {
			this.gamificationTasks = gamificationTasks;
		}
	}

	/**
	 * Runs on an EventBus background thread, so the fragment may already be detached; a null
	 * activity or database helper ends the save quietly.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onSaveGamingTasksToDB(SaveGamingTasksToDB e) {

		//noinspection ConstantConditions
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		DatabaseHelper dbHelper = ContentHelper.getDbHelper(activity);
		if (dbHelper == null) {
			return;
		}

		try {
			if(e.gamificationTasks != null) {
				Dao<GamificationTask, Integer> gamificationDao = dbHelper.getGamificationDao();
				for (int i = 0; i < e.gamificationTasks.size(); i++) {
					GamificationTask gamificationTask = e.gamificationTasks.get(i);
					// createOrUpdate keys on the task's id, so a task fetched again replaces its
					// stored row instead of adding a second one.
					gamificationDao.createOrUpdate(gamificationTask);
				}
			}
		} catch (SQLException exception) {
			// A failure ends the loop, so tasks after the failing one are not written; the list,
			// already filled from the network, is not affected.
			exception.printStackTrace();
		}
	}

	private static class LoadGamingTasksFromDB {
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoadGamingTasksFromDB(LoadGamingTasksFromDB loadGamingTasksFromDB) {
		//noinspection ConstantConditions
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		DatabaseHelper dbHelper = ContentHelper.getDbHelper(activity);
		if (dbHelper == null) {
			return;
		}

		try {
			// With no current event nothing is posted, so the list keeps what it already shows.
			if(event != null) {
				Dao<GamificationTask, Integer> gamificationDao = dbHelper.getGamificationDao();
				List<GamificationTask> gamificationTasks = gamificationDao.queryBuilder().where().eq("eventID", event.getEventID()).query();
				// The query result is passed on as a message, and the list is updated in
				// onGamingTasksLoadedFromDB.
				EventBus.getDefault().post(new GamingTasksLoadedFromDB(gamificationTasks));
			}
		} catch (SQLException exception) {
			exception.printStackTrace();
		}
	}

	private static class GamingTasksLoadedFromDB{
		final List<GamificationTask> gamificationTasks;

		GamingTasksLoadedFromDB(List<GamificationTask> gamificationTasks) {
			this.gamificationTasks = gamificationTasks;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGamingTasksLoadedFromDB(GamingTasksLoadedFromDB gamingTasksLoadedFromDB) {
		if(gamingTasksLoadedFromDB.gamificationTasks != null) {
			loadGamingTasksToList(gamingTasksLoadedFromDB.gamificationTasks);
		}
	}


	/**
	 * Callers must pass a non-null list, and both check for null first; an empty list hides the
	 * RecyclerView and shows the placeholder, while a list of three tasks shows three rows and
	 * hides it.
	 */
	public void loadGamingTasksToList(List<GamificationTask> gamificationTasks) {
		List<GamingTaskAdapter.Data> dataList = new ArrayList<>();
		for (int i = 0; i < gamificationTasks.size(); i++) {
			GamificationTask gamificationTask = gamificationTasks.get(i);
			dataList.add(new GamingTaskAdapter.Data(gamificationTask));
		}

		if (dataList.size() == 0){
			recyclerView.setVisibility(View.GONE);
			layoutNoContent.setVisibility(View.VISIBLE);
		}else {
			recyclerView.setVisibility(View.VISIBLE);
			layoutNoContent.setVisibility(View.GONE);
		}

		gamingTaskAdapter.setDataList(dataList);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The subscription lives from onResume to onPause; answers that arrive while paused are
		// dropped and not queued, so a load that was running then is asked for again.
		EventBusHelper.register(EventBus.getDefault(), this);
		if (reloadOnResume) {
			reloadOnResume = false;
			EventBus.getDefault().post(new GamingService.LoadGamingTasks(user, event));
		}
	}

	@Override
	public void onPause() {
		EventBusHelper.unregister(EventBus.getDefault(), this);
		// Refreshes started by pulling do not show the dialog, so only the first load is asked for
		// again after a pause.
		reloadOnResume = progressDialogLoading != null && progressDialogLoading.isShowing();
		super.onPause();
	}


	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only admins get this menu; existing visible items are cleared first, so the ranking menu
		// replaces them rather than adding to them.
		if (user != null && getActivity() != null && user.isAdmin()) {
			if (menu.hasVisibleItems()) {
				menu.clear();
			}
			inflater.inflate(R.menu.gaming_tasks_menu, menu);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.ranking:
				Intent intent = new Intent(getActivity(), GamingPodiumActivity.class);
				startActivity(intent);
				break;

			default:
				// Returning false lets the activity or other fragments handle items this fragment
				// does not own.
				handled = false;
		}

		return handled;
	}

	@Override public void onRefresh() {
		refresh(true);
	}

	/**
	 * loud starts the pull-to-refresh spinner by hand; onRefresh, the only caller, always passes
	 * true, and the spinner stops when an answer handler runs.
	 */
	private void refresh(boolean loud) {
		if (loud) {
			pullToRefreshLayout.setRefreshing(true);
		}
		EventBus.getDefault().post(new GamingService.LoadGamingTasks(user, event));
	}

	@Override public Tab.Type getType() {
		return Tab.Type.GAMIFICATION;
	}

	@Override public void onTabReSelect() {
		// The null check covers a reselect that comes before onViewCreated has found the list.
		if(recyclerView != null)
			recyclerView.smoothScrollToPosition(0);
	}



}
