/*
 * Wraps an extractor over one asset video and an asynchronous decoder that renders straight to a
 * Surface. Callers run setDataSource, then getVideoTrack and selectTrack on the public extractor,
 * then createVideoDecoder, configure and start. After that, each setSampleData call moves the
 * extractor's current sample into one input buffer the codec has announced. The codec callback
 * adds free input indexes to a shared queue that setSampleData drains, and reset, flush, start and
 * release empty it because old indexes no longer apply. The int state mirrors the codec lifecycle,
 * and each decoded output is rendered at once.
 */
package com.huawei.livewallpaper.starryskyM;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.huawei.livewallpaper.starryskyM.utils.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

public class MediaCodecWrapper {
    private static final String TAG = "MediaCodecWrapper";

    public MediaCodec mediaCodec;
    public MediaExtractor mediaExtractor;

    private Context mContext;

    /**
     * FIFO of input buffer indexes the codec reported free; one index is consumed per queued
     * sample.
     */
    private Queue<Integer> mAvailableInputBufferIndexes;

    public static final int Uninitialized = 0;
    public static final int Configured = 1;
    public static final int Flushed = 2;
    public static final int Running = 3;
    public static final int EndOfStream = 4;
    public static final int Released = 5;
    public static final int ASSETS = 1;
    public static final int RAW = 2;

    /**
     * Checked by start and by the handler's initCodec to choose between configure, flush and
     * reset; the codec itself is not queried.
     */
    public int state = Uninitialized;

    private OnMediaCodecListener listener;
    /**
     * When true, an end-of-stream output releases the codec; otherwise only state becomes
     * EndOfStream.
     */
    private boolean endWillRelease = false;

    public MediaCodecWrapper(Context context) {
        super();
        mContext = context;
        mediaExtractor = new MediaExtractor();

        mAvailableInputBufferIndexes = new ArrayDeque<>();
    }

