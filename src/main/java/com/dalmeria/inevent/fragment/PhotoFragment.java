/*
 * Shows the current event's photos in a two-column grid, filled from a local ORMLite cache and
 * from paged requests posted on the EventBus to the photo service. Replies arrive in
 * onGotPhotosEvent: on the first page it clears the cached rows for the event, then appends each
 * page and advances the offset. Admins also get an upload action: after a permission check it
 * opens a gallery-or-camera chooser, crops the image to 480x480 and posts an upload event. The
 * returned URL is then turned into a Photo record by CreatePhoto, whose success reloads from the
 * first page. The paging fields (limit, offset, counter, reachedEnd) are shared by the scroll
 * listener, onRefresh and the reply handler, and flush resets them.
 */
package com.dalmeria.inevent.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.CropImageIntentBuilder;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PhotosAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Photo;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TakePhotoOrPickImageHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.FileService;
import com.dalmeria.inevent.service.PhotoService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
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
 * Acts as the pull-to-refresh listener for its own SwipeRefreshLayout, and as an InEventTab so the
 * host can ask its tab type and call it back when the tab is tapped again.
 */
@SuppressLint("DefaultLocale")
public class PhotoFragment extends InEventFragment implements SwipeRefreshLayout.OnRefreshListener, InEventTab {

    public static String TAG = "EventActivity$PhotoFragment";
    /**
     * Not read by any method here; the request codes actually used are 8 for permissions, 9 for
     * the chooser and 10 for the crop.
     */
    private final int MY_REQUEST_CODE = 7;

    private ToolbarActivity mainActivity = null;

    private GlobalContents globalContents;
    private Person user;
    private Event currentEvent;

    private View rootView;
    private View layoutNoContent;
    private View layoutContent;
    private PhotosAdapter adapter;
    private RecyclerView gridview;

    TakePhotoOrPickImageHelper takePhotoOrPickImageHelper;
    private File mCurrentPicture;
    private Tracking tracking;
    private Dao<Photo, Integer> photoDao;

    private ByteArrayOutputStream imageBytes = null;
    private File croppedImageFile;
    private Bitmap selectedImage;
    /**
     * Page size; every code path here keeps it at 20, the same 20 used in the offset formula and
     * the load-more threshold.
     */
    private int limit = 20;
    /**
     * Offset of the next page to request; loadPhotos sets it to counter * 20 after each page.
     */
    private int offset = 0;
    /**
     * Counts pages taken in since the last flush; together with the increment on the first page it
     * yields offsets 20, 40, 60 and so on.
     */
    private int counter = 0;
    /**
     * Set once a page comes back empty, which stops the scroll listener from asking for more until
     * the next flush.
     */
    private boolean reachedEnd = false;
    private File imageFile;

    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;

    /**
     * Looks up the Photo DAO once. An SQLException is only printed, which leaves photoDao null.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        try {
            mainActivity = (ToolbarActivity) getActivity();
            photoDao = ContentHelper.getDbHelper(mainActivity).getPhotoDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        takePhotoOrPickImageHelper = new TakePhotoOrPickImageHelper(this);
     }

    /**
     * Reads the user and event from GlobalContents for later handlers. A screen view is tracked
     * with the current time in milliseconds only when an event is set.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainActivity = (ToolbarActivity) getActivity();
        globalContents = GlobalContents.getGlobalContents(mainActivity);
        user = globalContents.getAuthenticatedUser();
        currentEvent = globalContents.getCurrentEvent();

        if (currentEvent != null) {
            tracking = Tracking.getInstance(getActivity());
            tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/photos", user.getPersonID(),
                    new Date().getTime()));
        }

        rootView = inflater.inflate(R.layout.fragment_photos, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gridview = (RecyclerView) rootView.findViewById(R.id.gridview);
        // GridLayoutManager is a subclass of LinearLayoutManager, which is what lets
        // configureScrollListener cast it.
        gridview.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        gridview.setItemAnimator(new DefaultItemAnimator());

        configureScrollListener();

        layoutNoContent = rootView.findViewById(R.id.layoutNoContent);
        layoutContent = rootView.findViewById(R.id.layoutContent);
        ImageView imagePlaceholder = (ImageView) rootView.findViewById(R.id.imagePlaceholder);
        TextView textTitle = (TextView) rootView.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) rootView.findViewById(R.id.textMessage);
        // image
        imagePlaceholder.setBackgroundResource(R.drawable.fotos_empty);
        // title
        textTitle.setText(R.string.photos_gallery_title);
        // message
        textMessage.setText(R.string.text_no_photos);

        // Starts in the empty state; hasContent switches to the grid only once photos are known.
        noContent();
        // The SwipeRefreshLayout belongs to rootView
        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        mPullToRefreshLayout.setScrollView(gridview);

        // Scheme colors for animation
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        adapter = new PhotosAdapter(getActivity());
        gridview.setAdapter(adapter);

        EventActivity.screenTabTitle(GlobalContents.getTool(mainActivity), Tab.Type.PHOTO, mainActivity);

        // Order matters: flush needs the adapter created just above. loadFromBD fills it from the
        // cache, and onRefresh then flushes again and asks for the first page. If that request
        // fails, onGotPhotosErrorEvent reloads the cache into the emptied list.
        flush();
        loadFromBD();
        onRefresh();
    }

    /**
     * Installs a new listener instance on each call, replacing the previous one. This is why flush
     * calls it: the replacement starts its own page tracking afresh.
     */
    public void configureScrollListener() {
        gridview.setOnScrollListener(new EndlessRecyclerViewScrollListener((LinearLayoutManager) gridview.getLayoutManager()) {
            @Override
            public void onLoadMore(int current_page, int totalItemCount) {
                // More is requested only once at least one full page of 20 items is loaded and no
                // empty page has been seen. The request uses the offset left by the last
                // loadPhotos.
                if (totalItemCount >= 20 && !reachedEnd) {
                    mPullToRefreshLayout.setRefreshing(true);
                    Person user = GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser();
                    EventBus.getDefault().post(new PhotoService.GetPhotosEvent(user, currentEvent, limit, offset));
                }
            }
        });
    }

