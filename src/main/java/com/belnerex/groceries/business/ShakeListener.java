/*
 * Watches the accelerometer and, when a shake ends, opens ShakeToShare with the given url. Each
 * sample's squared acceleration is compared with a squared threshold. A shaking sample records the
 * time, and the first calm sample more than gap ms later starts the activity. close() must be
 * called to stop the sensor callbacks.
 */
package com.belnerex.groceries.business;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.belnerex.groceries.ShakeToShare;

public class ShakeListener {
    private SensorManager mgr = null;
    private long lastShakeTimestamp = 0;
    private double threshold=1;
    private long gap = 0;
    Context context;
    String url = "";

    public ShakeListener(Context context,double threshold,
                         long gap, String url) {
            // The threshold, given in multiples of gravity, is squared and scaled by g² so it can
            // be compared with the squared magnitude without a square root; for example, 1.5
            // becomes 2.25 × 96.17 ≈ 216.4.
            this.threshold=threshold*threshold;
            this.threshold=this.threshold*SensorManager.GRAVITY_EARTH*SensorManager.GRAVITY_EARTH;
            this.gap=gap;
            this.context = context;
            this.url = url;

            mgr=(SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            // The listener field is already set here, because field initialisers run before the
            // constructor body.
            mgr.registerListener(listener,
                                     mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                    SensorManager.SENSOR_DELAY_UI);
            }

    public void close() {
            mgr.unregisterListener(listener);
            }

    private SensorEventListener listener=new SensorEventListener() {
            public void onSensorChanged(SensorEvent e) {
                    if (e.sensor.getType()!=Sensor.TYPE_ACCELEROMETER)
                            return;

                    // Sum of the squared x, y and z values in (m/s²)²; a device at rest reads
                    // about 96.2, which stays below any threshold of 1 or more.
                    double netForce = e.values[0] * e.values[0];
                    netForce+=e.values[1] * e.values[1];
                    netForce+=e.values[2] * e.values[2];

                    if (threshold < netForce)
                            ShakeListener.this.isShaking();
                    else
                            ShakeListener.this.isNotShaking();
                    }

            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            };

    private void isShaking() {
            long now=SystemClock.uptimeMillis();

            if (lastShakeTimestamp == 0)
                    lastShakeTimestamp=now;
            else
                    lastShakeTimestamp=now;
            }

    private void isNotShaking() {
            long now=SystemClock.uptimeMillis();

            if (lastShakeTimestamp > 0)
                    {
                    if (now - lastShakeTimestamp > gap)
                    	
                    	 {
                    	 // Resetting to 0 means a new shake is needed before the activity opens
                    	 // again.
                    	 lastShakeTimestamp = 0;
                    	 Intent i = new Intent(context, ShakeToShare.class);
                    	 Bundle bundle = new Bundle();
                    	 bundle.putString("url", url); 
                    	 i.putExtras(bundle);
                    	 // This flag is needed when the context is not an Activity.
                    	 i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    	 context.startActivity(i);
                    		
                    	 }
                    }
            }
    }
