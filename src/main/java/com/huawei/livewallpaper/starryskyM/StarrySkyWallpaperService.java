/*
 * Live wallpaper service whose engine creates a GL view for the asset video, drawing on the
 * engine's surface, and forwards touch, visibility, redraw and destroy events to it.
 */
package com.huawei.livewallpaper.starryskyM;

import android.content.Context;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.huawei.livewallpaper.starryskyM.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class StarrySkyWallpaperService extends WallpaperService {
    private static final String TAG = "StarrySkyWallpaperService";

    @Override
    public Engine onCreateEngine() {
        LogUtil.d(TAG, "GLWallpaperService onCreateEngine");
        return new StarrySkyEngine();
    }

    public class StarrySkyEngine extends WallpaperService.Engine {

        private WallpaperGLSurfaceView mGLSurfaceView;
        public Map<String, Object> params;

        public StarrySkyEngine() {
            super();
            // Filled before onCreate, which hands the same map to the view.
            params = new HashMap<>();
            params.put("type", "type_serial");
            params.put("video_name", "starrysky19022102.mp4");
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            LogUtil.d(TAG, "video name : %s", params.get("video_name"));
            // The view exists only after the engine is created, so each forwarding method checks
            // it for null.
            mGLSurfaceView = new WallpaperGLSurfaceView(StarrySkyWallpaperService.this, params);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            LogUtil.d(TAG, "onTouchEvent");
            if(mGLSurfaceView != null) {
                mGLSurfaceView.touchEvent(event);
            }
            // The touch reaches the view before the engine's default handling.
            super.onTouchEvent(event);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            LogUtil.d(TAG, "onVisibilityChanged visible : %b", visible);
            if(mGLSurfaceView != null) {
                // Each visibility change maps to onResume or invisiable on the view.
                if(visible) {
                    mGLSurfaceView.onResume();
                } else {
                    mGLSurfaceView.invisiable();
                }
            }
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            super.onSurfaceRedrawNeeded(holder);
            if(mGLSurfaceView != null) {
                // Asks the view for a frame when the system needs the wallpaper redrawn.
                mGLSurfaceView.requestRender();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            if(mGLSurfaceView != null) {
                mGLSurfaceView.onDestroy();
            }
        }

        private class WallpaperGLSurfaceView extends TextureGLSurfaceView {
            WallpaperGLSurfaceView(Context context, Map<String, Object> params) {
                super(context, params);
            }

            @Override
            public SurfaceHolder getHolder() {
                return StarrySkyEngine.this.getSurfaceHolder();
            }

            /**
             * Engine destruction is used as the view's detach, running its window-detach teardown.
             */
            public void onDestroy() {
                super.onDetachedFromWindow();
            }
        }
    }
}
