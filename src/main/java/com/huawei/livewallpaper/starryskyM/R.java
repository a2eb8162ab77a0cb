package com.huawei.livewallpaper.starryskyM;

public final class R {
    public static final class drawable {
        public static final int starry_sky=2130771968;
    }

    public static final class string {
        public static final int starrysky=2130837504;
    }

    public static final class xml {
        public static final int starrysky=2130903040;
    }
}
