/*
 * Pages through stored media records in a ViewPager, one record per page. instantiateItem inflates
 * a page and adds it to the container. The page shows either the record's photo decoded at reduced
 * size or, for MP4 records, its thumbnail stretched to 1920x1080 under a tappable overlay.
 * destroyItem removes the page again. Tapping the overlay opens VideoPlaybackActivity with the
 * record's file path and position. The page view itself serves as the pager's key object.
 */
package com.calvavex.psm.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.mediarouter.R;
import androidx.viewpager.widget.PagerAdapter;

import com.calvavex.psm.Activities.VideoPlaybackActivity;
import com.calvavex.psm.Utilities.ApplicationUtility;
import com.calvavex.psm.eventlisteners.IDecryptingVideoListener;
import com.calvavex.psm.models.db.MediaDBObject;

import java.util.ArrayList;

public class PhotoReviewAdapter extends PagerAdapter {
    private Context mContext;
    private ArrayList<MediaDBObject> mediaDBObjects;
    LayoutInflater mInflater;
    Button mPlayButtonOverlay;
    ApplicationUtility mApplicationUtility;
    Button mRotateButton;
    private ArrayList<String> mImageUrls;
    IDecryptingVideoListener mVideoDecryptingEventListener = null;


    /**
     * Keeps the caller's list by reference. The inflater and the utility are created once here and
     * reused for every page.
     */
    public PhotoReviewAdapter(Context context, ArrayList<MediaDBObject> mediaDBObjects, IDecryptingVideoListener videoDecryptingEventListener) {

        mContext = context;
        this.mediaDBObjects = mediaDBObjects;
        mInflater = LayoutInflater.from(mContext);
        mApplicationUtility = new ApplicationUtility(mContext);
        mVideoDecryptingEventListener = videoDecryptingEventListener;
    }

    /**
     * Returns the object's index in the media list, or POSITION_NONE when it is absent.
     * POSITION_NONE tells the pager to destroy that page and rebuild it on the next
     * notifyDataSetChanged.
     */
    public int getItemPosition(Object object) {
        int index = mediaDBObjects.indexOf (object);
        if (index == -1)
            return POSITION_NONE;
        else {
            return index;
        }
    }

    @Override
    public int getCount() {
        return mediaDBObjects.size();    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // The play icon comes from the mediarouter library's resources, imported here as R. The
        // page layout and its views use the app's own R, written out by full name.
        ImageView mButtonPlay = new ImageView(mContext);
        mButtonPlay.setImageResource(R.drawable.ic_media_play_light);

        ConstraintLayout viewLayout = (ConstraintLayout) mInflater.inflate(com.calvavex.pacsscanmobile.R.layout.sliding_media, container, false);
        final ImageView imageView = viewLayout.findViewById(com.calvavex.pacsscanmobile.R.id.sliding_media_imageView);
        final ImageView overlayView = viewLayout.findViewById(com.calvavex.pacsscanmobile.R.id.overlay);
        final TextView textView = viewLayout.findViewById(com.calvavex.pacsscanmobile.R.id.sliding_media_textview);

        // The listener captures position when the page is built, so a page always sends the index
        // it was created for.
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String path = mediaDBObjects.get(position).getFilePath();

                Intent videoIntent = new Intent(mContext, VideoPlaybackActivity.class);
                videoIntent.putExtra("file", path);
                videoIntent.putExtra("index", position);

                mContext.startActivity(videoIntent);
            }
        });
        MediaDBObject mediaDBObject = mediaDBObjects.get(position);


        Bitmap decodedLoResByte = BitmapFactory.decodeByteArray(mediaDBObject.getThumbnail(), 0, mediaDBObject.getThumbnail().length);

        if (mediaDBObjects.get(position).getMimeType().contains("MP4")){
            // Scaling ignores the thumbnail's aspect ratio and applies no filtering, so a 320x240
            // thumbnail is stretched to exactly 1920x1080.
            decodedLoResByte = Bitmap.createScaledBitmap(decodedLoResByte, 1920, 1080, false);
        }

        Bitmap decodedByte = null;
        // Edited bytes take precedence over the original, and at inSampleSize 8 a 4000x3000 image
        // decodes to 500x375. This also runs for videos, so every record needs image bytes in one
        // of the two fields.
        if (mediaDBObject.getModifiedImageBytes() != null){

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            decodedByte = BitmapFactory.decodeByteArray(mediaDBObject.getModifiedImageBytes(), 0, mediaDBObject.getModifiedImageBytes().length, options);
        }else{
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            decodedByte = BitmapFactory.decodeByteArray(mediaDBObject.getOriginalImageBytes(), 0, mediaDBObject.getOriginalImageBytes().length, options);
        }
        // A null note leaves the layout's own text, because each page is freshly inflated.
        if (mediaDBObject.getNote() != null){
            textView.setText(mediaDBObject.getNote());
        }

        if (mediaDBObjects.get(position).getMimeType().contains("MP4")){
                imageView.setImageBitmap(decodedLoResByte);

            overlayView.setVisibility(View.VISIBLE);

        }
        else{

            imageView.setImageBitmap(decodedByte);
            overlayView.setVisibility(View.INVISIBLE);

        }

        // The page is added to the container before it is returned, as PagerAdapter requires. The
        // returned view is what isViewFromObject compares against.
        container.addView(viewLayout);
        imageView.setTag(position);
        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Remove the page view from the container
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
