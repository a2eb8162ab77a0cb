package com.huawei.livewallpaper.starryskyM;

import android.media.MediaFormat;

import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's MediaExtractor can't parse a file: registers the placeholder clip's video track as the
 * platform reads it (H.264, 2 s at 30 fps), with the asset's descriptor mapped to that source.
 */
public final class Clip {
    public static final String NAME = "starrysky19022102.mp4";

    public static void register(int sampleBytes) {
        DataSource.setFileDescriptorTransform((fd, offset) -> NAME);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64);
        format.setLong(MediaFormat.KEY_DURATION, 2_000_000L);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(NAME), format, new byte[sampleBytes]);
    }
}