    /**
     * Opens the name relative to the app's assets; on IOException only a trace is printed and the
     * extractor gets no source.
     */
    public void setDataSource(String videoName) {
        LogUtil.d(TAG, "setDataSource");
        // The extractor needs the descriptor only during setDataSource, so it is closed after it.
        try (AssetFileDescriptor assetFileDescriptor = mContext.getAssets().openFd(videoName)) {
            mediaExtractor.setDataSource(assetFileDescriptor.getFileDescriptor(),
                    assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the index of the first track whose MIME contains "video/", or -1 if none does; with
     * audio at 0 and video at 1 it returns 1.
     */
    public int getVideoTrack() {
        LogUtil.d(TAG, "getVideoTrack");
        int videoTrack = -1;
        int trackCount = mediaExtractor.getTrackCount();
        for(int i = 0; i<trackCount; i++) {
            MediaFormat format = mediaExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // The assert runs only with assertions enabled; otherwise a null MIME throws
            // NullPointerException on the next line.
            assert mime != null;
            if(mime.contains("video/")) {
                videoTrack = i;
                break;
            }
        }
        return videoTrack;
    }

    /**
     * On IOException mediaCodec keeps its previous value, so after a failed first call configure
     * throws NullPointerException.
     */
    public void createVideoDecoder(MediaFormat format) {
        LogUtil.d(TAG, "createVideoDecoder");
        String mime = format.getString(MediaFormat.KEY_MIME);
        try {
            mediaCodec = MediaCodec.createDecoderByType(mime);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "createVideoDecoder: ", e);
        }
    }

    public void configure(MediaFormat format, Surface surface) {
        LogUtil.d(TAG, "configure");
        // The callback must be set before configure for the codec to run asynchronously.
        LogUtil.d(TAG, "setCallback");
        mediaCodec.setCallback(new MediaCodecBufferCallback());
        // Null crypto and flags 0 configure a decoder whose output goes to the given surface.
        mediaCodec.configure(format, surface, null, 0);
        state = Configured;
    }

    public void start() {
        LogUtil.d(TAG, "start");
        // Indexes from before a flush or reset are no longer valid, so they are dropped even if
        // the state check below skips starting.
        mAvailableInputBufferIndexes.clear();
        // After flush an asynchronous codec must be started again before it hands out input
        // buffers, which is why Flushed is accepted here.
        if(state == MediaCodecWrapper.Configured ||
                state == MediaCodecWrapper.Flushed) {
            mediaCodec.start();
            state = MediaCodecWrapper.Running;
        }
    }

    public void setEndWillRelease(boolean end) {
        this.endWillRelease = end;
    }

    /**
     * Leaves the codec object reusable but unconfigured, so configure, which sets a new callback,
     * must run before start.
     */
    public void reset() {
        LogUtil.d(TAG, "reset");
        if(mediaCodec != null) {
            mediaCodec.reset();
            mediaCodec.setCallback(null);
        }
        mAvailableInputBufferIndexes.clear();
        state = Uninitialized;
    }

    public void clearInputBuffer() {
        mAvailableInputBufferIndexes.clear();
    }

    /**
     * Also reached from the output callback on end of stream; with mediaCodec already null it only
     * clears the queue and sets Released.
     */
    public void releaseMediaCodec() {
        LogUtil.d(TAG, "releaseMediaCodec mediaCodec != null " + (mediaCodec != null));
        if(mediaCodec != null) {
            mediaCodec.reset();
            mediaCodec.setCallback(null);
            mediaCodec.release();
            mediaCodec = null;
        }
        mAvailableInputBufferIndexes.clear();
        state = Released;
        LogUtil.d(TAG, "releaseMediaCodec end");
    }

    /**
     * take an available input buffer and queue the next sample into it
     * @param isLoop mark the queued sample as end of stream
     * @return whether a sample was queued
     */
    public boolean setSampleData(boolean isLoop) {
        if(!mAvailableInputBufferIndexes.isEmpty()) {
            // The index is removed before the buffer is fetched, so on any failure below it is not
            // returned to the queue.
            int inputBufferIndex = mAvailableInputBufferIndexes.remove();
            LogUtil.d(TAG, "setSampleData index : " + inputBufferIndex);

            ByteBuffer inputBuffer;
            try {
                inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "setSampleData: ", e);
                return false;
            }
            if(inputBuffer != null) {
                // Reads the sample at the extractor's current position without advancing it; the
                // handler seeks before each call, and two calls with no seek between them queue
                // the same sample.
                int sampleData = mediaExtractor.readSampleData(inputBuffer, 0);
                long presentationTimeUs = mediaExtractor.getSampleTime();
                LogUtil.d(TAG, "setSampleData presentationTimeUs : " + presentationTimeUs);
                int sampleFlags = mediaExtractor.getSampleFlags();
                if(isLoop) {
                    // The end-of-stream flag makes the decoder emit a final output that
                    // onOutputBufferAvailable turns into a release or EndOfStream.
                    sampleFlags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }
                try {
                    mediaCodec.queueInputBuffer(
                            inputBufferIndex,
                            0, sampleData, presentationTimeUs,
                            sampleFlags);
                    return true;
                } catch (Exception e) {
                    LogUtil.e(TAG, "setSampleData queueInputBuffer : ", e);
                    return false;
                }
            } else {
                return false;
            }
        } else {
            LogUtil.d(TAG, "input buffer is empty");
            return false;
        }
    }

    /**
     * Invalidates every buffer index; the codec then waits idle until start, which accepts the
     * Flushed state. Throws NullPointerException when no codec exists.
     */
    public void flush() {
        mAvailableInputBufferIndexes.clear();
        mediaCodec.flush();
        state = Flushed;
    }

    public boolean isInputBufferEmpty() {
        return mAvailableInputBufferIndexes.isEmpty();
    }

    public int getInputBufferSize() {
        return mAvailableInputBufferIndexes.size();
    }

    /********************** interface **********************/
    public interface OnMediaCodecListener {
        void onInputBufferAvailable();

        void onOutputBufferAvailable();

        void onError(MediaCodec.CodecException e);
    }

    public void setOnMediaCodecListener(OnMediaCodecListener listener) {
        this.listener = listener;
    }

    /**
     * Codec callbacks: free input indexes are queued for setSampleData, and outputs are rendered
     * and checked for end of stream.
     */
    private class MediaCodecBufferCallback extends MediaCodec.Callback {

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            LogUtil.d(TAG, "onInputBufferAvailable index : " + index);
            mAvailableInputBufferIndexes.add(index);
            if(listener != null) {
                listener.onInputBufferAvailable();
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            // The listener hears of the output before rendering, so the handler's first-frame flag
            // is set even if the release below throws.
            if(listener != null) {
                listener.onOutputBufferAvailable();
            }
            LogUtil.d(TAG, "mediaCodec onOutputBufferAvailable");
            if(mediaCodec != null) {
                try {
                    // Passing true renders this buffer to the configured surface and returns it to
                    // the codec.
                    mediaCodec.releaseOutputBuffer(index, true);
                    LogUtil.d(TAG, "mediaCodec releaseOutputBuffer");
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, "mediaCodec.releaseOutputBuffer ", e);
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    LogUtil.d(TAG, "BUFFER_FLAG_END_OF_STREAM");
                    // Releasing here nulls mediaCodec and empties the queue, so setSampleData
                    // returns false until a new codec is created and started.
                    if(endWillRelease) {
                        releaseMediaCodec();
                    } else {
                        state = EndOfStream;
                    }
                }
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "call back error : ", e);
            if(listener != null) {
                listener.onError(e);
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            LogUtil.d(TAG, "onOutputFormatChanged");
        }
    }
}
