/*
 * Plays a video once from start to finish on a decoder surface, one sample per frame interval,
 * with no sensor input. The constructor opens the file, selects its video track and sets the
 * static VideoUtil timing fields. A Handler runnable then feeds the current extractor sample to
 * the codec wrapper and advances, reposting itself until the extractor runs out. setSurface must
 * precede initCodec because configure reads the stored surface, and pause and onDestroy cancel the
 * runnable before touching the codec.
 */
package com.huawei.livewallpaper.starryskyM.handler;

import android.content.Context;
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

public class SerialVideoHandler extends VideoHandler {
    private static final String TAG = SerialVideoHandler.class.getSimpleName();

    private Context mContext;
    private Handler mHandler;
    private Runnable mRunnable;
    private MediaCodecWrapper mCodecWrapper;
    private Surface mSurface;
    private MediaFormat mMediaFormat;
    private int mVideoTrack;
    private boolean mSendEndOfStreamSuccess = false;

    /**
     * Only video_name is read from playData, and a missing one throws NullPointerException.
     * during, rate and frameInterval are static VideoUtil fields, so this constructor overwrites
     * values that any other handler set.
     */
    public SerialVideoHandler(Context context, @NonNull Map<String, Object> playData) {
        mContext = context;
        String videoPath = Objects.requireNonNull(playData.get("video_name")).toString();
        mCodecWrapper = new MediaCodecWrapper(mContext);
        LogUtil.d(TAG, "SerialSensorVideoHandler video name : %s", videoPath);
        mCodecWrapper.setDataSource(videoPath);
        mVideoTrack = mCodecWrapper.getVideoTrack();
        mCodecWrapper.mediaExtractor.selectTrack(mVideoTrack);
        mMediaFormat = mCodecWrapper.mediaExtractor.getTrackFormat(mVideoTrack);
        mMediaFormat.setInteger("rotation-degrees", 0);
        VideoUtil.during = mMediaFormat.getLong(MediaFormat.KEY_DURATION);
        VideoUtil.rate = mMediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        // Tick delay in milliseconds; 25 fps gives 40.
        VideoUtil.frameInterval = 1000 / VideoUtil.rate;
        LogUtil.d(TAG, "during : " + VideoUtil.during);
        mHandler = new Handler();
        // Feeds one sample per tick. The extractor advances only when setSampleData returns true,
        // so a rejected sample is retried on the next tick rather than skipped.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "handler runnable");
                if (mCodecWrapper != null) {
                    // The loop ends without reposting once the end-of-stream bit is set in the
                    // sample flags or the sample time is negative (no sample left).
                    boolean endOfStream = (mCodecWrapper.mediaExtractor.getSampleFlags()
                            & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    LogUtil.d(TAG, "media extractor sample flags : %d, time : %d",
                            mCodecWrapper.mediaExtractor.getSampleFlags(), mCodecWrapper.mediaExtractor.getSampleTime());
                    if (!endOfStream && mCodecWrapper.mediaExtractor.getSampleTime() >= 0) {
                        boolean sample = mCodecWrapper.setSampleData(false);
                        if (sample) {
                            mCodecWrapper.mediaExtractor.advance();
                        }
                        mHandler.postDelayed(mRunnable, VideoUtil.frameInterval);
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
     * Decoder set-up matches the sensor handler: a missing decoder is created and configured, it
     * is flushed after end of stream, configured when uninitialized, and reset and reconfigured
     * when configured or running. Exceptions are only logged.
     */
    @Override
    public void initCodec() {
        LogUtil.d(TAG, "initCodec");
        LogUtil.d(TAG, "codecWrapper.state : " + mCodecWrapper.state);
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
     * Rewinds to the first sample and restarts the feeding chain; removing pending callbacks first
     * keeps only one chain running.
     */
    @Override
    public void start() {
        LogUtil.d(TAG, "start");
        if (mCodecWrapper != null) {
            mCodecWrapper.start();
            mCodecWrapper.mediaExtractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
                mHandler.post(mRunnable);
            }
        }
    }

    @Override
    public void resume() {
        mSendEndOfStreamSuccess = true;
        mCodecWrapper.setEndWillRelease(false);
    }

    /**
     * Cancels feeding, marks the codec wrapper to release on end of stream, rewinds and calls
     * setSampleData(true); if that call returns false, the codec is released at once.
     */
    @Override
    public void pause() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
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
     * Releases the codec and the extractor; setting the extractor field to null makes a repeat
     * call skip its release.
     */
    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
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
