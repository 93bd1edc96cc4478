/*
 * Fills a grid with one cell per stored media record and picks the picture by the record's mime
 * type. For "jpg" records, getView decodes the edited bytes, or the original bytes when there are
 * none, at reduced size and hands the bitmap to Glide. Records whose mime type contains "MP4" show
 * their thumbnail under a play overlay instead. A note marker appears whenever the record has a
 * non-empty note.
 */
package com.calvavex.psm.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.Utilities.ApplicationUtility;
import com.calvavex.psm.models.db.MediaDBObject;

import java.util.ArrayList;

public class MediaCollectionAdapter extends BaseAdapter  {
    Context context;
    private ArrayList<MediaDBObject> mediaDBObjects = new ArrayList<>();
    ApplicationUtility mApplicationUtility;

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show up once the
     * adapter is told to refresh. A null list would make getCount fail.
     */
    public MediaCollectionAdapter(Context context, ArrayList<MediaDBObject> mediaDBObjects) {

        this.context = context;
        this.mediaDBObjects = mediaDBObjects;
        this.mApplicationUtility = new ApplicationUtility(context);
    }
    public int getCount() {
        return mediaDBObjects.size();
    }
    public Object getItem(int position) {

        return mediaDBObjects.get(position);
    }
    /**
     * Ids are plain positions, so an item's id changes when items before it are added or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Bitmap decodedByte = null;
        // Cells are recycled, so the previous item's picture and play overlay are cleared first;
        // an item that sets neither below shows an empty cell.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.media_collection_custom_cell, null);
        }
        final ImageView imageView = view.findViewById(R.id.media_cell);
        imageView.setAdjustViewBounds(true);
        ImageView playButtonOverlay = view.findViewById(R.id.play_button_overlay);
        ImageView noteOverlay = view.findViewById(R.id.media_collection_activity_note_overlay);
        imageView.setImageDrawable(null);
        playButtonOverlay.setVisibility(View.GONE);

            MediaDBObject mediaDBObject = mediaDBObjects.get(position);
            if (mediaDBObject.getMimeType().equals("jpg")){
                if (mediaDBObject.getModifiedImageBytes() != null){
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // An inSampleSize of 8 keeps one pixel in eight along each side, so a
                    // 4000x3000 photo becomes a 500x375 bitmap and takes 64 times less memory,
                    // which is enough for a grid cell.
                    options.inSampleSize = 8;
                    decodedByte = BitmapFactory.decodeByteArray(mediaDBObject.getModifiedImageBytes(), 0, mediaDBObject.getModifiedImageBytes().length, options);
                }else{
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 8;
                    decodedByte = BitmapFactory.decodeByteArray(mediaDBObject.getOriginalImageBytes(), 0, mediaDBObject.getOriginalImageBytes().length, options);

                }

            }
            // The thumbnail is decoded for every record, whatever its type, so getThumbnail must
            // return non-null bytes. It is only displayed on the MP4 branch below.
            Bitmap decodedLoResByte = BitmapFactory.decodeByteArray(mediaDBObject.getThumbnail(), 0, mediaDBObject.getThumbnail().length);
            String note = mediaDBObject.getNote();
            // Null and empty notes both hide the marker. INVISIBLE keeps the marker's space, so
            // the cell layout does not shift from one item to the next.
            if (mediaDBObject.getNote() != null && !mediaDBObject.getNote().equals("")){
                noteOverlay.setVisibility(View.VISIBLE);
            }else{
                noteOverlay.setVisibility(View.INVISIBLE);
            }
            if (mediaDBObjects.get(position).getMimeType().contains("MP4")){
                imageView.setImageBitmap(decodedLoResByte);

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            playButtonOverlay.setVisibility(View.VISIBLE);
        }
            // Only jpg records reach this point with a decoded bitmap. Glide loads it into the
            // cell cropped to fill, and the play overlay stays hidden.
            if (decodedByte != null) {
                String item = mediaDBObjects.get(position).toString();
                if (!mediaDBObjects.get(position).getMimeType().contains("MP4")) {
                    Glide.with(context)
                        .load(decodedByte)
                        .centerCrop()
                        .into(imageView);
                    playButtonOverlay.setVisibility(View.GONE);
                }
            }
        return view;
    }
}
