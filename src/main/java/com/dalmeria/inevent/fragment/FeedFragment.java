/*
 * Shows the post feed for the current event, or for the company when no event is selected, as a
 * pull-to-refresh list with endless scrolling. The fragment is registered on the default EventBus
 * only between onResume and onPause. On resume with an empty adapter, it posts LoadFeedFromBD,
 * whose subscriber queries the local ORMLite table on a background thread. A non-empty result is
 * reposted as a FeedListEvent marked fromBd; an empty one triggers a network request for pages of
 * 20 via FeedService.LoadFeedListEvent. Every page comes back to onLoadFeed, which sorts it, fills
 * the adapter and, for network results, replaces and re-saves the table. Paging is gated by the
 * reachedEnd flag and the static FeedEndlessScroll.lock, and post actions from the adapter are
 * sent as FeedService events whose replies trigger a reload.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.FeedActivity;
import com.dalmeria.inevent.FeedCommentActivity;
import com.dalmeria.inevent.FeedNewActivity;
import com.dalmeria.inevent.FullScreenGifActivity;
import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.FullScreenVideoActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.FeedAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.FeedService;
import com.j256.ormlite.dao.Dao;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Acts as the pull-to-refresh listener of its own layout and as a tab whose type is FEED. Its host
 * activity must be a ToolbarActivity, because the fragment reads fab, tracking and
 * coordinatorLayout from it.
 */
public class FeedFragment extends InEventFragment implements RecyclerRefreshLayout.OnRefreshListener, InEventTab {
    public static final String TAG = "FeedFrag";
    private View layoutNoContent;
    private RecyclerView recyclerView;
    private FeedAdapter adapter;
    private ToolbarActivity mainActivity = null;
    private RecyclerRefreshLayout pullToRefreshLayout;
    private Event event;
    private GlobalContents globalContents;
    private Person user;
    private Dao<Feed, Integer> feedDao;
    private Tool tool;
    /**
     * Becomes true when a network page comes back empty, and stops FeedEndlessScroll from asking
     * for more. Any request with offset 0 and flushLoadFeed set it back to false.
     */
    private boolean reachedEnd = false;
    /**
     * EventBus.getDefault() returns a single shared bus, so posts through mBus and through
     * EventBus.getDefault() reach the same subscribers.
     */
    private EventBus mBus = EventBus.getDefault();

