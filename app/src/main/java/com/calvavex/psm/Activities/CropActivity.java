package com.calvavex.psm.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.global.PACSScanMobileApp;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Crops one image of the current job to a rectangle the user drags over it. Saving asks first,
 * stores the result as the item's modified image and returns to photo review.
 */
public class CropActivity extends AppCompatActivity
{
    CropView mCropView;
    Button mSaveButton;

    DefaultPreferences mDefaultPreferences;

    // The pager position and media ID photo review passed, and the image bytes cropped here
    int mImageIndex;
    String mMediaID;
    byte[] mImageBytes;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        mDefaultPreferences = new DefaultPreferences(this);
        mImageIndex = getIntent().getIntExtra("image", 0);
        mMediaID = getIntent().getStringExtra("mediaID");

        mCropView = findViewById(R.id.crop_activity_crop_view);
        mSaveButton = findViewById(R.id.crop_activity_save_button);

        // Earlier edits are kept: the base is the modified image when there is one
        mImageBytes = PACSScanMobileApp.getJobManager().getModifiedImageBytes(mMediaID);
        mCropView.setBitmap(BitmapFactory.decodeByteArray(mImageBytes, 0, mImageBytes.length));

        mSaveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A rectangle still holding the whole image has nothing to crop
                Bitmap bitmap = mCropView.mBitmap;
                if (mCropView.mCropRect.equals(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight())))
                {
                    returnToPhotoReview(null);
                }
                else
                {
                    showSaveAlert();
                }
            }
        });
    }

    private void showSaveAlert()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.crop_activity_save_changes_alert_header_string);
        alert.setMessage(R.string.crop_activity_save_changes_alert_detail_string);

        alert.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                Rect crop = mCropView.mCropRect;
                Bitmap cropped = Bitmap.createBitmap(mCropView.mBitmap, crop.left, crop.top, crop.width(), crop.height());
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                cropped.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                // The bytes being replaced are kept before the new image is stored
                HashMap<String, byte[]> oldImage = new HashMap<>();
                oldImage.put(mMediaID, mImageBytes);
                mDefaultPreferences.addModifiedMediaObjectToArray(oldImage);
                PACSScanMobileApp.getJobManager().updateMediaObjectModifiedImage(mMediaID, stream.toByteArray());

                returnToPhotoReview(mMediaID);
            }
        });

        // No stays here to adjust the rectangle
        alert.setNegativeButton(R.string.alert_no, null);
        alert.show();
    }

    /**
     * A non-null modifiedFile turns on Save in photo review.
     */
    private void returnToPhotoReview(String modifiedFile)
    {
        finish();
        Intent intent = new Intent(this, PhotoReviewActivity.class);
        intent.putExtra("modifiedFile", modifiedFile);
        intent.putExtra("mediaIndexFromEdit", mImageIndex);
        startActivity(intent);
    }

    /**
     * Shows the image as the drawing view does, with the crop rectangle, held in the image's
     * pixels. It starts as the whole image; a drag from one corner to the other sets it.
     */
    public static class CropView extends DrawingActivity.DrawingView
    {
        Rect mCropRect = new Rect();
        Paint mRectPaint = new Paint();
        float mStartX, mStartY;

        public CropView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            mRectPaint.setColor(Color.WHITE);
            mRectPaint.setStyle(Paint.Style.STROKE);
            mRectPaint.setStrokeWidth(4);
        }

        /**
         * Nothing is drawn into the image here, so it need not be mutable.
         */
        @Override
        void setBitmap(Bitmap bitmap)
        {
            mBitmap = bitmap;
            mCropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            RectF shown = new RectF(mCropRect);
            fit().mapRect(shown);
            canvas.drawRect(shown, mRectPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // Kept inside the image
            float[] point = toImage(event);
            float x = Math.max(0, Math.min(mBitmap.getWidth(), point[0]));
            float y = Math.max(0, Math.min(mBitmap.getHeight(), point[1]));

            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                mStartX = x;
                mStartY = y;
            }
            else
            {
                mCropRect.set(Math.round(Math.min(mStartX, x)), Math.round(Math.min(mStartY, y)), Math.round(Math.max(mStartX, x)), Math.round(Math.max(mStartY, y)));

                // A tap without a drag leaves the whole image
                if (event.getAction() == MotionEvent.ACTION_UP && mCropRect.isEmpty())
                {
                    setBitmap(mBitmap);
                }
            }
            invalidate();
            return true;
        }
    }
}
