/*
 * Lifecycle shared by the video players: set a surface, prepare the decoder, start, then pause,
 * resume or destroy.
 */
package com.huawei.livewallpaper.starryskyM.handler;

import android.view.Surface;

public abstract class VideoHandler {
    public abstract void setSurface(Surface surface);

    public abstract void initCodec();

    public abstract void start();

    public abstract void resume();

    public abstract void pause();

    public abstract void onDestroy();
}
