/*
 * Plain mutable holder of quad geometry, texture ids, frame transform and frame count.
 */
package com.huawei.livewallpaper.starryskyM.bean;

public class ModelData {
    public int texture;
    public float[] vertexes;
    public float[] texCoords;
    public int bgTexture;

    public float[] transformMatrix;
    public int count = 0;
}
