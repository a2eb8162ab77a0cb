/*
 * Robolectric tests for the three video handlers against the fake 60-frame clip and a shadow
 * gravity sensor. play starts a handler in the order a caller uses, and tiltTo sends gravity
 * values that map to a chosen frame. Progress is measured by counting the codec wrapper's log
 * lines and by reading each handler's private index and queue. Time moves only when the paused
 * main looper is idled; serial playback is checked in whole frame intervals.
 */
package com.huawei.livewallpaper.starryskyM.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.huawei.livewallpaper.starryskyM.Clip;
import com.huawei.livewallpaper.starryskyM.MediaCodecWrapper;
import com.huawei.livewallpaper.starryskyM.utils.VideoUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoHandlersTest {
    /** The host's codec takes 512 bytes a sample: the clip's 60 frames. */
    private static final int SAMPLE_BYTES = 512;
    /**
     * These constants mirror the params handed to each handler, so expected indices are written
     * relative to them; TOTAL = 59 is the last index of the 60 frames.
     */
    private static final int FRAMES = 60;
    private static final int SERIAL_END = 9;
    private static final int CENTER = 34;
    private static final int TOTAL = 59;

    private final Context context = RuntimeEnvironment.getApplication();
    private SensorManager sensorManager;
    private Sensor gravity;

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        // Registers 512 × 60 = 30720 bytes of sample data for the clip.
        Clip.register(SAMPLE_BYTES * FRAMES);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        // The shadow sensor manager hands this gravity sensor to any handler that looks it up.
        shadowOf(sensorManager).addSensor(gravity);
    }

    private static Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        params.put(VideoUtil.VIDEO_NAME, Clip.NAME);
        params.put(VideoUtil.SERIAL_END_FRAME, SERIAL_END);
        params.put(VideoUtil.CENTER_FRAME, CENTER);
        params.put(VideoUtil.TOTAL_FRAME, TOTAL);
        params.put(VideoUtil.ANGLE_SCOPE, 30);
        return params;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** As a caller drives it, the way TextureGLSurfaceView drives its handler. */
    private static <T extends VideoHandler> T play(T handler) {
        handler.setSurface(null);
        handler.initCodec();
        handler.resume();
        handler.start();
        // idle(0) runs the messages posted by the calls above for the current time, without moving
        // the clock.
        idle(0);
        return handler;
    }

    /** Sends a gravity x value that stands for the given frame's tilt, then lets it act. */
    private void tiltTo(int frame) {
        // The inverse of getFrameIndex with the sign flipped: frame CENTER + 2 sends x = -2 spans.
        // Likewise, tilt(-100) reaching TOTAL matches getFrameIndex(100) returning TOTAL.
        tilt(-(frame - CENTER) * VideoUtil.everyFrameGravitySpan);
    }

    private void tilt(float x) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[] {x, 0, 9.8f}).build());
        // 10 ms of looper time lets the handler act on each event before the next assertion.
        idle(10);
    }

    private static long logged(String message) {
        // Log lines are not cleared between assertions, so each count is cumulative over the test.
        return ShadowLog.getLogsForTag("HWUCD_MediaCodecWrapper").stream()
                .filter(item -> item.msg.startsWith(message)).count();
    }

    private static MediaCodecWrapper codec(VideoHandler handler) {
        return ReflectionHelpers.getField(handler, "mCodecWrapper");
    }

    private static int currentIndex(VideoHandler handler) {
        return ReflectionHelpers.getField(handler, "currentIndex");
    }

    private static List<Integer> queue(VideoHandler handler) {
        // A copy, so the assertion sees the queue as it stood and not any later changes.
        return new ArrayList<>((Collection<Integer>) ReflectionHelpers.getField(handler, "frameIndex"));
    }

    @Test
    public void sensorHandlerFollowsTheTilt() {
        SensorVideoHandler handler = play(new SensorVideoHandler(context, params()));
        idle(200);
        assertEquals("first frame fed until output came", 1, logged("setSampleData index"));

        tiltTo(CENTER + 2);
        // One tilt moves the index straight to CENTER + 2 and feeds one more sample, making 2
        // logged feeds.
        assertEquals(CENTER + 2, currentIndex(handler));
        assertEquals(2, logged("setSampleData index"));
        for (int i = 0; i < 12; i++) {
            tiltTo(CENTER + 2);
        }
        assertEquals("a steady frame is fed again 5 times", 7, logged("setSampleData index"));

        tilt(-100);
        assertEquals("every second event acts", CENTER + 2, currentIndex(handler));
        tilt(-100);
        assertEquals(TOTAL, currentIndex(handler));
    }

    @Test
    public void serialHandlerPlaysTheClipOnce() {
        SerialVideoHandler handler = play(new SerialVideoHandler(context, params()));
        idle(VideoUtil.frameInterval * 10);
        // One output at the start plus one per interval: 10 intervals give 11.
        assertEquals("one sample a frame interval", 11, logged("mediaCodec onOutputBufferAvailable"));
        idle(VideoUtil.frameInterval * FRAMES * 2);
        // Twice the clip's length still stops at its 60 frames, after which the extractor has no
        // sample left and returns -1.
        assertEquals(FRAMES, logged("mediaCodec onOutputBufferAvailable"));
        assertEquals(-1, codec(handler).mediaExtractor.readSampleData(ByteBuffer.allocate(1), 0));
    }

    @Test
    public void serialSensorHandlerPlaysThenFollows() {
        SerialSensorVideoHandler handler = play(new SerialSensorVideoHandler(context, params()));
        idle(VideoUtil.frameInterval * (SERIAL_END + 1));
        assertEquals(SERIAL_END + 1, logged("mediaCodec onOutputBufferAvailable"));
        // After SERIAL_END + 1 = 10 intervals, the serial part has played 10 frames and the index
        // rests on CENTER.
        assertEquals(CENTER, currentIndex(handler));

        tiltTo(CENTER + 6);
        // Tilting six frames ahead queues each step from CENTER + 1 to CENTER + 6 instead of
        // jumping.
        assertEquals(Arrays.asList(CENTER + 1, CENTER + 2, CENTER + 3, CENTER + 4, CENTER + 5, CENTER + 6),
                queue(handler));
        tiltTo(CENTER + 8);
        idle(VideoUtil.frameInterval * 10);
        // Ten intervals are enough to work through the queued steps up to CENTER + 8.
        assertEquals(CENTER + 8, currentIndex(handler));

        tiltTo(CENTER - 3);
        // A tilt back below CENTER lands on CENTER - 3 at once.
        assertEquals(CENTER - 3, currentIndex(handler));
    }

    @Test
    public void frameIndexClampsToTheSensorRange() {
        // A handler is built before the static calls, and the expected values follow its params.
        // -100 clamps to SERIAL_END + 1 = 10, 100 clamps to TOTAL = 59, and 3 spans give CENTER +
        // 3 = 37.
        new SensorVideoHandler(context, params());
        assertEquals(SERIAL_END + 1, VideoUtil.getFrameIndex(-100));
        assertEquals(TOTAL, VideoUtil.getFrameIndex(100));
        assertEquals(CENTER + 3, VideoUtil.getFrameIndex(3 * VideoUtil.everyFrameGravitySpan));
    }

    @Test
    public void retargetDropsEveryQueuedFramePastTheNewIndex() {
        for (int direction : new int[] {1, -1}) {
            SerialSensorVideoHandler handler = play(new SerialSensorVideoHandler(context, params()));
            idle(VideoUtil.frameInterval * (SERIAL_END + 1));
            // In both directions, a tilt 16 frames away followed by one interval and a retarget to
            // 3 frames away must leave only CENTER ± 2 and CENTER ± 3 queued. onDestroy ends each
            // handler before the next round.
            tiltTo(CENTER + 16 * direction);
            idle(VideoUtil.frameInterval);
            tiltTo(CENTER + 3 * direction);
            assertEquals(Arrays.asList(CENTER + 2 * direction, CENTER + 3 * direction), queue(handler));
            handler.onDestroy();
        }
    }

    @Test
    public void pauseEndsTheStreamOrReleases() {
        SensorVideoHandler handler = play(new SensorVideoHandler(context, params()));
        handler.pause();
        // pause first queues an end-of-stream sample, so the codec stays alive until 10 ms of
        // idling lets the release happen.
        assertNotNull("end-of-stream sample queued", codec(handler).mediaCodec);
        idle(10);
        assertNull(codec(handler).mediaCodec);

        play(handler);
        // Once a normal sample has been accepted, pause releases the codec straight away instead
        // of queuing an end-of-stream sample.
        assertTrue(codec(handler).setSampleData(false));
        handler.pause();
        assertNull("no input buffer: released at once", codec(handler).mediaCodec);
    }

    @Test
    public void paramsWithoutVideoNameFail() {
        Map<String, Object> params = params();
        params.remove(VideoUtil.VIDEO_NAME);
        // Each of the three constructors throws NullPointerException when VIDEO_NAME is missing.
        assertThrows(NullPointerException.class, () -> new SensorVideoHandler(context, params));
        assertThrows(NullPointerException.class, () -> new SerialVideoHandler(context, params));
        assertThrows(NullPointerException.class, () -> new SerialSensorVideoHandler(context, params));
    }
}
