/*
 * Scrubs through a video by device tilt: each gravity reading is clamped, mapped to a frame index
 * by VideoUtil, and the extractor seeks there and feeds one sample to a decoder that renders into
 * the given Surface. The constructor copies the frame and angle settings from params into static
 * VideoUtil fields, which are state shared beyond this instance. Callers set the surface, then
 * call initCodec and start; pause and resume bracket hidden periods, and onDestroy releases
 * everything. Until the decoder outputs a frame or the sensor takes over, a runnable feeds the
 * sample at time 0.
 */
package com.huawei.livewallpaper.starryskyM.handler;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.huawei.livewallpaper.starryskyM.MediaCodecWrapper;
import com.huawei.livewallpaper.starryskyM.utils.LogUtil;
import com.huawei.livewallpaper.starryskyM.utils.VideoUtil;

import java.util.Map;
import java.util.Objects;

public class SensorVideoHandler extends VideoHandler {
    private static final String TAG = SensorVideoHandler.class.getSimpleName();

    /**
     * How many extra times the current frame's sample is fed once the tilt stays on one index.
     */
    private static final int MORE_FRAME = 5;
    /**
     * Upper limit on first-frame runnable runs per start; at 50 ms apart that is about 2.5
     * seconds.
     */
    private static final int RUNNABLE_COUNT = 50;

    private Context mContext;

    private MediaCodecWrapper mCodecWrapper;

    /**
     * Set by the first output-buffer callback and never cleared in this class; once true, the
     * first-frame runnable stops and start no longer posts it.
     */
    private boolean isAnyFrameOut = false;

    private boolean isSensorValid = false;

    private int firstRunnableCount = RUNNABLE_COUNT;
    private Handler firstHandler;

    private Runnable firstRunnable;

    private Surface mSurface;


    private int mVideoTrack;
    private MediaFormat mMediaFormat;

    // 传感器
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private CustomSensorEventListener mListener = new CustomSensorEventListener();
    /**
     * Frame index most recently sought; -1 after resume.
     */
    private int currentIndex;

    private class CustomSensorEventListener implements SensorEventListener {
        private int index;
        private long counter = 0;
        private int moreNum = MORE_FRAME;

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // values[0] is the gravity component along the device x axis in m/s²; readings past
            // ±gravitySpan are clamped, so any tilt beyond the configured angle maps the same as
            // the limit.
            float value = sensorEvent.values[0];

            LogUtil.d(TAG, "onSensorChanged value : " + value);

            if (value > VideoUtil.gravitySpan) {
                value = VideoUtil.gravitySpan;
            } else if (value < -VideoUtil.gravitySpan) {
                value = -VideoUtil.gravitySpan;
            }

            sensor(-value);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }

        public void setMoreNum(int moreNum) {
            this.moreNum = moreNum;
        }

