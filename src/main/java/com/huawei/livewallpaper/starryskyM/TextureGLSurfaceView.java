/*
 * Renders a full-screen quad whose texture is fed by a video decoder, with a background image from
 * the assets as a second texture; the view is its own renderer and only draws when asked. On the
 * GL thread, onSurfaceCreated builds the video texture, its SurfaceTexture and a Surface, and
 * hands that Surface to the video handler. It then posts message 1 so the handler thread starts
 * the decoder. Each decoded frame calls onFrameAvailable, which requests a render, and onDrawFrame
 * latches the frame and draws it. Hiding runs in order: invisiable, one last frame, message 0,
 * then onPause.
 */
package com.huawei.livewallpaper.starryskyM;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Surface;

import com.huawei.livewallpaper.starryskyM.bean.ModelData;
import com.huawei.livewallpaper.starryskyM.shape.Model;
import com.huawei.livewallpaper.starryskyM.utils.LogUtil;
import com.huawei.livewallpaper.starryskyM.utils.MatrixUtil;
import com.huawei.livewallpaper.starryskyM.utils.Utils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("ViewConstructor")
public class TextureGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    /**
     * log tag
     */
    public static final String TAG = TextureGLSurfaceView.class.getSimpleName();

    private Map<String, Object> mParams;

    /**
     * Created on the thread that builds the view, so its messages run on that thread's looper:
     * message 1 starts the decoder, and any message while hidden pauses the view.
     */
    private MediaCodecHandler mHandler;

    /**
     * width/height
     */
    private float mRatio;

    private Context mContext;

    private SurfaceTexture mSurfaceTexture;

    private StarrySkyVideoHandler mVideoHandler;
    private Bitmap mBitmap;

    /**
     * Every GLSurfaceView pause and resume adds one, starting from 0, so an odd value means the
     * view is currently resumed.
     */
    private int pauseResumeCount;

    /**
     * Set by onResume and cleared by invisiable; both the GL thread and the handler thread read it
     * to choose between starting the decoder and pausing.
     */
    private boolean onVisible;

    public TextureGLSurfaceView(Context context, Map<String, Object> params) {
        super(context);

        mContext = context;
        mParams = params;

        mHandler = new MediaCodecHandler();

        init();
    }

    private void init() {
        LogUtil.d(TAG, "init");

        Map<String, Object> videoParams = new HashMap<>();
        videoParams.put("video_name", "starrysky19022102.mp4");
        mVideoHandler = new StarrySkyVideoHandler(mContext, videoParams);

        // Requests an OpenGL ES 3.0 context with 8-bit RGBA and no depth or stencil buffer;
        // GLSurfaceView needs these setters before setRenderer and the render mode after it.
        setEGLContextClientVersion(3);
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    private ModelData mModelData;
    private MatrixUtil mMatrixUtil;
    private Model mModel;
    private Surface mSurface;

    @Override
    public void onResume() {
        // An odd count means resume already ran without a matching pause, so the GL thread is
        // paused first to keep calls paired; this calls super directly and leaves the video
        // running.
        if (pauseResumeCount % 2 != 0) {
            LogUtil.d(TAG, "onResume.." + pauseResumeCount);
            super.onPause();
            pauseResumeCount++;
        }

        super.onResume();
        pauseResumeCount++;
        LogUtil.d(TAG, "onResume");

        onVisible = true;

        mVideoHandler.resume();
    }

    public void touchEvent(MotionEvent event) {
        LogUtil.d(TAG, "onTouchEvent");

        if (mVideoHandler != null) {
            mVideoHandler.touchEvent(event);
        }
    }

    public void invisiable() {
        LogUtil.d(TAG, "invisiable..." + "mModelData.." + mModelData);

        onVisible = false;

        if (mVideoHandler != null) {
            mVideoHandler.pause();
        }

        // Released on the GL thread, so it can't go while onDrawFrame is updating from it.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mSurfaceTexture != null) {
                    mSurfaceTexture.release();
                    mSurfaceTexture = null;
                }
            }
        });

        // With model data present, count goes back to 0 and one more frame is requested;
        // onDrawFrame sees onVisible false and sends message 0, which leads to onPause. Without
        // model data the view pauses at once.
        if (mModelData != null) {
            mModelData.count = 0;
            requestRender();
        } else {
            onPause();
        }

        LogUtil.d(TAG, "invisiable...end..");
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseResumeCount++;

        LogUtil.d(TAG, "onPause");

        if (mVideoHandler != null) {
            mVideoHandler.pause();
        }

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        if (mModelData != null) {
            mModelData.count = 0;
            requestRender();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        LogUtil.d(TAG, "onSurfaceCreated");

        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);

        // Runs each time an EGL context is created, so the video texture, SurfaceTexture and
        // Surface are all rebuilt here.
        int textureId = Utils.surfaceTexture();
        mSurfaceTexture = new SurfaceTexture(textureId);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        // The Surface from an earlier context is released before a new one wraps the new
        // SurfaceTexture.
        if (mSurface != null) {
            mSurface.release();
        }
        mSurface = new Surface(mSurfaceTexture);

        mModelData = new ModelData();
        mModelData.count = 0;
        mModelData.transformMatrix = new float[16];
        mModelData.texture = textureId;
        mVideoHandler.setSurface(mSurface);

        mMatrixUtil = new MatrixUtil();
        mMatrixUtil.init();

        // Two triangles span -1..1 in x and y at z 0; the texture coordinates flip v, so vertices
        // at y 1 sample v 0.
        mModelData.vertexes = new float[] {
            -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            1.0f, 1.0f, 0.0f
        };

        mModelData.texCoords = new float[] {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            1.0f, 0.0f
        };

        // The decoded bitmap outlives the GL context, so later surface creations upload it again
        // without decoding; if opening or decoding fails, the exception is printed and bgTexture
        // stays 0.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mModelData.bgTexture = Utils.texture(mBitmap, false);
        } else {
            try (InputStream inputStream = mContext.getAssets().open("first.png")) {
                LogUtil.d(TAG, "onSurfaceCreated...start decode");
                mBitmap = BitmapFactory.decodeStream(inputStream);
                LogUtil.d(TAG, "onSurfaceCreated...end decode");
                mModelData.bgTexture = Utils.texture(mBitmap, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // create model
        mModel = new Model(getContext(), mModelData, mMatrixUtil);

        // The decoder is started on the handler thread, and only while visible.
        if (onVisible) {
            mHandler.sendEmptyMessage(1);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        LogUtil.d(TAG, "onDetachedFromWindow");

        // Destroys the video handler for good, where onPause only pauses it.
        if (mVideoHandler != null) {
            mVideoHandler.onDestroy();
        }

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        LogUtil.d(TAG, "onSurfaceChanged width : %d, height : %d", width, height);

        GLES30.glViewport(0, 0, width, height);
        mRatio = (float) width / height;

        // The eye sits at z 3 looking at the origin, so the quad at z 0 lies on the near plane,
        // where the frustum spans -1..1 and the quad fills the viewport. mRatio is not used here,
        // so the quad stretches to any aspect.
        mMatrixUtil.frustumM(-1, 1, -1, 1, 3, 20);
        mMatrixUtil.setLookAtM(0, 0, 3, 0.0f, 0.0f, 0.0f, 0f, 1.0f, 0.0f);

    }

    @Override
    public void onDrawFrame(GL10 gl) {
        LogUtil.d(TAG, "onDrawFrame");

        GLES30.glClearColor(0f, 0f, 0f, 1.0f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

        // count rises by one per drawn frame and stops at 2; invisiable and onPause reset it to 0.
        if (mModelData.count < 2) {
            mModelData.count++;
        }

        if (mModel != null) {
            // updateTexImage latches the newest decoded frame and must run on this GL thread;
            // after a pause the SurfaceTexture is null and this step is skipped.
            if (mSurfaceTexture != null) {
                LogUtil.d(TAG, "updateTexImage");
                mSurfaceTexture.updateTexImage();
                mSurfaceTexture.getTransformMatrix(mModelData.transformMatrix);
            }

            // Push and pop keep the rotation from building up across frames; a 1920x1080 surface
            // gives a ratio near 1.78, so the quad turns 90 degrees.
            mMatrixUtil.pushMatrix();

            if (mRatio > 1.0f) {
                // landscape: rotate around the Z axis
                mMatrixUtil.rotate(90.0f, 0, 0, 1);
            }

            mModel.draw();

            mMatrixUtil.popMatrix();
        }

        // While hidden, every drawn frame sends message 0, and the handler thread then calls
        // onPause.
        if (!onVisible) {
            mHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        LogUtil.d(TAG, "onFrameAvailable");

        // In RENDERMODE_WHEN_DIRTY this request is what triggers the next onDrawFrame.
        requestRender();
    }

    class MediaCodecHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            LogUtil.d(TAG, "handleMessage..isPaused..." + onVisible);

            // Message 1 starts the decoder only while visible and with a video handler; any
            // message while hidden pauses the view instead.
            if (msg.what == 1 && mVideoHandler != null && onVisible) {
                mVideoHandler.initCodec();
                mVideoHandler.start();
            } else if (!onVisible) {
                onPause();
            }
        }
    }
}
