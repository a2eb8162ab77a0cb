/*
 * Defines the wallpaper-binding permission name as a string constant for code.
 */
package com.huawei.livewallpaper.starryskyM;

public final class Manifest {
    public static final class permission {
        public static final String BIND_WALLPAPER="android.permission.BIND_WALLPAPER";
    }
}
