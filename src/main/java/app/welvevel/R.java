package app.welvevel;

public final class R {

    public static final class color {
        public static int coral = 2130968580;
        public static int green = 2130968581;
        public static int white = 2130968591;

        private color() {
        }
    }

    public static final class drawable {
        public static int buk_wordmark = 2131099648;
        public static int ic_addp = 2131099649;
        public static int ic_back = 2131099650;
        public static int ic_battery = 2131099651;
        public static int ic_bell = 2131099652;
        public static int ic_brief = 2131099653;
        public static int ic_car = 2131099660;
        public static int ic_check = 2131099661;
        public static int ic_clock = 2131099662;
        public static int ic_copy = 2131099663;
        public static int ic_down = 2131099664;
        public static int ic_eyeoff = 2131099665;
        public static int ic_fit = 2131099666;
        public static int ic_heart = 2131099667;
        public static int ic_home = 2131099668;
        public static int ic_kid = 2131099669;
        public static int ic_launcher_fg = 2131099670;
        public static int ic_left = 2131099671;
        public static int ic_lock = 2131099672;
        public static int ic_mail = 2131099673;
        public static int ic_map = 2131099674;
        public static int ic_menu = 2131099675;
        public static int ic_mic = 2131099676;
        public static int ic_pause = 2131099677;
        public static int ic_people = 2131099678;
        public static int ic_phone = 2131099679;
        public static int ic_pin = 2131099680;
        public static int ic_play = 2131099681;
        public static int ic_plus = 2131099682;
        public static int ic_qr = 2131099683;
        public static int ic_right = 2131099684;
        public static int ic_route = 2131099685;
        public static int ic_school = 2131099686;
        public static int ic_share = 2131099687;
        public static int ic_shield = 2131099688;
        public static int ic_speaker = 2131099689;
        public static int ic_spk1 = 2131099690;
        public static int ic_spk2 = 2131099691;
        public static int ic_spk3 = 2131099692;
        public static int ic_spk4 = 2131099693;
        public static int ic_stat = 2131099694;
        public static int ic_stop = 2131099695;
        public static int ic_walkie = 2131099696;

        private drawable() {
        }
    }

    public static final class font {
        public static int rubik = 2131165184;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131492865;
        public static int ch_alert = 2131492873;
        public static int ch_ring = 2131492874;
        public static int ch_ring_soft = 2131492875;
        public static int ch_service = 2131492876;
        public static int im_ok = 2131492882;
        public static int missed_text = 2131492949;
        public static int missed_title = 2131492950;
        public static int mute = 2131492951;
        public static int mute_minute = 2131492952;
        public static int ring_title = 2131492957;
        public static int service_text = 2131492959;
        public static int service_text_noloc = 2131492960;
        public static int service_text_wait = 2131492961;
        public static int service_title = 2131492962;
        public static int stopped_text = 2131492967;
        public static int stopped_title = 2131492968;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Welvevel = 2131558410;
        public static int Theme_Welvevel_Incoming = 2131558411;

        private style() {
        }
    }

    private R() {
    }
}
