package com.tormevio.messvpn;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int vpn_menu_in = 0x7f01002c;
        public static int vpn_menu_out = 0x7f01002d;

        private anim() {
        }
    }

    public static final class color {
        public static int background = 0x7f05001d;
        public static int glass_connected = 0x7f05005e;
        public static int glass_muted = 0x7f05005f;
        public static int onBackground = 0x7f0502f2;
        public static int onPrimary = 0x7f0502f3;
        public static int primary = 0x7f0502f4;

        private color() {
        }
    }

    public static final class dimen {
        public static int main_power_size = 0x7f060221;
        public static int mockup_power_diameter = 0x7f060247;
        public static int mockup_power_height = 0x7f060248;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int exclusion_app_row = 0x7f070087;
        public static int germany_flag = 0x7f070088;
        public static int glass_menu_button = 0x7f070089;
        public static int glass_menu_popup = 0x7f07008a;
        public static int glass_panel = 0x7f07008b;
        public static int glass_pill = 0x7f07008c;
        public static int ic_launcher_background = 0x7f070097;
        public static int ic_more_horizontal = 0x7f07009b;
        public static int ic_stat_mess = 0x7f0700a1;
        public static int ic_vpn_key = 0x7f0700a2;
        public static int mess_app_icon_art = 0x7f0700b9;
        public static int mess_ui_icon = 0x7f0700ba;

        private drawable() {
        }
    }

    public static final class id {
        public static int connectButton = 0x7f08006c;
        public static int connectionInformation = 0x7f08006d;
        public static int connectionPanel = 0x7f08006e;
        public static int connectionTime = 0x7f08006f;
        public static int connectionTimeHeading = 0x7f080070;
        public static int exclusionsButton = 0x7f0800a2;
        public static int menuButton = 0x7f0800f4;
        public static int metricsHeading = 0x7f0800f6;
        public static int powerCaption = 0x7f080146;
        public static int protectionHeading = 0x7f08014a;
        public static int protectionValue = 0x7f08014b;
        public static int serversContainer = 0x7f08016e;
        public static int serversHeading = 0x7f08016f;
        public static int serversScroll = 0x7f080170;
        public static int statusValue = 0x7f08018d;
        public static int titleText = 0x7f0801b5;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int all_protocols_failed = 0x7f0f001b;
        public static int app_name = 0x7f0f001d;
        public static int check_updates = 0x7f0f002f;
        public static int connect_button = 0x7f0f0031;
        public static int connected_relay_message = 0x7f0f0032;
        public static int connection_error_generic = 0x7f0f0033;
        public static int connection_heading = 0x7f0f0034;
        public static int description_connected = 0x7f0f0035;
        public static int description_connecting_xray = 0x7f0f0036;
        public static int description_disconnected = 0x7f0f0037;
        public static int disconnect_button = 0x7f0f0038;
        public static int disconnected_message = 0x7f0f0039;
        public static int error_template = 0x7f0f003c;
        public static int exclusion_app_direct = 0x7f0f003d;
        public static int exclusion_app_vpn = 0x7f0f003e;
        public static int exclusions_button = 0x7f0f003f;
        public static int exclusions_cancel = 0x7f0f0040;
        public static int exclusions_count = 0x7f0f0041;
        public static int exclusions_hint = 0x7f0f0042;
        public static int exclusions_reconnect = 0x7f0f0043;
        public static int exclusions_save = 0x7f0f0044;
        public static int exclusions_saved = 0x7f0f0045;
        public static int exclusions_title = 0x7f0f0046;
        public static int language_english = 0x7f0f004d;
        public static int language_russian = 0x7f0f004e;
        public static int language_title = 0x7f0f004f;
        public static int menu_button = 0x7f0f0076;
        public static int mess_messenger = 0x7f0f0077;
        public static int missing_server_parameter = 0x7f0f0078;
        public static int no_available_server = 0x7f0f00b7;
        public static int no_internet_connection = 0x7f0f00b8;
        public static int no_protocol_responded = 0x7f0f00b9;
        public static int other_apps = 0x7f0f00ba;
        public static int privacy_policy = 0x7f0f00c0;
        public static int probe_checking = 0x7f0f00c1;
        public static int probe_description = 0x7f0f00c2;
        public static int probe_fast = 0x7f0f00c3;
        public static int probe_no_response = 0x7f0f00c4;
        public static int probe_normal = 0x7f0f00c5;
        public static int probe_recommended_description = 0x7f0f00c6;
        public static int probe_slow = 0x7f0f00c7;
        public static int protocol_label = 0x7f0f00c8;
        public static int protocol_value_auto = 0x7f0f00c9;
        public static int protocol_value_relay = 0x7f0f00ca;
        public static int server_germany = 0x7f0f00cf;
        public static int server_label = 0x7f0f00d0;
        public static int server_no_internet = 0x7f0f00d1;
        public static int server_no_ipv4 = 0x7f0f00d2;
        public static int server_spain = 0x7f0f00d3;
        public static int server_sweden = 0x7f0f00d4;
        public static int server_switzerland = 0x7f0f00d5;
        public static int server_usa = 0x7f0f00d6;
        public static int server_value = 0x7f0f00d7;
        public static int status_connected = 0x7f0f00db;
        public static int status_connecting = 0x7f0f00dc;
        public static int status_disconnected = 0x7f0f00dd;
        public static int status_label = 0x7f0f00de;
        public static int subscription_activate = 0x7f0f00df;
        public static int subscription_buy = 0x7f0f00e0;
        public static int subscription_cancel = 0x7f0f00e1;
        public static int subscription_close = 0x7f0f00e2;
        public static int subscription_enter_key = 0x7f0f00e3;
        public static int subscription_expired = 0x7f0f00e4;
        public static int subscription_key_copied = 0x7f0f00e5;
        public static int subscription_key_present = 0x7f0f00e6;
        public static int subscription_lifetime = 0x7f0f00e7;
        public static int subscription_no_key = 0x7f0f00e8;
        public static int subscription_save_key = 0x7f0f00e9;
        public static int subscription_title = 0x7f0f00ea;
        public static int subscription_trial = 0x7f0f00eb;
        public static int subtitle = 0x7f0f00ec;
        public static int support_email = 0x7f0f00ed;
        public static int trial_device_unavailable = 0x7f0f00ee;
        public static int tunnel_not_started = 0x7f0f00ef;
        public static int unknown_error = 0x7f0f00f0;
        public static int vpn_interface_failed = 0x7f0f00f1;
        public static int vpn_notification_channel = 0x7f0f00f2;
        public static int vpn_notification_text = 0x7f0f00f3;
        public static int vpn_other_platform = 0x7f0f00f4;
        public static int vpn_permission_denied = 0x7f0f00f5;

        private string() {
        }
    }

    public static final class style {
        public static int Animation_MessVpn_Menu = 0x7f10000b;
        public static int Animation_MessVpn_Popup_None = 0x7f10000c;
        public static int ThemeOverlay_MessVpn_Popup = 0x7f1002e9;
        public static int Theme_MessVpn = 0x7f100276;
        public static int Widget_MessVpn_PopupMenu = 0x7f100469;

        private style() {
        }
    }
}
