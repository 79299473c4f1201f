package com.galnoza.premier;

/**
 * Application resource IDs.
 */
public final class R {

    private R() {
    }

    public static final class drawable {
        public static int galnoza = 0x7f040014;
        public static int ic_voice = 0x7f040006;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {
        }
    }

    public static final class xml {
        public static int voice_interaction = 0x7f0c0002;
        public static int data_extraction_rules = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;

        private xml() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {
        }
    }
}
