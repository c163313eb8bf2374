package com.ixmelio.icons;

public final class R {
    private R() {
    }
    
    public static final class drawable {
        public static int send_icon = 0x7f080222;
        private drawable() {
        }
    }
}
