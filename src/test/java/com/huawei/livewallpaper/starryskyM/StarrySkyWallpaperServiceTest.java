package com.huawei.livewallpaper.starryskyM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StarrySkyWallpaperServiceTest {

    @Test
    public void pickerListsTheWallpaper() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        ResolveInfo resolveInfo = services.get(0);
        assertEquals(StarrySkyWallpaperService.class.getName(), resolveInfo.serviceInfo.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, resolveInfo.serviceInfo.permission);

        WallpaperInfo info = new WallpaperInfo(context, resolveInfo);
        assertEquals("Starry Sky", info.loadDescription(context.getPackageManager()).toString());
        assertNotNull(info.loadThumbnail(context.getPackageManager()));
    }
}
