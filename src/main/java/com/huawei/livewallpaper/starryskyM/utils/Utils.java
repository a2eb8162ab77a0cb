/*
 * Helpers for the GL ES 3.0 side: turning vertex data into buffers GL can read, building a shader
 * program from two asset files, and making textures. createProgram reads each asset as UTF-8 text,
 * compiles each shader through loadShader and links them. A failure is logged and returns 0 rather
 * than throwing. Both texture helpers go through newTexture, which leaves the new texture bound,
 * so texture can upload straight into it.
 */
package com.huawei.livewallpaper.starryskyM.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;

/**
 * @desc : tool of buffers, shaders and textures.
 */
public class Utils {
    private static final String TAG = "Utils";

    /**
     * Copies the array into a direct, native-order buffer positioned at 0.
     */
    public static FloatBuffer floatArray2FloatBuffer(float[] array) {
        // GL calls read vertex data from a direct buffer in native byte order. Its size is four
        // bytes a float, so 12 floats take 48 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(array.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(array);
        // put leaves the position at the end, so it is rewound for readers that start at element
        // 0.
        buffer.position(0);
        return buffer;
    }

    /**
     * Reads both shader sources from the assets, compiles and links them. Returns the program id,
     * or 0 when a step fails.
     */
    public static int createProgram(Context context, String vertexAsset, String fragmentAsset) {
        int vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, readAsset(context, vertexAsset));
        int fragmentShader = loadShader(GLES30.GL_FRAGMENT_SHADER, readAsset(context, fragmentAsset));
        int program = GLES30.glCreateProgram();
        // A program id of 0 means GL could not create one.
        if (program == 0) {
            LogUtil.e(TAG, "glCreateProgram failed");
            return 0;
        }
        GLES30.glAttachShader(program, vertexShader);
        GLES30.glAttachShader(program, fragmentShader);
        GLES30.glLinkProgram(program);
        int[] linked = new int[1];
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linked, 0);
        // A link status of 0 means the link failed; the info log is reported and the program
        // deleted before 0 is returned.
        if (linked[0] == 0) {
            LogUtil.e(TAG, "link program error : " + GLES30.glGetProgramInfoLog(program));
            GLES30.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES30.glCreateShader(type);
        // A null source comes from readAsset failing to read the file.
        if (shader == 0 || source == null) {
            LogUtil.e(TAG, "create shader failed, type : " + type);
            return 0;
        }
        GLES30.glShaderSource(shader, source);
        GLES30.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0);
        // A compile status of 0 means compiling failed; the shader is deleted so callers only see
        // 0.
        if (compiled[0] == 0) {
            LogUtil.e(TAG, "compile shader error : " + GLES30.glGetShaderInfoLog(shader));
            GLES30.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 1024-byte chunks until read returns -1, then decodes all collected bytes as
            // UTF-8 at once, so a multi-byte character split across two chunks still decodes.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            LogUtil.e(TAG, "read asset " + name + " : ", e);
            // Read errors are logged and give null, which loadShader turns into 0.
            return null;
        }
    }

    /**
     * Makes an external OES texture for a SurfaceTexture and returns its id.
     */
    public static int surfaceTexture() {
        return newTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    /**
     * Uploads the bitmap into a new 2D texture and returns its id; recycle drops the bitmap after.
     */
    public static int texture(Bitmap bitmap, boolean recycle) {
        int texture = newTexture(GLES30.GL_TEXTURE_2D);
        // Uploads level 0 into whatever texture is bound to GL_TEXTURE_2D, which newTexture has
        // just left bound.
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
        if (recycle) {
            // Recycling comes only after the upload, because texImage2D reads the bitmap's pixels.
            bitmap.recycle();
        }
        return texture;
    }

    /**
     * Generates a texture, binds it to target, with linear filtering and clamped to edge.
     */
    private static int newTexture(int target) {
        int[] textures = new int[1];
        GLES30.glGenTextures(1, textures, 0);
        GLES30.glBindTexture(target, textures[0]);
        // Linear filtering with no mipmap mode means the texture needs no mipmap levels. External
        // OES textures also accept only this kind of filtering and clamp-to-edge wrapping.
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
        return textures[0];
    }
}
