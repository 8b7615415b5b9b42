/*
 * Lists materials for the current event, or for one lecture when hosted by MaterialsActivity, in a
 * paged ListView with pull-to-refresh, a tag filter and file upload. Pages are requested by
 * posting GetMaterials events with limit and offset. onGotMaterials appends each page, saves each
 * item locally and advances offset, and the endless-scroll listener asks for more until an empty
 * page sets reachedEnd. flush resets paging state and the adapter, so onResume and onRefresh
 * always restart from the first page. Upload is a two-step chain: the file is sent first, then its
 * returned URL is registered as a material, and then the list refreshes.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.MaterialsActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.MaterialsAdapter;
import com.dalmeria.inevent.adapter.ScheduleTrackAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Material;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.MaterialsService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class MaterialsFragment extends InEventFragment implements SwipeRefreshLayout.OnRefreshListener , InEventTab {

    private GlobalContents globalContents;
    private ToolbarActivity mainActivity;
    private Person user;

    private ListView listView;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;

    /**
     * Set only when the host is MaterialsActivity; its presence chooses lecture-level requests
     * over event-level ones in load and createMaterial.
     */
    private Lecture lecture;
    private Event event;
    /**
     * Tag picked in the filter dialog and handed to the adapter; null means no filter.
     */
    private Tag selectedTag = null;

    /**
     * Kept from onCreateOptionsMenu so the filter icon can be swapped after a choice in the
     * dialog.
     */
    private Menu menu;
    private View noNetwork;

    //Scroll Listener Variables
    private int limit = 20;
    /**
     * offset is the index of the first item to request next, and counter counts pages received
     * since the last flush; both are reset by flush.
     */
    private int offset = 0;
    private int counter=0;
    /**
     * Set when a page comes back empty, and checked by the scroll listener before it requests
     * more.
     */
    private boolean reachedEnd = false;

    //Adapter Object
    private MaterialsAdapter adapter;
    private View layoutNoContent;



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // user and event are read once here and then used by every later request and upload.
        mainActivity = (ToolbarActivity) getActivity();
        globalContents = GlobalContents.getGlobalContents(mainActivity);
        if(mainActivity instanceof MaterialsActivity){
            lecture = ((MaterialsActivity) mainActivity).currentLecture;
        }
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_materials, null);
        listView = (ListView)rootView.findViewById(R.id.listView);
        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout)rootView.findViewById(R.id.pullToRefreshLayout);
        layoutNoContent = rootView.findViewById(R.id.layoutNoContent);
        noNetwork = rootView.findViewById(R.id.noNetwork);

        ImageView imagePlaceholder = (ImageView) rootView.findViewById(R.id.imagePlaceholder);
        TextView textTitle = (TextView) rootView.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) rootView.findViewById(R.id.textMessage);

        imagePlaceholder.setBackgroundResource(R.drawable.arquivos_empty);
        textTitle.setText(R.string.Materials);
        textMessage.setText(R.string.text_empty_materials);

        mPullToRefreshLayout.setOnRefreshListener(this);
        mPullToRefreshLayout.setScrollView(listView);

        adapter = new MaterialsAdapter(mainActivity);
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventActivity.screenTabTitle(GlobalContents.getTool(mainActivity), Tab.Type.MATERIAL, mainActivity);
        globalContents = GlobalContents.getGlobalContents(mainActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        mainActivity = (ToolbarActivity) getActivity();
        // flush runs before load so each resume starts again from offset 0 with an empty list.
        flush();
        load();
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.materials,menu);
        this.menu = menu;
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean ret = true;
        switch (item.getItemId()){
            case R.id.item_filter:
                filterTags();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);

        // Only request code 10 is handled: on RESULT_OK, the path of the result Intent's data URI
        // is passed to beginUpload.
        switch(requestCode){
            case 10:
                if(resultCode != Activity.RESULT_OK){
                    break;
                } else {
                    String path = data.getData().getPath();
                    beginUpload(path);
                }
                break;
        }
    }

    /**
     * Shows a progress dialog that cannot be dismissed by touching outside it, and takes the last
     * path segment as the file name; for example, "/storage/docs/agenda.pdf" gives "agenda.pdf",
     * while a path with no slash is used whole.
     */
    private void beginUpload(String path){

        final ProgressDialog mProgressDialog = new ProgressDialog(mainActivity);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.progress_please_wait));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
        String[] splitPath = path.split("/");
        String name = path;
        if(splitPath.length > 0){
            name = splitPath[splitPath.length-1];
        }

        // Uploads the file first, then registers the uploaded URL as a material
        class UploadFile extends Delegate {

            private boolean uploading = true;
            private String name;

            /**
             * Creating the object starts the upload at once; nothing else holds a reference to it,
             * so its callbacks drive the rest of the chain.
             */
            public UploadFile(String name, String path) {
                this.name = name;
                DefAPI api = new DefAPI(this);
                Material.uploadFile(name, path, user.getTokenID(), api);
            }

            /**
             * Takes the text after the last dot as the type, so "agenda.pdf" gives "pdf" and a
             * name without a dot gives the whole name. "unknown" is used only when split returns
             * no elements, as for a name made only of dots.
             */
            private void createMaterial(String url){
                DefAPI api = new DefAPI(this);
                String type;

                String[] splitPath = name.split("\\.");

                if(splitPath.length > 0) {
                    type = splitPath[splitPath.length-1];
                } else {
                    type = "unknown";
                }

                if(lecture == null) {
                    Material.createForEvent(event.getEventID(), name, type, url, user.getTokenID(), api);
                }else{
                    Material.create(lecture.getActivityID(), name, type, url, user.getTokenID(), api);
                }
            }

            @Override
            public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String key) {

                // Once the upload step is done, each later response closes the dialog first,
                // whatever its outcome.
                if(!uploading){
                    mProgressDialog.dismiss();
                }
                if(uploading) {
                    if (hasInternet) {

                        // On success, the code reads data[0].url from the JSON and starts step
                        // two; uploading is cleared first so that the next response is handled as
                        // the creation result. A missing key ends the chain with a snackbar.
                        if(response.code() == 200) {
                            uploading = false;
                            JSONArray array;

                            try {
                                array = result.getJSONArray("data");
                                String url = array.getJSONObject(0).getString("url");
                                createMaterial(url);
                            } catch (JSONException e) {
                                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                                mProgressDialog.dismiss();
                            }
                        }else if(response.code() == 413){
                            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            mProgressDialog.dismiss();
                        }else{
                            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            mProgressDialog.dismiss();
                        }

                    } else {
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        mProgressDialog.dismiss();
                    }
                }else{
                    if (hasInternet) {

                        if(response.code() == 200) {
                            // On a good creation response, the list is reloaded from the first
                            // page; the dialog was already closed above.
                            MaterialsFragment.this.onRefresh();
                        }else{
                            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            mProgressDialog.dismiss();
                        }

                    } else {
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        mProgressDialog.dismiss();
                    }
                }
            }

            @Override
            public Context getContext() {
                return null;
            }
        }
        new UploadFile(name, path);
    }


    /**
     * Reads the current event's activity-type tags from the local database; with none it shows an
     * error and opens no dialog, and if the query throws, the dialog opens with an empty list.
     */
    private void filterTags() {

        List<Tag> tagsList = new ArrayList<>();
        try {
            Dao<Tag, Integer> tagDAO = ContentHelper.getDbHelper(mainActivity).getTagDao();
            tagsList = tagDAO.queryBuilder().where().eq("eventID", event.getEventID()).and().eq("type", Tag.TYPE.activity).query();
            if (tagsList.size() == 0) {
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_tags_filter);
                return;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }


        View dialogView = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_select_tags, null);
        final ListView listView = (ListView) dialogView.findViewById(R.id.list);
        final ScheduleTrackAdapter adapter = new ScheduleTrackAdapter(mainActivity, tagsList);

        AlertDialog askTags =
                new AlertDialog.Builder(mainActivity)
                        .setTitle(R.string.tagsDialogTitle)
                        .setView((dialogView))
                        .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // CHOICE_MODE_SINGLE allows at most one checked row, so the first
                                // checked position found is taken; if none is checked, selectedTag
                                // keeps its previous value.
                                SparseBooleanArray checked = listView.getCheckedItemPositions();

                                int position;
                                for (int i = 0; i < checked.size(); i++) {
                                    position = checked.keyAt(i);
                                    if (checked.valueAt(i)) {
                                        selectedTag = adapter.getItem(position);
                                        break;
                                    }
                                }
                                MenuItem item = menu.findItem(R.id.item_filter);
                                // The entry with id -1 stands for "no tag": it clears the filter
                                // and restores the empty filter icon, and any other choice shows
                                // the filled icon.
                                if (selectedTag != null && selectedTag.getId() == -1) { // "No tag is selected"
                                    selectedTag = null;
                                    item.setIcon(mainActivity.getResources().getDrawable(R.drawable.m_ic_action_filter_empty));
                                } else {
                                    item.setIcon(mainActivity.getResources().getDrawable(R.drawable.m_ic_action_filter_filled));
                                }

                                MaterialsFragment.this.adapter.setSelectedTag(selectedTag);

                            }
                        })
                        .setCancelable(false)
                        .create();

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        // Pre-checks the active filter's row, or row 0 when no filter is set.
        if (selectedTag != null) {
            listView.setItemChecked(adapter.getItemPosition(selectedTag), true);
        } else {
            listView.setItemChecked(0, true);
        }
        askTags.show();
    }

    /**
     * A new listener is installed on every flush, replacing the previous one whenever paging
     * restarts.
     */
    public void configureScrollListener(){
        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // No request is made while fewer than limit items are loaded or after reachedEnd;
                // for example, a first page of 14 items with limit 20 never asks for more.
                if (totalItemsCount < limit || reachedEnd) {

                } else {
                    mPullToRefreshLayout.setRefreshing(true);
                    // Request (remaining) data from server
                    load();
                }
            }
        });
    }

    /**
     * Must run before load when restarting, because load uses offset as it stands.
     */
    private void flush() {
        limit = 20;
        offset = 0;
        reachedEnd = false;
        counter = 0;
        adapter.setDataList(new ArrayList<Material>());
        configureScrollListener();

    }

    @Override
    public void onRefresh() {
        mPullToRefreshLayout.setRefreshing(true);
        flush();
        load();
    }

    /**
     * Posts the request for the current limit and offset; the answer arrives in onGotMaterials or
     * onGotMaterialsError.
     */
    private void load(){
        if(lecture == null) {
            EventBus.getDefault().post(new MaterialsService.GetMaterialsForEvent(user, event, limit, offset));
        }else{
            EventBus.getDefault().post(new MaterialsService.GetMaterialsForActivity(user, lecture, limit, offset));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMaterials(MaterialsService.GotMaterials e){
        if(e.response != null && e.response.code() == 200 && e.response.body() != null){
            List<Material> materials = e.response.body();

            if(!materials.isEmpty()){

                // offset 0 marks the first page: counter goes from 0 to 1 and the adapter is
                // emptied so the page does not append to stale rows.
                if(offset == 0){
                    counter++;
                    adapter.setDataList(new ArrayList<Material>());
                }

                // Each item is saved locally on the main thread before the page is appended.
                for( Material m : materials){
                    m.saveToBD(mainActivity);
                }
                // With limit 20, the first page sets offset to 20 and counter to 2, and the second
                // sets offset to 40 and counter to 3, so each page moves offset forward by limit.
                adapter.addDataList(materials);

                noNetwork.setVisibility(View.GONE);

                // Calculate the new starting offset
                offset = limit * counter;
                // Increase counter ("registers" that the device received new data)
                counter++;
            } else {
                // An empty page marks the end; rows already shown stay in place.
                reachedEnd = true;
            }
        }else{
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            noNetwork.setVisibility(View.VISIBLE);
        }
        mPullToRefreshLayout.setRefreshing(false);

        // The empty-state view follows the adapter count after both good and failed responses.
        if(adapter != null && adapter.getCount() <= 0) {
            layoutNoContent.setVisibility(View.VISIBLE);
        }else{
            layoutNoContent.setVisibility(View.GONE);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMaterialsError(MaterialsService.GotMaterialsError e){
        mPullToRefreshLayout.setRefreshing(false);
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        noNetwork.setVisibility(View.VISIBLE);

    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.MATERIAL;
    }

    @Override
    public void onTabReSelect() {
        if (listView != null) {
            listView.smoothScrollToPosition(0);
        }
    }
}