    public FeedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_feed, container, false);
        // This cast throws ClassCastException if the fragment is hosted by an activity that is not
        // a ToolbarActivity.
        mainActivity = (ToolbarActivity) getActivity();
        tool = GlobalContents.getTool(mainActivity);
        // MainActivity manages its own toolbar title. Other hosts show the "feed" tab text,
        // falling back to the feedTitle string.
        if (!(mainActivity instanceof MainActivity)) {
            if (mainActivity.getSupportActionBar() != null) {
                mainActivity.getSupportActionBar().setTitle(tool.getTabText("feed", getString(R.string.feedTitle)));
            }
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        layoutNoContent = rootView.findViewById(R.id.layoutNoContent);

        if (mainActivity instanceof FeedActivity) {
            recyclerView.setPadding(0, 0, 0, 0);
        }
        ImageView imageBig = (ImageView) rootView.findViewById(R.id.imagePlaceholder);
        TextView textTitle = (TextView) rootView.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) rootView.findViewById(R.id.textMessage);
        // The empty-state views are filled once here. Their visibility is switched later by
        // verifyEmptyState, loadFeedListRecyclerView and onRefreshError.
        imageBig.setImageResource(R.drawable.empty_state_feed);
        textTitle.setText(tool.getTabText("feed", getString(R.string.text_no_content_feed_title)));
        textMessage.setText(R.string.text_no_content_feed_message);
        pullToRefreshLayout = (RecyclerRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FabOnClickListener opens FeedNewActivity with FOR_REFRESH. Returning from it reloads the
        // feed from offset 0 so a new post shows up.
        if (requestCode == Constants.FOR_REFRESH) {
            flushLoadFeed();
            requestFeedLoad(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity is read again on every resume, so later calls use the activity the fragment
        // is attached to now.
        mainActivity = (ToolbarActivity) getActivity();
        if (mainActivity instanceof EventActivity) {
            ((EventActivity) mainActivity).uncollapseToolbar();
        }
        // Registration comes before the LoadFeedFromBD post below, so this fragment's own async
        // subscriber receives it. Between onPause and the next onResume, replies from FeedService
        // are not delivered here.
        EventBusHelper.register(EventBus.getDefault(), this);
        // This order is required: configureFeedFragment creates the layout manager and adapter
        // that instantiateEndlessScroll and setClickListenersForAdapter both use.
        configureFeedFragment();
        instantiateEndlessScroll();
        setClickListenersForAdapter();
        // If items are already shown, a quiet reload runs only when UpdateManager reports that the
        // "feed" key is due, with an interval of 75000. If nothing is shown, the cache is read
        // first.
        if (adapter != null && adapter.getItemCount() != 0) {
            if (UpdateManager.shouldUpdate("feed", getActivity(), 75000L)) {
                refreshFeedOnMainThread(false);
            }
        } else {
            // Handled by loadFeedFromBD on a background thread, because that subscriber uses
            // ThreadMode.ASYNC.
            EventBus.getDefault().post(new LoadFeedFromBD());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
        if(mainActivity != null && mainActivity.fab != null) {
            // The fab belongs to the activity. Dropping the listener stops a click after pausing
            // from starting FeedNewActivity through this fragment.
            mainActivity.fab.setOnClickListener(null);
        }
        // Stops a spinner that may still be running from a request whose reply this unregistered
        // fragment will no longer receive.
        if (pullToRefreshLayout != null) pullToRefreshLayout.setRefreshing(false);
    }

    /**
     * Configura o Fragment inicializando ou atualizando as propriedades
     */
    private void configureFeedFragment() {
        // Runs on every onResume. The DAO, event, user and fab are set up again each time, while
        // the layout manager, adapter and adapter binding are created only when missing, so loaded
        // items survive a pause. If the DAO lookup fails, the exception is only printed and
        // feedDao keeps its old value, which may be null; loadFeedFromBD looks the DAO up again
        // when it is null.
        setHasOptionsMenu(true);
        try {
            DatabaseHelper dh = ContentHelper.getDbHelper(getActivity());
            feedDao = dh.getFeedDao();
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        globalContents = GlobalContents.getGlobalContents(getActivity());
        // event may be null. loadFeedFromBD and requestFeedLoad then fall back to the company
        // scope, using Constants.COMPANY_ID.
        event = globalContents.getCurrentEvent();
        if (event != null) {
            // Each Tracking.Data carries the event ID, a screen or action key, an item ID of 0 and
            // the current time in milliseconds.
            mainActivity.tracking.track(new Tracking.Data(event.getEventID(), "screen/feed", 0, new Date().getTime()));
            mainActivity.tracking.track(new Tracking.Data(event.getEventID(), "action/feed", 0, new Date().getTime()));
        }
        user = globalContents.getAuthenticatedUser();
        pullToRefreshLayout.setOnRefreshListener(this);
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
        }

        if (adapter == null) {
            adapter = new FeedAdapter(mainActivity);
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }
        // The click listener holds the fragment only through a WeakReference, so the activity's
        // button does not keep a destroyed fragment reachable.
        if(mainActivity.fab != null) {
            mainActivity.fab.setOnClickListener(new Listeners.FabOnClickListener(new WeakReference<FeedFragment>(this)));
            mainActivity.fab.setVisibility(View.VISIBLE);
            mainActivity.fab.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.m_ic_action_new_light));
        }
        if(mainActivity != null && mainActivity.tracking != null && event != null) {
            mainActivity.tracking.track(new Tracking.Data(event.getEventID(), "screen/event", 0, new Date().getTime()));
        }
    }

    private void instantiateEndlessScroll() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // The listener keeps the fragment weakly and calls back into requestFeedLoad when the list
        // nears its end.
        Listeners.FeedEndlessScroll feedEndlessScroll = new Listeners.FeedEndlessScroll(linearLayoutManager, this);
        recyclerView.addOnScrollListener(feedEndlessScroll);
    }

    private void setClickListenersForAdapter() {
        // Every callback receives pos as an index into the adapter's current list, and looks the
        // post up again with adapter.getItem.
        adapter.setOnClickListener(new FeedAdapter.OnClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
            }

            @Override
            public void onPersonClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                Feed feed = adapter.getItem(pos);
                // Twitter, Facebook and Chatter posts belong to an outside account, so they go to
                // handleSocialPersonClick. Every other type opens the in-app profile by personID.
                switch (FeedAdapter.ViewType.parseType(feed.getType())) {
                    case TWITTER:
                    case FACEBOOK:
                    case CHATTER:
                        handleSocialPersonClick(feed);
                        break;
                    default:
                        Intent intent = new Intent(mainActivity, PersonActivity.class);
                        intent.putExtra("personID", feed.getPersonID());
                        mainActivity.startActivity(intent);
                        GlobalContents.slideTransitionBegin(mainActivity);
                }
            }

            @Override
            public void onPersonPictureClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                final Feed feed = adapter.getItem(pos);
                final Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
                // FeedAdapter.handlePersonImage returns the author's picture URL, which is shown
                // full screen with the display flag set.
                intent.putExtra("photoUrl", FeedAdapter.handlePersonImage(feed));
                intent.putExtra("display", true);
                mainActivity.startActivity(intent);
            }

            @Override
            public void onFeedOptionsClick(View view, RecyclerView.ViewHolder viewHolder, final int pos) {
                // Visitors who are not signed in get no menu. Signed-in users get one of four menu
                // resources, chosen by admin rights and by whether they wrote the post.
                if (user != null) {
                    FeedAdapter.ViewHolder holder = (FeedAdapter.ViewHolder) viewHolder;
                    final Feed feed = adapter.getItem(pos);
                    PopupMenu popup = new PopupMenu(getActivity(), holder.buttonFeedOptions);
                    if (user != null && user.isAdmin()) {
                        if (user.getPersonID() == feed.getPersonID()) {
                            popup.getMenuInflater().inflate(R.menu.menu_post_staff_self, popup.getMenu());
                        } else {
                            popup.getMenuInflater().inflate(R.menu.menu_post_staff, popup.getMenu());
                        }

                        // Only the action that changes the current state stays visible. For
                        // example, a pinned post shows Unpin and hides Pin. Disapprove is hidden
                        // for posts that are not approved yet.
                        if (feed.isPinned()) {
                            popup.getMenu().findItem(R.id.action_pin).setVisible(false);
                        } else {
                            popup.getMenu().findItem(R.id.action_unpin).setVisible(false);
                        }

                        if (!feed.isApproved()) {
                            popup.getMenu().findItem(R.id.action_disapprove).setVisible(false);
                        }
                    } else if (user != null && user.getPersonID() == feed.getPersonID()) {
                        popup.getMenuInflater().inflate(R.menu.menu_post_self, popup.getMenu());
                    } else {
                        popup.getMenuInflater().inflate(R.menu.menu_post, popup.getMenu());
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Pin and unpin share one handler, which reads the post's current
                            // pinned state to decide which way to switch it.
                            switch (item.getItemId()) {
                                case R.id.action_remove:
                                    feedActionRemove(feed, pos);
                                    break;
                                case R.id.action_edit:
                                    feedActionEdit(feed);
                                    break;
                                case R.id.action_report:
                                    feedActionReport(pos);
                                    break;
                                case R.id.action_disapprove:
                                    feedActionDisapprove(pos);
                                    break;
                                case R.id.action_pin:
                                case R.id.action_unpin:
                                    feedActionTogglePin(pos);
                                    break;
                            }
                            // Returning true marks the click as handled, including clicks on items
                            // with no case above.
                            return true;
                        }
                    });
                    popup.show();
                }
            }

            @Override
            public void onPictureClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                final Feed feed = adapter.getItem(pos);
                Intent intent;

                Log.d("onPictureClick", "Clicked!");

                String picture;
                // Unknown types fall through to FEED and use the picture field. PHOTO posts keep
                // their image in url.
                switch (FeedAdapter.ViewType.parseType(feed.getType())) {
                    default:
                    case FEED:
                        picture = feed.getPicture();
                        break;
                    case PHOTO:
                        picture = feed.getUrl();
                        break;
                }

                // The viewer is chosen from the picture and video fields. With no video and a
                // picture not ending in "gif", the photo viewer opens. A picture ending in "gif"
                // opens the GIF viewer with the URL picked above. Anything else, meaning a video
                // is set, opens the video viewer.
                if (feed.getVideo().equals("") && !feed.getPicture().endsWith("gif")) {
                    intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
                    intent.putExtra("photoUrl", picture);
                    mainActivity.startActivity(intent);
                } else if (feed.getPicture().endsWith("gif")) {
                    intent = new Intent(mainActivity, FullScreenGifActivity.class);
                    intent.putExtra("uri", picture);
                    mainActivity.startActivity(intent);
                } else {
                    intent = new Intent(mainActivity, FullScreenVideoActivity.class);
                    intent.putExtra("uri", feed.getPicture().endsWith("gif") ? feed.getPicture() : feed.getVideo());
                    mainActivity.startActivity(intent);
                }

            }

            @Override
            public void onExternalLayoutClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                Feed feed = adapter.getItem(pos);
                // The external URL goes to whichever installed app handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(feed.getExternalUrl()));
                mainActivity.startActivity(intent);
            }

            @Override
            public void onReportClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
            }

            @Override
            public void onButtonActionClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                FeedAdapter.ViewHolder holder = (FeedAdapter.ViewHolder) viewHolder;
                Feed feed = adapter.getItem(pos);

                // "material" posts open their URL and record a download with the material ID. Any
                // other type reaching this button is treated as approval: field "approved" is set
                // to 1, and the pending badges are hidden at once without waiting for the reply.
                // onFeedEdited or onFeedApproveError then reloads the list.
                if (feed.getType().equals("material")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(feed.getUrl()));
                    mainActivity.startActivity(intent);
                    if (event != null)
                        mainActivity.tracking.track(new Tracking.Data(event.getEventID(), "action/material/download", feed.getMaterialID(), new Date().getTime()));
                } else {
                    EventBus.getDefault().post(new FeedService.FeedEditEvent(user, feed, "approved", 1));
                    if (holder.waitingForApproval != null) holder.waitingForApproval.setVisibility(View.GONE);
                    if (holder.layoutAction != null) holder.layoutAction.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLikeClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                FeedAdapter.ViewHolder holder = (FeedAdapter.ViewHolder) viewHolder;
                Feed feed = adapter.getItem(pos);
                // Likes and comments are handled only for posts tied to an event (eventID not 0), and
                // a like only for a signed-in user. Company-wide posts are ignored here.
                if (feed.getEventID() != 0 && user != null) {
                    // Feed de evento
                    feed.toggleLike(feed, user.getTokenID(), new DefAPI(null), holder);
                    if (event != null)
                        mainActivity.tracking.track(new Tracking.Data(event.getEventID(), "action/feed/like", feed.getFeedID(), new Date().getTime()));
                }
            }

            @Override
            public void onShareClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                FeedAdapter.ViewHolder holder = (FeedAdapter.ViewHolder) viewHolder;
                Feed feed = adapter.getItem(pos);
                // A post with a picture shares its text together with the picture. Otherwise the
                // text is a hashtag of the event nickname (or the app name), followed by the
                // external URL if set, or else the post text. For example, nickname "conf" and no
                // URL gives "#conf " plus the post text.
                if (!feed.getPicture().equals("")) {
                    EventBus.getDefault().post(new InEvent.ShareIntentEvent(feed.getText(), feed.getPicture(), getActivity()));
                } else {
                    String text;
                    if (event != null) {
                        text = "#" + event.getNickname() + " ";
                    } else {
                        text = "#" + mainActivity.getString(R.string.app_name) + " ";
                    }
                    if (!feed.getExternalUrl().equals("")) {
                        text += feed.getExternalUrl();
                    } else {
                        text += feed.getText();
                    }
                    EventBus.getDefault().post(new InEvent.ShareIntentEvent(text, null, getActivity()));
                }
                // A signed-in user's share is counted: the count on screen is raised by one
                // locally. It does not wait for the server to confirm the share.
                if (user != null) {
                    feed.share(user.getTokenID(), new DefAPI(null));
                    // The displayed count is the stored share count plus one. The post's own share
                    // field is not changed here.
                    holder.txtShareCount.setText(String.valueOf(feed.getShares() + 1));
                }

                if (event != null) {
                    mainActivity.tracking.track(new Tracking.Data(event.getEventID(), "action/feed/share", feed.getFeedID(), new Date().getTime()));
                }
            }

            @Override
            public void onLayoutViaSocialMediaClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                Feed feed = adapter.getItem(pos);
                handleSocialPersonClick(feed);
            }

            @Override
            public void onCommentsClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                Feed feed = adapter.getItem(pos);
                // Only event posts have comments. The post is saved to the local database first,
                // and only its feedID is passed to FeedCommentActivity.
                if (feed.getEventID() != 0) {
                    // Feed de evento
                    Intent intent = new Intent(mainActivity, FeedCommentActivity.class);
                    intent.putExtra("feedID", feed.getFeedID());
                    adapter.getItem(pos).saveToBD(getActivity());
                    mainActivity.startActivity(intent);
                }
            }

            @Override
            public void onLikedTextClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
            }

            // Only Twitter and Facebook build a profile URL from the username. A Chatter post
            // passed in from onPersonClick matches neither branch, so the click does nothing.
            private void handleSocialPersonClick(Feed feed) {
                FeedAdapter.ViewType viewType = FeedAdapter.ViewType.parseType(feed.getType());
                if (viewType == FeedAdapter.ViewType.TWITTER) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + feed.getUsername()));
                    mainActivity.startActivity(intent);
                } else if (viewType == FeedAdapter.ViewType.FACEBOOK) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/" + feed.getUsername()));
                    mainActivity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Opens a dialog prefilled with the post text. On OK, the edit goes to FeedService as field
     * "text", and the local copy and its database row are updated at once. The server reply then
     * reaches onFeedEdited, which reloads the feed. The getActivity check skips everything when
     * the fragment is detached.
     */
    public void feedActionEdit(final Feed feed) {
        if (getActivity() != null) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_post, null, false);
            final EditText editPost = (EditText) view.findViewById(R.id.editPost);
            editPost.setText(feed.getText());
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.alert_feed_edit)
                    .setView(view)
                    .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String text = editPost.getText().toString();
                            EventBus.getDefault().post(new FeedService.FeedEditEvent(user, feed, "text", text));
                            feed.setText(text);
                            feed.saveToBD(getActivity());
                        }
                    })
                    .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * The post is looked up by pos when OK is pressed, not when the menu opened. The reply comes
     * back to onFeedReportedEvent.
     */
    public void feedActionReport(final int pos) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.alert_feed_report)
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(
                                new FeedService.ReportFeedEvent(globalContents.getAuthenticatedUser(),
                                        adapter.getItem(pos)));
                    }
                })
                .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Asks for confirmation and shows a progress dialog, then deletes the post through
     * Feed.delete. Its delegate hides the dialog when the request finishes. Only an HTTP 200
     * removes the post from the adapter and the local table. A missing connection or any other
     * status shows a network toast, and the list is left as it was.
     */
    public void feedActionRemove(final Feed feed, final int pos) {
        AlertDialog dialog =
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.popup_remove_post_title)
                        .setMessage(R.string.popup_remove_post_message)
                        .setPositiveButton(R.string.buttonYes,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                        progressDialog.setMessage(getActivity().getString(R.string.progress_please_wait));
                                        progressDialog.show();
                                        feed.delete(user.getTokenID(), new DefAPI(new Delegate() {
                                            @Override
                                            public Context getContext() {
                                                return null;
                                            }

                                            @Override
                                            public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String request) {
                                                progressDialog.dismiss();
                                                if (hasInternet) {
                                                    if (response.code() == 200) {
                                                        // Success
                                                        adapter.remove(feed);
                                                        feed.removeFromBD(getActivity());

                                                        adapter.notifyItemRemoved(pos);
                                                        // Rows from pos onward are rebound, so their stored
                                                        // positions match the shortened list for later click
                                                        // callbacks.
                                                        adapter.notifyItemRangeChanged(pos, adapter.getItemCount());
                                                        verifyEmptyState();
                                                    } else {
                                                        ToastHelper.make(R.string.toastNetworkError, getActivity());
                                                    }
                                                } else {
                                                    ToastHelper.make(R.string.toastNetworkError, getActivity());
                                                }
                                            }

                                        }));
                                    }

                                })
                        .setNegativeButton(R.string.buttonCancel, null).create();
        dialog.show();
    }

    /**
     * pinned is captured when the dialog is built. OK then sends "pinned" as 0 if the post was
     * pinned and 1 if not.
     */
    public void feedActionTogglePin(int pos) {
        final Feed feed = adapter.getItem(pos);
        final boolean pinned = feed.isPinned();
        new AlertDialog.Builder(getActivity())
                .setMessage(!pinned ? R.string.alert_pin_post : R.string.alert_unpin_post)
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new FeedService.FeedEditEvent(user, feed, "pinned", pinned ? 0 : 1));
                    }
                })
                .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Sends "approved" set to 0 for the post found at pos when OK is pressed.
     */
    public void feedActionDisapprove(final int pos) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.alert_disapprove_post)
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new FeedService.FeedEditEvent(user, adapter.getItem(pos), "approved", 0));
                    }
                })
                .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * A null body counts as a network error. For each post in the reply, it is taken out of the
     * list, a full reload is started, and the post is written to the local table with
     * createOrUpdate. Nothing is done per post when feedDao is null, and a reload starts once for
     * each returned post while the list is not empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedReportedEvent(FeedService.FeedReportedEvent feedReportedEvent) {
        List<Feed> feeds = feedReportedEvent.response.body();
        if (feeds != null) {
            ToastHelper.make(R.string.snackbar_feed_reported, getContext());
            for (Feed feed : feeds) {
                if (feedDao != null) {
                    if (adapter != null && adapter.getItemCount() > 0) {
                        adapter.removeFromDataList(feed);
                        refresh(true);
                    }
                    try {
                        feedDao.createOrUpdate(feed);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedEdited(FeedService.FeedEditedEvent event) {
        // A null body goes to the error path, which also reloads. A non-null body with status 200
        // confirms the change and reloads. Any other status with a body changes nothing on screen.
        if (event.response.body() == null) {
            basicNetworkError();
        } else if (event.response.code() == 200) {
            SnackbarHelper.success(recyclerView, R.string.toastSyncronized);
            refresh(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedApproveError(FeedService.BasicFeedNetworkError event) {
        basicNetworkError();
    }

    /**
     * The loud reload replaces changes made on screen before the reply, such as hidden approval
     * badges, with the server's data.
     */
    private void basicNetworkError() {
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        refresh(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToggleResponseEvent(FeedService.ToggleResponseEvent toggleResponseEvent) {
        // The row is updated only when the holder and both its like views exist. The filled or
        // outline heart follows liked, and the count is the likes value from the reply.
        if (toggleResponseEvent.holder != null &&
                toggleResponseEvent.holder.like != null &&
                toggleResponseEvent.holder.txtLikeCount != null) {
            if (toggleResponseEvent.liked) {
                toggleResponseEvent.holder.like.setText(R.string.md_favorite);
            } else {
                toggleResponseEvent.holder.like.setText(R.string.md_favorite_outline);
            }
            FeedCommentActivity.formatLikedText(getActivity(), toggleResponseEvent.holder.likesLayout,
                    toggleResponseEvent.holder.txtLikesText, toggleResponseEvent.feed);
            toggleResponseEvent.holder.txtLikeCount.setText(String.valueOf(toggleResponseEvent.likes));
        }
    }

    /**
     * Runs on an EventBus background thread, so the database query stays off the main thread. With
     * an event, it selects rows of that event or of the company, newest first; without one, only
     * company rows. A SQLException is printed and leaves the list empty, which leads to a network
     * load.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void loadFeedFromBD(LoadFeedFromBD loadFeedFromBD) {
        List<Feed> feedList = new ArrayList<>();
        try {
            if (feedDao == null) {
                feedDao = ContentHelper.getDbHelper(getActivity()).getFeedDao();
            }
            if (event != null) {
                feedList = feedDao.queryBuilder().orderBy("date", false).where()
                        .eq("eventID", event.getEventID())
                        .or().eq("companyID", Constants.COMPANY_ID).query();
            } else {
                feedList = feedDao.queryBuilder().orderBy("date", false).where()
                        .eq("companyID", Constants.COMPANY_ID).query();
            }
        } catch (SQLException ignore) {
            ignore.printStackTrace();
        }
        refreshFeed(feedList);
    }

    /**
     * Called from the background thread. A non-empty cache is reposted as a FeedListEvent marked
     * fromBd, which onLoadFeed handles on the main thread. An empty one falls back to a loud
     * network reload.
     */
    private void refreshFeed(final List<Feed> feedList) {
        Log.d(TAG, "refreshFeed");
        if (feedList != null && feedList.size() > 0) {
            mBus.post(new FeedService.FeedListEvent(Response.success(feedList)).setFromBd(true));
        } else {
            refreshFeedOnMainThread(true);
        }
    }

    private void refreshFeedOnMainThread(final boolean loud) {
        Log.d(TAG, "refreshFeedOnMainThread");
        // refresh changes the spinner's state, so it is posted to the main looper rather than run
        // on the calling background thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                refresh(loud);
            }
        });
    }

    /**
     * Carries no data. Posting it only starts loadFeedFromBD.
     */
    private static class LoadFeedFromBD {
    }

    private void refresh(boolean loud) {
        // A loud reload shows the spinner. A quiet one, used after the update interval, fetches
        // page 0 in the background while the current items stay visible.
        if (loud) {
            flushLoadFeed();
            pullToRefreshLayout.setRefreshing(true);
        }
        requestFeedLoad(0);
    }

    /**
     * offset is the number of items already loaded, and pages hold 20 items. For example, after
     * two pages the endless scroll passes 40. Offset 0 starts over, so reachedEnd is cleared. With
     * an event the page comes from that event, otherwise from the company.
     */
    public void requestFeedLoad(int offset) {
        if (offset == 0) {
            reachedEnd = false;
        }
        Log.d(TAG, "requestFeedLoad with offset = " + offset);
        if (event != null) {
            EventBus.getDefault().post(FeedService.LoadFeedListEvent.buildLoadFromEvent(user, event, 20, offset, getActivity()));
        } else {
            EventBus.getDefault().post(FeedService.LoadFeedListEvent.buildLoadFromCompany(user, Constants.COMPANY_ID, 20, offset));
        }
    }

    private void flushLoadFeed() {
        reachedEnd = false;
    }

    /**
     * deleteBuilder().delete() with no where clause removes every feed row, including other
     * events' rows, not only this feed's. The check on getActivity skips this when detached.
     */
    private void clearFeedTable() {
        if (getActivity() != null) {
            DatabaseHelper dbHelper = ContentHelper.getDbHelper(getActivity());
            if (dbHelper != null) {
                try {
                    Dao<Feed, Integer> feedDao = dbHelper.getFeedDao();
                    if (feedDao != null) {
                        feedDao.deleteBuilder().delete();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // Called by the pull gesture. It starts the same loud reload from offset 0 as the other
        // paths.
        flushLoadFeed();
        refresh(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExitEvent(InEvent.InEventerNotEnrolled event) {
        ToastHelper.make(getString(R.string.not_enrolled_at_this_event), getActivity());
    }

    /**
     * Handles both cached and network pages. The static lock is released on every reply so the
     * endless scroll may ask again. An empty page sets reachedEnd. A null body becomes an
     * emptyContent FeedErrorEvent, so onRefreshError shows the empty state without a snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadFeed(FeedService.FeedListEvent event) {
        Log.d(TAG, "onLoadFeed");
        Listeners.FeedEndlessScroll.lock = false;
        List<Feed> feeds = event.response.body();
        if (feeds != null) {
            if (!feeds.isEmpty()) {
                // A non-append network result replaces the whole local table with the new page,
                // which is then saved again through FeedListSaveEvent. Cached rows stay.
                if (!event.append && !event.fromBd) {
                    Log.d(FeedFragment.class.getName(), "Downloaded " + feeds.size() + " cleaning database");
                    clearFeedTable();
                }
                loadFeedListRecyclerView(feeds, event.append, event.fromBd);
                // Only network pages are saved again, so a cached page is never written back to
                // the table it came from.
                if (!event.fromBd)
                    EventBus.getDefault().post(new FeedService.FeedListSaveEvent(event.response, true, getActivity().getApplicationContext()));
            } else {
                Log.d(TAG, "Reached end of feed");
                reachedEnd = true;
            }
        } else {
            mBus.post(new FeedService.FeedErrorEvent(new Throwable()).setEmptyContent(true));
        }
        verifyEmptyState();
        pullToRefreshLayout.setRefreshing(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshError(FeedService.FeedErrorEvent ev) {
        // The list is replaced by the empty state only when nothing is loaded, so a failed reload
        // keeps the old items visible. The snackbar is skipped for emptyContent errors.
        if (adapter.getItemCount() == 0) {
            layoutNoContent.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        if (!ev.isEmptyContent())
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        pullToRefreshLayout.setRefreshing(false);
    }

    public void loadFeedListRecyclerView(List<Feed> feedList, boolean append, boolean fromBd) {
        if (feedList != null) {
            // Sorts the passed list in place: pinned posts first, then newest first by date. For
            // example, a pinned post dated 1 comes before an unpinned post dated 5, and unpinned
            // posts dated 5 and 3 stay in that order.
            Collections.sort(feedList, new Comparator<Feed>() {
                @Override
                public int compare(Feed lhs, Feed rhs) {
                    if (lhs.isPinned() && !rhs.isPinned()) return -1;
                    else if (!lhs.isPinned() && rhs.isPinned()) return 1;
                    else
                        return Long.valueOf(lhs.getDate()).compareTo(Long.valueOf(rhs.getDate())) * -1;
                }
            });
        }
        if (feedList == null) feedList = new ArrayList<>();
        // Only an appended network page is added to the current list. A first page or any cached
        // list replaces the adapter's content.
        if (append && !fromBd) {
            adapter.addToDataList(feedList);
        } else {
            // The empty state is shown only when both the new list and the adapter are empty.
            // Otherwise the list view is made visible again, which undoes onRefreshError hiding
            // it.
            if (feedList.size() == 0 && adapter.getItemCount() == 0) {
                layoutNoContent.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                layoutNoContent.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            adapter.setDataList(feedList);
        }
        List<Feed> tempList = new ArrayList<>();
        Feed feed;
        if (event != null) {
            for (int i = 0; i < feedList.size(); i++) {
                feed = feedList.get(i);
                if (feed.getEventID() == event.getEventID()) {
                    if (feedNotApprovedAndUserIsStaff(feed)) {
                        tempList.add(feed);
                    } else if (feed.isApproved()) {
                        tempList.add(feed);
                    }
                }
            }
        }
        verifyEmptyState();
    }

    private void verifyEmptyState() {
        // Switches only the placeholder. The RecyclerView's own visibility is set by
        // loadFeedListRecyclerView and onRefreshError.
        if (adapter.getItemCount() == 0) {
            layoutNoContent.setVisibility(View.VISIBLE);
        } else {
            layoutNoContent.setVisibility(View.GONE);
        }
    }

    private boolean feedNotApprovedAndUserIsStaff(Feed feed) {
        // A visitor without a user is no staff.
        return !feed.isApproved() && user != null && user.isAdmin();
    }

    public boolean isReachedEnd() {
        return reachedEnd;
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.FEED;
    }

    @Override
    public void onTabReSelect() {
        // Tapping the feed tab again scrolls smoothly back to the first post, if the view exists.
        if(recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    private static class Listeners {
        /**
         * lock is static, so it is shared by every FeedEndlessScroll instance. It is set when a
         * page request goes out and cleared in onLoadFeed, so at most one request is in flight
         * while scrolling.
         */
        private static class FeedEndlessScroll extends EndlessRecyclerViewScrollListener {
            public static boolean lock = false;
            WeakReference<FeedFragment> feedFragmentWeakReference;

            public FeedEndlessScroll(LinearLayoutManager linearLayoutManager, FeedFragment feedFragment) {
                super(linearLayoutManager);
                this.feedFragmentWeakReference = new WeakReference<FeedFragment>(feedFragment);
            }

            @Override
            public void onLoadMore(int current_page, final int totalItemCount) {
                if (feedFragmentWeakReference.get() == null) {
                    Log.d(TAG, "WeakRef is null");
                } else {
                    FeedFragment feedFragment = feedFragmentWeakReference.get();
                    Log.d(TAG, "isReachedEnd? " + feedFragment.isReachedEnd() + ", is lock? " + lock);
                    if (!feedFragment.isReachedEnd() && !lock) {
                        feedFragment.pullToRefreshLayout.setRefreshing(true);
                        feedFragment.requestFeedLoad(totalItemCount);
                        lock = true;
                    }
                }
            }
        }

        /**
         * Holds the fragment weakly. startActivityForResult is called on the fragment so the
         * result reaches FeedFragment.onActivityResult.
         */
        private static class FabOnClickListener implements View.OnClickListener {

            private WeakReference<FeedFragment> feedFragmentWeakReference;

            private FabOnClickListener(WeakReference<FeedFragment> feedFragmentWeakReference) {
                this.feedFragmentWeakReference = feedFragmentWeakReference;
            }

            @Override
            public void onClick(View v) {
                // The activity is taken from the view's context, and the screen is opened through
                // the fragment with FOR_REFRESH. The result then comes back to onActivityResult,
                // which reloads the feed.
                if (v.getContext() instanceof Activity) {
                    FeedFragment feedFragment = feedFragmentWeakReference.get();
                    if(feedFragment != null) {
                        Activity activity = (Activity) v.getContext();
                        Intent intent = new Intent(activity, FeedNewActivity.class);
                        feedFragment.startActivityForResult(intent, Constants.FOR_REFRESH);
                        // Replaces the default activity animation with the app's own enter and
                        // exit transition.
                        activity.overridePendingTransition(R.animator.schedule_selector_transition,
                                R.animator.schedule_selector_transition_back);
                    }
                }
            }
        }
    }
}
