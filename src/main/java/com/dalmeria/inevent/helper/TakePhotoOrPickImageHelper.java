/*
 * Drives picture and video acquisition for a support Fragment: each public check method looks up
 * the hosting activity's PermissionsManager (the activity must implement ActionPermission),
 * registers callbacks for the given request code when none are waiting, and continues only once
 * storage and camera permissions are granted. For pictures, a chooser offers gallery picking plus
 * a camera capture into a temp file. The returned Intent is then handed to
 * checkPermissionsAndHandleResultFromPicture, which opens UCrop with a fresh destination file
 * recorded in GlobalContents. The crop result is passed to
 * checkPermissionsAndHandleResultFromCrop, which records UCrop's output and calls the caller's
 * listener. For videos, a dialog offers MaterialCamera recording or a gallery picker. The static
 * photoFile carries the camera output path from launching the chooser to handling its result.
 */
package com.dalmeria.inevent.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.afollestad.materialcamera.MaterialCamera;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TakePhotoOrPickImageHelper {

    /**
     * Called with the fragment's activity once the crop output has been stored and storage
     * permissions are held; getCroppedImageFile then returns the cropped file.
     */
    public interface ResultFromCropListener {
        void run(Activity activity);
    }

    /**
     * Supplies the activity and the view for snackbars, and is the target of every
     * startActivityForResult here, so all results come back to this fragment.
     */
    private Fragment fragment;
    /**
     * Static, so the camera output path set by one helper instance is still visible to the
     * instance that handles the result, even if the fragment and helper were rebuilt in between;
     * a new helper leaves it as it is.
     */
    private static File photoFile = null;
    /**
     * Result Intent of the picture step, kept in a field because handleResultFromPicture runs
     * later from a permission callback and reads it from here; null, or an Intent with no Uri,
     * means the camera path.
     */
    private Intent data;
    public final static String TAG = "TPOPIH";

    public TakePhotoOrPickImageHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Reads shared state: the empty crop target set by handleResultFromPicture, later replaced by
     * the UCrop output path in checkPermissionsAndHandleResultFromCrop.
     */
    public File getCroppedImageFile() {
        return GlobalContents.getCroppedImageFile();
    }

    /**
     * Throws IllegalArgumentException when the activity does not implement ActionPermission.
     * requestCode keys only the permission callback; the chooser itself is always started with
     * request code 9.
     */
    public void checkPermissionAndTakeAPicture(int requestCode) {

        if (!(fragment.getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }

        PermissionsManager permissionsManager =
                ((ActionPermission) fragment.getActivity()).getPermissionManager();

        PermissionCallbacks permissionCallback = permissionsManager.getPermissionCallbacks(requestCode);

        String[] permissionsNeeded = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};

        // A callback is registered when the request code has none waiting; the manager forgets it
        // once it has had its result, so the next call registers its own.
        if (permissionCallback == null) {
            permissionsManager.registerPermissionCallbacks(requestCode, new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                    Log.d(TakePhotoOrPickImageHelper.TAG, "onPermissionsAlreadyGranted");
                    startTakePictureAndPickPhotoIntent(fragment.getActivity());
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> perms) {
                    Log.d(TakePhotoOrPickImageHelper.TAG, "onPermissionsGranted");
                    startTakePictureAndPickPhotoIntent(fragment.getActivity());
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> perms) {
                    Log.d(TakePhotoOrPickImageHelper.TAG, "onPermissionsDenied");
                    SnackbarHelper.make(fragment.getView(), R.string.all_permissions_denied);
                }
            });
        }
        // The check runs even when a callback was already waiting for this code, so a repeat call
        // reuses that earlier callback, which may belong to another helper instance and its
        // fragment.
        permissionsManager.doCheckForPermissions(fragment.getActivity(), requestCode, R.string.access_storage_take_picture_rationale, permissionsNeeded);
    }

    /**
     * Same flow as the picture check, with RECORD_AUDIO added and the picture rationale string
     * reused; granting leads to the record-or-gallery dialog.
     */
    public void checkPermissionAndTakeAVideo(int requestCode) {

        if (!(fragment.getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }

        PermissionsManager permissionsManager =
                ((ActionPermission) fragment.getActivity()).getPermissionManager();

        PermissionCallbacks permissionCallback = permissionsManager.getPermissionCallbacks(requestCode);

        String[] permissionsNeeded = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO};

        if (permissionCallback == null) {
            permissionsManager.registerPermissionCallbacks(requestCode, new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                    displayTakeVideoAndPickVideoDialog(fragment.getActivity());
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> perms) {
                    displayTakeVideoAndPickVideoDialog(fragment.getActivity());
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> perms) {
                    SnackbarHelper.make(fragment.getView(), R.string.all_permissions_denied);
                }
            });
        }
        permissionsManager.doCheckForPermissions(fragment.getActivity(), requestCode, R.string.access_storage_take_picture_rationale, permissionsNeeded);
    }


    public void checkPermissionsAndHandleResultFromPicture(int requestCode, Intent data) {

        // Stored before the permission check, since the callback reads it only after permissions
        // are granted.
        this.data = data;

        if (!(fragment.getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }
        Log.d("THPOSI", "checkPermissionsAndHandleResultFromPicture");
        PermissionsManager permissionsManager =
                ((ActionPermission) fragment.getActivity()).getPermissionManager();

        PermissionCallbacks permissionCallback = permissionsManager.getPermissionCallbacks(requestCode);

        // Only storage is needed here: the source already exists, and UCrop reads it and writes
        // the crop file.
        String[] permissionsNeeded = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        if (permissionCallback == null) {
            permissionsManager.registerPermissionCallbacks(requestCode, new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                    Log.d("THPOSI", "onPermissionsAlreadyGranted");
                    // An IOException means no crop file could be created; it is only printed, so
                    // the crop screen does not open.
                    try {
                        handleResultFromPicture(fragment.getActivity());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> perms) {
                    Log.d("THPOSI", "onPermissionsGranted");
                    try {
                        handleResultFromPicture(fragment.getActivity());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> perms) {
                    SnackbarHelper.make(fragment.getView(), R.string.access_storage_permission_denied);
                }
            });
        }
        permissionsManager.doCheckForPermissions(fragment.getActivity(), requestCode, R.string.access_storage_rationale, permissionsNeeded);
    }


    /**
     * data must be a UCrop result Intent.
     */
    public void checkPermissionsAndHandleResultFromCrop(int requestCode,
                                                        Intent data,
                                                        TakePhotoOrPickImageHelper.ResultFromCropListener resultFromCropListener) {

        if (!(fragment.getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }

        PermissionsManager permissionsManager =
                ((ActionPermission) fragment.getActivity()).getPermissionManager();

        PermissionCallbacks permissionCallback = permissionsManager.getPermissionCallbacks(requestCode);

        String[] permissionsNeeded = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        Uri resultUri = UCrop.getOutput(data);
        GlobalContents.setCroppedImageFile(new File(resultUri.getPath()));

        if (permissionCallback == null) {
            permissionsManager.registerPermissionCallbacks(requestCode, new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                    handleResultFromCrop(fragment.getActivity(), resultFromCropListener);
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> perms) {
                    handleResultFromCrop(fragment.getActivity(), resultFromCropListener);
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> perms) {
                    SnackbarHelper.make(fragment.getView(), R.string.access_storage_permission_denied);
                }
            });
        }

        permissionsManager.doCheckForPermissions(fragment.getActivity(), requestCode, R.string.access_storage_rationale, permissionsNeeded);

    }

    /**
     * Returns a new empty .jpg in the app's external Pictures directory, or null when
     * createTempFile fails. If getExternalFilesDir returns null, createTempFile falls back to the
     * system temporary directory.
     */
    private File createImageFile(Activity activity) {

        // Create an image file name

        File storageDir = activity.getExternalFilesDir(
                Environment.DIRECTORY_PICTURES);

        // Create the storage directory if it does not exist
        if (storageDir != null && !storageDir.exists()) {
            Log.d(TakePhotoOrPickImageHelper.TAG, storageDir.getAbsolutePath() + " not exists, creating");
            if(storageDir.mkdirs()) {
                Log.d(TakePhotoOrPickImageHelper.TAG, storageDir.getAbsolutePath() + " created");
            }
        }

        // Gives names like JPEG_<yyyyMMdd_HHmmss>_<random digits>.jpg; the random part from
        // createTempFile keeps two calls within the same second distinct.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File image = null;
        try {
            image = File.createTempFile(imageFileName, /* prefix */
                    ".jpg", /* suffix */
                    storageDir /* directory */
            );
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;

    }

    /**
     * Record starts MaterialCamera, Gallery starts the video picker, and Cancel has no listener,
     * so it only dismisses the dialog.
     */
    private void displayTakeVideoAndPickVideoDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("You wish to take a video from gallery or record?")
                .setPositiveButton("Record", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startTakeVideoIntent(activity);
                    }
                }).setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startPickVideoIntent();
            }
        }).setNeutralButton(R.string.buttonCancel, null).create().show();
    }

    /**
     * Puts the gallery pick in a chooser as the main intent and the camera capture as an extra
     * initial intent, so the user sees both options. The result returns to the fragment with
     * request code 9.
     */
    private void startTakePictureAndPickPhotoIntent(Activity activity) {

        Log.d(TakePhotoOrPickImageHelper.TAG, "startTakePictureAndPickPhotoIntent");

        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhoto.setType("image/*");
        Intent chooser = Intent.createChooser(pickPhoto, activity.getString(R.string.intent_title_select_picture));

        // create the Intent for Take a Picture and the temp file
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Overwrites the shared photoFile on every launch, even if the user then picks from the
        // gallery.
        photoFile = createImageFile(activity);

        // If no file could be created, the capture intent has no EXTRA_OUTPUT and the camera
        // decides where its image goes.
        if (photoFile != null) {
            // The camera app runs in another process, so it gets a FileProvider content Uri rather
            // than a raw path.
            Uri photoURI = getUri(activity, photoFile);

            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        }

        chooser.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                new Intent[]{takePhotoIntent});

        fragment.startActivityForResult(chooser, 9);

    }

    /**
     * Recording returns to the fragment with request code 13.
     */
    private void startTakeVideoIntent(Activity activity) {

        final Intent intent = new MaterialCamera(activity)
                .qualityProfile(1)
                .autoSubmit(false)
                .allowRetry(true)
                .showPortraitWarning(false)
                .getIntent();

        fragment.startActivityForResult(intent, 13);
    }

    /**
     * Any app that can return video content can answer; the result comes back with request code
     * 15.
     */
    private void startPickVideoIntent() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        fragment.startActivityForResult(Intent.createChooser(intent, "Select Video"), 15);
    }

    private void handleResultFromCrop(Activity activity, ResultFromCropListener resultFromCropListener) {
        resultFromCropListener.run(activity);
    }

    /**
     * Creates the crop destination and publishes it through GlobalContents before cropping starts.
     * It then picks the source: the returned Uri when there is one, otherwise the camera file. It
     * starts UCrop for a square crop, and the result returns with request code 10.
     */
    private void handleResultFromPicture(Activity activity) throws IOException {


        Log.d(TAG, "handleResultFromPicture");
        Uri resultUri;

        File croppedImageFile = createImageFile(activity);
        // Callers catch this IOException and only print it, so no crop is started.
        if (croppedImageFile == null) throw new IOException("No file for the cropped picture");
        GlobalContents.setCroppedImageFile(croppedImageFile);

        // createTempFile has already created the file, so exists() is normally true; createNewFile
        // covers the case where it is missing.
        if (croppedImageFile.exists()) {
            Log.d(TakePhotoOrPickImageHelper.TAG, "croppedImageFile created ");
        } else if (croppedImageFile.createNewFile()) {
            Log.d(TakePhotoOrPickImageHelper.TAG, "croppedImageFile created ");

        }

        // Without returned data the source is the camera output file
        if (data == null || data.getData() == null) {
            // photoFile is null when no capture file was prepared, for example if the static was
            // reset with the process. A new empty temp file then serves as the source.
            if (photoFile == null) {
                resultUri = getUri(activity, createImageFile(activity));
            } else {
                resultUri = getUri(activity, photoFile);
            }
        } else {
            // Asks the media scanner to scan the returned data string as a file path. It then uses
            // the returned Uri itself as the crop source and replaces photoFile with a File built
            // from that Uri string.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(data.getDataString());
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            activity.sendBroadcast(mediaScanIntent);
            resultUri = data.getData();
            photoFile = new File(resultUri.toString());
        }

        Log.d(TakePhotoOrPickImageHelper.TAG, "Source " + resultUri.toString());
        Uri cropped = Uri.fromFile(croppedImageFile);
        Log.d(TakePhotoOrPickImageHelper.TAG, "cropped " + cropped.toString());
        Log.d(TakePhotoOrPickImageHelper.TAG, "cropped real " + resultUri.toString());

        UCrop.Options options = new UCrop.Options();

        // Toolbar colours come from the inverse action bar colours, while the status bar uses the
        // regular action bar background.
        options.setToolbarColor(activity.getResources().getColor(R.color.actionBarBackgroundInverse));
        options.setToolbarWidgetColor(activity.getResources().getColor(R.color.actionBarTextColorInverse));

        options.setStatusBarColor(activity.getResources().getColor(R.color.actionBarBackground));
        options.setActiveWidgetColor(activity.getResources().getColor(R.color.textHeader));



            // An 8:8 ratio is 1:1, and the result is capped at 480x480 pixels; for example, a
            // 3000x2000 photo cropped to a square is scaled down to at most 480x480.
            Intent intent = UCrop.of(resultUri,cropped)
                    .withOptions(options)
                    .withAspectRatio(8, 8)
                    .withMaxResultSize(480, 480)
                    .getIntent(activity.getApplicationContext())
            ;

            fragment.startActivityForResult(intent, 10);
    }

    /**
     * The authority is the package name plus ".fileprovider", for example
     * com.example.app.fileprovider. It must match a FileProvider declared in the manifest, and
     * getUriForFile throws IllegalArgumentException for a file outside that provider's configured
     * paths.
     */
    private Uri getUri(Activity activity, File f) {
        Uri source;

        source = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", f);



        return source;
    }



    /**
     * Reads the DATA column of the first row for the Uri. Any failure, such as a null cursor, a
     * missing column or an empty result, returns "", and the cursor is closed in every case.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