        private void sensor(float gravity) {
            // Only even-numbered events act, halving the effective sensor rate; the first one that
            // acts also stops the first-frame runnable through isSensorValid.
            if (counter % 2 == 0) {
                if (!isSensorValid) {
                    isSensorValid = true;
                }

                index = VideoUtil.getFrameIndex(gravity);
                // A new index seeks to its sync sample, feeds once and re-arms moreNum; a steady
                // index keeps re-feeding that sample until moreNum reaches 0, counting only feeds
                // that setSampleData reports as successful.
                if (currentIndex != index) {
                    currentIndex = index;
                    mCodecWrapper.mediaExtractor.seekTo(VideoUtil.getFrameTime(currentIndex), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    mCodecWrapper.setSampleData(false);
                    moreNum = MORE_FRAME;
                } else {
                    if (moreNum > 0) {
                        mCodecWrapper.mediaExtractor.seekTo(VideoUtil.getFrameTime(currentIndex), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        if (mCodecWrapper.setSampleData(false)) {
                            moreNum--;
                        }
                    }
                }
            }

            counter++;
        }
    }

    public SensorVideoHandler(Context context, @NonNull Map<String, Object> params) {
        mContext = context;

        // A missing key makes requireNonNull throw, and a numeric value that fails to parse makes
        // valueOf throw NumberFormatException.
        String videoName = Objects.requireNonNull(params.get("video_name")).toString();
        mCodecWrapper = new MediaCodecWrapper(mContext);
        mCodecWrapper.setDataSource(videoName);

        LogUtil.d(TAG, "SerialSensorVideoHandler video name : %s", videoName);

        mCodecWrapper.setOnMediaCodecListener(new MediaCodecWrapper.OnMediaCodecListener() {
            @Override
            public void onInputBufferAvailable() {

            }

            @Override
            public void onOutputBufferAvailable() {
                if (!isAnyFrameOut) {
                    isAnyFrameOut = true;
                }
            }

            @Override
            public void onError(MediaCodec.CodecException e) {

            }
        });

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        }

        // 连续视频结束帧
        VideoUtil.CONTINUE_VIDEO_END_FRAME = Integer.valueOf(Objects.requireNonNull(params.get("serial_end_frame")).toString());
        // 中间帧
        VideoUtil.FRAME_VIDEO_CENTER_FRAME = Integer.valueOf(Objects.requireNonNull(params.get("center_frame")).toString());
        // These settings are static VideoUtil fields, so the handler built last decides them for
        // every user of VideoUtil.
        VideoUtil.FRAME_VIDEO_SUM_FRAME = Integer.valueOf(Objects.requireNonNull(params.get("total_frame")).toString());

        VideoUtil.DEGREE_SPAN = Float.valueOf(Objects.requireNonNull(params.get("angle_scope")).toString());

        // For example, angle_scope 30 gives 30/90×9.8 ≈ 3.27; with total_frame 100 and
        // serial_end_frame 39, everyFrameGravitySpan is 6.53/60 ≈ 0.109. When the divisor is 0,
        // the float division gives infinity.
        VideoUtil.gravitySpan = VideoUtil.DEGREE_SPAN / 90f * 9.8f;
        VideoUtil.everyFrameGravitySpan = VideoUtil.gravitySpan * 2 / (VideoUtil.FRAME_VIDEO_SUM_FRAME - (VideoUtil.CONTINUE_VIDEO_END_FRAME + 1));

        // The track is selected before its format is read; rotation is set to 0 in the format
        // later passed to configure.
        mVideoTrack = mCodecWrapper.getVideoTrack();
        mCodecWrapper.mediaExtractor.selectTrack(mVideoTrack);
        mMediaFormat = mCodecWrapper.mediaExtractor.getTrackFormat(mVideoTrack);
        mMediaFormat.setInteger(MediaFormat.KEY_ROTATION, 0);

        VideoUtil.during = mMediaFormat.getLong("durationUs");
        VideoUtil.rate = mMediaFormat.getInteger("frame-rate");

        // Frame period in milliseconds; for example, 30 fps gives about 33.
        VideoUtil.frameInterval = 1000 / VideoUtil.rate;

        LogUtil.d(TAG, "during : " + VideoUtil.during);

        // keep feeding the first frame until the decoder outputs one or the sensor takes over
        firstHandler = new Handler();
        firstRunnable = new Runnable() {
            @Override
            public void run() {
                // Each run re-feeds the sample at time 0 and reposts itself 50 ms later, until the
                // count runs out, the extractor is gone, a frame has come out or the sensor has
                // taken over.
                if (firstRunnableCount <= 0) {
                    return;
                }

                if (mCodecWrapper == null || mCodecWrapper.mediaExtractor == null || isAnyFrameOut) {
                    return;
                }

                if (isSensorValid) {
                    return;
                }

                mCodecWrapper.mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                mCodecWrapper.setSampleData(false);
                firstHandler.postDelayed(firstRunnable, 50L);
                firstRunnableCount--;
            }
        };
    }

