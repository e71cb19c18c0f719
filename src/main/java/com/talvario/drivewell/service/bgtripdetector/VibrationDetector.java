/*
 * Singleton whose constructor starts one worker thread that takes SampleCollector requests from a
 * static queue. detectVibration queues a collector and polls its result once a second, while the
 * worker registers an accelerometer listener and evaluates one window per second. Each window's
 * magnitude standard deviation becomes a still or moving vote, and after five votes the share of
 * still votes decides. A request that ends undecided sets sensorsUnsupported, after which every
 * later call returns 0 without sampling.
 */
package com.talvario.drivewell.service.bgtripdetector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.talvario.drivewell.common.MathUtil;
import com.talvario.drivewell.service.CLog;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Detect movement of device using the accelerometer.
 *
 * Requests are queued and processed one at a time on a background thread.
 */
public class VibrationDetector {
    /**
     * Unbounded and static; only the worker thread takes from it, in first-in, first-out order.
     */
    private static final LinkedBlockingQueue<SampleCollector> sampleQueue =
            new LinkedBlockingQueue<>();

    private final boolean disabled = false;
    private final SensorManager sensorManager;
    /**
     * Set once a request runs out of time undecided and never cleared, so it disables detection
     * for the rest of the singleton's life.
     */
    private boolean sensorsUnsupported = false;
    // last logged result; starts outside the range of results
    private int lastResult = -1000;

    private static VibrationDetector instance;

    /**
     * Synchronized so only one instance, and so only one worker thread, is ever created.
     */
    public static synchronized VibrationDetector getInstance(Context ctx) {
        if (instance == null) {
            instance = new VibrationDetector(ctx);
        }

        return instance;
    }

