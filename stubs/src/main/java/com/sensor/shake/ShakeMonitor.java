// Stand-in for the ShakeMonitor shake detector: hands on to seismic's ShakeDetector.
package com.sensor.shake;

import android.hardware.SensorManager;

import com.squareup.seismic.ShakeDetector;

public class ShakeMonitor {
    public interface Callback {
        void onShake();
    }

    private final ShakeDetector detector;

    public ShakeMonitor(Callback callback) {
        detector = new ShakeDetector(callback::onShake);
    }

    public boolean start(SensorManager sensorManager) {
        return detector.start(sensorManager);
    }

    public void stop() {
        detector.stop();
    }
}
