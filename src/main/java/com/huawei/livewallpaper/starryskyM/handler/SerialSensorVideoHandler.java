/*
 * Plays a video wallpaper in two phases on a decoder surface: first an intro run of frames 0
 * through the serial end frame, then a mapping from the device's gravity reading to a frame
 * number. A queue of frame numbers is drained one per frame interval by a Handler runnable, which
 * seeks the extractor and feeds that sample to the codec wrapper. The gravity listener fills or
 * trims the tail of that queue, or seeks directly once the queue is done. A single state field,
 * written by both the runnable and the listener, decides which of them drives playback. setSurface
 * must precede initCodec because configure reads the stored surface, and pause and onDestroy clear
 * the queue, stop the runnable and unregister the listener.
 */
package com.huawei.livewallpaper.starryskyM.handler;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.huawei.livewallpaper.starryskyM.MediaCodecWrapper;
import com.huawei.livewallpaper.starryskyM.utils.LogUtil;
import com.huawei.livewallpaper.starryskyM.utils.VideoUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Objects;

public class SerialSensorVideoHandler extends VideoHandler {
    private static final String TAG = SerialSensorVideoHandler.class.getSimpleName();

    private Context mContext;
    private MediaCodecWrapper mCodecWrapper;
    private Surface mSurface;
    private MediaFormat mMediaFormat;
    private int mVideoTrack;
    /**
     * Frame numbers waiting to be shown: the runnable takes from the head, while the gravity
     * listener appends to or trims the tail.
     */
    private Deque<Integer> frameIndex = new ArrayDeque<>();
    /**
     * Frame most recently sent to the decoder; the runnable sets it, and sensor() compares new
     * readings against it.
     */
    private int currentIndex;
    private boolean mSendEndOfStreamSuccess = false;
    /**
     * Playback phases: NONE after reset, SERIAL during the intro run, SENSOR_START until the first
     * gravity reading, SERIAL_SENSOR while stepping from the center frame toward the tilt, and
     * SENSOR for direct tracking.
     */
    private static final int NONE = -1;
    private static final int SERIAL = 0;
    private static final int SENSOR_START = 1;
    private static final int SERIAL_SENSOR = 2;
    private static final int SENSOR = 3;
    private int mState;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Routes each gravity reading to the handler for the current phase; readings that arrive in
     * NONE or SERIAL are dropped.
     */
    private SensorEventListener mListener = new SensorEventListener() {

        // Counts readings handled in SENSOR state, so that only every second one is acted on.
        private long eventCount = 0;
        private boolean isGrow;
        private int index;
        // Remaining re-sends of an unchanged frame; it is set back to 5 whenever the frame
        // changes.
        private int moreNum = 5;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only the first axis is used; it is clamped to plus or minus gravitySpan and negated
            // before being mapped to a frame.
            float value = event.values[0];
            LogUtil.d(TAG, "onSensorChanged value : " + value);
            if (value > VideoUtil.gravitySpan) {
                value = VideoUtil.gravitySpan;
            } else if (value < -VideoUtil.gravitySpan) {
                value = -VideoUtil.gravitySpan;
            }
            value = -value;
            if (mState == SENSOR_START) {
                sensorStart(value);
            } else if (mState == SERIAL_SENSOR) {
                serialSensor(value);
            } else if (mState == SENSOR) {
                sensor(value);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        // Handles the first reading after the intro. If it maps to the center frame, tracking
        // starts directly; otherwise the queue is filled from the center frame to the target in
        // either direction, and the runnable is restarted to step through it. Example: with center
        // 70, target 73 queues 70, 71, 72, 73, and target 67 queues 70, 69, 68, 67.
        private void sensorStart(float value) {
            index = VideoUtil.getFrameIndex(value);
            if (index < VideoUtil.FRAME_VIDEO_CENTER_FRAME) {
                isGrow = false;
                mState = SERIAL_SENSOR;
            } else if (index > VideoUtil.FRAME_VIDEO_CENTER_FRAME) {
                isGrow = true;
                mState = SERIAL_SENSOR;
            } else {
                mState = SENSOR;
            }
            if (mState == SERIAL_SENSOR) {
                for (int i = VideoUtil.FRAME_VIDEO_CENTER_FRAME; true; i += isGrow ? 1 : -1) {
                    if (!isGrow) {
                        if (i < index) {
                            break;
                        }
                    } else if (i > index) {
                        break;
                    }
                    frameIndex.add(i);
                }
                // Removing pending callbacks first keeps a single runnable chain alive, instead of
                // two chains draining the queue at double speed.
                if (mHandler != null) {
                    mHandler.removeCallbacks(mRunnable);
                    mHandler.post(mRunnable);
                }
            }
        }

        // Keeps the tail of the queue in step with new readings while the runnable is still
        // stepping. Moving further in the same direction appends the missing frames; moving back
        // removes tail frames past the new target. Example with isGrow and tail 73: target 76
        // appends 74, 75, 76, while target 71 removes 73 and 72. An empty queue is left alone,
        // because the runnable switches to SENSOR when it finds the queue empty.
        private void serialSensor(float value) {
            index = VideoUtil.getFrameIndex(value);
            if (frameIndex.isEmpty()) {
                return;
            }
            int temp = frameIndex.getLast();
            if (isGrow) {
                if (temp < index) {
                    for (int i = temp + 1; i <= index; i++) {
                        frameIndex.add(i);
                    }
                } else if (temp > index) {
                    while (!frameIndex.isEmpty() && frameIndex.getLast() > index) {
                        frameIndex.removeLast();
                    }
                }
            } else {
                if (temp > index) {
                    for (int i = temp - 1; i >= index; i--) {
                        frameIndex.add(i);
                    }
                } else if (temp < index) {
                    while (!frameIndex.isEmpty() && frameIndex.getLast() < index) {
                        frameIndex.removeLast();
                    }
                }
            }
        }

        // Direct tracking that acts on every second reading. A new frame is sought and fed at
        // once, which restores five re-sends; an unchanged frame is sought and fed again until
        // five submissions have returned true.
        private void sensor(float value) {
            if (eventCount % 2 == 0) {
                index = VideoUtil.getFrameIndex(value);
                if (currentIndex != index) {
                    currentIndex = index;
                    mCodecWrapper.mediaExtractor.seekTo(VideoUtil.getFrameTime(currentIndex), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    mCodecWrapper.setSampleData(false);
                    moreNum = 5;
                } else {
                    if (moreNum > 0) {
                        mCodecWrapper.mediaExtractor.seekTo(VideoUtil.getFrameTime(currentIndex), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        if (mCodecWrapper.setSampleData(false)) {
                            moreNum--;
                        }
                    }
                }

            }
            eventCount += 1;
        }
    };

    /**
     * Reads the video path and frame layout from playData; a missing key throws
     * NullPointerException, and a non-numeric value throws NumberFormatException. The values go
     * into static VideoUtil fields, so the layout of the last constructed handler applies to every
     * VideoUtil user.
     */
    public SerialSensorVideoHandler(Context context, @NonNull Map<String, Object> playData) {
        mContext = context;
        String videoPath = Objects.requireNonNull(playData.get("video_name")).toString();
        mCodecWrapper = new MediaCodecWrapper(mContext);
        LogUtil.d(TAG, "SerialSensorVideoHandler video name : %s", videoPath);
        mCodecWrapper.setDataSource(videoPath);
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        }

        VideoUtil.CONTINUE_VIDEO_END_FRAME =
                Integer.valueOf(Objects.requireNonNull(playData.get("serial_end_frame")).toString());
        VideoUtil.FRAME_VIDEO_CENTER_FRAME = Integer.valueOf(Objects.requireNonNull(playData.get("center_frame")).toString());
        VideoUtil.FRAME_VIDEO_SUM_FRAME = Integer.valueOf(Objects.requireNonNull(playData.get("total_frame")).toString());
        VideoUtil.DEGREE_SPAN = Float.valueOf(Objects.requireNonNull(playData.get("angle_scope")).toString());

        // Example: an angle_scope of 30 gives 30 / 90 * 9.8, about 3.27; readings beyond this are
        // clamped to it.
        VideoUtil.gravitySpan = (VideoUtil.DEGREE_SPAN / 90.0f) * 9.8f; // current gravity span
        // The full range of twice gravitySpan is spread over the frames after the intro. Example:
        // with total_frame 100 and serial_end_frame 39, 6.53 / 60 gives about 0.109 per frame.
        VideoUtil.everyFrameGravitySpan = VideoUtil.gravitySpan * 2 / (VideoUtil.FRAME_VIDEO_SUM_FRAME
                - (VideoUtil.CONTINUE_VIDEO_END_FRAME + 1)); // calculate every gravity span
        mVideoTrack = mCodecWrapper.getVideoTrack();
        mCodecWrapper.mediaExtractor.selectTrack(mVideoTrack);
        mMediaFormat = mCodecWrapper.mediaExtractor.getTrackFormat(mVideoTrack);
        mMediaFormat.setInteger("rotation-degrees", 0);
        VideoUtil.during = mMediaFormat.getLong(MediaFormat.KEY_DURATION);
        VideoUtil.rate = mMediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        // Delay between runnable ticks in milliseconds; 30 fps gives about 33.
        VideoUtil.frameInterval = 1000 / VideoUtil.rate;
        LogUtil.d(TAG, "during : " + VideoUtil.during);

        mHandler = new Handler();
        // Shows one queued frame per tick and reposts itself while frames remain. Once the last
        // intro frame has been fed, the center frame is fed right after it, so sensor tracking
        // starts from there. On an empty queue the runnable stops reposting and advances the
        // phase: SERIAL to SENSOR_START, and SERIAL_SENSOR to SENSOR.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "handler runnable");
                // A tick that runs after reset has set NONE does nothing and does not repost.
                if (mState != NONE) {
                    if (!frameIndex.isEmpty()) {
                        currentIndex = frameIndex.removeFirst();
                        mCodecWrapper.mediaExtractor.seekTo(VideoUtil.getFrameTime(currentIndex), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        mCodecWrapper.setSampleData(false);
                        if (mState == SERIAL && frameIndex.size() == 0) {
                            currentIndex = VideoUtil.FRAME_VIDEO_CENTER_FRAME;
                            mCodecWrapper.mediaExtractor.seekTo(VideoUtil.getFrameTime(currentIndex), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                            mCodecWrapper.setSampleData(false);
                        }
                        mHandler.postDelayed(mRunnable, VideoUtil.frameInterval);
                    } else {
                        if (mState == SERIAL) {
                            mState = SENSOR_START;
                        } else if (mState == SERIAL_SENSOR) {
                            mState = SENSOR;
                        }
                    }
                }
            }
        };
    }

    @Override
    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    /**
     * An existing decoder is reused: it is flushed after end of stream, configured when
     * uninitialized, and reset and reconfigured when it is configured or running.
     */
    @Override
    public void initCodec() {
        LogUtil.d(TAG, "initCodec");
        LogUtil.d(TAG, "codecWrapper.state : " + mCodecWrapper.state);
        // Codec states other than Uninitialized, Configured, Running and EndOfStream are left as
        // they are. Exceptions are only logged, so callers get no signal of a failed configure.
        if (mCodecWrapper.mediaCodec == null) {
            mCodecWrapper.createVideoDecoder(mMediaFormat);
            try {
                mCodecWrapper.configure(mMediaFormat, mSurface);
            } catch (Exception e) {
                LogUtil.e(TAG, "configure 1 exception : ", e);
                e.printStackTrace();
            }
        } else if (mCodecWrapper.state == MediaCodecWrapper.EndOfStream) {
            try {
                mCodecWrapper.flush();
            } catch (Exception e) {
                LogUtil.e(TAG, "flush exception : ", e);
                e.printStackTrace();
            }

        } else if (mCodecWrapper.state == MediaCodecWrapper.Uninitialized) {
            try {
                mCodecWrapper.configure(mMediaFormat, mSurface);
            } catch (Exception e) {
                LogUtil.e(TAG, "configure 2 exception : ", e);
                e.printStackTrace();
            }

        } else if (mCodecWrapper.state == MediaCodecWrapper.Running
                || mCodecWrapper.state == MediaCodecWrapper.Configured) {
            try {
                mCodecWrapper.reset();
                mCodecWrapper.configure(mMediaFormat, mSurface);
            } catch (Exception e) {
                LogUtil.e(TAG, "reset exception : ", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the decoder, rewinds the extractor and queues the intro frames 0 through
     * serial_end_frame inclusive (40 frames for 39) before the runnable starts draining them. The
     * gravity listener is registered only if the device has a gravity sensor, and the state check
     * drops readings during the intro.
     */
    @Override
    public void start() {
        LogUtil.d(TAG, "start");
        if (mCodecWrapper != null) {
            mCodecWrapper.start();
            mCodecWrapper.mediaExtractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            for (int i = 0; i <= VideoUtil.CONTINUE_VIDEO_END_FRAME; i++) {
                frameIndex.add(i);
            }
            mState = SERIAL;
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
                mHandler.post(mRunnable);
            }
            if (mSensor != null) {
                mSensorManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    @Override
    public void resume() {
        mSendEndOfStreamSuccess = true;
        mCodecWrapper.setEndWillRelease(false);
    }

    /**
     * Stops playback and the listener, and tells the codec wrapper to release on end of stream. It
     * then rewinds and feeds with setSampleData(true); when that call returns false, the codec is
     * released here instead.
     */
    @Override
    public void pause() {
        reset();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mListener);
        }
        if (mCodecWrapper != null) {
            mCodecWrapper.setEndWillRelease(true);
            mSendEndOfStreamSuccess = false;
            mCodecWrapper.mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            mSendEndOfStreamSuccess = mCodecWrapper.setSampleData(true);
            if (!mSendEndOfStreamSuccess) {
                mCodecWrapper.releaseMediaCodec();
            }
        }
    }

    /**
     * Sets NONE, empties the queue and cancels pending ticks, so a later start begins again from
     * the intro.
     */
    private void reset() {
        mState = NONE;
        frameIndex.clear();
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Stops playback and the listener, then releases the codec and the extractor; the extractor
     * field is set to null so that a second call skips its release.
     */
    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        reset();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mListener);
        }
        if (mCodecWrapper.mediaCodec != null) {
            mCodecWrapper.releaseMediaCodec();
        }
        if (mCodecWrapper.mediaExtractor != null) {
            mCodecWrapper.mediaExtractor.release();
            mCodecWrapper.mediaExtractor = null;
        }
    }
}
