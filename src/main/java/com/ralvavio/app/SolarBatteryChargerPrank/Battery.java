/*
 * Animated battery view that draws one frame of a preloaded drawable sequence at the bottom of the
 * view, with battery and light percentages read from SettingActivity. Each onDraw scales the
 * current frame, draws it with the text, and starts a CountDownTimer whose finish advances
 * frameIndex and calls invalidate, so drawing and timer drive each other in a loop. The frame
 * delay falls as SettingActivity.maxLux rises and is clamped to the range 85 to 3000 ms.
 * onSizeChanged supplies the sizes that drawing depends on.
 */
package com.ralvavio.app.SolarBatteryChargerPrank;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Animated battery view showing charge and light levels.
 */
class Battery extends View
{

    private Paint textPaint = new Paint();
    private Bitmap batteryNight;

    /**
     * Counter used to build drawable names; init starts at 16 and bumps it once per loaded frame,
     * ending at 34.
     */
    private int nbFile = 16;
    /**
     * maxSpeed is the shortest delay and minSpeed the longest, both in ms; timeSpeed is the base
     * delay divided by the light level.
     */
    private long maxSpeed, minSpeed, timeSpeed;
    private CountDownTimer timer;
    private int screenW;
    private int screenH;
    private int frameIndex;
    /**
     * Written in onDraw and read by the timer's onFinish, which holds frame 1 while it is zero.
     */
    private int maxLuxText;
    private Bitmap[] mBitMap;
    /**
     * Counts consecutive timer finishes while the battery level is 100.
     */
    private int cycle;

    /**
     * Field initializers run before init, so this is fixed at 17 from the starting nbFile, and
     * frames 0 to 16 are cycled.
     */
    private int frameCount = nbFile + 1;

    public Battery(Context context)
    {
        super(context);
        init(context);
    }

    public Battery(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public Battery(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }
    
    
    private void init(Context context)
    {
        batteryNight = BitmapFactory.decodeResource(getResources(), R.drawable.frame_17_delay);
        maxSpeed = 85;
        minSpeed = 3000;
        timeSpeed = maxSpeed;

        mBitMap = new Bitmap[30];
        // Loads frame_16_delay through frame_33_delay into slots 0 to 17.
        for (int i = 0; i <= 17; i++)
        {
            String name = "frame_" + nbFile + "_delay";
            mBitMap[i] = mCreateBitmap(context, name, context.getPackageName());
            nbFile++;
        }

    }

    /**
     * Non-positive sizes fall back to the full view width and a fifth of its height. The input
     * bitmap is recycled unless returned, so callers must keep only the returned one.
     */
    public Bitmap ResizedBitmap(Bitmap bm, int newWidth, int newHeight)
    {
        if (newHeight <= 0)
            newHeight = screenH / 5;
        if (newWidth <= 0)
            newWidth = screenW;
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        if (resizedBitmap != bm)
            bm.recycle();
        return resizedBitmap;
    }
    
    private static Bitmap mCreateBitmap(Context ctx, String name, String packagename)
    {
        return BitmapFactory.decodeResource(ctx.getResources(), ctx.getResources().getIdentifier(name, "drawable", packagename));
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        screenW = w;
        screenH = h;
    }

    /**
     * Returning true from onTouchEvent consumes the gesture, so the view also receives the
     * ACTION_UP that clears this flag.
     */
    boolean fingerDown;

    @Override
    public synchronized boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction())
        {

            case MotionEvent.ACTION_DOWN:
                fingerDown = true;
                break;

            case MotionEvent.ACTION_UP:
                fingerDown = false;
                break;

        }
        return true;
    }



    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Example: maxLux 0.5 gives 85 / 0.5 = 170 ms; maxLux 0.02 gives 4250, which is capped to
        // 3000.
        long newtimeSpeed = (long) (timeSpeed / SettingActivity.maxLux);
        if (newtimeSpeed > minSpeed)
            newtimeSpeed = minSpeed;
        if (newtimeSpeed < maxSpeed)
            newtimeSpeed = maxSpeed;
        
        
        

        // Each draw replaces the timer with one whose finish calls invalidate, which draws again,
        // so the animation keeps itself running.
        if (timer != null)
            timer.cancel();
        // The one-millisecond tick interval has no effect because onTick is empty; only onFinish
        // matters.
        timer = new CountDownTimer(newtimeSpeed, 1)
        {

            public void onTick(long millisUntilFinished)
            {
            }

            public void onFinish()
            {

                if (maxLuxText == 0)
                    frameIndex = 1;
                else
                    frameIndex++;
                // With frameCount 17, the index goes 15, 16, 0, and so on.
                if (frameIndex >= frameCount)
                    frameIndex = 0;
                if (SettingActivity.level == 100)
                    cycle++;
                 else
                    cycle = 0;
                // after staying at full charge long enough, show the last frame
                if (cycle > 50)
                    frameIndex = frameCount - 1;
                invalidate();
            }
        };

        canvas.save();

        try
        {
        	// Stores the scaled copy back into the slot because ResizedBitmap may recycle the
        	// previous bitmap. The next draw then rescales from this copy.
        	mBitMap[frameIndex] = ResizedBitmap(mBitMap[frameIndex], screenW, screenH / 3);
            canvas.drawBitmap(mBitMap[frameIndex], screenW / 2 - mBitMap[frameIndex].getWidth() / 2, screenH - mBitMap[frameIndex].getHeight(), null);
            textPaint.setTextSize(screenW / 20);
            textPaint.setColor(Color.WHITE);
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/digital-7.ttf");
            textPaint.setTypeface(tf);

            maxLuxText = (int) (SettingActivity.maxLux * 100);
            // The baseline sits screenW/10 below the top of the frame. For a width of 1080 that is
            // 108 px, with a text size of 54.
            canvas.drawText("battery level: " + SettingActivity.level + "%", 0, screenH - mBitMap[frameIndex].getHeight() + screenW / 10, textPaint);
            canvas.drawText("light level: " + maxLuxText + "%", 0, screenH - screenW / 10, textPaint);
        }
        catch (Exception ex)
        {
            // Errors during drawing are only logged. The timer below still starts, so the
            // animation continues.
            Log.i("mBitMap", "mBitMap " + frameIndex, ex);
        }
        canvas.restore();
        timer.start();
    }

}
