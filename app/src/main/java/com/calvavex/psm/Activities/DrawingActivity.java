package com.calvavex.psm.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.Utilities.ApplicationUtility;
import com.calvavex.psm.global.PACSScanMobileApp;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Draws with a finger on, or rotates, one image of the current job ("Draw/Rotate" in photo
 * review). Saving stores the result as the item's modified image and returns to photo review.
 */
public class DrawingActivity extends AppCompatActivity
{
    DrawingView mDrawingView;
    Button mRotateButton, mSaveButton;

    DefaultPreferences mDefaultPreferences;
    ApplicationUtility mApplicationUtility;

    // The pager position and media ID photo review passed, and the image bytes edited here
    int mImageIndex;
    String mMediaID;
    byte[] mImageBytes;
    boolean mRotated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing);

        mDefaultPreferences = new DefaultPreferences(this);
        mApplicationUtility = new ApplicationUtility(this);
        mImageIndex = getIntent().getIntExtra("image", 0);
        mMediaID = getIntent().getStringExtra("mediaID");

        mDrawingView = findViewById(R.id.drawing_activity_drawing_view);
        mRotateButton = findViewById(R.id.drawing_activity_rotate_button);
        mSaveButton = findViewById(R.id.drawing_activity_save_button);

        // Earlier edits are kept: the base is the modified image when there is one
        mImageBytes = PACSScanMobileApp.getJobManager().getModifiedImageBytes(mMediaID);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        mDrawingView.setBitmap(BitmapFactory.decodeByteArray(mImageBytes, 0, mImageBytes.length, options));

        mRotateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A quarter turn clockwise on each tap
                Bitmap rotated = mApplicationUtility.rotateBitmapWithRotation(mDrawingView.mBitmap, 90);
                mDrawingView.setBitmap(rotated.copy(Bitmap.Config.ARGB_8888, true));
                mRotated = true;
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
                Intent intent = new Intent(DrawingActivity.this, PhotoReviewActivity.class);
                intent.putExtra("mediaIndexFromEdit", mImageIndex);

                // Nothing drawn and no rotation leaves the image as it was
                if (mDrawingView.mDrawn || mRotated)
                {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    mDrawingView.mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                    // The bytes being replaced are kept before the new image is stored
                    HashMap<String, byte[]> oldImage = new HashMap<>();
                    oldImage.put(mMediaID, mImageBytes);
                    mDefaultPreferences.addModifiedMediaObjectToArray(oldImage);
                    PACSScanMobileApp.getJobManager().updateMediaObjectModifiedImage(mMediaID, stream.toByteArray());

                    intent.putExtra("modifiedFile", mMediaID);
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Shows the image fitted to the view and draws the finger's strokes into its pixels.
     * CropActivity's view shows the image the same way.
     */
    public static class DrawingView extends View
    {
        Bitmap mBitmap;
        Canvas mCanvas;
        Paint mPaint = new Paint();
        float mLastX, mLastY;
        boolean mDrawn = false;

        public DrawingView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            mPaint.setColor(Color.RED);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * The bitmap must be mutable. The stroke is sized to the image, not to the screen.
         */
        void setBitmap(Bitmap bitmap)
        {
            mBitmap = bitmap;
            mCanvas = new Canvas(bitmap);
            mPaint.setStrokeWidth(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 100f);
            invalidate();
        }

        /**
         * The image fitted to the view, centred.
         */
        Matrix fit()
        {
            Matrix matrix = new Matrix();
            matrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            return matrix;
        }

        /**
         * The touch point in the image's pixels.
         */
        float[] toImage(MotionEvent event)
        {
            Matrix inverse = new Matrix();
            fit().invert(inverse);
            float[] point = {event.getX(), event.getY()};
            inverse.mapPoints(point);
            return point;
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            canvas.drawBitmap(mBitmap, fit(), null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            float[] point = toImage(event);
            if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                mCanvas.drawLine(mLastX, mLastY, point[0], point[1], mPaint);
                mDrawn = true;
                invalidate();
            }
            mLastX = point[0];
            mLastY = point[1];
            return true;
        }
    }
}
