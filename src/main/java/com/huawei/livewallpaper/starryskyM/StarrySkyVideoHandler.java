/*
 * Shows the asset video as a frame sequence scrubbed by touch rather than played: each step seeks
 * the extractor to one frame's time and feeds a single sample, so the decoder draws that frame.
 * The constructor stores frame count and interval from the track format into VideoUtil. It also
 * builds a first-frame runnable that retries every 20 ms until any output appears, and a stepping
 * runnable that moves mCurrentIndex by mIndexStep and reposts while mDelay is positive. Touch down
 * steps every 16 ms, moves choose direction, and release runs an animator that slows then stops
 * stepping.
 */
package com.huawei.livewallpaper.starryskyM;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.animation.LinearInterpolator;

import com.huawei.livewallpaper.starryskyM.handler.VideoHandler;
import com.huawei.livewallpaper.starryskyM.utils.LogUtil;
import com.huawei.livewallpaper.starryskyM.utils.VideoUtil;

import java.util.Map;
import java.util.Objects;

public class StarrySkyVideoHandler extends VideoHandler {
    private final static String TAG = "StarrySkyVideoHandler";


    private MediaFormat mMediaFormat;

    private boolean mHasFirstFrameOut = false; // 是否有第一帧的输出
    private static final int FIRST_FRAME_COUNT = 20;
    /**
     * Remaining retries of the first-frame runnable; 20 tries at 20 ms cover about 400 ms.
     */
    private int mFirstFrameCount = FIRST_FRAME_COUNT;
    private int mVideoTrack;

    private Handler mHandler;
    private Runnable mRunnable; // 视频循环播放的render task
    private Handler mFirstHandler;
    private Runnable mFirstRunnable; // 第一帧

    /**
     * Milliseconds between steps; the stepping runnable reposts only while this is positive, and
     * -1 stops it.
     */
    private int mDelay = -1;
    /**
     * Either +1 or -1, kept from the last horizontal move, even across touches.
     */
    private int mIndexStep = 1;
    private int mCurrentIndex;

    private ValueAnimator mValueAnimator;

    private Context mContext;
    private MediaCodecWrapper mCodecWrapper;
    private Surface mSurface;

    public boolean isHasFirstFrameOut() {
        return mHasFirstFrameOut;
    }

