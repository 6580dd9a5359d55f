/*
 * Shows the photos taken between two times as a full-size view you can swipe, with a scrollable
 * strip of thumbnails underneath, and lets the user delete the photo on screen. onCreate reads the
 * time range and starting index from the launching intent. onResume reloads the list through
 * GP.getPhotoes, rebuilds the strip and selects a photo. Swipes, thumbnail taps and deletion all
 * go through setCurrentPhotoAndIndex and setThumbnailClicked, which share currentPhotoIndex and
 * currentThumbnailView. Thumbnails are found by the view id BASE_INDEX plus their list index, so
 * the ids must stay contiguous after a deletion. Back returns the current index to the caller.
 */
package com.obvarex.android.chinawalking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.chinarouteslibrary.bean.PhotoBean;

import java.sql.Timestamp;
import java.util.ArrayList;

public class PhotoActivity extends Activity implements View.OnClickListener, ViewSwitcher.ViewFactory, View.OnTouchListener {

    /**
     * begintime and endtime bound the photo query passed to GP.getPhotoes on every resume.
     */
    private long begintime, endtime;
    private int iPhotoNumber;
    private ArrayList<PhotoBean> listPhotoes;
    private Context mContext;
    private ContentResolver mContentResolver;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Resources mResources;
    private TextView tvPhotoTime;
    private HorizontalScrollView hsGallery;
    private LinearLayout llGallery;
    private ImageSwitcher isPhoto;
    private int photoBackgroundColor;
    private int galleryHeight;
    /**
     * The highlighted thumbnail cell is kept so its background can be restored when another one is
     * selected.
     */
    private View currentThumbnailView;
    private int thumbnailHeight;
    /**
     * The x position of the last ACTION_DOWN on the big photo, compared with the ACTION_UP x to
     * tell the swipe direction.
     */
    private float downX;
    private int currentPhotoIndex;        //set by the touch to HorizontalScrollView / thumbnails, from 0 to photo number-1
    private int photoIndexParam;        //from param, from 0 to photos number-1, used by onResume()

    /**
     * Total margin around a thumbnail inside its gallery cell; with centred gravity a 200 px cell
     * holds a 164 px thumbnail with 18 px on each side.
     */
    final int THUMBNAIL_PADDING = 36;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        Log.d("ChinaWalking", "Photo:onCreate()-----");

        mContext = this;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mResources = getResources();
        mContentResolver = getContentResolver();

        photoBackgroundColor = mResources.getColor(R.color.photoBackgroundColor);
        galleryHeight = mResources.getDimensionPixelSize(R.dimen.gallery_height);
        thumbnailHeight = galleryHeight - THUMBNAIL_PADDING;

