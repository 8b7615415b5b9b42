/*
 * Shows one feed post above its comments and lets the user add, remove or report comments. The
 * post is read from the local database using an ID from the intent or the saved state, drawn into
 * a header view, and placed as the first row of the comment list. Comment pages of 20 are
 * requested by posting events on the default EventBus, and the results come back to the @Subscribe
 * methods on the main thread. The counter and offset fields drive paging: a loud refresh resets
 * them, each loaded page advances them, and the endless-scroll listener reads offset to decide
 * when to ask for more. The activity registers with the bus in onResume and unregisters in
 * onPause, so it only handles results while it is resumed.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.adapter.FeedCommentAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.FeedComment;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TimeHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.service.FeedService;
import com.j256.ormlite.dao.Dao;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implementing OnRefreshListener lets the pull-to-refresh layout call onRefresh on this activity
 * when the user pulls down.
 */
public class FeedCommentActivity extends ToolbarActivity implements RecyclerRefreshLayout.OnRefreshListener {
	/**
	 * Number of comment pages loaded since the last loud refresh. It is multiplied by the page
	 * size of 20 when the next offset is computed.
	 */
	private int counter;

	/**
	 * Position of the next comment page to request. It is zeroed by flushLoadFeed, advanced in
	 * feedCommentsLoaded and bumped by one for each comment the user posts.
	 */
	private int offset = 0;

	/**
	 * Created for each send in doSendComment and dismissed when the creation result arrives.
	 */
	private ProgressDialog progressDialog;
	private RecyclerRefreshLayout pullToRefreshLayout;

	private FeedCommentAdapter adapter;

	private ScrollView scrollView;

	private EditText commentText;
	private TextView sendComment;

	private Feed feed;

	private Person user;
	private GlobalContents globalContents;
	private Tool tool;

	private RecyclerView listComments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracking = Tracking.getInstance(this);

		setContentView(R.layout.activity_feed_comments);

		Intent intent = getIntent();
		// -1 marks a missing extra. It is the same sentinel that the saved-state lookup below
		// uses.
		int feedID = intent.getIntExtra("feedID", -1);
		// With no extra and no saved state there is nothing to show, so the activity closes. The
		// else branch holds all the setup, so no return is needed here.
		if (feedID == -1 && savedInstanceState == null) {
			finish();
		} else {
			// A saved feedID takes priority over the intent extra. This keeps the same post after
			// the activity is recreated, because onSaveInstanceState writes that key.
			if(savedInstanceState != null) {
				feedID = savedInstanceState.getInt("feedID", -1);
				if(feedID == -1) {
					finish();
					return;
				}
			}

			try {
				DatabaseHelper dh = ContentHelper.getDbHelper(this);
				Dao<Feed, Integer> feedDao = dh.getFeedDao();
				// Only the first row whose feedId column matches is used. If no row matches, the
				// result is null, which is handled just below.
				feed = feedDao.queryBuilder().where().eq("feedId", feedID).queryForFirst();
			} catch (SQLException e) {
				// A database failure and a missing post both close the screen. Every later method
				// expects feed to be non-null.
				finish();
				return;
			}

			if(feed == null) {
				finish();
				return;
			}

			globalContents = GlobalContents.getGlobalContents(this);
			tool = GlobalContents.getTool(this);

			user = globalContents.getAuthenticatedUser();

			pullToRefreshLayout = (RecyclerRefreshLayout) findViewById(R.id.pullToRefreshLayout);
			RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);
			listComments = (RecyclerView) findViewById(R.id.listComments);

			scrollView = (ScrollView) findViewById(R.id.scrollView);
			commentText = (EditText) findViewById(R.id.commentText);
			sendComment = (TextView) findViewById(R.id.sendComment);

			LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
			listComments.setLayoutManager(layoutManager);
			listComments.setItemAnimator(new DefaultItemAnimator());
			pullToRefreshLayout.setOnRefreshListener(this);

			getSupportActionBar().setTitle(R.string.LectureComments);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			// The screen view is tracked only when there is both a signed-in user and a current
			// event, because both IDs go into the tracking record.
			if (user != null && globalContents.getCurrentEvent() != null) {
				tracking.track(new Tracking.Data(globalContents.getCurrentEvent().getEventID(),
						"screen/feed/comment", user.getPersonID(), new Date().getTime()));
			}