    /**
     * Queries the cached photos of the current event, newest first by the date column. The adapter
     * gets the list even when it is empty. On an SQLException the adapter is left as it was.
     */
    public void loadFromBD() {
        try {
            QueryBuilder<Photo, Integer> queryBuilder = photoDao.queryBuilder();
            queryBuilder.orderBy("date", false);
            Where<Photo, Integer> where = queryBuilder.where().eq("eventID", currentEvent.getEventID());
            List<Photo> dataList = where.query();
            if (dataList != null && !dataList.isEmpty()) {
                hasContent();
            }
            adapter.setDataList(dataList);
        } catch (SQLException e) {
            return;
        }
    }

    private void hasContent() {
        layoutNoContent.setVisibility(View.GONE);
        layoutContent.setVisibility(View.VISIBLE);
    }

    private void noContent() {
        layoutNoContent.setVisibility(View.VISIBLE);
        layoutContent.setVisibility(View.GONE);
    }

    /**
     * Resets paging to the first page and empties the grid, so the next reply is treated as offset
     * 0.
     */
    private void flush(){
        limit = 20;
        offset = 0;
        reachedEnd = false;
        counter = 0;
        adapter.setDataList(new ArrayList<Photo>());
        configureScrollListener();
    }

    @Override
    public void onRefresh() {
        // Takes the user and event fresh from GlobalContents rather than from the fields. It shows
        // the empty state until a reply adds photos.
        mPullToRefreshLayout.setRefreshing(true);

        flush();
        Person user = globalContents.getAuthenticatedUser();
        Event currentEvent = globalContents.getCurrentEvent();
        noContent();
        EventBus.getDefault().post(new PhotoService.GetPhotosEvent(user, currentEvent, limit, offset));
    }

