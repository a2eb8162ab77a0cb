/*
 * Robolectric tests that drive the wallpaper engine the way the host would, then read its private
 * fields by reflection. setUp gives each test a fresh service and engine with the fake clip
 * registered. show makes the engine visible, calls the GL surface callbacks directly and advances
 * the paused main looper so the handler's posted work runs. Time moves only by idling that looper,
 * and work sent to the GL thread is awaited through a queued latch.
 */
package com.huawei.livewallpaper.starryskyM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.huawei.livewallpaper.starryskyM.bean.ModelData;
import com.huawei.livewallpaper.starryskyM.utils.MatrixUtil;
import com.huawei.livewallpaper.starryskyM.utils.VideoUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StarrySkyWallpaperServiceTest {
    private WallpaperService.Engine engine;
    private TextureGLSurfaceView view;

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        Clip.register(4096);
        StarrySkyWallpaperService service = Robolectric.setupService(StarrySkyWallpaperService.class);
        engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        // The view, its handler and codec are reached by private field names, so renaming those
        // fields breaks these tests.
        view = ReflectionHelpers.getField(engine, "mGLSurfaceView");
    }

    private void idle(long millis) {
        // idleFor moves the main looper's clock forward and runs each message that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** As the host does: visible, then the GL thread makes and sizes the surface. */
    private void show() {
        engine.onVisibilityChanged(true);
        // No real GL context exists, so the renderer callbacks get null and a 1080 by 2340
        // surface.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 1080, 2340);
        idle(100);
    }

    /** Waits until the GL thread has run every event queued before this call. */
    private void awaitGlThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The GL thread runs queued events in order, so the latch opens only after all earlier
        // events. The 5 s limit turns a stuck thread into a failure instead of a hang.
        view.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void pickerListsTheWallpaper() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // Exactly one service must answer the live wallpaper intent, guarded by the bind-wallpaper
        // permission. WallpaperInfo then parses its metadata for the description and thumbnail.
        assertEquals(1, services.size());
        ResolveInfo resolveInfo = services.get(0);
        assertEquals(StarrySkyWallpaperService.class.getName(), resolveInfo.serviceInfo.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, resolveInfo.serviceInfo.permission);

        WallpaperInfo info = new WallpaperInfo(context, resolveInfo);
        assertEquals("Starry Sky", info.loadDescription(context.getPackageManager()).toString());
        assertNotNull(info.loadThumbnail(context.getPackageManager()));
    }

    private StarrySkyVideoHandler handler() {
        return ReflectionHelpers.getField(view, "mVideoHandler");
    }

    private MediaCodecWrapper codec() {
        return ReflectionHelpers.getField(handler(), "mCodecWrapper");
    }

    private int frameIndex() {
        return ReflectionHelpers.getField(handler(), "mCurrentIndex");
    }

    private void touch(int action, float x) {
        engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 500, 0));
    }

    @Test
    public void showsTheFirstFrame() {
        show();
        assertEquals(MediaCodecWrapper.Running, codec().state);
        assertTrue(handler().isHasFirstFrameOut());
        view.onDrawFrame(null);
        view.onDrawFrame(null);
        ModelData modelData = ReflectionHelpers.getField(view, "mModelData");
        // Each onDrawFrame adds one to the model data's count, so two draws give 2.
        assertEquals(2, modelData.count);
    }

    @Test
    public void touchScrubsTheFrames() {
        show();
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_MOVE, 200);
        // Indices are read after fixed idle spans, so each expected value depends both on the
        // distance moved and on how many handler ticks fall in that span.
        idle(64);
        assertEquals(5, frameIndex());
        touch(MotionEvent.ACTION_MOVE, 150);
        idle(96);
        assertEquals(VideoUtil.FRAME_VIDEO_SUM_FRAME, frameIndex());
        touch(MotionEvent.ACTION_MOVE, 300);
        idle(16);
        assertEquals(0, frameIndex());

        // Over 700 ms the ticks slow from 16 ms to 100 ms apart, then stop.
        touch(MotionEvent.ACTION_UP, 300);
        idle(800);
        int slowed = frameIndex();
        // With ticks 16 to 100 ms apart over 700 ms, the index must lie strictly between 700 / 100
        // = 7 and 700 / 16 = 43 in integer division. The further 500 ms must add nothing.
        assertTrue(slowed > 700 / 100 && slowed < 700 / 16);
        idle(500);
        assertEquals(slowed, frameIndex());
    }

    @Test
    public void hidingReleasesAndShowingDecodesAgainFromFrameZero() throws Exception {
        show();
        touch(MotionEvent.ACTION_DOWN, 100);
        idle(50);
        engine.onVisibilityChanged(false);
        // The decoder is dropped inside onVisibilityChanged itself. The surface texture is
        // released on the GL thread, so awaitGlThread must run before that field is checked.
        assertNull(codec().mediaCodec);
        awaitGlThread();
        assertNull(ReflectionHelpers.getField(view, "mSurfaceTexture"));
        view.onDrawFrame(null);
        idle(10);
        assertEquals(2, (int) ReflectionHelpers.getField(view, "pauseResumeCount"));

        show();
        assertEquals(MediaCodecWrapper.Running, codec().state);
        assertTrue(handler().isHasFirstFrameOut());
        // Showing again restarts decoding: the codec is running, a first frame is out and the
        // index is back at 0.
        assertEquals(0, frameIndex());
    }

    @Test
    public void hidingReleasesTheTextureOnTheGlThreadNotDuringItsDraw() throws Exception {
        show();
        SurfaceTexture texture = ReflectionHelpers.getField(view, "mSurfaceTexture");
        CountDownLatch drawing = new CountDownLatch(1);
        // Blocks the GL thread until the latch opens, standing in for a draw in progress.
        view.queueEvent(() -> {
            try {
                drawing.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            engine.onVisibilityChanged(false);
            // While the GL thread is blocked the texture is still in place, so the release has
            // been queued on that thread rather than done by the caller.
            assertSame(texture, ReflectionHelpers.getField(view, "mSurfaceTexture"));
        } finally {
            // Opened in finally so the GL thread is freed even when the assertion fails.
            drawing.countDown();
        }
        awaitGlThread();
        assertNull(ReflectionHelpers.getField(view, "mSurfaceTexture"));
    }

    @Test
    public void destroyReleasesDecoderAndExtractor() {
        show();
        engine.onDestroy();
        assertNull(codec().mediaCodec);
        assertNull(codec().mediaExtractor);
    }

    @Test
    public void finalMatrixFillsTheViewportAndRotatesOneDraw() {
        show();
        MatrixUtil matrix = ReflectionHelpers.getField(view, "mMatrixUtil");
        // The corners (1,1) and (-1,-1) land on the same normalized device corners, so the
        // combined matrix fills the viewport exactly.
        assertCorner(matrix, 1, 1, 1, 1);
        assertCorner(matrix, -1, -1, -1, -1);
        matrix.pushMatrix();
        matrix.rotate(90, 0, 0, 1);
        // A 90 degree turn about z takes (x, y) to (-y, x): (1, 1) goes to (-1, 1) and (1, -1)
        // goes to (1, 1).
        assertCorner(matrix, 1, 1, -1, 1);
        assertCorner(matrix, 1, -1, 1, 1);
        matrix.popMatrix();
        // popMatrix brings back the unrotated matrix, so (1, -1) maps to itself again.
        assertCorner(matrix, 1, -1, 1, -1);
    }

    private static void assertCorner(MatrixUtil matrix, float x, float y, float screenX, float screenY) {
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, matrix.getFinalMatrix(), 0, new float[] {x, y, 0, 1}, 0);
        // Dividing by w does the perspective divide; 1e-5 allows for float rounding.
        assertEquals(screenX, out[0] / out[3], 1e-5f);
        assertEquals(screenY, out[1] / out[3], 1e-5f);
    }

    @Test
    public void endOfStreamLeavesStateForFlushOrReleases() {
        show();
        MediaCodecWrapper codec = codec();
        // setSampleData(true) queues an end-of-stream sample and returns true. Once that sample
        // drains the state is EndOfStream, and initCodec from there moves the codec to Flushed.
        assertTrue(codec.setSampleData(true));
        idle(10);
        assertEquals(MediaCodecWrapper.EndOfStream, codec.state);
        handler().initCodec();
        assertEquals(MediaCodecWrapper.Flushed, codec.state);

        handler().start();
        idle(10);
        // With end-will-release set, the same end-of-stream path releases the codec instead,
        // leaving mediaCodec null and the state Released.
        codec.setEndWillRelease(true);
        assertTrue(codec.setSampleData(true));
        idle(10);
        assertNull(codec.mediaCodec);
        assertEquals(MediaCodecWrapper.Released, codec.state);
    }
}
