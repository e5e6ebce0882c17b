package me.seltalor;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2130968582;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131230721;
        public static int check_for_updates = 2131230729;
        public static int head_size = 2131230730;
        public static int intonation = 2131230731;
        public static int language = 2131230732;
        public static int manual_title = 2131230733;
        public static int open_manual = 2131230734;
        public static int open_tts_settings = 2131230735;
        public static int phrase_pause = 2131230736;
        public static int pitch_fine_adjustment = 2131230737;
        public static int retry_runtime_installation = 2131230738;
        public static int runtime_install_failure = 2131230739;
        public static int runtime_install_success = 2131230740;
        public static int runtime_installed = 2131230741;
        public static int runtime_installing = 2131230742;
        public static int speech_initialization_failure = 2131230743;
        public static int speech_starting = 2131230744;
        public static int speech_test_complete = 2131230745;
        public static int speech_test_failure = 2131230746;
        public static int speech_test_text = 2131230747;
        public static int test_speech = 2131230749;
        public static int update_allow_install = 2131230750;
        public static int update_available = 2131230751;
        public static int update_checking = 2131230752;
        public static int update_current = 2131230753;
        public static int update_download = 2131230754;
        public static int update_download_progress = 2131230755;
        public static int update_downloading = 2131230756;
        public static int update_failure = 2131230757;
        public static int update_later = 2131230758;
        public static int update_prompt = 2131230759;
        public static int update_ready = 2131230760;
        public static int update_title = 2131230761;
        public static int version_name = 2131230762;
        public static int voice = 2131230763;
        public static int voicing = 2131230764;
        public static int word_pause = 2131230765;

        private string() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131427328;
        public static int tts_engine = 2131427329;
        public static int update_file_paths = 2131427330;

        private xml() {}
    }
}
