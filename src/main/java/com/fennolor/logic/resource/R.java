package com.fennolor.logic.resource;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static final int ic_launcher = 2131165625;
    }
    public static final class layout {
        private layout() {}
        public static final int main = 2131361897;
    }
    public static final class string {
        private string() {}
        public static final int msg_detect = 2131493095;
        public static final int msg_error = 2131493100;
        public static final int msg_highBandwidth = 2131493102;
        public static final int msg_init = 2131493103;
        public static final int msg_lowBandwidth = 2131493104;
        public static final int msg_token = 2131493108;
        public static final int title_error = 2131493367;
    }
}
