package com.garsavan;

public final class R {
    private R() {
    }
    
    public static final class drawable {
        private drawable() {
        }
        
        public static int profile_picture___logo = 0x7f080221;
    }
}
