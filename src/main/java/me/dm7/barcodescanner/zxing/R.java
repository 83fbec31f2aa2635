package me.dm7.barcodescanner.zxing;

/**
 * Resource ids used by the zxing scanner views.
 */
public final class R {

    public R() {}

    public static final class layout {
        public static final int merge_camera_preview_view_finder = 2130968639;

        public layout() {}
    }

    public static final class integer {
        public static final int viewfinder_border_length = 2131296256;
        public static final int viewfinder_border_width = 2131296257;

        public integer(){}
    }

    public static final class id {
        public static final int camera_preview = 2131624268;
        public static final int view_finder_view = 2131624269;
        public id() {}
    }

    public static final class color {
        public static final int viewfinder_border = 2131492989;
        public static final int viewfinder_laser = 2131492990;
        public static final int viewfinder_mask = 2131492991;

        public color(){}
    }
}
