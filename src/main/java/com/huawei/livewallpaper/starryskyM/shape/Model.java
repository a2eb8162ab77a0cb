/*
 * Turns one ModelData into a drawable textured mesh. The constructor uploads the vertex positions
 * and texture coordinates into two GPU array buffers, then builds the shader program and looks up
 * its uniforms. Because of these GL calls, the constructor must run on a thread with a current GL
 * context. Each draw() then binds the program, sets the matrices and the count uniform, attaches
 * both buffers as vertex attributes and binds two textures before drawing triangles.
 */
package com.huawei.livewallpaper.starryskyM.shape;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;

import com.huawei.livewallpaper.starryskyM.bean.ModelData;
import com.huawei.livewallpaper.starryskyM.utils.LogUtil;
import com.huawei.livewallpaper.starryskyM.utils.MatrixUtil;
import com.huawei.livewallpaper.starryskyM.utils.Utils;

import java.nio.FloatBuffer;

/**
 * @desc : class of model.
 */
public class Model {
    private static final String TAG = "Model";

    private Context mContext;
    private MatrixUtil mMatrix;
    private ModelData mModelData;
    /**
     * Index 0 holds the positions and index 1 the texture coordinates; draw() feeds them to
     * attribute locations 0 and 1.
     */
    private int[] mVBOId;
    private int mProgram;
    private int muMVPMatrixHandler;
    private int muTransformM;
    private int muTexture;
    private int muBgTexture;
    private int muCount;
    /**
     * Kept after upload so draw() can derive the vertex count from its capacity.
     */
    private FloatBuffer mVertexBuffer;

    /**
     * Model構造方法
     * create a Model object.
     *
     * @param context context
     * @param modelData modelData
     * @param matrix matrix
     */
    public Model(Context context, ModelData modelData, MatrixUtil matrix) {
        mContext = context;
        mMatrix = matrix;
        mModelData = modelData;

        initVertexData();
        initShader();
    }

    private void initVertexData() {
        mVertexBuffer = Utils.floatArray2FloatBuffer(mModelData.vertexes);
        FloatBuffer texCoordsBuffer = Utils.floatArray2FloatBuffer(mModelData.texCoords);
        mVBOId = new int[2];
        GLES30.glGenBuffers(mVBOId.length, mVBOId, 0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, mVBOId[0]);
        // The size is in bytes: for example, 9 floats give 9 * 4 = 36 bytes.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, mModelData.vertexes.length * Float.BYTES, mVertexBuffer,
                GLES30.GL_STATIC_DRAW);
        LogUtil.d(TAG, "vertex capacity : %d", mVertexBuffer.capacity());
        LogUtil.d(TAG, "model data vertex length : %d", mModelData.vertexes.length);

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, mVBOId[1]);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, mModelData.texCoords.length * Float.BYTES, texCoordsBuffer,
                GLES30.GL_STATIC_DRAW);
    }

    private void initShader() {
        mProgram = Utils.createProgram(mContext, "texture.vert", "texture.frag");

        muMVPMatrixHandler = GLES30.glGetUniformLocation(mProgram, "uMVPMatrix");
        muTransformM = GLES30.glGetUniformLocation(mProgram, "uTransformM");
        muTexture = GLES30.glGetUniformLocation(mProgram, "uTexture");
        muBgTexture = GLES30.glGetUniformLocation(mProgram, "uBgTexture");
        muCount = GLES30.glGetUniformLocation(mProgram, "uCount");
    }

    /**
     * Model的绘制方法
     * draw the model.
     *
     */
    public void draw() {
        GLES30.glUseProgram(mProgram);
        // The final matrix is read from the shared MatrixUtil on every draw, so camera changes
        // made elsewhere take effect without rebuilding the model.
        GLES30.glUniformMatrix4fv(muMVPMatrixHandler, 1, false, mMatrix.getFinalMatrix(), 0);
        GLES30.glUniformMatrix4fv(muTransformM, 1, false, mModelData.transformMatrix, 0);
        GLES30.glUniform1i(muCount, mModelData.count);

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, mVBOId[0]);
        GLES30.glEnableVertexAttribArray(0);
        // A stride of 0 means tightly packed data, and offset 0 points into the bound buffer
        // rather than to client memory.
        GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, mVBOId[1]);
        GLES30.glEnableVertexAttribArray(1);
        GLES30.glVertexAttribPointer(1, 2, GLES30.GL_FLOAT, false, 0, 0);

        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mModelData.texture);
        // The sampler gets the texture unit index (0), not the texture id.
        GLES30.glUniform1i(muTexture, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mModelData.bgTexture);
        GLES30.glUniform1i(muBgTexture, 1);

        // Each vertex has 3 floats, so 18 floats give 6 vertices, which draw 2 triangles.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, mVertexBuffer.capacity() / 3);
        // Unbinding leaves no array buffer bound, so other code's attribute pointers are not read
        // as offsets into this buffer.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
    }
}
