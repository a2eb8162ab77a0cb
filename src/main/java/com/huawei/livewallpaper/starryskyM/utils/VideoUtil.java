/*
 * Holds static state shared across the wallpaper code for turning a gravity reading into a video
 * frame index and a frame index into a time value. The string keys label data that is passed
 * along, and the int and float fields are assigned by other code. The frame bounds and
 * everyFrameGravitySpan must be set before getFrameIndex gives useful results.
 */
package com.huawei.livewallpaper.starryskyM.utils;

public class VideoUtil {
    private static final String TAG = "VideoUtil";

    /**
     * 传递数据的标识  type类型
     */
    public static final String TYPE = "type";

    /**
     * 传递数据的标识  视频名称
     */
    public static final String VIDEO_NAME = "video_name";

    /**
     * 传递数据的标识  中心帧
     */
    public static final String CENTER_FRAME = "center_frame";

    /**
     * 传递数据的标识  总帧数
     */
    public static final String TOTAL_FRAME = "total_frame";

    /**
     * 传递数据的标识  可识别角度范围
     */
    public static final String ANGLE_SCOPE = "angle_scope";

    public static final String SERIAL_END_FRAME = "serial_end_frame";

    /**
     * 传递数据的标识  普通陀螺仪
     */
    public static final String TYPE_SENSOR = "type_sensor";

    /**
     * 传递数据的标识  序列帧
     */
    public static final String TYPE_SERIAL = "type_serial";

    /**
     * 传递数据的标识 序列帧陀螺仪
     */
    public static final String TYPE_SERIAL_SENSOR = "type_serial_sensor";

    /**
     * 陀螺仪模式传递的中心帧
     */
    public static int FRAME_VIDEO_CENTER_FRAME = 0;

    /**
     * Sets the lower clamp in getFrameIndex: results never fall below this value plus one.
     */
    public static int CONTINUE_VIDEO_END_FRAME = 0;

    /**
     * 陀螺仪模式传递的总帧数
     */
    public static int FRAME_VIDEO_SUM_FRAME = 0;

    /**
     * 逆时针旋转绝对值度
     */
    public static float gravitySpan;
    /**
     * 每一帧对应陀螺仪数值
     */
    public static float everyFrameGravitySpan;
    /**
     * 视频时长
     */
    public static long during;
    /**
     * 帧率
     */
    public static int rate;
    /**
     * 帧时间间隔
     */
    public static long frameInterval;

    /**
     * 每一帧所占的角度
     */
    public static float DEGREE_SPAN;

    /**
     * 获取每一帧的时间
     */
    public static long getFrameTime(int frameIndex) {
        // The product is computed as long because frameInterval is long. For example, index 3 with
        // interval 40 gives 120000.
        return frameIndex * frameInterval * 1000;
    }

    /**
     * 根据重力大小计算需要变化的帧
     */
    public static int getFrameIndex(float gravity) {
        // everyFrameGravitySpan must be nonzero. With 0, the float division gives infinity or NaN
        // before clamping.
        int index = Math.round(gravity / everyFrameGravitySpan);
        index += FRAME_VIDEO_CENTER_FRAME;
        // The result is clamped to [end+1, sum]. For example, center 30, end 10, sum 60: a gravity
        // reading that rounds to 5 gives 35, and one that rounds to -30 gives 0, which is clamped
        // to 11.
        index = index < CONTINUE_VIDEO_END_FRAME + 1 ? CONTINUE_VIDEO_END_FRAME + 1 : index > FRAME_VIDEO_SUM_FRAME ? FRAME_VIDEO_SUM_FRAME : index;
        LogUtil.d(TAG, "index : " + index);
        return index;
    }
}
