/*
 * Keeps two static values current while this activity is in the foreground: the battery charge in
 * percent and the light reading as a fraction of the light sensor's maximum range. It also shows a
 * Battery view. onCreate must run first because it looks up the light sensor. onResume registers
 * the sensor listener and the battery receiver, and onPause removes both, so neither value changes
 * while the activity is paused.
 */
package com.ralvavio.app.SolarBatteryChargerPrank;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;

/**
 * Launcher activity: shows a Battery and feeds it the light and battery levels.
 */
public class SettingActivity extends Activity implements SensorEventListener
{

    /** Latest light reading as a fraction of the sensor's maximum range. */
    static float maxLux;
    /** Battery charge in percent. */
    static int level;

    private SensorManager sensorManager;
    private Sensor light;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Integer division turns the raw level into percent, so level 3 on scale 4 gives 300 /
            // 4 = 75. A missing level counts as 0, and a missing scale counts as 100, which passes
            // the raw level through unchanged.
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(new Battery(this));
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        light = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        sensorManager.registerListener(this, light, SensorManager.SENSOR_DELAY_NORMAL);
        // Battery status is a sticky broadcast, so registering here delivers the last known status
        // right away instead of waiting for the next change.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // This undoes the matching registration in onResume; without it, events would keep
        // arriving while the activity is paused.
        sensorManager.unregisterListener(this);
        unregisterReceiver(batteryReceiver);
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // With a range of 1000, a reading of 500 gives 0.5; readings above the range give values
        // over 1.
        maxLux = event.values[0] / light.getMaximumRange();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }
}