        ((ImageView) findViewById(R.id.ivBack)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.ivDelete)).setOnClickListener(this);

        hsGallery = (HorizontalScrollView) findViewById(R.id.hsGallery);
        llGallery = (LinearLayout) findViewById(R.id.llGallery);

        tvPhotoTime = (TextView) findViewById(R.id.tvPhotoTime);
        isPhoto = (ImageSwitcher) findViewById(R.id.isPhoto);
        isPhoto.setFactory(this);
        isPhoto.setOnTouchListener(this);

        // params must hold exactly three values: begin time, end time and starting photo index;
        // anything else makes the activity finish.
        long[] params = this.getIntent().getLongArrayExtra("com.obvarex.android.chinawalking.photoParams");
        if (params != null && params.length == 3) {
            begintime = params[0];
            endtime = params[1];
            photoIndexParam = (int) params[2];
        } else {
            finish();
            begintime = Timestamp.valueOf("2015-03-01 00:00:01.000000001").getTime();
            endtime = Timestamp.valueOf("2015-03-09 00:00:01.000000001").getTime();
            photoIndexParam = 1;
        }
        // -1 means no photo is shown yet, so the first setCurrentPhotoAndIndex call always takes
        // the right-in animation.
        currentPhotoIndex = -1;
    }

    public void onResume() {
        super.onResume();
        logFirebaseAnalytics("resume_photo");
        Log.d("ChinaWalking", "Photo:onResume()-----");

        // The list is reloaded and the gallery rebuilt on every resume, so photos changed
        // elsewhere appear. On null (no photo left) the gallery is emptied. Otherwise
        // photoIndexParam is kept within 0..size-1, as photos may have been deleted since.
        listPhotoes = GP.getPhotoes(mContentResolver, begintime, endtime);
        if (listPhotoes == null) {
            iPhotoNumber = 0;
            llGallery.removeAllViews();
            isPhoto.setImageDrawable(null);
            tvPhotoTime.setText("");
            currentPhotoIndex = -1;
        } else {
            iPhotoNumber = listPhotoes.size();
            fillGallery();
            // Example: if photoIndexParam is 7 but only 5 photos are left, photo 4 is shown.
            setCurrentPhotoAndIndex(Math.min(photoIndexParam, iPhotoNumber - 1));
            setThumbnailClicked(findViewById(BASE_INDEX + currentPhotoIndex));        //change the background color of the clicked button

            // Each gallery cell is galleryHeight wide, so scrolling by (index - 1) cells leaves
            // the previous thumbnail partly visible; e.g. index 3 scrolls two cells beyond the
            // offset fillGallery set.
            if (currentPhotoIndex > 1) {
                Log.d("ChinaWalking", "----scrollBy:" + currentPhotoIndex + ":" + (currentPhotoIndex - 1) * galleryHeight);
                hsGallery.scrollBy((currentPhotoIndex - 1) * galleryHeight, 0);
            } else {
                Log.d("ChinaWalking", "----currentPhotoIndex:" + currentPhotoIndex);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ChinaWalking", "Photo:onStop()-----");
        // Math.random is in [0,1), so when ads are permitted an interstitial appears on about 66%
        // of stops.
        boolean isShowInterstitialAd = GP.isAdPermitable(this) && (Math.random() < AD_POSSIBILITY_INTERSTITIAL);
        if (isShowInterstitialAd) {
            Log.d("ChinaWalking", "display Interstitial Ad-----");
            new ShowInterstitialAd(this).show();
        } else {
            Log.d("ChinaWalking", "display Interstitial Ad: NO-----");
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                Intent intent = new Intent();
                // Hands the shown index back to the caller, or -1 when no photo is shown.
                intent.putExtra("com.obvarex.android.chinawalking.photoIndex", currentPhotoIndex);
                setResult(GP.resultCode_ok, intent);
                finish();
                break;
            case R.id.ivDelete:
                // Guarded so the dialog never opens on an empty list, where currentPhotoIndex
                // would be -1.
                if (iPhotoNumber > 0) {
                    new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AppTheme)).
                            setMessage(R.string.delete_photo_hint).
                            setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The content resolver returns the number of rows deleted;
                                    // only a positive count updates the list and the views.
                                    if (deleteCurrentPhoto() > 0) {
                                        MyToast.show(mContext, getString(R.string.delete_photo_ok), Toast.LENGTH_SHORT);

                                        // Order matters: the count shrinks, then the list entry
                                        // and its thumbnail are removed while currentPhotoIndex
                                        // still names the deleted photo.
                                        iPhotoNumber--;
                                        listPhotoes.remove(currentPhotoIndex);
                                        isPhoto.setImageDrawable(null);
                                        llGallery.removeView(findViewById(BASE_INDEX + currentPhotoIndex));        //remove the thumbnail
                                        currentThumbnailView = null;

                                        //re-index the thumbnails
                                        for (int photoIndex = currentPhotoIndex + 1; photoIndex < iPhotoNumber + 1; photoIndex++) {
                                            findViewById(photoIndex + BASE_INDEX).setId(photoIndex + BASE_INDEX - 1);
                                            Log.d("ChinaWalking", "-----from:" + (photoIndex + BASE_INDEX) + " to:" + (photoIndex + BASE_INDEX - 1));
                                        }

                                        //display new current photo
                                        if (currentPhotoIndex >= iPhotoNumber) {        //deleted the last one
                                            currentPhotoIndex--;
                                        }
                                        Log.d("ChinaWalking", "------current photo:" + currentPhotoIndex + "/" + iPhotoNumber);

                                        if (iPhotoNumber > 0) {
                                            setCurrentPhotoAndIndex(currentPhotoIndex);
                                            setThumbnailClicked(findViewById(BASE_INDEX + currentPhotoIndex));
                                        } else {
                                            tvPhotoTime.setText("");        //no photo left
                                        }

                                    } else {
                                        MyToast.show(mContext, getString(R.string.delete_photo_failed), Toast.LENGTH_SHORT);
                                    }
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
                break;
            default:
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                float lastX = event.getX();
                // A rightward swipe goes back one photo and a leftward one goes forward, each
                // scrolling the strip by one cell; at either end, or with no movement, nothing
                // changes.
                if (lastX > downX && currentPhotoIndex > 0) {
                    setCurrentPhotoAndIndex(currentPhotoIndex - 1);
                    setThumbnailClicked(findViewById(BASE_INDEX + currentPhotoIndex));
                    hsGallery.scrollBy(-galleryHeight, 0);
                }
                if (lastX < downX && currentPhotoIndex < (iPhotoNumber - 1)) {
                    setCurrentPhotoAndIndex(currentPhotoIndex + 1);
                    setThumbnailClicked(findViewById(BASE_INDEX + currentPhotoIndex));
                    hsGallery.scrollBy(galleryHeight, 0);
                }
                break;
            default:
                break;
        }
        // Consuming ACTION_DOWN is what makes the view deliver the matching ACTION_UP.
        return true;
    }

    //Interface ViewFactory

    public View makeView() {
        // ImageSwitcher calls this for each of its two child views, so both get the same
        // background and fit-centre scaling.
        ImageView iv = new ImageView(mContext);
        iv.setBackgroundColor(photoBackgroundColor);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setLayoutParams(new ImageSwitcher.LayoutParams(ImageSwitcher.LayoutParams.FILL_PARENT, ImageSwitcher.LayoutParams.FILL_PARENT));
        return iv;
    }

    private void logFirebaseAnalytics(String event) {
        // Every event carries the device id from GP.getAndroidId and the current time in
        // milliseconds.
        Bundle bundle = new Bundle();
        bundle.putString("aid", GP.getAndroidId(mContext));
        bundle.putLong("time", System.currentTimeMillis());
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    //************************private functions****************************************

    private void fillGallery() {
        // Clearing first keeps a rebuild on resume from duplicating thumbnails; thumbnail i gets
        // id BASE_INDEX + i.
        llGallery.removeAllViews();
        String strPath;
        int iOrientation;
        for (int i = 0; i < listPhotoes.size(); i++) {
            strPath = listPhotoes.get(i).getPath();
            iOrientation = listPhotoes.get(i).getOrientation();
            llGallery.addView(getImageView(i, strPath, iOrientation));
        }
        hsGallery.scrollTo(60, 0);        //show part of the first photo thumbnail
    }

    private View getImageView(int index, String absolutePath, int iOrientation) {
        // Decodes at a reduced resolution sized for the square thumbnail, then rotates by the
        // stored orientation.
        Bitmap bitmap = decodeBitmapFromFile(absolutePath, thumbnailHeight, thumbnailHeight, iOrientation);
        ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(thumbnailHeight, thumbnailHeight));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(bitmap);

        LinearLayout link = new LinearLayout(mContext);
        // This cell size is the unit that onResume and the swipe handler scroll by.
        link.setLayoutParams(new ViewGroup.LayoutParams(galleryHeight, galleryHeight));
        link.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        link.addView(imageView);
        // This id is how the rest of the activity finds the thumbnail for a list index.
        link.setId(index + BASE_INDEX);
        link.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("ChinaWalking", "----clicked photo:" + (v.getId() - BASE_INDEX));
                // Tapping the thumbnail that is already shown does nothing, so no animation
                // replays.
                if ((v.getId() - BASE_INDEX) != currentPhotoIndex) {
                    setThumbnailClicked(v);
                    setCurrentPhotoAndIndex(v.getId() - BASE_INDEX);
                }
            }
        });
        return link;
    }

    private void setThumbnailClicked(View v) {
        // Restores the old highlight first; a null v just clears the highlight.
        if (currentThumbnailView != null) {
            currentThumbnailView.setBackgroundColor(photoBackgroundColor);
        }
        currentThumbnailView = v;
        if (v != null) {
            v.setBackgroundColor(Color.WHITE);
        }
    }

    private void setCurrentPhotoAndIndex(int index) {
        //show the selected photo
        PhotoBean aPhoto = listPhotoes.get(index);
        String strPath = aPhoto.getPath();
        int iOrientation = aPhoto.getOrientation();
        tvPhotoTime.setText(GP.long2Date(aPhoto.getTakeTime(), 16));
        // Uses the shared options field with a fixed sample size of 4, so each side of the full
        // view is decoded at a quarter; e.g. 4000x3000 becomes 1000x750.
        options.inSampleSize = 4;
        Bitmap bitmap = BitmapFactory.decodeFile(strPath, options);
        // Rotates the decoded bitmap by the orientation in degrees stored in the PhotoBean.
        if (iOrientation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(iOrientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        //in/out animation depending on the direction
        if (index < currentPhotoIndex) {
            // Compared with the old currentPhotoIndex, so this must run before it is updated.
            // Moving back slides in from the left and moving forward slides in from the right. An
            // equal index keeps whatever animations were last set.
            isPhoto.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_in));
            isPhoto.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_out));
        } else if (index > currentPhotoIndex) {
            isPhoto.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_in));
            isPhoto.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_out));
        }
        isPhoto.setImageDrawable(new BitmapDrawable(mResources, bitmap));
        isPhoto.setBackgroundResource(R.color.white);

        // Updated last, because the animation choice above needs the previous value.
        currentPhotoIndex = index;
    }

    private Bitmap decodeBitmapFromFile(String absolutePath, int reqWidth, int reqHeight, int iOrientation) {
        // First decode with inJustDecodeBounds = true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(absolutePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(absolutePath, options);
        if (iOrientation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(iOrientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images no larger than requested keep a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            // Use the ratio of the shorter side to its requested size
            if (width > height) {
                // The shorter side decides; e.g. a 4000x3000 image for a 164 px thumbnail gives
                // round(3000/164) = 18, decoding to about 222x166, which still covers the
                // centre-cropped square.
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    private int deleteCurrentPhoto() {
        // Deletes the MediaStore image row whose _id matches the current photo and returns how
        // many rows were removed.
        return mContentResolver.delete(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                " _id=" + listPhotoes.get(currentPhotoIndex).getId(), null);
    }

    /**
     * Chance, between 0 and 1, that onStop shows an interstitial.
     */
    final float AD_POSSIBILITY_INTERSTITIAL = 0.66F;
    /**
     * Offset added to a list index to form its thumbnail cell's view id.
     */
    final int BASE_INDEX = 10000;
    /**
     * Shared by setCurrentPhotoAndIndex; each call sets inSampleSize before decoding.
     */
    final BitmapFactory.Options options = new BitmapFactory.Options();
}
