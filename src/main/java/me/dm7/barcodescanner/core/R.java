package me.dm7.barcodescanner.core;

public final class R {

    public static final class layout {
        public static final int merge_camera_preview_view_finder = 2130968639; // 0x7f04003f

        public layout() {
        }
    }

    public static final class integer {
        public static final int viewfinder_border_length;
        public static final int viewfinder_border_width;

        // Assigned here so the values are not compile-time constants
        static {
            viewfinder_border_length = 2131296256; // 0x7f090000
            viewfinder_border_width = 2131296257; // 0x7f090001
        }

        public integer() {
        }
    }

    public static final class id {
        public static final int camera_preview = 2131624268; // 0x7f0e014c
        public static final int view_finder_view = 2131624269; // 0x7f0e014d

        public id() {
        }
    }

    public static final class color {
        public static final int viewfinder_border;
        public static final int viewfinder_laser;
        public static final int viewfinder_mask;

        // Assigned here so the values are not compile-time constants
        static {
            viewfinder_border = 2131492989; // 0x7f0c007d
            viewfinder_laser = 2131492990; // 0x7f0c007e
            viewfinder_mask = 2131492991; // 0x7f0c007f
        }

        public color() {
        }
    }

}
