/*
 * Shows a dialog with two choices, camera and gallery, for a photo or (when media type is 1) a
 * video, and hands the chosen item's Uri to an OnImageSelectedListener. Picking an entry launches
 * an external activity, and its reply arrives in onActivityResult. Gallery results and recorded
 * videos go straight to the listener. A captured photo instead sets nextAction so that onResume
 * runs the rotation step. That step copies the photo into the cache directory, rotates the pixels
 * to match its EXIF orientation on a background thread, then reports the copy's file Uri on the
 * main thread and dismisses. setListener must be called before a result arrives.
 */
package com.evririo.projects.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import mobile.nl.appstudio.bamsafety.R;

/**
 * Dialog for selecting an image from the camera or the gallery.
 */
public class ImageSelectorDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * These codes only tell the two external activities apart in onActivityResult; the caller's
     * own code is kept separately in callerRequestCode.
     */
    private static final int REQUEST_CAMERA = 102;
    private static final int REQUEST_GALLERY = 103;

    /**
     * Carries the decision made in onActivityResult over to onResume, which runs after it.
     */
    private static final int NEXT_ACTION_NONE = -1;
    private static final int NEXT_ACTION_ROTATE = 3;

    /**
     * MediaStore entry inserted just before the camera starts. It is the rotation source for
     * photos, the result for videos, and it is deleted again when the capture is cancelled.
     */
    private Uri mImageUri;
    private OnImageSelectedListener mListener;
    /**
     * Echoed back to the listener so one listener can tell several dialogs apart.
     */
    private int callerRequestCode;
    private int nextAction = NEXT_ACTION_NONE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);
    }

    /**
     * Without a listener, results are still handled and the dialog still dismisses, but nothing is
     * delivered and an error is logged.
     */
    public void setListener(int requestCode, OnImageSelectedListener listener) {
        callerRequestCode = requestCode;
        mListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions follow the order of the options array built in onCreateView: 0 is camera, 1 is
        // gallery; any other position does nothing.
        switch (position) {
            case 0:
                openCamera();
                break;

            case 1:
                openGallery();
                break;
        }
    }

    /**
     * Open gallery to pick image.
     */
    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (getMediaType() == 1)
            intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        else
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        // When no app can handle the intent, nothing starts and the dialog stays open.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null)
            startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * Open camera to take new picture.
     */
    public void openCamera() {
        Intent cameraIntent = new Intent(getMediaType() == 1 ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        // The limit is read from the same arguments bundle; a missing key gives 0.
        if (getMediaType() == 1)
            cameraIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, getArguments().getInt(MediaStore.EXTRA_DURATION_LIMIT));

        // Both an app for the intent and camera hardware are required; otherwise a toast is shown
        // and the dialog stays open.
        if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null
                && getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            // EXTRA_OUTPUT makes the camera write its full-size result into this newly inserted
            // entry.
            mImageUri = getExternalImageUri();
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

            startActivityForResult(cameraIntent, REQUEST_CAMERA);

        } else {
            Toast.makeText(getActivity(), R.string.err_no_camera, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("SimpleDateFormat")
    private Uri getExternalImageUri() {
        // The name has one-second resolution, in the form IMG_yyyy_MM_dd_HH_mm_ss.
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        String imageFileName = "IMG_" + timeStamp;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, imageFileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, getMediaType() == 1 ? "video/mp4" : "image/jpeg");
        return requireContext().getContentResolver().insert(getMediaType() == 1
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Swaps the option list for a spinner while the rotation runs. The 24dp padding is converted
     * to pixels, so at density 2.0 it is 48 px.
     */
    private void setToLoading() {
        ProgressBar progressBar = new ProgressBar(getContext());
        int padding = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        progressBar.setPadding(padding, padding, padding, padding);
        getDialog().setContentView(progressBar);
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(layoutParams);
    }

    /**
     * Making the dialog non-cancelable keeps it open until the background work dismisses it. The
     * copy is named after the last segment of the MediaStore Uri and stored under cache/img.
     */
    private void rotateJpegToDefaultOrientationAsync() {
        setCancelable(false);
        setToLoading();
        Context context = getContext();
        final File outputFile = new File(context.getCacheDir(), "img/" + mImageUri.getLastPathSegment());

        // Decoding and re-encoding run off the main thread. The outcome is posted back to the main
        // looper because the toast, the listener and dismiss all touch the UI.
        new Thread() {
            @Override
            public void run() {
                final boolean rotated = rotateJpegToDefaultOrientation(context, mImageUri, outputFile);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the user sees a toast and the listener is not called; in both
                        // cases the dialog is dismissed.
                        if (!rotated)
                            Toast.makeText(context, R.string.err_unknown, Toast.LENGTH_SHORT).show();
                        else if (mListener != null)
                            mListener.onImageSelected(callerRequestCode, Uri.fromFile(outputFile));

                        dismiss();
                    }
                });
            }
        }.start();
    }

    /**
     * Works on a private file copy, so the rotated JPEG is written there and the MediaStore entry
     * is left unchanged. Any IOException makes the method return false.
     */
    private boolean rotateJpegToDefaultOrientation(Context context, Uri input, File outputFile) {
        try {
            outputFile.getParentFile().mkdirs();
            try (InputStream is = context.getContentResolver().openInputStream(input);
                 OutputStream os = new FileOutputStream(outputFile)) {
                // A null stream is turned into an IOException so it takes the same false-returning
                // path.
                if (is == null) throw new IOException("No stream for " + input);
                copyTo(is, os);
            }

            String filepath = outputFile.getAbsolutePath();
            ExifInterface exif = new ExifInterface(filepath);

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are handled. Any other orientation value leaves the
            // copy as it was and still returns true.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotateImage(outputFile, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotateImage(outputFile, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotateImage(outputFile, 270);
                    break;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void rotateImage(File inputFile, int rotation) throws IOException {
        String filepath = inputFile.getAbsolutePath();
        // The EXIF data is read before the file is overwritten, so its tags can be written back
        // onto the re-encoded JPEG.
        ExifInterface exif = new ExifInterface(filepath);
        Matrix matrix = new Matrix();

        // For 90, a 4000x3000 bitmap comes out as 3000x4000.
        matrix.postRotate(rotation);

        Bitmap bmp = BitmapFactory.decodeFile(inputFile.getAbsolutePath());
        Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);

        // The source bitmap is freed as soon as the rotated copy exists, before compression needs
        // memory.
        bmp.recycle();

        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(inputFile));
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);

        rotatedBitmap.recycle();

        outputStream.close();
        // After the pixels are rotated, the tag is reset to normal so viewers do not rotate the
        // image a second time.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_NORMAL));
        exif.saveAttributes();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Stays true except when a photo was captured; then the dialog has to remain open for the
        // loading view and the rotation.
        boolean dismiss = true;

        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK && getMediaType() == 1) {
                // A recorded video is handed back as it is; only photos are rotated.
                if (mListener != null) mListener.onImageSelected(callerRequestCode, mImageUri);
            } else if (resultCode == Activity.RESULT_OK) {
                nextAction = NEXT_ACTION_ROTATE;
                dismiss = false;
            } else if (mImageUri != null) {
                // Nothing was captured, so the entry made for the camera is removed again.
                requireContext().getContentResolver().delete(mImageUri, null, null);
            }

        } else if (requestCode == REQUEST_GALLERY) {
            // data.getData() is the content Uri returned by the picker.
            if (resultCode == Activity.RESULT_OK && mListener != null)
                mListener.onImageSelected(callerRequestCode, data.getData());
        }

        // Checked after every result, whichever branch ran.
        if (mListener == null) Log.e(
                "ImageSelectorDialog",
                "Activity returned but no listener has been set to receive the result!"
        );

        if (dismiss) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Media type 0 gets the image title; any other value gets the video title.
        String title = getString(getMediaType() == 0 ? R.string.pick_title_img : R.string.pick_title_vid);

        String[] options = new String[]{
                getString(R.string.pick_camera),
                getString(R.string.pick_gallery)
        };
        View view = inflater.inflate(R.layout.item_dialog_content, container, false);

        TextView textTitle = view.findViewById(R.id.textTitle);
        textTitle.setText(title);

        ListView list = view.findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(requireActivity(), R.layout.item_list_dialog, android.R.id.text1, options));
        list.setOnItemClickListener(this);

        return view;
    }

    /**
     * @return The requested media type; 0 means image.
     */
    public int getMediaType() {
        // Without arguments the dialog defaults to images.
        if (getArguments() == null) return 0;
        return getArguments().getInt("mobile.nl.appstudio.bamsafety.extra.media_type", 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // nextAction is cleared on every resume, so one capture triggers exactly one rotation.
        if (nextAction == NEXT_ACTION_ROTATE) rotateJpegToDefaultOrientationAsync();
        nextAction = NEXT_ACTION_NONE;
    }

    /**
     * Copies in 8 KB chunks until read returns -1. Closing both streams is left to the caller.
     */
    private static void copyTo(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * The Uri is the picker's content Uri, the MediaStore video Uri, or a file Uri of the rotated
     * copy in the cache.
     */
    public interface OnImageSelectedListener {
        void onImageSelected(int requestCode, Uri image);
    }
}
