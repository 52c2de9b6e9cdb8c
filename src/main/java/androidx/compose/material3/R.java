package androidx.compose.material3;

public final class R {

    public static final class integer {
        public static int m3c_window_layout_in_display_cutout_mode = 2131296256;

        private integer() {
        }
    }

    public static final class string {
        public static int m3c_bottom_sheet_collapse_description = 2131492885;
        public static int m3c_bottom_sheet_dismiss_description = 2131492886;
        public static int m3c_bottom_sheet_drag_handle_description = 2131492887;
        public static int m3c_bottom_sheet_expand_description = 2131492888;
        public static int m3c_bottom_sheet_pane_title = 2131492889;
        public static int m3c_date_input_headline = 2131492890;
        public static int m3c_date_input_headline_description = 2131492891;
        public static int m3c_date_input_invalid_for_pattern = 2131492892;
        public static int m3c_date_input_invalid_not_allowed = 2131492893;
        public static int m3c_date_input_invalid_year_range = 2131492894;
        public static int m3c_date_input_label = 2131492895;
        public static int m3c_date_input_no_input_description = 2131492896;
        public static int m3c_date_input_title = 2131492897;
        public static int m3c_date_picker_headline = 2131492898;
        public static int m3c_date_picker_headline_description = 2131492899;
        public static int m3c_date_picker_navigate_to_year_description = 2131492900;
        public static int m3c_date_picker_no_selection_description = 2131492901;
        public static int m3c_date_picker_scroll_to_earlier_years = 2131492902;
        public static int m3c_date_picker_scroll_to_later_years = 2131492903;
        public static int m3c_date_picker_switch_to_calendar_mode = 2131492904;
        public static int m3c_date_picker_switch_to_day_selection = 2131492905;
        public static int m3c_date_picker_switch_to_input_mode = 2131492906;
        public static int m3c_date_picker_switch_to_next_month = 2131492907;
        public static int m3c_date_picker_switch_to_previous_month = 2131492908;
        public static int m3c_date_picker_switch_to_year_selection = 2131492909;
        public static int m3c_date_picker_title = 2131492910;
        public static int m3c_date_picker_today_description = 2131492911;
        public static int m3c_date_picker_year_picker_pane_title = 2131492912;
        public static int m3c_date_range_input_invalid_range_input = 2131492913;
        public static int m3c_date_range_input_title = 2131492914;
        public static int m3c_date_range_picker_day_in_range = 2131492915;
        public static int m3c_date_range_picker_end_headline = 2131492916;
        public static int m3c_date_range_picker_scroll_to_next_month = 2131492917;
        public static int m3c_date_range_picker_scroll_to_previous_month = 2131492918;
        public static int m3c_date_range_picker_start_headline = 2131492919;
        public static int m3c_date_range_picker_title = 2131492920;
        public static int m3c_dialog = 2131492921;
        public static int m3c_dropdown_menu_collapsed = 2131492922;
        public static int m3c_dropdown_menu_expanded = 2131492923;
        public static int m3c_dropdown_menu_toggle = 2131492924;
        public static int m3c_search_bar_search = 2131492925;
        public static int m3c_snackbar_dismiss = 2131492926;
        public static int m3c_suggestions_available = 2131492927;
        public static int m3c_time_picker_am = 2131492928;
        public static int m3c_time_picker_hour = 2131492929;
        public static int m3c_time_picker_hour_24h_suffix = 2131492930;
        public static int m3c_time_picker_hour_selection = 2131492931;
        public static int m3c_time_picker_hour_suffix = 2131492932;
        public static int m3c_time_picker_hour_text_field = 2131492933;
        public static int m3c_time_picker_minute = 2131492934;
        public static int m3c_time_picker_minute_selection = 2131492935;
        public static int m3c_time_picker_minute_suffix = 2131492936;
        public static int m3c_time_picker_minute_text_field = 2131492937;
        public static int m3c_time_picker_period_toggle_description = 2131492938;
        public static int m3c_time_picker_pm = 2131492939;
        public static int m3c_tooltip_long_press_label = 2131492940;
        public static int m3c_tooltip_pane_description = 2131492941;

        private string() {
        }
    }

    public static final class style {
        public static int EdgeToEdgeFloatingDialogTheme = 2131558401;
        public static int EdgeToEdgeFloatingDialogWindowTheme = 2131558402;

        private style() {
        }
    }

    private R() {
    }
}