    @Override
    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    @Override
    public void initCodec() {
        LogUtil.d(TAG, "init codecWrapper.state : " + mCodecWrapper.state);

        // Chooses by wrapper state: with no codec it creates and configures one, at end of stream
        // it flushes, when uninitialized it configures, and when running or configured it resets
        // and reconfigures. Other states are left as they are, and failures are logged, not
        // rethrown.
        if (mCodecWrapper.mediaCodec == null) {
            mCodecWrapper.createVideoDecoder(mMediaFormat);
            try {
                mCodecWrapper.configure(mMediaFormat, mSurface);
            } catch (Exception e) {
                LogUtil.e(TAG, "configure error 1 : ", e);
                e.printStackTrace();
            }
        } else if (mCodecWrapper.state == MediaCodecWrapper.EndOfStream) {
            LogUtil.d(TAG, "state end of stream");
            try {
                mCodecWrapper.flush();
            } catch (Exception e) {
                LogUtil.e(TAG, "flush error 1 : ", e);
                e.printStackTrace();
            }
        } else if (mCodecWrapper.state == MediaCodecWrapper.Uninitialized) {
            try {
                mCodecWrapper.configure(mMediaFormat, mSurface);
            } catch (Exception e) {
                LogUtil.e(TAG, "configure error 2 : ", e);
                e.printStackTrace();
            }
        } else if (mCodecWrapper.state == MediaCodecWrapper.Running
            || mCodecWrapper.state == MediaCodecWrapper.Configured) {
            try {
                mCodecWrapper.reset();
                mCodecWrapper.configure(mMediaFormat, mSurface);
            } catch (Exception e) {
                LogUtil.e(TAG, "reset error : ", e);
                e.printStackTrace();
            }
        }

        // Re-arms the listener's repeat feeds for the new codec session.
        mListener.setMoreNum(MORE_FRAME);
    }

    @Override
    public void start() {
        LogUtil.d(TAG, "start");

        if (mCodecWrapper != null) {
            // Without a gravity sensor, only the first-frame runnable feeds the decoder.
            if (mSensor != null) {
                mSensorManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
            }

            mCodecWrapper.start();

            // Each start gives the runnable a fresh budget of 50 runs while no frame has come out
            // yet.
            if (!isAnyFrameOut) {
                firstRunnableCount = RUNNABLE_COUNT;
                firstHandler.post(firstRunnable);
            }
        }
    }

    @Override
    public void resume() {
        // The -1 makes the next acting reading take the index-change branch unless getFrameIndex
        // itself returns -1; setEndWillRelease(false) clears the release request set by pause.
        isSensorValid = false;
        currentIndex = -1;
        mCodecWrapper.setEndWillRelease(false);
    }

    @Override
    public void pause() {
        // Zeroing the count also stops an already-posted run from reposting itself.
        firstRunnableCount = 0;
        if (firstHandler != null) {
            firstHandler.removeCallbacks(firstRunnable);
        }

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mListener);
        }

        if (mCodecWrapper != null) {
            // Marks the codec for release at end of stream, then feeds the current frame's sample
            // with the flag true; if setSampleData reports failure, the codec is released right
            // away.
            mCodecWrapper.setEndWillRelease(true);
            mCodecWrapper.mediaExtractor.seekTo(VideoUtil.getFrameTime(currentIndex), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            if (!mCodecWrapper.setSampleData(true)) {
                mCodecWrapper.releaseMediaCodec();
            }
        }
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");

        if (firstHandler != null) {
            firstHandler.removeCallbacks(firstRunnable);
        }

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mListener);
        }

        // Releases the codec and the extractor; the extractor field is set to null, and the
        // first-frame runnable checks for that before using it.
        if (mCodecWrapper.mediaCodec != null) {
            mCodecWrapper.releaseMediaCodec();
        }

        if (mCodecWrapper.mediaExtractor != null) {
            mCodecWrapper.mediaExtractor.release();
            mCodecWrapper.mediaExtractor = null;
        }
    }

}
