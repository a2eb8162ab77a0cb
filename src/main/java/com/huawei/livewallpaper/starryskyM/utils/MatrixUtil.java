/*
 * Keeps a projection, a camera and a current model matrix in android.opengl.Matrix column-major
 * layout, plus a stack for saving the model matrix. Callers set the projection with frustumM and
 * the camera with setLookAtM, and reset the model with init before rotate builds on it.
 * getFinalMatrix then combines all three.
 */
package com.huawei.livewallpaper.starryskyM.utils;

import android.opengl.Matrix;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * @desc : tool of matrix. Holds the projection, the camera and the current (model) matrix.
 */
public class MatrixUtil {
    private float[] mProjMatrix = new float[16];
    private float[] mVMatrix = new float[16];
    private float[] mCurrMatrix = new float[16];
    private Deque<float[]> mStack = new ArrayDeque<>();

    /**
     * Sets the current matrix to identity.
     */
    public void init() {
        Matrix.setIdentityM(mCurrMatrix, 0);
    }

    public void pushMatrix() {
        // A clone is pushed, so later rotate calls on the current matrix leave the saved copy
        // intact.
        mStack.push(mCurrMatrix.clone());
    }

    public void popMatrix() {
        // The saved array itself becomes the current matrix; popping an empty stack throws
        // NoSuchElementException from ArrayDeque.
        mCurrMatrix = mStack.pop();
    }

    public void rotate(float angle, float x, float y, float z) {
        Matrix.rotateM(mCurrMatrix, 0, angle, x, y, z);
    }

    public void frustumM(float left, float right, float bottom, float top, float near, float far) {
        Matrix.frustumM(mProjMatrix, 0, left, right, bottom, top, near, far);
    }

    public void setLookAtM(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ,
                           float upX, float upY, float upZ) {
        Matrix.setLookAtM(mVMatrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
    }

    /**
     * Returns projection x camera x current.
     */
    public float[] getFinalMatrix() {
        // Two fresh arrays keep each result apart from its inputs, as multiplyMM needs, and give
        // each caller its own copy.
        float[] mvMatrix = new float[16];
        float[] mvpMatrix = new float[16];
        Matrix.multiplyMM(mvMatrix, 0, mVMatrix, 0, mCurrMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, mProjMatrix, 0, mvMatrix, 0);
        return mvpMatrix;
    }
}
