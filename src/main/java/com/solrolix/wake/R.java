package com.solrolix.wake;

/** Resource ids for the wake notification icon and its sounds. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_wake = 0x7f0700b5;
    }

    public static final class raw {
        private raw() {}

        public static int wake_bill = 0x7f0f0001;
        public static int wake_call = 0x7f0f0002;
        public static int wake_message = 0x7f0f0003;
        public static int wake_order = 0x7f0f0004;
        public static int wake_ready = 0x7f0f0005;
    }
}
