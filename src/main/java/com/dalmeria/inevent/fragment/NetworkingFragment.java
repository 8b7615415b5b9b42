/*
 * Shows the current event's networking screen: a pager of chat, people and favorite lists with a
 * tab strip and a tag filter, a search mode over people, and an optional upload of the phone's
 * contacts. onCreate reads the arguments and may start the contact sync, onCreateView opens the
 * database DAOs, and onResume registers on the EventBus, styles the tabs and builds a new pager
 * adapter that onPause detaches again. Search text from the MaterialSearchView reaches setSearch,
 * which posts a PersonService load event. The reply comes back in onLoadPeople or
 * onPersonErrorEvent. The shared apiLock, offset and query fields tie those steps together, and
 * endless scrolling posts the later pages.
 */
package com.dalmeria.inevent.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.LodgingActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.NetworkingSearchAdapter;
import com.dalmeria.inevent.content.Ally;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.PersonEvent;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.ColorUtil;
import com.dalmeria.inevent.helper.DelayedQueryTextListenerMDSearchView;
import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.BackPressedListener;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.listener.NetworkingFragmentInterface;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.HeaderListView;
import com.dalmeria.view.MViewPager;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.RowLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Fragment that shows people and their chat list.
 */
public class NetworkingFragment extends InEventFragment implements RecyclerRefreshLayout.OnRefreshListener, InEventTab, BackPressedListener {
    public static final String TAG = "NetworkingFragment";
    /**
     * Serves as the permission request id and as the source tag of every search request, so
     * onLoadPeople keeps only replies carrying 0.
     */
    public static final int CLASS_ID = 0;

    /**
     * Page length for search. offset counts pages, not rows, so a request starts at offset *
     * PAGE_SIZE: offset 2 asks for rows from 30.
     */
    private final int PAGE_SIZE = 15;
    private int offset = 0;

    private View rootView;

    // Controles
    private MaterialSearchView searchView;
    /**
     * These search views are looked up only in onCreateOptionsMenu, so they stay null until the
     * menu is built. setSearch, onLoadPeople and onPersonErrorEvent use layoutSearch without a
     * null check.
     */
    private View textSearchPlaceholder;
    private View layoutPages;
    private RecyclerRefreshLayout layoutSearch;
    private HeaderListView listSearch;
    private Tool tool;

    // Adaptadores
    private NetworkingSearchAdapter searchAdapter;
    /**
     * Set while a search request is in flight so setSearch and onRefresh do not start a second
     * one. Only onLoadPeople (source CLASS_ID) and onPersonErrorEvent clear it.
     */
    private boolean apiLock = false;

    /**
     * Re-read from GlobalContents in onCreate and onCreateView, and event again in onResume, so
     * they follow the currently selected event and user.
     */
    private Event event;
    private Person user;
    /**
     * Last non-empty search text from the query listener; it is sent with every page request and
     * reused to filter the adapter.
     */
    private String query;

    /**
     * Cast from the host in onCreateView and onResume; the code relies on it exposing fab,
     * toolbar, coordinatorLayout and tracking.
     */
    private ToolbarActivity mainActivity = null;

    private GlobalContents gc;
    /**
     * Opened in onCreateView; the search view uses them to load the cached chat and people lists
     * when it opens.
     */
    private Dao<Person, Integer> personDao;
    private Dao<PersonChat, Integer> personChatDao;
    private Dao<PersonEvent, Integer> personEventDao;
    public MViewPager pager;
    private NetworkingPagerAdapter adapter = null;
    private TabLayout tablayout;
    /**
     * Page saved in onPause and reselected in onResume; it starts at 1, the people page when all
     * three tabs exist.
     */
    private int currentPage = 1;
    /**
     * Cached when the search view opens and set to null when it closes, so each opening reloads
     * them. oldPeopleList is what filterOffline pages through.
     */
    private List<PersonChat> oldChatList = null;
    private List<Person> oldPeopleList = null;
    /**
     * Tags toggled in the filter dialog; reset to an empty list on each onResume.
     */
    private List<Tag> filteredTags = new ArrayList<>();
    /**
     * Both come from the arguments written by instantiate, with these defaults when no arguments
     * are set.
     */
    private boolean hasTabs = true;
    private boolean forLodging = false;

    /**
     * Forwards to the pager adapter; does nothing before setupViewPager has created one.
     */
    public void refresh() {
        if (adapter != null)
            adapter.refresh();
    }