			// initViews builds the header and creates the adapter. It must run here, before
			// onResume, because feedCommentsLoaded uses adapter without a null check.
			initViews();

			sendComment.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = true;
					// Only the finger-up event sends the comment, and that event is consumed.
					// Every other touch action returns false so the view keeps its default
					// handling.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						doSendComment();
					} else {
						ret = false;
					}
					return ret;
				}
			});
		}
	}

	private void initViews() {
		// The header reuses the feed row layout. It is inflated with no parent because the adapter
		// places it as the first list item.
		View headerView = LayoutInflater.from(this).inflate(R.layout.adapter_feed, null, false);

		ImageView personImage = (ImageView) headerView.findViewById(R.id.image);
		TextView personName = (TextView) headerView.findViewById(R.id.name);
		TextView personHeadline = (TextView) headerView.findViewById(R.id.headline);
		TextView title = (TextView) headerView.findViewById(R.id.title);
		TextView text = (TextView) headerView.findViewById(R.id.text);
		TextView date = (TextView) headerView.findViewById(R.id.date);
		ImageView picture = (ImageView) headerView.findViewById(R.id.picture);

		View videoPlaceholder = headerView.findViewById(R.id.videoPlaceholder);
		TextView videoFrame = (TextView) headerView.findViewById(R.id.videoFrame);

		View externalLayout = headerView.findViewById(R.id.externalLayout);
		ImageView externalPicture = (ImageView) headerView.findViewById(R.id.externalPicture);
		TextView externalTitle = (TextView) headerView.findViewById(R.id.externalTitle);
		TextView externalUrl = (TextView) headerView.findViewById(R.id.externalUrl);

		View layoutAction = headerView.findViewById(R.id.layoutAction);
		Button buttonAction = (Button) headerView.findViewById(R.id.buttonAction);
		View layoutPersonalInformation = headerView.findViewById(R.id.layoutPersonalInformation);
		View layoutContent = headerView.findViewById(R.id.layoutContent);
		View layoutViaSocialMedia = headerView.findViewById(R.id.layoutViaSocialMedia);
		TextView waitingForApproval = (TextView) headerView.findViewById(R.id.waitingForApproval);

		View controlsLayout = headerView.findViewById(R.id.controlsLayout);
		View buttonFeedOptions = headerView.findViewById(R.id.buttonFeedOptions);

		ImageView feedSocialMediaLogo = (ImageView) headerView.findViewById(R.id.feedSocialMediaLogo);
		TextView feedSocialMediaName = (TextView) headerView.findViewById(R.id.feedSocialMediaName);

		TextView txtLikeCount = (TextView) headerView.findViewById(R.id.txtLikeCount);
		TextView txtCommentCount = (TextView) headerView.findViewById(R.id.txtCommentCount);
		TextView txtShareCount = (TextView) headerView.findViewById(R.id.txtShareCount);

		TextView like = (TextView) headerView.findViewById(R.id.like);
		TextView comment = (TextView) headerView.findViewById(R.id.comment);
		TextView share = (TextView) headerView.findViewById(R.id.share);

		View likesLayout = headerView.findViewById(R.id.likesLayout);
		TextView txtLikesText = (TextView) headerView.findViewById(R.id.txtLikesText);

		buttonFeedOptions.setVisibility(View.GONE);

		layoutPersonalInformation.setVisibility(View.VISIBLE);
		layoutContent.setVisibility(View.VISIBLE);

		personImage.setVisibility(View.VISIBLE);

		// Native posts (type "feed") hide the "via social media" strip. Any other type shows it.
		if (feed.getType().equals("feed")) {
			layoutViaSocialMedia.setVisibility(View.GONE);
		}
		else {
			layoutViaSocialMedia.setVisibility(View.VISIBLE);
		}

		personHeadline.setVisibility(View.GONE);

		// If both image and photo are non-empty, both loads target personImage, and the photo load
		// is issued second.
		if (!feed.getImage().equals("")){
			globalContents.getImageLoader(feed.getImage(), personImage, feed.getName());
		}

		if (!feed.getPhoto().equals("")){
			globalContents.getImageLoader(feed.getPhoto(), personImage, feed.getName());
		}

		// Each source type sets its own name and badge. For example, "tw" and "fb" show "@" plus
		// the username, while "is" and "ch" show the extra username. A type not listed here leaves
		// the name and badge unchanged.
		if (feed.getType().equals("feed")) {
			personName.setText(feed.getName());
			personHeadline.setVisibility(View.GONE);
		}
		else if (feed.getType().equals("tw")){
			personName.setText("@" + feed.getUsername());

			feedSocialMediaLogo.setImageResource(R.drawable.twitter_logo);
			feedSocialMediaName.setText(R.string.on_twitter);
			feedSocialMediaName.setTextColor(getResources().getColor(R.color.md_material_blue_600));
		}
		else if (feed.getType().equals("fb")){
			personName.setText("@" + feed.getUsername());

			feedSocialMediaLogo.setImageResource(R.drawable.facebook_logo);
			feedSocialMediaName.setText(R.string.on_facebook);
			feedSocialMediaName.setTextColor(getResources().getColor(R.color.com_facebook_blue));
		}
		else if (feed.getType().equals("is")){
			personName.setText(feed.getExtraUsername());

			feedSocialMediaLogo.setImageResource(R.drawable.ic_insta);
			feedSocialMediaName.setText(R.string.on_instagram);
			feedSocialMediaName.setTextColor(getResources().getColor(R.color.com_facebook_blue));
		}
		else if (feed.getType().equals("ch")){
			personName.setText(feed.getExtraUsername());

			feedSocialMediaLogo.setImageResource(R.drawable.salesforce_chatter);
			feedSocialMediaName.setText(feed.getExtraName());
			feedSocialMediaName.setTextColor(getResources().getColor(R.color.com_facebook_blue));
		}

		personName.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = true;
				// Tapping the name opens the author's profile on finger-up. The touch is consumed
				// only for that action.
				if(event.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = new Intent(FeedCommentActivity.this, PersonActivity.class);
					intent.putExtra("personID", feed.getPersonID());
					startActivity(intent);
					GlobalContents.slideTransitionBegin(FeedCommentActivity.this);
				}
				else {
					ret = false;
				}
				return ret;
			}
		});
		personImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ret starts false, so touches other than finger-up are not consumed. A finger-up
				// with neither image nor photo also returns false and opens nothing.
				boolean ret = false;
				if(event.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = new Intent(FeedCommentActivity.this, FullScreenSinglePhotoActivity.class);
					if (!feed.getImage().equals("")) {
						intent.putExtra("photoUrl", feed.getImage());
					} else if (!feed.getPhoto().equals("")) {
						intent.putExtra("photoUrl", feed.getPhoto());
					} else {
						return ret;
					}
					intent.putExtra("display", true);
					startActivity(intent);
					ret = true;
				}
				return ret;
			}
		});
		picture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A post with no video opens its picture full screen. A post with a video opens
				// the video player instead.
				if (feed.getVideo().equals("")) {
					Intent intent = new Intent(FeedCommentActivity.this, FullScreenSinglePhotoActivity.class);
					intent.putExtra("photoUrl", feed.getPicture());
					startActivity(intent);
				} else {
					Intent intent = new Intent(FeedCommentActivity.this, FullScreenVideoActivity.class);
					intent.putExtra("uri", feed.getVideo());
					startActivity(intent);
				}
			}
		});

		waitingForApproval.setVisibility(View.GONE);
		if (feed.getTitle().equals("")) {
			title.setVisibility(View.GONE);
		} else {
			title.setVisibility(View.VISIBLE);
			title.setText(feed.getTitle());
		}
		Calendar bDate = new GregorianCalendar();
		// The stored date is a string of whole seconds since the epoch. For example, "1500000000"
		// becomes 1500000000000 ms. Long.parseLong requires that the string be numeric.
		bDate.setTime(new Timestamp(Long.parseLong(feed.getDate()) * 1000));
		bDate.setTimeZone(TimeZone.getDefault());
		// Seconds are zeroed before the time is passed to the relative-time formatter.
		bDate.set(Calendar.SECOND, 0);
		date.setText(TimeHelper.fromNow(bDate.getTime(), this));
		text.setVisibility(View.VISIBLE);
		text.setText(feed.getText());

		// With no picture, the video frame and placeholder appear only when there is a video. With
		// a picture, the layout depends on the post type.
		if (feed.getPicture().equals("")) {
			picture.setVisibility(View.GONE);
			if (!feed.getVideo().equals("")) {
				videoFrame.setVisibility(View.VISIBLE);
				videoPlaceholder.setVisibility(View.VISIBLE);
			} else {
				videoFrame.setVisibility(View.GONE);
				videoPlaceholder.setVisibility(View.GONE);
			}
		} else {
			// Native posts show event_cover as a placeholder until the remote picture loads. The
			// video frame overlays the picture only when a video exists.
			if (feed.getType().equals("feed")) {
				picture.setVisibility(View.VISIBLE);
				videoPlaceholder.setVisibility(View.GONE);
				picture.setImageResource(R.drawable.event_cover);
				globalContents.getImageLoader(feed.getPicture(), picture);
				if (!feed.getVideo().equals("")) {
					videoFrame.setVisibility(View.VISIBLE);
				} else {
					videoFrame.setVisibility(View.GONE);
				}
			}
			else if (feed.getType().equals("is")){
				globalContents.getImageLoader(feed.getPicture(), picture);
				globalContents.getImageLoader(feed.getExtraImage(), personImage);
			}
			else {
				// For the remaining social types, the picture branch loads the photo into the
				// author image instead of the picture view.
				globalContents.getImageLoader(feed.getPhoto(), personImage);
			}
		}

		if (feed.getExternalUrl().equals("")) {
			externalLayout.setVisibility(View.GONE);
		} else {
			externalLayout.setVisibility(View.VISIBLE);
			externalTitle.setText(feed.getExternalTitle());
			externalUrl.setText(feed.getExternalUrl());
			globalContents.getImageLoader(feed.getExternalPicture(), externalPicture);
		}

		controlsLayout.setVisibility(View.VISIBLE);
		share.setVisibility(View.GONE);

		// Posts with an event ID of 0 hide the like and comment controls and their counts. Sharing
		// is hidden in both branches.
		if (feed.getEventID() == 0) {
			like.setVisibility(View.GONE);
			comment.setVisibility(View.GONE);
			txtLikeCount.setVisibility(View.GONE);
			txtCommentCount.setVisibility(View.GONE);
			txtShareCount.setVisibility(View.GONE);
		}
		else {
			like.setVisibility(View.VISIBLE);
			comment.setVisibility(View.VISIBLE);
			txtLikeCount.setVisibility(View.VISIBLE);
			txtCommentCount.setVisibility(View.VISIBLE);
			txtShareCount.setVisibility(View.GONE);

			// The like glyph is filled or outlined depending on whether the user already liked the
			// post.
			if (feed.isLiked()) {
				like.setText(R.string.md_favorite);
			}
			else {
				like.setText(R.string.md_favorite_outline);
			}
			txtLikeCount.setText(String.valueOf(feed.getLikes()));
			txtCommentCount.setText(String.valueOf(feed.getComments()));
		}

		layoutAction.setVisibility(View.GONE);
		buttonAction.setVisibility(View.GONE);
		buttonAction.setVisibility(View.GONE);

		// formatLikedText and createAdapter run last because both work on the header as it has
		// been filled in above.
		formatLikedText(this, likesLayout, txtLikesText, feed);

		createAdapter(headerView);

	}

	/**
	 * Fills the "liked by" line under a post from the feed's like count and names. It is public
	 * and static, so it needs a Context instead of the activity.
	 */
	public static void formatLikedText(final Context context, View likesLayout,
									   TextView txtLikesText, final Feed feed) {
		// If any argument is null, nothing is drawn, and the likes layout is hidden when it
		// exists.
		if (feed == null || context == null || likesLayout == null || txtLikesText == null) {
			if (likesLayout != null) {
				likesLayout.setVisibility(View.GONE);
			}
			return;
		}

		if (feed.getLikes() > 0) {
			try {
				likesLayout.setVisibility(View.VISIBLE);

				// The plural is chosen from the total like count. The two font arguments wrap part
				// of the text in grey.
				Spanned who = Html.fromHtml(context.getResources().getQuantityString(
						R.plurals.text_people_like,
						feed.getLikes(),
						"<font color=\"#9b9b9b\">", "</font>"));

				// For more than two likes, the count of other people is likes minus two. For
				// example, 5 likes gives "3" in bold inside the expansion plural.
				if (feed.getLikes() > 2) {
					who = Html.fromHtml(context.getResources().getQuantityString(
							R.plurals.text_people_like_expansion,
							feed.getLikes() - 2,
							"<font color=\"#9b9b9b\">", "<strong>", feed.getLikes() - 2, "</strong>", "</font>"));
				}

				String others = feed.formatPeopleLikes(context);
				// The names from formatPeopleLikes are bolded and placed before the plural phrase,
				// with a space between them.
				Spanned peopleNames = Html.fromHtml("<strong>" + others + "</strong> ");

				txtLikesText.setText(TextUtils.concat(peopleNames, who));
				txtLikesText.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean ret = true;
						if(event.getAction() == MotionEvent.ACTION_UP) {
							// A finger-up on the text opens the list of likers for this feed ID.
							// It uses the given Context rather than the activity.
							Intent intent = new Intent(context, FeedLikesActivity.class);
							intent.putExtra("feedID", feed.getFeedID());
							context.startActivity(intent);
						}
						else {
							ret = false;
						}
						return ret;
					}
				});
			} catch (java.lang.Exception e) {
				likesLayout.setVisibility(View.GONE);
			}
		}
		else {
			likesLayout.setVisibility(View.GONE);
		}
	}

	private void doSendComment() {
		// Comments shorter than 3 characters are rejected with a field error, and nothing is
		// posted.
		if (commentText.getText().toString().length() < 3) {
			commentText.setError(getString(R.string.errTextTooShort));
		} else {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.progress_please_wait));
			// The dialog cannot be closed by a tap outside it. It stays up until
			// feedCommentCreated dismisses it.
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			// The comment text is read when the event is posted, so the field keeps its text until
			// a successful result clears it.
			EventBus.getDefault().post(new FeedService.CreateFeedCommentEvent(user, feed, commentText.getText().toString()));
			// Tracked only with a current event, as the screen tracking in onCreate.
			if (globalContents.getCurrentEvent() != null)
				tracking.track(new Tracking.Data(globalContents.getCurrentEvent().getEventID(),
						"action/feed/comment", feed.getFeedID(), new Date().getTime()));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// This ID is what onCreate reads back from savedInstanceState after the activity is
		// recreated.
		outState.putInt("feedID", feed.getFeedID());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause means bus results are handled only while
		// the screen is in front.
		EventBusHelper.register(EventBus.getDefault(), FeedCommentActivity.this);

		globalContents = GlobalContents.getGlobalContents(this);
		// The signed-in user is read again on each resume, so requests and menu checks use the
		// current account.
		user = globalContents.getAuthenticatedUser();

		if(listComments == null) {
			listComments = (RecyclerView) findViewById(R.id.listComments);
		}

		// Each resume resets the scroll listener and does a loud refresh, so the list reloads from
		// the first page.
		instantiateEndlessScroll();
		refresh(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventBusHelper.unregister(EventBus.getDefault(), FeedCommentActivity.this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void feedCommentCreated(FeedService.FeedCommentCreatedEvent event) {
		// The dialog may be null if this result arrives without a send from this instance.
		if(progressDialog != null) {
			progressDialog.dismiss();
		}

		// A null body counts as a network error. On success with no adapter, a quiet refresh asks
		// for a page at the current offset.
		if(event.response.body() != null) {
			if(adapter == null) {
				refresh(false);
			}
			else {
				adapter.addToDataList(
						new FeedCommentAdapter.Data(event.response.body()));
				// The next page starts after the comment just added.
				offset++;
				// Scrolling to the item count, which is one past the last index, moves the list to
				// the new comment at the end.
				listComments.smoothScrollToPosition(adapter.getItemCount());
				commentText.setText("");

				// The post's comment count is increased locally and written back to the database.
				// This keeps the stored count in step without reloading the post.
				feed.addComment();
				feed.saveToBD(this);
			}
		}
		else {
			SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void feedCommentsLoaded(FeedService.FeedCommentsLoadedEvent event) {
		if (pullToRefreshLayout != null) {
			pullToRefreshLayout.setRefreshing(false);
		}

		if (event.response.body() != null) {
			// An offset of 0 means a first page, which replaces the list. Any other offset
			// appends.
			if (offset == 0) {
				adapter.setDataList(FeedCommentAdapter.Data.makeList(event.response.body()));
			} else {
				adapter.addToDataList(FeedCommentAdapter.Data.makeList(event.response.body()));
			}

			// For example, a first page of 20 sets offset 20 and counter 1. A second page of 7
			// then sets offset 7 + 20 = 27 and counter 2. This formula overwrites the extra step
			// from a posted comment.
			offset = event.response.body().size() + counter * 20;
			counter++;
		}
		else {
			SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
		}
	}

	public void createAdapter(View headerView) {
		adapter = new FeedCommentAdapter(this);
		// The header built in initViews becomes the adapter's first row, above all comments.
		adapter.setFirstView(new FeedCommentAdapter.Data(headerView));
		adapter.setAdapterClickListener(new FeedCommentAdapter.OnClickListener() {

			@Override
			public void onOptionsClick(final FeedComment feedComment, View options) {
				PopupMenu popup = new PopupMenu(FeedCommentActivity.this, options);
				popup.getMenuInflater().inflate(R.menu.menu_post_comment, popup.getMenu());

				// The first menu item is hidden unless the comment belongs to the user or the user
				// is an admin.
				if (feedComment.getPersonID() != user.getPersonID() && !user.isAdmin()){
					popup.getMenu().getItem(0).setVisible(false);
				}

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Remove and report only post events. The outcome arrives in
						// onFeedCommentRemovedEvent or onFeedCommentReportedEvent.
						switch (item.getItemId()) {
							case R.id.action_remove:
								EventBus.getDefault().post(new FeedService.RemoveFeedCommentEvent(user, feedComment));
								break;
							case R.id.action_report:
								EventBus.getDefault().post(new FeedService.ReportFeedCommentEvent(user, feedComment));
								break;
							default:
								break;
						}
						return true;
					}
				});
				popup.show();
			}

			@Override
			public void onPersonClick(FeedComment feedComment) {
				Intent intent = new Intent(FeedCommentActivity.this, PersonActivity.class);
				intent.putExtra("personID", feedComment.getPersonID());
				startActivity(intent);
				GlobalContents.slideTransitionBegin(FeedCommentActivity.this);
			}

			@Override
			public void onPersonPictureClick(FeedComment feedComment) {
				Intent intent = new Intent(FeedCommentActivity.this, FullScreenSinglePhotoActivity.class);
				// Comments without an image open nothing.
				if (!feedComment.getImage().equals("")) {
					intent.putExtra("photoUrl", feedComment.getImage());
				} else {
					return;
				}

				intent.putExtra("display", true);
				startActivity(intent);
			}
		});

		// Setting the adapter here replaces any adapter already on the list.
		listComments.setAdapter(adapter);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void feedCommentsError(FeedService.FeedCommentsErrorEvent event) {
		SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBasicFeedNetworkError(FeedService.BasicFeedNetworkError event) {
		SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFeedCommentReportedEvent(FeedService.FeedCommentReportedEvent event) {
		// A report counts as done only with a non-null body and HTTP 200. Anything else shows the
		// network error.
		if(event.response.body() != null && event.response.code() == HttpURLConnection.HTTP_OK) {
			SnackbarHelper.make(coordinatorLayout, R.string.alert_msg_report);
		}
		else {
			SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFeedCommentRemovedEvent(FeedService.FeedCommentRemovedEvent event) {
		if(event.response.body() != null && event.response.code() == HttpURLConnection.HTTP_OK) {
			SnackbarHelper.make(coordinatorLayout, R.string.alert_msg_remove);

			// Matching is by comment ID against the removed comment in the event. Rows without a
			// comment, such as the header, are skipped.
			if(listComments != null && adapter != null) {
				List<FeedCommentAdapter.Data> dataList = adapter.getDataList();
				for(int i = 0; i < dataList.size(); i++) {
					FeedCommentAdapter.Data data = dataList.get(i);
					if(
							data != null &&
							data.feedComment != null &&
							event.removedFeed != null &&
							data.feedComment.getFeedCommentID() == event.removedFeed.getFeedCommentID()
					) {
						adapter.removeFromDataList(data);
					}
				}
			}
		}
		else {
			SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
		}
	}

	private void instantiateEndlessScroll() {
		// The cast assumes the vertical LinearLayoutManager set in onCreate.
		LinearLayoutManager linearLayoutManager = (LinearLayoutManager) listComments.getLayoutManager();
		// A new listener replaces the old one on every resume and every refresh, and starts its
		// page count from zero.
		CommentEndlessScroll commentEndlessScroll = new CommentEndlessScroll(linearLayoutManager, this);
		// Clearing first ensures that only this one paging listener remains. Any other scroll
		// listener on the list is removed as well.
		listComments.clearOnScrollListeners();
		listComments.addOnScrollListener(commentEndlessScroll);
	}

	@Override
	public void onRefresh() {
		// Reset Endless Scroll and Load First Page
		instantiateEndlessScroll();
		refresh(true);
	}

	/**
	 * A loud refresh resets paging and shows the spinner before the request. A quiet refresh keeps
	 * the current offset and shows no spinner.
	 */
	public void refresh(boolean loud) {
		if(loud) {
			flushLoadFeed();
			pullToRefreshLayout.setRefreshing(true);
		}
		requestFeedLoad();
	}

	private void flushLoadFeed() {
		counter = 0;
		offset = 0;
	}

	public void requestFeedLoad() {
		// Nothing is requested without a signed-in user and a loaded post. The 20 here is the page
		// size assumed by the offset formula in feedCommentsLoaded.
		if (user != null && feed != null) {
			EventBus.getDefault().post(new FeedService.LoadFeedCommentsEvent(user, feed,20, offset));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		GlobalContents.slideTransitionFinish(FeedCommentActivity.this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
			// The toolbar's up arrow goes through onBackPressed, so it also runs the slide-out
			// transition.
			case android.R.id.home: {
				onBackPressed();
				ret = true;
			}
			break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * The listener holds the activity through a WeakReference, so it does not keep a finished
	 * activity in memory.
	 */
	private static class CommentEndlessScroll extends EndlessRecyclerViewScrollListener {
		WeakReference<FeedCommentActivity> feedCommentActivityWeakReference;

		public CommentEndlessScroll(LinearLayoutManager linearLayoutManager, FeedCommentActivity feedCommentActivity) {
			super(linearLayoutManager);
			feedCommentActivityWeakReference = new WeakReference<FeedCommentActivity>(feedCommentActivity);
		}

		@Override
		public void onLoadMore(int current_page, int totalItemCount) {
			int calculatedLoadMore;

			// If the activity has been collected, scrolling does nothing.
			if(feedCommentActivityWeakReference.get() == null) {
				return;
			}
			else {
				FeedCommentActivity feedCommentActivity = feedCommentActivityWeakReference.get();
				calculatedLoadMore = calcLoadMore(feedCommentActivity);
				// More is requested only when the reported item count is above 80% of the offset.
				// For example, offset 20 gives 16, so a count of 17 or more triggers a load. An
				// offset of 0 lets any positive count trigger one.
				if(totalItemCount > calculatedLoadMore) {
					feedCommentActivity.pullToRefreshLayout.setRefreshing(true);
					feedCommentActivity.requestFeedLoad();
				}
			}
		}

		private int calcLoadMore(FeedCommentActivity feedCommentActivity) {
			// The product is truncated to an int. For example, offset 27 gives 21.6, which becomes
			// 21.
			return (int) (((double) feedCommentActivity.getOffset()) * 0.8);
		}
	}
}
