package com.velnetro.tts;

public final class R {
    public static final class layout {
        public static final int dialog_tts_alert = 2130903042;
    }

    public static final class string {
        public static final int str_tips = 2131099771;
    }

    public static final class id {

        public static final int tv_title_tts_dialog = 2131361815;

        public static final int btn_tts_go_setting = 2131361817;

        public static final int btn_tts_download_install = 2131361816;

        public static final int btn_ok_tts_dialog = 2131361818;
    }
}