    /**
     * Runs on the main thread, so it may touch views. Only a 200 reply is used. An empty or null
     * body marks the end of the list. With offset 0 (a fresh refresh), the grid and this event's
     * cached rows are cleared before loadPhotos saves the new page; a failed delete is ignored.
     * After every reply, an empty adapter switches back to the empty state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotPhotosEvent(PhotoService.GotPhotosEvent event) {
        if (event.response.code() == 200) {
            List<Photo> photos = event.response.body();
            if (photos == null || photos.isEmpty()) {
                reachedEnd = true;
            } else {
                if (offset == 0) {
                    // Bumps counter from 0 to 1 so that loadPhotos sets the next offset to 1*20 =
                    // 20. Without it the offset would stay 0, and the same first page would be
                    // fetched and the cache cleared again.
                    counter++;
                    adapter.setDataList(new ArrayList<Photo>());
                    try {
                        DeleteBuilder<Photo, Integer> db = photoDao.deleteBuilder();
                        db.where().eq("eventID", currentEvent.getEventID());
                        photoDao.delete(db.prepare());
                    } catch (SQLException e) {
                    }
                }
                hasContent();
                loadPhotos(photos);
            }
        } else {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        }

        if (adapter != null && adapter.getDataList() != null && adapter.getDataList().isEmpty())
            noContent();

        mPullToRefreshLayout.setRefreshing(false);
    }

    /**
     * On a failed request the stale list stays visible. Only when nothing is shown does it fall
     * back to the cached photos.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotPhotosErrorEvent(PhotoService.GotPhotosErrorEvent event) {
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        mPullToRefreshLayout.setRefreshing(false);

        if (adapter != null && adapter.getDataList() != null && adapter.getDataList().isEmpty()) {
            noContent();
            loadFromBD();
        }
    }

    /**
     * Posts the page for a background save, sorts the current list newest first, then appends the
     * new page in the order it was received. Example: after a refresh, counter is 1, so offset
     * becomes 20 and counter 2; the next page makes offset 40 and counter 3.
     */
    public void loadPhotos(List<Photo> photos) {
        EventBus.getDefault().post(new SavePhotosToBD(photos));
        List<Photo> dataList = adapter.getDataList();
        Collections.sort(dataList, new Comparator<Photo>() {
            @Override
            public int compare(Photo lhs, Photo rhs) {
                // Comparing rhs to lhs gives descending dates, so a photo dated 2000 sorts before
                // one dated 1000.
                return Long.valueOf(rhs.getDate()).compareTo(lhs.getDate());
            }
        });
        adapter.addToDataList(photos);

        if (adapter.getDataList().isEmpty())
            layoutNoContent.setVisibility(View.VISIBLE);
        else
            layoutNoContent.setVisibility(View.GONE);

        mPullToRefreshLayout.setRefreshing(false);
        offset = counter * 20;
        counter++;
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity = (ToolbarActivity) getActivity();
        // Subscribing here and unsubscribing in onPause means replies and upload results are
        // handled only while the fragment is resumed.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
         EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    /**
     * Only admins get the upload menu, so only they can reach the upload flow.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //Remover o if para todos os usuários poderem postar fotos
        if (user.isAdmin())
            inflater.inflate(R.menu.photo, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_file_upload) {
            PermissionsManager permissionsManager = ((ActionPermission) getActivity()).getPermissionManager();
            // Request code 8 is the key for the callbacks of this upload action. The manager
            // forgets them once they have had their result, so each tap registers its own.
            PermissionCallbacks permissionCallbacks = permissionsManager.getPermissionCallbacks(8);
            String[] permissionsNeeded = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

            // Callbacks are registered only when none are held for code 8. Both the
            // already-granted and the just-granted paths open the picker.
            if (permissionCallbacks == null) {
                permissionsManager.registerPermissionCallbacks(8, new PermissionCallbacks() {
                    @Override
                    public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                        makeMenu();
                    }

                    @Override
                    public void onPermissionsGranted(int requestCode, List<String> perms) {
                        makeMenu();
                    }

                    @Override
                    public void onPermissionsDenied(int requestCode, List<String> perms) {
                        SnackbarHelper.make(getView(), R.string.access_storage_permission_denied);
                    }
                });
            }

            // Asks for the camera and storage permissions, showing the storage rationale when
            // needed; the outcome reaches the callbacks held under code 8.
            permissionsManager.doCheckForPermissions(getActivity(), 8, R.string.access_storage_rationale, permissionsNeeded);
        }

        // Returns the superclass result even after handling the upload item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a chooser with the gallery pick as its main target and the camera as an extra choice.
     * The camera is told to write into a new file held in imageFile. If that file cannot be
     * created, the camera intent goes out without EXTRA_OUTPUT and imageFile keeps its previous
     * value.
     */
    public void makeMenu() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {

            imageFile = createImageFile();

            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));

        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent chooser = Intent.createChooser(intent, getString(R.string.intent_title_select_picture));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});

        // Request code 9 routes the result to the crop branch of onActivityResult.
        startActivityForResult(chooser, 9);
    }

    /**
     * Code 9 is the chooser result and code 10 the crop result. Any exception thrown while
     * handling them is printed and swallowed.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        try {
            // A cancelled chooser or camera leaves nothing to crop.
            if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
                // The camera returns no Intent, or none with a data URI, when EXTRA_OUTPUT was set,
                // so that case crops imageFile, which the camera wrote. A gallery pick carries a
                // URI and goes to the helper.
                if (data == null || data.getData() == null) {

                    Uri sourceUri;

                    if (data == null || data.getData() == null) {
                        sourceUri = Uri.fromFile(imageFile);
                    } else {
                        sourceUri = data.getData();
                    }

                    // Source and destination are the same file, so the crop overwrites the camera
                    // image in place.
                    Uri destinationUri = Uri.fromFile(imageFile);

                    // The crop output is fixed at 480 by 480 pixels.
                    CropImageIntentBuilder cropImage = new CropImageIntentBuilder(480, 480, destinationUri);
                    cropImage.setSourceImage(sourceUri);

                    // Records imageFile in GlobalContents as the cropped image file.
                    GlobalContents.setCroppedImageFile(imageFile);

                    // Request code 10 brings the cropped result back to the second branch.
                    startActivityForResult(cropImage.getIntent(getActivity()), 10);

                } else {
                    takePhotoOrPickImageHelper.checkPermissionsAndHandleResultFromPicture(0, data);
                }
            } else if (requestCode == 10) {
                Log.d("onActivityResult", "FOR_PICTURE_CROP");
                // The helper calls the listener with the activity after its own handling of the
                // crop result.
                takePhotoOrPickImageHelper.checkPermissionsAndHandleResultFromCrop(2, data, new TakePhotoOrPickImageHelper.ResultFromCropListener() {
                    @Override
                    public void run(Activity activity) {
                        croppedImageFile = takePhotoOrPickImageHelper.getCroppedImageFile();
                        if (croppedImageFile.exists()) {
                            Log.d("FOR_PICTURE_CROP", "croppedImageFile exits ");
                        }
                        Log.d("FOR_PICTURE_CROP", croppedImageFile.getAbsolutePath());
                        final Bitmap bitmap = BitmapFactory.decodeFile(croppedImageFile.getAbsolutePath());
                        // Rescales the decoded crop to 480 by 480 without filtering.
                        selectedImage = Bitmap.createScaledBitmap(bitmap, 480, 480, false);

                        imageBytes = new ByteArrayOutputStream();
                        // Encodes the scaled bitmap as PNG into imageBytes. The upload event below
                        // sends croppedImageFile, not these bytes.
                        selectedImage.compress(Bitmap.CompressFormat.PNG, 100, imageBytes);

                        EventBus.getDefault().post(new FileService.UploadFileEvent(user.getTokenID(), croppedImageFile, getActivity()));
                    }
                });

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.PHOTO;
    }

    /**
     * Scrolls back to the top when the tab is tapped again. The null check covers a tap before
     * onViewCreated has run.
     */
    @Override
    public void onTabReSelect() {
        if (gridview != null) {
            gridview.smoothScrollToPosition(0);
        }
    }

    /**
     * Runs on a background thread. A null response shows the network error; otherwise the "url"
     * member of the response's self object is handed to CreatePhoto.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFileForProfileProcessed(FileService.FileUploadedEvent ev) {
        if(ev.response == null) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            return;
        }

        String picture = ev.response.self.get("url").getAsString();

        // Constructing CreatePhoto sends the create request, so no reference needs to be kept.
        new CreatePhoto(picture);
    }

    /**
     * Adds the uploaded picture to the current event, using the user's token. requestResults maps
     * the reply: 200 reloads from the first page, 401 asks the user to sign in again and posts
     * UnauthorizedEvent, and anything else or no connection shows the network error.
     */
    class CreatePhoto extends Delegate {
        public CreatePhoto(String pictureURL) {
            // The request starts as soon as the object is built, with this delegate receiving the
            // result.
            Photo.create(user.getTokenID(), currentEvent.getEventID(), pictureURL, new DefAPI(this));
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }

        @Override
        public void requestResults(boolean hasInternet,
                                      Response<String> response, JSONObject result,
                                      String error) {
            if (hasInternet) {
                switch (response.code()) {
                    case 200:
                        onRefresh();
                        SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_content_updated);
                        break;
                    case 401:
                        ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
                        EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                        break;
                    default:
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                }
            } else {
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            }
        }
    }

    /**
     * Creates an empty .png file in the public Pictures directory, named with a PNG_ prefix and a
     * timestamp. createTempFile adds random characters, so two calls in the same second still get
     * distinct files. It throws IOException when the file cannot be created.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "PNG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".png",         /* suffix */
                storageDir      /* directory */
        );

        // The last file made.
        mCurrentPicture = image;
        return image;
    }

    /**
     * Saves each photo of the page on a background thread, off the main thread that posted it from
     * loadPhotos.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSavePhotosToBD(SavePhotosToBD ev) {
        for (Photo photo : ev.photos) {
            photo.saveToBD(mainActivity);
        }
    }

    /**
     * Carries a reference to one page of photos from loadPhotos to onSavePhotosToBD; the same list
     * is also appended to the adapter.
     */
    private class SavePhotosToBD {

        public List<Photo> photos;

        public SavePhotosToBD(List<Photo> photos) {
            this.photos = photos;
        }
    }
}
