/*
 * These tests start whichever activity the package's launch intent names, under Robolectric with a
 * fake light sensor, and check the Battery view through what its shadow canvas records. Light
 * events and sticky battery broadcasts are injected. The main looper is then advanced one
 * millisecond at a time, and the view is redrawn whenever it is invalidated, so frame timing can
 * be read from the name of the frame last drawn.
 */
package com.ralvavio.app.SolarBatteryChargerPrank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The app as its launcher entry starts it, with a light sensor of range 1000. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest
{
    private Context app = RuntimeEnvironment.getApplication();
    private SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
    private ActivityController<Activity> controller;
    private Battery battery;
    private Canvas canvas;
    private String shown;

    @Before
    public void start() throws Exception
    {
        // The levels are static and outlive each activity, so they are reset before every launch.
        SettingActivity.maxLux = SettingActivity.level = 0;
        shadowOf(sensor).setMaximumRange(1000);
        // The sensor has to be registered before setup, because onCreate looks up the default
        // light sensor.
        shadowOf(sensorManager).addSensor(sensor);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
        // The Battery is the only child of the content frame, because the activity passes it
        // straight to setContentView.
        battery = (Battery) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Draws as the system does; shown names the frame, e.g. "frame_16". */
    private void draw()
    {
        battery.draw(canvas = new Canvas());
        String drawn = shadowOf(canvas).getDescription();
        // The description contains a name such as "frame_16_delay"; this keeps only the text
        // before "_delay".
        shown = drawn.substring(drawn.indexOf("frame_"), drawn.indexOf("_delay"));
    }

    /** Lets ms pass, drawing each time the view asks for it. */
    private void run(long ms)
    {
        for (; ms > 0; ms--)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            // Redrawing only when the view is dirty mirrors the system's drawing, which is what
            // lets the view's frame timer advance.
            if (battery.isDirty())
                draw();
        }
    }

    private String text(int line)
    {
        return shadowOf(canvas).getDrawnTextEvent(line).text;
    }

    private void light(float lux)
    {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {lux}).setTimestamp(1).build());
    }

    private void batteryStatus(int level)
    {
        // With a scale of 4, level n should read as n × 25 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 4));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherShowsBatteryFrameAtBottomThird()
    {
        int w = battery.getWidth(), h = battery.getHeight();
        draw();
        String drawn = shadowOf(canvas).getDescription();
        // The frame is expected to be scaled by w/64 across and by a third of the height over 32,
        // and placed at the top of the bottom third.
        assertTrue(drawn, w > 0 && drawn.contains("frame_16_delay")
                && drawn.endsWith("scale " + w / 64f + " " + h / 3 / 32f + "]] at (0," + (h - h / 3) + ")"));
    }

    @Test
    public void batteryLevelIsWrittenAndFullChargeHoldsLastFrame()
    {
        light(1000);
        batteryStatus(3);
        draw();
        assertEquals("battery level: 75%", text(0));
        batteryStatus(4);
        // At full light the delay is 85 ms, so 52 ticks is enough to reach the last frame, which
        // then stays put.
        run(85 * 52);
        assertEquals("frame_32", shown);
        run(85);
        assertEquals("frame_32", shown);
    }

    @Test
    public void lightLevelIsWrittenAndSetsFrameDelayWithin85To3000Ms()
    {
        light(500);
        draw();
        assertEquals("light level: 50%", text(1));
        // Light 500 is 50 %, giving a 170 ms delay, so the first tick lands at 170 ms.
        run(169);
        assertEquals("frame_16", shown);
        run(1);
        assertEquals("frame_17", shown);
        light(10); // 1% would give 8500 ms
        // The 170 ms tick that is already queued still fires, giving frame_18. After that, the new
        // 3000 ms delay produces frame_19 exactly one millisecond later.
        run(170 + 2999);
        assertEquals("frame_18", shown);
        run(1);
        assertEquals("frame_19", shown);
        light(3000); // 300% would give 28 ms
        run(3000 + 84);
        // In the same way, the queued 3000 ms tick gives frame_20, and the 85 ms lower bound then
        // gives frame_21.
        assertEquals("frame_20", shown);
        run(1);
        assertEquals("frame_21", shown);
    }

    @Test
    public void framesAdvanceOnePerTickAndWrapAfterIndex16AndHoldFrame1InTheDark()
    {
        light(1000);
        draw();
        draw(); // an extra redraw starts no second timer
        for (int i = 17; i <= 33; i++)
        {
            run(85);
            // Frames 17 to 32 follow one per 85 ms tick, and the 17th tick wraps back to frame_16.
            assertEquals("frame_" + (i > 32 ? 16 : i), shown);
        }
        light(0);
        // The tick already queued moves the view to frame_17. After that, darkness keeps it there
        // for the next 6 s.
        run(85 + 6000);
        assertEquals("frame_17", shown);
    }

    @Test
    public void listensOnlyWhileShown()
    {
        controller.pause();
        light(500);
        batteryStatus(1);
        draw();
        // While paused, neither the light event nor the broadcast reaches the activity, so both
        // levels stay at their reset value of 0.
        assertEquals("battery level: 0%light level: 0%", text(0) + text(1));
    }

    @Test
    public void touchDownAndUpAreConsumed()
    {
        assertTrue(battery.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertTrue(battery.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 1, 1, 0)));
    }

    @Test
    public void resizedBitmapScalesOrFallsBackToWidthAndFifthOfHeight()
    {
        Bitmap bitmap = battery.ResizedBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), 30, 20);
        assertEquals("30x20", bitmap.getWidth() + "x" + bitmap.getHeight());
        assertTrue(!battery.ResizedBitmap(bitmap, 30, 20).isRecycled());
        bitmap = battery.ResizedBitmap(bitmap, 0, -1);
        // When the target size is not positive, the bitmap falls back to the view's full width and
        // one fifth of its height.
        assertEquals(battery.getWidth() + "x" + battery.getHeight() / 5, bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
