package cmcc.js.rdc.common.communication;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static int ivLogo=0x7f050000;
        public static int pbDownload=0x7f050002;
        public static int tvProcess=0x7f050003;
        public static int txtAppTitle=0x7f050001;
    }
    public static final class layout {
        public static int update_notify=0x7f030000;
    }
    public static final class string {
        public static int app_name=0x7f040000;
        public static int err_parseurl=0x7f040001;
    }
    public static final class style {
        public static int AppBaseTheme=0x7f060000;
        public static int AppTheme=0x7f060001;
    }
}