    private VibrationDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        Thread thread = new Thread(new RequestProcessor(), "VibrationRequestProcessor");
        thread.start();
    }

    /**
     * @param seconds           how many seconds to wait for a result
     * @param tag               For logging.
     *
     * @return - 0: unknown, also when unsupported or after samples exhausted without
     *           a determination
     *         - -1: accelerometer indicates device in motion
     *         - 1: accelerometer indicates device not in motion
     */
    public int detectVibration(int seconds, @NonNull String tag) {
        // only used up to API 27, and not after a run that never gave a result
        if (Build.VERSION.SDK_INT > 27 || sensorsUnsupported) {
            return 0;
        }
        SampleCollector sc = new SampleCollector(seconds);
        // The collector may wait behind earlier requests, but this caller's time budget starts
        // now.
        sampleQueue.add(sc);

        int i = 0;
        int result = 0;
        // Polls once a second, at most seconds times; an interrupt is logged and polling carries
        // on.
        for (; i < seconds; ++i) {
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                CLog.e("VibrationDetector", "interrupted waiting for samples");
            }
            result = sc.getResult();
            if (result != 0) {
                break;
            }
        }
        // Example: with seconds = 5 and no decision after the fifth poll, i is 5 and result is 0,
        // so detection is switched off; a decision needs at least five one-second worker windows.
        if (i == seconds && result == 0) {
            sensorsUnsupported = true;
        }
        long endTimeMillis = SystemClock.elapsedRealtime();
        // Measured from when the collector was created and truncated to whole seconds.
        long secondsUsed = (endTimeMillis - sc.startTimeMillis) / 1000;
        // Logs only when the outcome differs from the last logged one.
        if (result != lastResult) {
            CLog.i(tag, "vib " + describeVibration(result) + " in " + secondsUsed + "s");
            lastResult = result;
        }
        return result;
    }

    private String describeVibration(int i) {
        switch (i) {
            case -1: return "moving";
            case 0: return "unknown";
            case 1: return "still";
            default: return "bad_value";
        }
    }

    /**
     * One request: the sensor callback fills magnitudes through recordSample while the worker
     * drains them in evaluateWindow, both under this object's monitor.
     */
    private class SampleCollector implements SensorEventListener {
        final int requestedSamples;

        public SampleCollector(int seconds) {
            startTimeMillis = SystemClock.elapsedRealtime();
            requestedSamples = seconds;
        }

        /**
         * Synchronized so the polling thread's getResult sees the worker's write.
         */
        synchronized void setResult(int result) {
            this.result = result;
        }

        synchronized int getResult() {
            return result;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            recordSample(event);
        }

        /**
         * Runs on the worker thread and blocks it for up to requestedSamples seconds; each pass
         * sleeps a second and then judges the samples gathered in that second.
         */
        private void collectSamples() {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer == null) {
                CLog.e("VibrationDetector", "cannot access accelerometer");
                setResult(0);
            }

            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);

            for (int i = 0; i < requestedSamples; ++i) {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    CLog.e("VibrationDetector", "interrupted waiting for samples");
                }
                int result = evaluateWindow();
                if (result != 0) {
                    setResult(result);
                    break;
                }
            }
            // Stops sensor callbacks once a decision is made or every window has been used.
            sensorManager.unregisterListener(this, accelerometer);
        }

        void recordSample(SensorEvent event) {
            // samples with any zero axis are skipped
            if (event.values[0] == 0 || event.values[1] == 0 || event.values[2] == 0) {
                return;
            }

            // Accelerometer values are in m/s², so a device at rest reads about 9.81 here.
            double mag = Math.sqrt(
                    event.values[0] * event.values[0]
                            + event.values[1] * event.values[1]
                            + event.values[2] * event.values[2]);
            synchronized (this) {
                // At most 64 samples are kept per window; later ones are dropped until
                // evaluateWindow empties the buffer.
                if (sampleCount < bufferSize) {
                    magnitudes[sampleCount++] = mag;
                }
            }
        }

        /**
         * Adds a still/moving vote from the standard deviation of the buffered
         * magnitudes, then decides once enough votes are in.
         */
        private int evaluateWindow() {
            boolean enough;
            int localSampleCount;
            double stddev = 0;
            // The snapshot, standard deviation and reset happen under the lock so recordSample
            // cannot write mid-calculation.
            synchronized (this) {
                localSampleCount = sampleCount;
                enough = sampleCount >= 10;
                if (enough) {
                    stddev = MathUtil.calculateStddev(magnitudes, sampleCount);
                }
                else {
                    CLog.w("VibrationDetector", "update: not enough samples " + sampleCount);
                }

                // Clearing the buffer makes each window use only the last second's samples.
                for (int i = 0; i < bufferSize; ++i) {
                    magnitudes[i] = 0;
                }

                sampleCount = 0;
                if (!enough) {
                    // not enough samples
                    return 0;
                }
            }

            // Example: a standard deviation of 0.03 is below 0.055 and votes still; 0.08 votes
            // moving.
            if (stddev < stillThreshold) {
                votes.add(1);
            }
            else {
                votes.add(-1);
            }

            // Votes build up across windows and are never removed, so each later decision counts
            // all votes so far.
            if (votes.size() < decisionWindow) {
                return 0;
            }

            int stillVotes = 0;
            for (Integer i : votes) {
                if (i == 1)
                    ++stillVotes;
            }
            // Example with five votes: five still gives 5 > 4.0, so still; four still gives
            // neither, so 0; one still gives 1 < 2.0, so moving; two still gives 0.
            if (stillVotes > votes.size() * .8) {
                return 1;
            }

            if (stillVotes < votes.size() * .4) {
                return -1;
            }
            return 0;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }

        private final double stillThreshold = 0.055;

        private final int decisionWindow = 5;

        private final int bufferSize = 64;

        private double[] magnitudes = new double[bufferSize];
        private int sampleCount = 0;

        // one vote per evaluated window: 1 still, -1 moving
        private ArrayList<Integer> votes = new ArrayList<>();

        private int result = 0;

        final long startTimeMillis;
    }

    private class RequestProcessor implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    // take blocks until a request arrives.
                    SampleCollector sc = sampleQueue.take();
                    sc.collectSamples();
                }
                catch (InterruptedException e) {
                    CLog.w("VibrationDetector", "RequestProcessor interrupted");
                    break;
                }
            }
        }
    }
}
