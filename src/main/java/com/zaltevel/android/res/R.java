package com.zaltevel.android.res;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static final int network_security_config = 2132082691;
    }
}