    /**
     * params must hold "video_name", and requireNonNull throws if it is missing. The extractor
     * gets its source and video track here, while the codec itself is created later in initCodec.
     */
    public StarrySkyVideoHandler(Context context, Map<String, Object> params) {
        super();

        mContext = context;

        String videoName = Objects.requireNonNull(params.get("video_name")).toString();

        mCodecWrapper = new MediaCodecWrapper(mContext);
        LogUtil.d(TAG, "SerialSensorVideoHandler video name : %s", videoName);
        mCodecWrapper.setDataSource(videoName);

        mVideoTrack = mCodecWrapper.getVideoTrack();
        mCodecWrapper.mediaExtractor.selectTrack(mVideoTrack);
        mCodecWrapper.setOnMediaCodecListener(new MediaCodecWrapper.OnMediaCodecListener() {
            @Override
            public void onInputBufferAvailable() {

            }

            @Override
            public void onOutputBufferAvailable() {
                mHasFirstFrameOut = true;
            }

            @Override
            public void onError(MediaCodec.CodecException e) {

            }
        });
        mMediaFormat = mCodecWrapper.mediaExtractor.getTrackFormat(mVideoTrack);
        // With rotation zero in the configure format, the decoder draws frames unrotated on the
        // surface.
        mMediaFormat.setInteger("rotation-degrees", 0);
        VideoUtil.during = mMediaFormat.getLong("durationUs");
        VideoUtil.rate = mMediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        // Worked example: 10,100,000 us at 30 fps gives 10100 ms / 33 ms = 306 frames, so the last
        // index is 305; 1000 / rate is integer division.
        VideoUtil.FRAME_VIDEO_SUM_FRAME = (int)(VideoUtil.during / 1000 / (1000 / VideoUtil.rate)) - 1; // 因为从 0 开始
        LogUtil.d(TAG, "during : %d, rate : %d, sum frame : %d", VideoUtil.during, VideoUtil.rate, VideoUtil.FRAME_VIDEO_SUM_FRAME);
        mCurrentIndex = 0;

        // At 30 fps this is 33 ms.
        VideoUtil.frameInterval = 1000 / VideoUtil.rate;

        LogUtil.d(TAG, "during : " + VideoUtil.during);

        mFirstFrameCount = FIRST_FRAME_COUNT;
        // new Handler() binds to the constructing thread's looper, so both runnables run on that
        // thread.
        mFirstHandler = new Handler();
        mFirstRunnable = new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "first handler runnable");
                // Any output sets mHasFirstFrameOut through the listener and ends the retries; a
                // try can fail when no input index is free yet, which is why it repeats.
                if(!mHasFirstFrameOut && mFirstFrameCount > 0) {
                    if(mCodecWrapper != null) {
                        mCodecWrapper.mediaExtractor.seekTo(VideoUtil.getFrameTime(mCurrentIndex), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        mCodecWrapper.setSampleData(false);
                    }
                    // Reposting before the decrement still counts this run, so at most 20 seeks
                    // happen.
                    mFirstHandler.postDelayed(mFirstRunnable, 20L);
                    mFirstFrameCount--;
                }
            }
        };

        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "handler runnable");
                if(mCodecWrapper != null) {
                    LogUtil.d(TAG, "current index : %d", mCurrentIndex);
                    // Seeks to the sync sample closest to the frame's time and queues it as one
                    // input.
                    mCodecWrapper.mediaExtractor.seekTo(VideoUtil.getFrameTime(mCurrentIndex), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    mCodecWrapper.setSampleData(false);
                }
                // The frame above is still fed once when mDelay is not positive; only the advance
                // and repost are skipped.
                if (mDelay > 0) {
                    mCurrentIndex += mIndexStep;
                    // Wraps both ways. With a last index of 302, passing 302 goes to 0 and -1
                    // goes to 302.
                    if (mCurrentIndex > VideoUtil.FRAME_VIDEO_SUM_FRAME) {
                        mCurrentIndex = 0;
                    }
                    if (mCurrentIndex < 0) {
                        mCurrentIndex = VideoUtil.FRAME_VIDEO_SUM_FRAME;
                    }
                    mHandler.postDelayed(mRunnable, mDelay);
                }
            }
        };

        // Over 700 ms the value falls linearly from 60 to 10, giving delays from 1000/60 = 16 ms
        // to 1000/10 = 100 ms, so stepping slows before onAnimationEnd stops it.
        mValueAnimator = ValueAnimator.ofInt(60, 10);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                LogUtil.d(TAG, "onAnimationUpdate");
                int value = (int) animation.getAnimatedValue();
                if (value > 0) {
                    mDelay = 1000 / value;
                }
            }
        });
        mValueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                LogUtil.d(TAG, "onAnimationEnd");
                mDelay = -1;
            }
        });
        mValueAnimator.setInterpolator(new LinearInterpolator());
        mValueAnimator.setDuration(700);
    }


    private float mCurX; // 当前坐标
    private float mPreX; // 上次坐标
    public void touchEvent(MotionEvent event) {
        LogUtil.d(TAG, "onTouchEvent event : %d", event.getAction());
        // getAction is not masked, so pointer-down and pointer-up actions from extra fingers match
        // no case.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mValueAnimator != null) {
                    // Cancelling fires onAnimationEnd, which sets mDelay to -1; mDelay is assigned
                    // afterwards so the new loop keeps running.
                    mValueAnimator.cancel();
                }
                /* 由于是 surface view ，所以先移除掉上次的 runnable 再重新开始新的 runnable 渲染 */
                mHandler.removeCallbacks(mRunnable);
                mDelay = 16; // 60
                mHandler.post(mRunnable);
                // Both coordinates start at the touch point, so the first move compares against
                // it.
                mCurX = mPreX = event.getRawX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mValueAnimator != null) {
                    // Each update lengthens mDelay; the loop reads it at every repost, so stepping
                    // goes on in the last direction and slows.
                    mValueAnimator.start();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mCurX = event.getRawX();
                // Equal positions leave mIndexStep unchanged.
                if (mCurX > mPreX) {
                    mIndexStep = 1;  // 下标递增 step，向右滑动
                }
                if (mCurX < mPreX) {
                    mIndexStep = -1; // 下标递减 step，向左滑动
                }
                mPreX = mCurX;
                break;
        }
    }

    @Override
    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    public void setHasFirstFrameOut(boolean b) {
        mHasFirstFrameOut = b;
    }

    /**
     * Chooses by codec state: no codec creates and configures one, EndOfStream flushes so start
     * can restart it, Uninitialized configures, and Running or Configured reset then configure.
     * Flushed with a live codec is left as is, and Released always has a null codec so it takes
     * the first branch. Exceptions are only logged.
     */
    @Override
    public void initCodec() {
        LogUtil.d(TAG, "initCodec");
        LogUtil.d(TAG, "codecWrapper.state : " + mCodecWrapper.state);
        if(mCodecWrapper.mediaCodec == null) {
            mCodecWrapper.createVideoDecoder(mMediaFormat);
            try {
                mCodecWrapper.configure(mMediaFormat, mSurface);
            } catch (Exception e) {
                LogUtil.e(TAG, "configure 1 exception : ", e);
                e.printStackTrace();
            }
        } else if(mCodecWrapper.state == MediaCodecWrapper.EndOfStream) {
            try {
                mCodecWrapper.flush();
            } catch (Exception e) {
                LogUtil.e(TAG, "flush exception : ", e);
                e.printStackTrace();
            }
        } else if(mCodecWrapper.state == MediaCodecWrapper.Uninitialized) {
            try {
                mCodecWrapper.configure(mMediaFormat, mSurface);
            } catch (Exception e) {
                LogUtil.e(TAG, "configure 2 exception : ", e);
                e.printStackTrace();
            }
        } else if(mCodecWrapper.state == MediaCodecWrapper.Running ||
                mCodecWrapper.state == MediaCodecWrapper.Configured) {
            try {
                mCodecWrapper.reset();
                mCodecWrapper.configure(mMediaFormat, mSurface);
            } catch (Exception e) {
                LogUtil.e(TAG, "reset exception : ", e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void start() {
        LogUtil.d(TAG, "start");
        if (mCodecWrapper != null) {
            mCodecWrapper.start();
            if (mCodecWrapper.mediaExtractor != null) {
                mCodecWrapper.mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }
            if(mFirstHandler != null) {
                mFirstHandler.removeCallbacks(mFirstRunnable);
            }
            if (!mHasFirstFrameOut && mFirstHandler != null) {
                mFirstHandler.post(mFirstRunnable);
            }
        }
    }

    @Override
    public void resume() {
        // Resets first-frame tracking and frame position so the next start retries up to 20 times
        // from frame 0.
        mHasFirstFrameOut = false;
        mFirstFrameCount = FIRST_FRAME_COUNT;

        // Outputs ending the stream will now only mark EndOfStream.
        mCodecWrapper.setEndWillRelease(false);
        mCurrentIndex = 0;
    }

    @Override
    public void pause() {
        // Stops all scheduled stepping before the codec goes away; the codec is released and
        // nulled, so initCodec must create a new one.
        if(mValueAnimator != null) {
            mValueAnimator.cancel();
        }
        if(mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        mCurrentIndex = 0;
        if(mFirstHandler != null) {
            mFirstHandler.removeCallbacks(mFirstRunnable);
        }
        if(mCodecWrapper != null) {
            mCodecWrapper.setEndWillRelease(true);
            mCodecWrapper.releaseMediaCodec();
        }
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        if(mValueAnimator != null) {
            mValueAnimator.cancel();
        }
        if(mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        if(!mHasFirstFrameOut && mFirstHandler != null) {
            mFirstHandler.removeCallbacks(mFirstRunnable);
        }
        // Releases the codec if present, then the extractor, which is nulled and cannot be used
        // after this.
        if(mCodecWrapper.mediaCodec != null) {
            mCodecWrapper.releaseMediaCodec();
        }
        if(mCodecWrapper.mediaExtractor != null) {
            mCodecWrapper.mediaExtractor.release();
            mCodecWrapper.mediaExtractor = null;
        }
    }
}