    /**
     * Stores the two flags in the fragment arguments, where onCreate reads them back, so they are
     * not lost when the fragment is recreated.
     */
    public static NetworkingFragment instantiate(boolean hasTabs, boolean forLodging) {
        Bundle args = new Bundle();
        args.putBoolean("hasTabs", hasTabs);
        args.putBoolean("forLodging", forLodging);

        NetworkingFragment fragment = new NetworkingFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called, which is where all search views and
        // listeners are wired.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            hasTabs = getArguments().getBoolean("hasTabs", true);
            forLodging = getArguments().getBoolean("forLodging", false);
        }

        // The sync below may run before onCreateView, and sends with the user and event.
        gc = GlobalContents.getGlobalContents(getActivity());
        user = gc.getAuthenticatedUser();
        event = gc.getCurrentEvent();

        if (!forLodging) {
            if (Ally.firstTime(getActivity())) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_contact_sync_title)
                        .setMessage(R.string.dialog_contact_sync_message)
                        .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Ally.allow(getActivity());

                                checkPermissionsAndSyncContacts();
                            }
                        })
                        .setNegativeButton(R.string.buttonNo, null)
                        .create().show();
            } else if (Ally.allowed(getActivity()))
                checkPermissionsAndSyncContacts();
        }
    }

    /**
     * Throws when the host does not implement ActionPermission. The callbacks are registered under
     * CLASS_ID before the check, so they receive its outcome: both an existing grant and a new one
     * lead to mustSyncContact, and a refusal only shows a snackbar.
     */
    private void checkPermissionsAndSyncContacts() {
        if (!(getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }

        PermissionsManager permissionsManager = ((ActionPermission)getActivity()).getPermissionManager();

        int id = CLASS_ID;
        permissionsManager.registerPermissionCallbacks(id, new PermissionCallbacks() {
            @Override
            public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                mustSyncContact();
            }

            @Override
            public void onPermissionsGranted(int requestCode, List<String> perms) {
                mustSyncContact();
            }

            @Override
            public void onPermissionsDenied(int requestCode, List<String> perms) {
                SnackbarHelper.make(getView(), R.string.read_contact_permission_denied);
            }
        });

        permissionsManager.doCheckForPermissions(getActivity(), id, R.string.read_contact_rationale, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Counts the rows of the contacts table and syncs only when Ally.hasChanged accepts that
     * count; a null cursor means no sync. The cursor is always closed, even if the check throws.
     */
    private void mustSyncContact() {
        ContentResolver cr = getActivity().getContentResolver();

        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (cur != null){
            try {
                if (Ally.hasChanged(getActivity(), cur.getCount())) {
                    syncContacts();
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }
    }

    private void syncContacts() {
        // Each data row is an e-mail or a telephone, told apart by its MIME type; both keep the
        // value in "data1"
        String[] PROJECTION = new String[] { ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1 };

        ContentResolver cr = getActivity().getContentResolver();

        // The two "?" placeholders are bound, in order, to the e-mail and the telephone MIME
        // types, so only those two kinds of rows come back.
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, PROJECTION, ContactsContract.Data.MIMETYPE + " IN (?, ?)",
                new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, null);

        JSONArray cs = new JSONArray();

        // Each cursor row becomes one object holding "emails" and "telephones" arrays, the row's
        // value in the one of its kind. A row whose JSON build fails is skipped, and the rest are
        // kept.
        if (cursor != null && cursor.getCount() > 0) {
            try {
                int typeidx = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
                int dataidx = cursor.getColumnIndex(ContactsContract.Data.DATA1);

                while (cursor.moveToNext()) {
                    boolean isEmail = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(cursor.getString(typeidx));
                    String email = isEmail ? cursor.getString(dataidx) : null;
                    String phone = isEmail ? null : cursor.getString(dataidx);

                    // Rows are not grouped by contact: one person with an e-mail and two phone
                    // numbers yields three objects, each with one filled array and one empty
                    // array.
                    try {
                        JSONObject contact = new JSONObject();
                        contact.put("emails", new JSONArray());
                        if (email != null) contact.getJSONArray("emails").put(email);
                        contact.put("telephones", new JSONArray());
                        if (phone != null) contact.getJSONArray("telephones").put(phone);

                        cs.put(contact);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // Nothing is sent when no rows were read or nobody is logged in. The reply shows a success
        // snackbar only for HTTP 200; any other code, or no connection, shows the network error
        // snackbar on the host's coordinator layout.
        if (cs.length() > 0 && user != null) {
            Ally.sync(user.getTokenID(), event.getEventID(), cs, new DefAPI(new Delegate() {
                @Override
                public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String message) {
                    if (hasInternet) {
                        if (response.code() == 200) {
                            SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_contact_sync_successful);
                        } else {
                            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        }
                    } else {
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                    }
                }

                @Override
                public Context getContext() {
                    return null;
                }
            }));
        }
    }

    /**
     * Opens the person, chat and event DAOs and fills the event's people before the layout is
     * inflated. A SQLException is only printed, which leaves the DAOs null. The toolbar title is
     * the tool's "networking" tab text, falling back to the people title string.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        if (gc == null) {
            gc = GlobalContents.getGlobalContents(getActivity());
        }

        DatabaseHelper dh = ContentHelper.getDbHelper(getActivity());
        event = gc.getCurrentEvent();
        user = gc.getAuthenticatedUser();

        try {
            personDao = dh.getPersonDao();
            personChatDao = dh.getPersonChatDao();
            personEventDao = dh.getPersonEventDao();

            event.populatePeople(dh, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        tool = GlobalContents.getTool(getActivity());
        mainActivity = (ToolbarActivity) getActivity();
        mainActivity.getSupportActionBar().setTitle(tool.getTabText("networking", getString(R.string.peopleTitle)));
        rootView = inflater.inflate(R.layout.fragment_networking, container, false);

        return rootView;
    }

    /**
     * Finds the pager that onResume and onPause depend on, and tells users whose profile is
     * private that they are hidden.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pager = (MViewPager) rootView.findViewById(R.id.pager);

        if(user != null) {
            if (user.isPrivate()) {
                SnackbarHelper.make(pager, R.string.snackbar_text_you_are_hidden);
            }
        }
    }

    /**
     * Creates a new adapter on every call, because onPause detaches the old one. With tabs, the
     * pager first moves to page, then jumps to item 1 once the tab strip is linked; the delayed
     * post in onResume later returns it to currentPage.
     */
    public void setupViewPager(int page) {
        adapter = new NetworkingPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);

        if (hasTabs) {
            pager.setCurrentItem(page);

            if (tablayout != null && mainActivity != null) {
                tablayout.setupWithViewPager(pager);

                pager.setCurrentItem(1);
            }
        }
    }

    /**
     * Without tabs the fab is left untouched. With tabs it is shown, and opens the filter dialog,
     * only when the event has person tags.
     */
    private void configureFab() {
        if (hasTabs) {
            FloatingActionButton fab = mainActivity.fab;

            if (!hasTags()) {
                fab.setVisibility(View.GONE);
            } else {
                fab.setVisibility(View.VISIBLE);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        filterTags();
                    }
                });
            }
        }
    }

    /**
     * True when the current event has at least one tag of type person; a SQLException counts as no
     * tags.
     */
    public boolean hasTags() {
        try {
            Dao<Tag, Integer> tagDao = ContentHelper.getDbHelper(mainActivity).getTagDao();
            List<Tag> tags = tagDao.queryBuilder().where().eq("eventID", gc.getCurrentEvent().getEventID()).and().eq("type", Tag.TYPE.person).query();

            if (tags != null && tags.size() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // The tab strip belongs to the activity layout, so it is looked up again on each resume.
        tablayout = (TabLayout)getActivity().findViewById(R.id.tablayout);
        mainActivity = (ToolbarActivity)getActivity();
        filteredTags = new ArrayList<>();

        // Subscribes to the search replies only while the fragment is resumed; onPause unregisters
        // it.
        EventBusHelper.register(EventBus.getDefault(), this);

        if (mainActivity instanceof EventActivity) {
            ((EventActivity) mainActivity).collapseToolbar();
        }

        event = gc.getCurrentEvent();

        // The fab is first shown with the filter icon, and configureFab may hide it again when
        // there are no person tags.
        if (hasTabs) {
            mainActivity.fab.setVisibility(View.VISIBLE);
            mainActivity.fab.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.m_ic_filter_list_light));
            tablayout.setVisibility(View.VISIBLE);
            tablayout.setupWithViewPager(pager);

            // Tab colours copy the toolbar background and its best contrast colour. If the
            // background is not a ColorDrawable the cast throws, the exception is swallowed and
            // the tabs keep their default colours.
            try{
                ColorDrawable background = (ColorDrawable) mainActivity.toolbar.getBackground();
                int toolbarBackgroundColor = background.getColor();
                int contrastForColor = ColorUtil.getBestContrastForColor(getActivity(), toolbarBackgroundColor);

                tablayout.setBackgroundColor(toolbarBackgroundColor);
                tablayout.setTabTextColors(contrastForColor, contrastForColor);
                tablayout.setSelectedTabIndicatorColor(contrastForColor);
            } catch (Exception e){ }

            mainActivity.setToolbarShadowVisibility(View.INVISIBLE);
            configureFab();
        }

        // Records a visit to "screen/people" for the current event with the current time.
        mainActivity.tracking.track(new Tracking.Data(event.getEventID(), "screen/people", 0, new Date().getTime()));

        if (pager != null) {
            setupViewPager(currentPage);

            // setupViewPager has just forced item 1, so this post 250 ms later moves the pager
            // back to the page saved in onPause.
            if (hasTabs) {
                // Restore the previously selected page once the tabs are laid out
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        pager.setCurrentItem(currentPage);
                    }
                }, 250);
            }
        }
    }

    /**
     * Removes the fab click handler so a paused fragment no longer opens the filter dialog. The
     * current page is read before the adapter is detached, because detaching it would lose the
     * selection. pager must be set by now.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);

        if (hasTabs && mainActivity != null && mainActivity.fab != null) {
            mainActivity.fab.setOnClickListener(null);
        }

        currentPage = pager.getCurrentItem();
        pager.setAdapter(null);

        if (hasTabs && tablayout != null)
            tablayout.setupWithViewPager(null);
    }

    /**
     * Builds one chip per person tag of the event: tags already in filteredTags are drawn filled,
     * the rest outlined. A click toggles the chip's tag in filteredTags at once, so Cancel only
     * skips pushing the list to the adapter, and the toggles stay until onResume resets the list.
     */
    private void filterTags() {
        View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_filter_tags, null);
        RowLayout tagLayout = (RowLayout) view.findViewById(R.id.layoutTags);

        try {
            Dao<Tag, Integer> tagDao = ContentHelper.getDbHelper(mainActivity).getTagDao();
            List<Tag> tags = tagDao.queryBuilder().where().eq("eventID", gc.getCurrentEvent().getEventID()).and().eq("type", Tag.TYPE.person).query();

            // Without person tags no dialog opens; only an error snackbar appears.
            if (tags.size() == 0) {
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_tags_filter);
                return;
            }

            int textSize = 12;
            int borderSize = 2;

            for (final Tag t : tags) {
                final NewTextView textView = new NewTextView(getActivity(), borderSize, textSize);
                final ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                textView.setHorizontallyScrolling(true);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setSingleLine(true);
                textView.setMaxLines(1);
                textView.setLayoutParams(layout);
                textView.setText(t.getName().toUpperCase());
                textView.setBackgroundResource(R.drawable.tag_text);
                textView.setPadding(16, 8, 16, 8);

                // Membership uses Tag.equals, so tags chosen in an earlier opening show up filled.
                if (filteredTags.indexOf(t) != -1) {
                    textView.setTextColor(Color.parseColor("#ffffff"));

                    GradientDrawable drawable = (GradientDrawable) textView.getBackground();

                    drawable.setStroke(0, Color.parseColor(t.getColor()));
                    drawable.setColor(Color.parseColor(t.getColor()));
                } else {
                    textView.setTextColor(Color.parseColor(t.getColor()));

                    GradientDrawable drawable = (GradientDrawable) textView.getBackground();

                    // An unselected chip gets a 1-pixel outline (borderSize 2 halved) in the tag
                    // colour on a near-white fill.
                    drawable.setStroke(borderSize / 2, Color.parseColor(t.getColor()));
                    drawable.setColor(Color.parseColor("#fefefe"));
                }

                textView.setTag(t);

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The Tag is read back from the view tag set above, so the listener needs
                        // no captured copy.
                        Tag t = (Tag) view.getTag();
                        NewTextView textView = (NewTextView) view;

                        if (filteredTags.indexOf(t) == -1) {
                            textView.setTextColor(Color.parseColor("#ffffff"));

                            GradientDrawable drawable = (GradientDrawable) textView.getBackground();

                            drawable.setStroke(0, Color.parseColor(t.getColor()));
                            drawable.setColor(Color.parseColor(t.getColor()));

                            filteredTags.add(t);
                        } else {
                            textView.setTextColor(Color.parseColor(t.getColor()));

                            GradientDrawable drawable = (GradientDrawable) textView.getBackground();

                            drawable.setStroke(borderSize / 2, Color.parseColor(t.getColor()));
                            drawable.setColor(Color.parseColor("#fefefe"));

                            filteredTags.remove(t);
                        }
                    }
                });

                tagLayout.addView(textView);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The dialog still opens after a SQLException, holding whatever chips were added before
        // it.
        new AlertDialog.Builder(mainActivity)
                .setTitle(R.string.filter)
                .setView(view)
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only OK hands the chosen tags to every child list through the pager
                        // adapter.
                        adapter.setTagFilter(filteredTags);
                    }
                })
                .setNegativeButton(R.string.buttonCancel, null)
                .create().show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);

        // The search view lives in the activity layout. When it is missing, the search listeners
        // below are never installed.
        searchView = (MaterialSearchView)getActivity().findViewById(R.id.search_view);

        if(searchView != null){
            MenuItem item = menu.findItem(R.id.action_search);
            searchView.setMenuItem(item);
            searchView.setHint(getString(R.string.action_search));
        }

        // These views come from rootView, so onCreateView must have run before the menu is built.
        textSearchPlaceholder = rootView.findViewById(R.id.textSearchPlaceholder);
        layoutPages = rootView.findViewById(R.id.layoutPages);
        layoutSearch = (RecyclerRefreshLayout)rootView.findViewById(R.id.layoutSearch);
        RecyclerRefreshView.setRefreshViewForRecyclerView(layoutSearch);

        listSearch = (HeaderListView)rootView.findViewWithTag("listSearch");

	    layoutSearch.setOnRefreshListener(this);
        searchAdapter = new NetworkingSearchAdapter(getActivity(), !forLodging);
        listSearch.setAdapter(searchAdapter);
        setupEndlessScrollForSearch();
        searchAdapter.setOnClickListener(new NetworkingSearchAdapter.OnClickListener() {
            @Override
            public void onChatClick(Person person, Chat chat) {
                if (onPersonSelectedListener != null) {
                    onPersonSelectedListener.onPersonSelected(person);
                } else {
                    if (forLodging && mainActivity instanceof LodgingActivity) {
                        ((LodgingActivity)mainActivity).loadSelectionRoomForPerson(person);
                    } else {
                        Intent intent = new Intent(mainActivity, ChatActivity.class);
                        intent.putExtra("personID", person.getPersonID());

                        mainActivity.startActivity(intent);
                        GlobalContents.slideTransitionBegin(mainActivity);

                        chat.setViewed(true, user.getTokenID(), event, mainActivity);
                        chat.saveToBD(mainActivity);

                        if (mainActivity instanceof EventActivity) {
                            ((EventActivity) mainActivity).tracking.track(new Tracking.Data(event.getEventID(), "action/person/message", user.getPersonID(), new Date().getTime()));
                        }
                    }
                }
            }

            @Override
            public void onPersonClick(Person person) {
                // The user's own entry is ignored in lodging mode, and outside it opens the
                // profile screen only from an EventActivity. Any other person becomes the current
                // person and opens in the person screen.
                int meID = user.getPersonID(); // Se eu for eu mesmo vou para o perfil.

                if (onPersonSelectedListener != null) {
                    onPersonSelectedListener.onPersonSelected(person);
                } else {
                    if (forLodging && mainActivity instanceof LodgingActivity) {
                        if (person.getPersonID() != meID) {
                            ((LodgingActivity)mainActivity).loadSelectionRoomForPerson(person);
                        }
                    } else {
                        if (person.getPersonID() != meID) {
                            gc.setCurrentPerson(person);

                            Intent intent = new Intent(mainActivity, PersonActivity.class);
                            intent.putExtra("personID", person.getPersonID());

                            mainActivity.startActivity(intent);
                            GlobalContents.slideTransitionBegin(mainActivity);
                        } else if (mainActivity instanceof EventActivity) {
                            Intent intent = new Intent(mainActivity, ProfileActivity.class);
                            mainActivity.startActivity(intent);
                            GlobalContents.slideTransitionBegin(mainActivity);
                        }
                    }
                }
            }
        });

        if (searchView != null) {
            searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
                @Override
                public void onSearchViewShown() {
                    layoutPages.setVisibility(View.GONE);
                    layoutSearch.setVisibility(View.VISIBLE);
                    if (hasTabs)
                        tablayout.setVisibility(View.GONE);

                    textSearchPlaceholder.setVisibility(View.VISIBLE);
                    listSearch.setVisibility(View.GONE);

                    if (oldChatList == null || oldPeopleList == null) {
                        try {
                            QueryBuilder<PersonChat, Integer> queryBd = personChatDao.queryBuilder();
                            Where<PersonChat, Integer> where = queryBd.where();
                            where.eq("event_id", event.getEventID());
                            queryBd.setWhere(where);
                            queryBd.orderBy("date", false);

                            oldChatList = queryBd.query();

                            QueryBuilder<Person, Integer> personQb = personDao.queryBuilder();
                            Where<Person, Integer> w = personQb.where();
                            w.eq("downloaded", true);

                            personQb.orderBy("name", true);

                            PreparedQuery<Person> peopleQuery = personQb.distinct().prepare();
                            oldPeopleList = personDao.query(peopleQuery);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }

                    searchAdapter.setChatList(oldChatList);
                    searchAdapter.setPeopleList(new ArrayList<Person>());

                    if (forLodging && mainActivity instanceof LodgingActivity) {
                        ((LodgingActivity)mainActivity).setToolbarTextVisible(false);
                    }
                }

                @Override
                public void onSearchViewClosed() {
                    // Closing restores the pages and drops both caches, so the next opening reads
                    // fresh data.
                    layoutPages.setVisibility(View.VISIBLE);
                    layoutSearch.setVisibility(View.GONE);
                    if (hasTabs)
                        tablayout.setVisibility(View.VISIBLE);

                    oldChatList = null;
                    oldPeopleList = null;

                    if (forLodging && mainActivity instanceof LodgingActivity) {
                        ((LodgingActivity)mainActivity).setToolbarTextVisible(true);
                    }
                }
            });

            // search runs the request, beginSearch swaps the placeholder for the list, and
            // clearSearch empties the people results. nonZeroTextQuery keeps the text that
            // setSearch will send.
            DelayedQueryTextListenerMDSearchView.Callbacks searchCallback = new DelayedQueryTextListenerMDSearchView.Callbacks() {
                @Override
                public void search() {
                    setSearch();
                }

                @Override
                public void beginSearch() {
                    textSearchPlaceholder.setVisibility(View.GONE);
                    listSearch.setVisibility(View.VISIBLE);
                }

                @Override
                public void clearSearch() {
                    searchAdapter.setPeopleList(new ArrayList<Person>());
                    textSearchPlaceholder.setVisibility(View.VISIBLE);
                    listSearch.setVisibility(View.GONE);
                }

                @Override
                public void nonZeroTextQuery(String query) {
                    NetworkingFragment.this.query = query;
                }
            };

            searchView.setOnQueryTextListener(new DelayedQueryTextListenerMDSearchView(getActivity(), searchCallback));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Always restarts from page 0. Lodging mode and admins search all people, while other users
     * search only downloaded people. The last argument is the source that onLoadPeople checks.
     */
    private void setSearch() {
        if (!apiLock) {
            apiLock = true;
	        offset = 0;

	        layoutSearch.setRefreshing(true);

            // Always asks for the first page: with offset 0 the request covers rows 0 to 14.
            if (forLodging || user.isAdmin())
                EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user, event, query, PAGE_SIZE, offset * PAGE_SIZE, CLASS_ID));
            else
                EventBus.getDefault().post(new PersonService.LoadDownloadedPeopleListEvent(user, event, query, PAGE_SIZE, offset * PAGE_SIZE, CLASS_ID));
        }
    }

    /**
     * @param evt referent to server error personlist (search)
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonErrorEvent(PersonService.PersonErrorEvent evt) {
	    // No source field is checked here, so every PersonErrorEvent delivered while the fragment
	    // is registered stops the spinner, falls back to the cached people and releases the lock.
	    layoutSearch.setRefreshing(false);

	    filterOffline();

        apiLock = false;
    }

	/**
	 * @see RecyclerRefreshLayout.OnRefreshListener
	 */
    @Override
	public void onRefresh() {
		// A pull while a request is in flight only hides the spinner; otherwise it restarts the
		// search from the first page.
		if (apiLock)
			layoutSearch.setRefreshing(false);
		else
			setSearch();
	}

    /**
     * @param ev referent person lista (search)
     */
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPeople(final PersonService.PeopleListEvent ev) {
        // Only responses sent with source CLASS_ID belong to this search. Page 0 replaces the list,
        // and later pages append to it.
        if (ev.source == CLASS_ID) {
            // A reply with no body falls back to the cached list. Either way the spinner stops and
            // the lock is released.
            if (ev.response.body() != null){
                if (offset == 0)
                    searchAdapter.setPeopleList(ev.response.body());
                else
                    searchAdapter.addPeopleList(ev.response.body());
                // Applies the current query to the list just set or extended, with the second
                // argument false, unlike the offline path.
                searchAdapter.setSearchFilter(query, false);
            } else
                filterOffline();

            layoutSearch.setRefreshing(false);
            apiLock = false;
        }
    }

    /**
     * Appends the cached page at offset only when the cache holds more rows than the end of that
     * page. With 40 cached people and offset 0, rows 0 to 14 are added; with exactly 15 the test
     * 15 > 15 fails and the network error snackbar shows instead.
     */
    public void filterOffline() {
        if (this.oldPeopleList != null && this.oldPeopleList.size() > ((offset+1) * PAGE_SIZE)) {
            List<Person> personList = this.oldPeopleList.subList(offset * PAGE_SIZE, (offset + 1) * PAGE_SIZE);

            searchAdapter.addPeopleList(personList);
        } else
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

        searchAdapter.setSearchFilter(query, true);
    }

    /**
     * More pages are requested once a later page is loaded, or when the first page came back full
     * (at least 15 people). offset is raised before the start row is computed, so going from
     * offset 0 asks for rows from 15. The lock is set after the post, and apiLock itself is not
     * checked here.
     */
    public void setupEndlessScrollForSearch() {
        if (listSearch != null) {
            listSearch.setOnScrollListener(new EndlessScrollListener() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    if ((offset != 0) || (offset == 0 && searchAdapter.countPeopleList() >= PAGE_SIZE)) {
                        if (layoutSearch == null) {
                            return;
                        }

                        if (forLodging || user.isAdmin()) {
                            EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user, event, query, PAGE_SIZE, ++offset * PAGE_SIZE, CLASS_ID));
                        } else {
                            EventBus.getDefault().post(new PersonService.LoadDownloadedPeopleListEvent(user, event, query, PAGE_SIZE, ++offset * PAGE_SIZE, CLASS_ID));
                        }
                        apiLock = true;
					    layoutSearch.setRefreshing(true);
                    }
                }
            });
        }
    }

	@Override
	public Tab.Type getType() {
		// Identifies this fragment as the networking tab.
		return Tab.Type.NETWORKING;
	}

	@Override
	public void onTabReSelect() {
		// Selecting the tab again scrolls the current page's list to the top, but only when that
		// page implements NetworkingFragmentInterface and its list exists.
		if (pager != null) {
			int currentItem = pager.getCurrentItem();
			if (adapter != null) {
				Fragment fragment = adapter.getItem(currentItem);
				if (fragment instanceof NetworkingFragmentInterface) {
					NetworkingFragmentInterface networkingFragmentInterface = (NetworkingFragmentInterface) fragment;
					if (networkingFragmentInterface.getRecyclerView() != null) {
						networkingFragmentInterface.getRecyclerView().smoothScrollToPosition(0);
					}
				}
			}
		}
	}

    /**
     * Chooses the pages from hasTabs and the tool's blocks. Without tabs there is one people page,
     * built by instantiate with forLodging. With tabs: chats, people and favorites when neither is
     * blocked; chats and people when only favorites are blocked; people and favorites when only
     * chats are blocked; people alone when both are. Every people page gets the listener that is
     * set when the adapter is built.
     */
    public class NetworkingPagerAdapter extends FragmentPagerAdapter {
        private Fragment[] fragments;
        private String[] titles;
        private FragmentManager fm;

        public NetworkingPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            fm = fragmentManager;

            if (!hasTabs) {
                fragments = new Fragment[1];
                fragments[0] = NetworkingPeopleFragment.instantiate(true, forLodging);

                ((NetworkingPeopleFragment) fragments[0]).setOnPersonSelectedListener(onPersonSelectedListener);

                titles = new String[1];
                titles[0] = NetworkingFragment.this.getString(R.string.PeopleList);
            } else if (!tool.isBlockChats() && !tool.isBlockFavorites()) {
                fragments = new Fragment[3];
                fragments[0] = new NetworkingChatFragment();
                fragments[1] = new NetworkingPeopleFragment();
                fragments[2] = new NetworkingFavoriteFragment();

                ((NetworkingPeopleFragment) fragments[1]).setOnPersonSelectedListener(onPersonSelectedListener);

                titles = new String[3];
                titles[0] = NetworkingFragment.this.getString(R.string.ChatList);
                titles[1] = NetworkingFragment.this.getString(R.string.PeopleList);
                titles[2] = NetworkingFragment.this.getString(R.string.FavoriteList);
            } else if (!tool.isBlockChats()) {
                fragments = new Fragment[2];
                fragments[0] = new NetworkingChatFragment();
                fragments[1] = new NetworkingPeopleFragment();

                ((NetworkingPeopleFragment) fragments[1]).setOnPersonSelectedListener(onPersonSelectedListener);

                titles = new String[2];
                titles[0] = NetworkingFragment.this.getString(R.string.ChatList);
                titles[1] = NetworkingFragment.this.getString(R.string.PeopleList);
            } else if (!tool.isBlockFavorites()) {
                fragments = new Fragment[2];
                fragments[0] = new NetworkingPeopleFragment();
                fragments[1] = new NetworkingFavoriteFragment();

                ((NetworkingPeopleFragment) fragments[0]).setOnPersonSelectedListener(onPersonSelectedListener);

                titles = new String[2];
                titles[0] = NetworkingFragment.this.getString(R.string.PeopleList);
                titles[1] = NetworkingFragment.this.getString(R.string.FavoriteList);
            } else {
                fragments = new Fragment[1];
                fragments[0] = new NetworkingPeopleFragment();
                ((NetworkingPeopleFragment) fragments[0]).setOnPersonSelectedListener(onPersonSelectedListener);
                titles = new String[1];
                titles[0] = NetworkingFragment.this.getString(R.string.PeopleList);
            }
        }

        /**
         * Picks the child fragment at the pager's current index in the FragmentManager's list and
         * refreshes it. Any fragment that is not a chat or people page is cast to the favorites
         * page. Any exception, such as an index past the list's end, is swallowed, so refresh then
         * does nothing.
         */
        public void refresh() {
            List<Fragment> fragments = fm.getFragments();

    	    try {
        	    Fragment f = fragments.get(NetworkingFragment.this.pager.getCurrentItem());

    		    if(f instanceof NetworkingChatFragment)
    	            ((NetworkingChatFragment)f).onRefresh();
		        else if (f instanceof NetworkingPeopleFragment)
			        ((NetworkingPeopleFragment)f).onRefresh();
		        else
	                ((NetworkingFavoriteFragment)f).onRefresh();
    	    } catch (Exception ignored) {}
        }

        /**
         * Every child fragment of this manager receives the same list. Anything that is neither a
         * chat nor a people page is cast to the favorites page, so all children must be one of
         * those three types.
         */
        public void setTagFilter(List<Tag> tagFilter) {
            List<Fragment> fragments = fm.getFragments();

            for (Fragment f : fragments) {
                if (f instanceof NetworkingChatFragment)
                    ((NetworkingChatFragment)f).setTagFilter(tagFilter);
                else if (f instanceof NetworkingPeopleFragment)
                    ((NetworkingPeopleFragment)f).setTagFilter(tagFilter);
                else
                    ((NetworkingFavoriteFragment)f).setTagFilter(tagFilter);
            }
        }

        @Override
        public int getCount() {
            // titles always has the same length as fragments, since the constructor fills them in
            // the same branch.
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Parcelable saveState() {
            // Returns no saved pager state, so nothing about the pages is restored.
            return null;
        }
    }

    public NetworkingPeopleFragment.OnPersonSelectedListener getOnPersonSelectedListener() {
        return onPersonSelectedListener;
    }

    public void setOnPersonSelectedListener(NetworkingPeopleFragment.OnPersonSelectedListener onPersonSelectedListener) {
        this.onPersonSelectedListener = onPersonSelectedListener;
    }

    /**
     * When null, clicks in the search list and on the people pages follow the default navigation.
     * The people pages read it only when the adapter is built, so a change takes effect with the
     * next adapter.
     */
    private NetworkingPeopleFragment.OnPersonSelectedListener onPersonSelectedListener;

    @Override
    public boolean onBackPressed() {
        // Returns false on every back press; this fragment does nothing with it.
        return false;
    }
}
