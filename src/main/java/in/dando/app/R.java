package in.dando.app;

public final class R {

    public static final class color {
        public static int accent = 2131034137;
        public static int brand = 2131034146;
        public static int brand_dark = 2131034147;
        public static int ink = 2131034225;
        public static int muted = 2131034880;
        public static int ok = 2131034883;
        public static int page = 2131034884;
        public static int surface = 2131034899;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_header = 2131165305;
        public static int dot_blue = 2131165341;
        public static int dot_green = 2131165342;
        public static int dot_red = 2131165343;
        public static int dot_white = 2131165344;
        public static int ic_launcher = 2131165357;
        public static int ic_list = 2131165358;
        public static int ic_locate = 2131165359;
        public static int ic_logo = 2131165360;
        public static int ic_map = 2131165364;
        public static int ic_person = 2131165376;
        public static int ic_pin = 2131165377;
        public static int ic_ride = 2131165378;
        public static int veh_auto = 2131165472;
        public static int veh_car = 2131165473;
        public static int veh_tractor = 2131165474;
        public static int veh_truck = 2131165475;

        private drawable() {
        }
    }

    public static final class id {
        public static int accept = 2131230735;
        public static int action = 2131230769;
        public static int actions = 2131230787;
        public static int back = 2131230805;
        public static int cancel = 2131230824;
        public static int complete = 2131230842;
        public static int confirm = 2131230844;
        public static int container = 2131230846;
        public static int counts = 2131230853;
        public static int d10 = 2131230858;
        public static int d2 = 2131230859;
        public static int d20 = 2131230860;
        public static int d5 = 2131230861;
        public static int dayGroup = 2131230864;
        public static int dayToday = 2131230865;
        public static int dayTomorrow = 2131230866;
        public static int dest = 2131230877;
        public static int destHint = 2131230878;
        public static int destMap = 2131230879;
        public static int detourGroup = 2131230880;
        public static int done = 2131230888;
        public static int empty = 2131230904;
        public static int fare = 2131230914;
        public static int go = 2131230932;
        public static int heading = 2131230939;
        public static int hours = 2131230945;
        public static int icon = 2131230946;
        public static int info = 2131230954;
        public static int label = 2131230962;
        public static int list = 2131230972;
        public static int listTitle = 2131230974;
        public static int listed = 2131230976;
        public static int liveDot = 2131230977;
        public static int map = 2131230979;
        public static int me = 2131231004;
        public static int nav = 2131231039;
        public static int nav_journeys = 2131231040;
        public static int nav_offers = 2131231041;
        public static int nav_publish = 2131231042;
        public static int origin = 2131231073;
        public static int originHint = 2131231074;
        public static int originMap = 2131231075;
        public static int originMe = 2131231076;
        public static int otp = 2131231077;
        public static int otpLayout = 2131231078;
        public static int phone = 2131231092;
        public static int phoneLayout = 2131231093;
        public static int pickup = 2131231094;
        public static int price = 2131231100;
        public static int progress = 2131231101;
        public static int publish = 2131231104;
        public static int refresh = 2131231108;
        public static int reject = 2131231109;
        public static int route = 2131231117;
        public static int search = 2131231129;
        public static int seats = 2131231140;
        public static int seatsMinus = 2131231141;
        public static int seatsPlus = 2131231142;
        public static int signOut = 2131231150;
        public static int state = 2131231173;
        public static int status = 2131231176;
        public static int sub = 2131231179;
        public static int tag = 2131231183;
        public static int time = 2131231213;
        public static int toggle = 2131231217;
        public static int vAuto = 2131231237;
        public static int vCar = 2131231238;
        public static int vSuv = 2131231239;
        public static int vTempo = 2131231240;
        public static int vehicleGroup = 2131231241;
        public static int who = 2131231249;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_home = 2131427356;
        public static int activity_live = 2131427357;
        public static int activity_login = 2131427358;
        public static int activity_map_pick = 2131427359;
        public static int fragment_list = 2131427379;
        public static int fragment_publish = 2131427380;
        public static int item_booking = 2131427383;
        public static int item_journey = 2131427384;
        public static int item_offer = 2131427385;

        private layout() {
        }
    }

    public static final class menu {
        public static int vendor_nav = 2131558400;

        private menu() {
        }
    }

    public static final class string {
        public static int app_name = 2131755040;
        public static int gcm_defaultSenderId = 2131755114;
        public static int google_api_key = 2131755115;
        public static int google_app_id = 2131755116;
        public static int google_crash_reporting_api_key = 2131755117;
        public static int google_storage_bucket = 2131755118;
        public static int project_id = 2131755235;
        public static int tagline = 2131755252;

        private string() {
        }
    }

    public static final class style {
        public static int Cta = 2131820834;
        public static int Heading = 2131820835;
        public static int Shape_Dando = 2131820887;
        public static int Theme_Dando = 2131821092;

        private style() {
        }
    }

    private R() {
    }
}
