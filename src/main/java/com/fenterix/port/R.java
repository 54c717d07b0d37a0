package com.fenterix.port;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int colorAccent = 0x7f010000;
        public static int colorPrimary = 0x7f010001;
        public static int colorPrimaryDark = 0x7f010002;
    }

    public static final class id {
        private id() {
        }

        public static int hf_title = 0x7f02001d;
        public static int hf_bar = 0x7f020001;
        public static int hf_state = 0x7f020016;
        public static int hf_cost = 0x7f020005;
        public static int hf_versions = 0x7f02001e;
        public static int hf_blocks = 0x7f020002;
        public static int hf_pad_line = 0x7f020013;
        public static int hf_play = 0x7f020014;
        public static int hf_options = 0x7f020012;
        public static int hf_more = 0x7f02000f;
        public static int hf_more_list = 0x7f020010;
        public static int hf_notes = 0x7f020011;

        public static int hf_back = 0x7f020000;
        public static int hf_skip = 0x7f020015;
        public static int hf_step_title = 0x7f02001b;
        public static int hf_step_problem = 0x7f02001a;
        public static int hf_step_advice = 0x7f020018;
        public static int hf_step_action = 0x7f020017;

        public static int hf_job_tip = 0x7f02000c;
        public static int hf_job_step = 0x7f02000a;
        public static int hf_job_time = 0x7f02000b;
        public static int hf_job_hint = 0x7f020009;
        public static int hf_leave = 0x7f02000d;

        public static int hf_main = 0x7f02000e;
        public static int hf_failure_reason = 0x7f020008;
        public static int hf_failure_advice = 0x7f020007;
        public static int hf_discard = 0x7f020006;
        public static int hf_check_again = 0x7f020004;

        public static int hf_xx_what = 0x7f020021;
        public static int hf_xx_where = 0x7f020022;
        public static int hf_xx_state = 0x7f020020;
        public static int hf_xx_advice = 0x7f02001f;
        public static int hf_cancel = 0x7f020003;

        public static int hf_step_help = 0x7f020019;
        public static int hf_steps = 0x7f02001c;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_background = 0x7f030001;
        public static int ic_launcher_foreground = 0x7f030002;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f040000;
        public static int hf_bar_step = 0x7f040042;
        public static int hf_btn_check_again = 0x7f040052;

        public static int hf_check_game = 0x7f040068;
        public static int hf_check_update = 0x7f04006a;
        public static int hf_check_permission = 0x7f040069;
        public static int hf_check_folder = 0x7f040067;
        public static int hf_check_xx = 0x7f04006b;

        public static int hf_problem_game_missing = 0x7f0400e8;
        public static int hf_problem_game_region = 0x7f0400e9;
        public static int hf_problem_game_version = 0x7f0400ea;
        public static int hf_problem_game_encrypted = 0x7f0400e6;
        public static int hf_problem_game_mh4g = 0x7f0400e7;
        public static int hf_problem_update_missing = 0x7f0400ed;
        public static int hf_problem_update_region = 0x7f0400ee;
        public static int hf_problem_update_version = 0x7f0400ef;
        public static int hf_problem_update_encrypted = 0x7f0400ec;
        public static int hf_problem_xx_encrypted = 0x7f0400f0;
        public static int hf_problem_xx_missing = 0x7f0400f1;
        public static int hf_problem_xx_region = 0x7f0400f2;
        public static int hf_problem_xx_version = 0x7f0400f3;
        public static int hf_problem_permission = 0x7f0400eb;
        public static int hf_problem_folder = 0x7f0400e5;

        public static int hf_advice_update_app = 0x7f040023;
        public static int hf_advice_game_files = 0x7f040013;
        public static int hf_advice_game_encrypted = 0x7f040012;
        public static int hf_advice_game_mh4g = 0x7f040014;
        public static int hf_advice_game_missing = 0x7f040015;
        public static int hf_advice_game_region = 0x7f040016;
        public static int hf_advice_game_version = 0x7f040017;
        public static int hf_advice_update_missing = 0x7f040025;
        public static int hf_advice_update_encrypted = 0x7f040024;
        public static int hf_advice_update_region = 0x7f040026;
        public static int hf_advice_update_version = 0x7f040027;
        public static int hf_advice_xx_encrypted = 0x7f040029;
        public static int hf_advice_xx_missing = 0x7f04002a;
        public static int hf_advice_xx_region = 0x7f04002b;
        public static int hf_advice_xx_version = 0x7f04002c;
        public static int hf_advice_install_by_hand = 0x7f040018;
        public static int hf_advice_reinstall = 0x7f04001e;
        public static int hf_advice_share_log = 0x7f040020;
        public static int hf_advice_download_again = 0x7f040010;
        public static int hf_advice_other_signer = 0x7f04001c;
        public static int hf_advice_leave_the_app = 0x7f040019;
        public static int hf_advice_connect = 0x7f04000f;
        public static int hf_advice_resume = 0x7f04001f;
        public static int hf_advice_battery = 0x7f04000c;
        public static int hf_advice_wait = 0x7f040028;
        public static int hf_advice_try_later = 0x7f040022;
        public static int hf_advice_backup_failed = 0x7f04000b;
        public static int hf_advice_space = 0x7f040021;
        public static int hf_advice_compile_memory = 0x7f04000e;
        public static int hf_advice_memory_never = 0x7f04001b;
        public static int hf_advice_memory = 0x7f04001a;
        public static int hf_advice_close_game = 0x7f04000d;
        public static int hf_advice_permission = 0x7f04001d;
        public static int hf_advice_folder = 0x7f040011;
        public static int hf_advice_apply_clean_copies = 0x7f040002;
        public static int hf_advice_apply_update_other = 0x7f040008;
        public static int hf_advice_apply_dump_again = 0x7f040004;
        public static int hf_advice_apply_download_again = 0x7f040003;
        public static int hf_advice_apply_read_failed = 0x7f040006;
        public static int hf_advice_apply_write_failed = 0x7f040009;
        public static int hf_advice_apply_swap_failed = 0x7f040007;
        public static int hf_advice_apply_xx_needed = 0x7f04000a;
        public static int hf_advice_apply_cancelled = 0x7f040001;
        public static int hf_advice_apply_internal = 0x7f040005;

        public static int hf_fail_bad_size = 0x7f04007d;
        public static int hf_fail_bad_digest = 0x7f04007c;
        public static int hf_fail_untrusted_address = 0x7f0400a1;
        public static int hf_fail_network = 0x7f040090;
        public static int hf_fail_cancelled = 0x7f04008a;
        public static int hf_fail_self_storage = 0x7f04009d;

        public static int hf_fail_build_compile = 0x7f04007f;
        public static int hf_fail_build_compile_memory = 0x7f040080;
        public static int hf_fail_build_space = 0x7f040087;
        public static int hf_fail_build_space_mb = 0x7f040088;
        public static int hf_fail_build_battery = 0x7f04007e;
        public static int hf_fail_build_memory_never = 0x7f040085;
        public static int hf_fail_build_memory_never_mb = 0x7f040086;
        public static int hf_fail_build_memory = 0x7f040084;
        public static int hf_fail_build_tools = 0x7f040089;
        public static int hf_fail_build_game_files = 0x7f040082;
        public static int hf_fail_build_install = 0x7f040083;
        public static int hf_fail_build_failed = 0x7f040081;
        public static int hf_fail_apply_failed = 0x7f04007a;
        public static int hf_fail_backup_failed = 0x7f04007b;
        public static int hf_fail_server = 0x7f04009f;
        public static int hf_fail_no_space = 0x7f040091;
        public static int hf_fail_self_failed = 0x7f040094;
        public static int hf_fail_self_not_newer = 0x7f040099;
        public static int hf_fail_self_conflict = 0x7f040093;
        public static int hf_fail_self_unreadable = 0x7f04009e;
        public static int hf_fail_self_invalid = 0x7f040096;
        public static int hf_fail_self_other_app = 0x7f04009a;
        public static int hf_fail_self_other_signer = 0x7f04009b;
        public static int hf_fail_self_refused = 0x7f04009c;
        public static int hf_fail_self_aborted = 0x7f040092;
        public static int hf_fail_self_not_left = 0x7f040098;
        public static int hf_fail_self_no_answer = 0x7f040097;
        public static int hf_fail_self_incompatible = 0x7f040095;
        public static int hf_fail_interrupted = 0x7f04008d;
        public static int hf_fail_cannot_write = 0x7f04008b;
        public static int hf_fail_game_open = 0x7f04008c;
        public static int hf_fail_last_build_compile = 0x7f04008e;
        public static int hf_fail_mod_changed = 0x7f04008f;
        public static int hf_fail_unexpected = 0x7f0400a0;

        public static int hf_state_checking = 0x7f040104;
        public static int hf_state_offline = 0x7f040114;
        public static int hf_state_not_installed = 0x7f040113;
        public static int hf_state_up_to_date = 0x7f040119;
        public static int hf_state_update_available = 0x7f04011a;
        public static int hf_state_app_update = 0x7f040101;
        public static int hf_state_build_needed = 0x7f040103;
        public static int hf_state_working = 0x7f04011b;
        public static int hf_state_install_app = 0x7f040106;
        public static int hf_state_mod_changed = 0x7f040111;
        public static int hf_state_mod_missing = 0x7f040112;
        public static int hf_state_rebuild_other_mod = 0x7f040115;
        public static int hf_state_rebuild_other_tools = 0x7f040116;
        public static int hf_state_rebuild_other_tools_noid = 0x7f040117;
        public static int hf_state_rebuild_unknown = 0x7f040118;
        public static int hf_state_half_done = 0x7f040105;
        public static int hf_state_apply_options = 0x7f040102;

        public static int hf_state_xx_found = 0x7f04011c;

        public static int hf_discard_title = 0x7f040079;
        public static int hf_discard_text = 0x7f040078;
        public static int hf_confirm_reinstall_title = 0x7f04006f;
        public static int hf_confirm_reinstall_text = 0x7f04006e;
        public static int hf_confirm_rebuild_title = 0x7f04006d;
        public static int hf_confirm_rebuild_text = 0x7f04006c;
        public static int hf_state_job_confirm_install = 0x7f040109;
        public static int hf_btn_reinstall = 0x7f040061;
        public static int hf_more_why_folder = 0x7f0400c9;
        public static int hf_btn_cancel = 0x7f040051;
        public static int hf_btn_stopping = 0x7f040065;

        public static int hf_xx_state_found = 0x7f04012a;
        public static int hf_btn_discard = 0x7f040056;
        public static int hf_toast_discard_failed = 0x7f040127;
        public static int hf_state_job_idle = 0x7f04010c;
        public static int hf_xx_state_in_use = 0x7f04012b;

        public static int hf_state_job_checking = 0x7f040108;
        public static int hf_state_job_done = 0x7f04010a;
        public static int hf_state_job_failed = 0x7f04010b;
        public static int hf_state_job_cancelled = 0x7f040107;
        public static int hf_state_job_installing_app = 0x7f04010d;
        public static int hf_state_job_leave_app_then = 0x7f04010f;
        public static int hf_state_job_leave_app_last = 0x7f04010e;
        public static int hf_job_hint = 0x7f0400af;
        public static int hf_job_tip_lock = 0x7f0400b1;
        public static int hf_state_job_restarting = 0x7f040110;
        public static int hf_more_title = 0x7f0400c6;

        public static int hf_more_game_folder = 0x7f0400bb;
        public static int hf_more_controllers = 0x7f0400b7;
        public static int hf_btn_more = 0x7f04005c;

        public static int hf_folder_look = 0x7f0400a3;
        public static int hf_btn_other_folder = 0x7f04005f;

        public static int hf_btn_play = 0x7f040060;

        public static int hf_battery_title = 0x7f040044;
        public static int hf_battery_text = 0x7f040043;
        public static int hf_btn_allow_battery = 0x7f04004b;

        public static int hf_notify_title = 0x7f0400e0;
        public static int hf_notify_text = 0x7f0400df;
        public static int hf_btn_allow_notifications = 0x7f04004c;
        public static int hf_btn_not_now = 0x7f04005d;

        public static int hf_job_resumed = 0x7f0400b0;

        public static int hf_lang_title = 0x7f0400b5;
        public static int hf_lang_auto = 0x7f0400b2;
        public static int hf_lang_en = 0x7f0400b3;
        public static int hf_lang_es = 0x7f0400b4;

        public static int hf_allow_installs_text = 0x7f04002d;
        public static int hf_allow_installs_title = 0x7f04002e;
        public static int hf_apply_cancelled = 0x7f04002f;
        public static int hf_apply_game_damaged = 0x7f040030;
        public static int hf_apply_game_different = 0x7f040031;
        public static int hf_apply_internal = 0x7f040032;
        public static int hf_apply_no_memory = 0x7f040033;
        public static int hf_apply_no_space = 0x7f040034;
        public static int hf_apply_output_differs = 0x7f040035;
        public static int hf_apply_read_failed = 0x7f040036;
        public static int hf_apply_set_damaged = 0x7f040037;
        public static int hf_apply_set_not_for_app = 0x7f040038;
        public static int hf_apply_shared_bad = 0x7f040039;
        public static int hf_apply_swap_failed = 0x7f04003a;
        public static int hf_apply_update_other = 0x7f04003b;
        public static int hf_apply_write_failed = 0x7f04003c;
        public static int hf_apply_xx_damaged = 0x7f04003d;
        public static int hf_apply_xx_needed = 0x7f04003e;
        public static int hf_assistant_done = 0x7f04003f;
        public static int hf_assistant_done_text = 0x7f040040;
        public static int hf_assistant_title = 0x7f040041;
        public static int hf_block_battery = 0x7f040045;
        public static int hf_block_checking = 0x7f040046;
        public static int hf_block_memory_never = 0x7f040047;
        public static int hf_block_no_network = 0x7f040048;
        public static int hf_block_space = 0x7f040049;
        public static int hf_btn_allow = 0x7f04004a;
        public static int hf_btn_apply_options = 0x7f04004d;
        public static int hf_btn_back = 0x7f04004e;
        public static int hf_btn_bluetooth = 0x7f04004f;
        public static int hf_btn_build = 0x7f040050;
        public static int hf_btn_choose_folder = 0x7f040053;
        public static int hf_btn_close = 0x7f040054;
        public static int hf_btn_continue = 0x7f040055;
        public static int hf_btn_finish = 0x7f040057;
        public static int hf_btn_give_access = 0x7f040058;
        public static int hf_btn_install = 0x7f040059;
        public static int hf_btn_install_app = 0x7f04005a;
        public static int hf_btn_later = 0x7f04005b;
        public static int hf_btn_options = 0x7f04005e;
        public static int hf_btn_resume = 0x7f040062;
        public static int hf_btn_set_up = 0x7f040063;
        public static int hf_btn_skip_update = 0x7f040064;
        public static int hf_btn_update_to = 0x7f040066;
        public static int hf_confirm_undo_import_text = 0x7f040070;
        public static int hf_confirm_undo_import_title = 0x7f040071;
        public static int hf_cost_app = 0x7f040072;
        public static int hf_cost_build_all = 0x7f040073;
        public static int hf_cost_build_maybe = 0x7f040074;
        public static int hf_cost_build_none = 0x7f040075;
        public static int hf_cost_build_part = 0x7f040076;
        public static int hf_cost_download = 0x7f040077;
        public static int hf_folder_here = 0x7f0400a2;
        public static int hf_folder_title = 0x7f0400a4;
        public static int hf_help_decrypt = 0x7f0400a5;
        public static int hf_help_folder = 0x7f0400a6;
        public static int hf_help_game = 0x7f0400a7;
        public static int hf_help_permission = 0x7f0400a8;
        public static int hf_help_update = 0x7f0400a9;
        public static int hf_help_where = 0x7f0400aa;
        public static int hf_help_xx = 0x7f0400ab;
        public static int hf_home_pad = 0x7f0400ac;
        public static int hf_home_pads = 0x7f0400ad;
        public static int hf_home_versions = 0x7f0400ae;
        public static int hf_more_check_updates = 0x7f0400b6;
        public static int hf_more_credits = 0x7f0400b8;
        public static int hf_more_event_quests = 0x7f0400b9;
        public static int hf_more_export_save = 0x7f0400ba;
        public static int hf_more_group_app = 0x7f0400bc;
        public static int hf_more_group_game = 0x7f0400bd;
        public static int hf_more_group_save = 0x7f0400be;
        public static int hf_more_import_save = 0x7f0400bf;
        public static int hf_more_language = 0x7f0400c0;
        public static int hf_more_mh_xx = 0x7f0400c1;
        public static int hf_more_rebuild = 0x7f0400c2;
        public static int hf_more_reinstall = 0x7f0400c3;
        public static int hf_more_save_folder = 0x7f0400c4;
        public static int hf_more_share_log = 0x7f0400c5;
        public static int hf_more_undo_import = 0x7f0400c7;
        public static int hf_more_why_dumps = 0x7f0400c8;
        public static int hf_more_why_game_open = 0x7f0400ca;
        public static int hf_more_why_home = 0x7f0400cb;
        public static int hf_more_why_job = 0x7f0400cc;
        public static int hf_more_why_not_installed = 0x7f0400cd;
        public static int hf_more_why_offline = 0x7f0400ce;
        public static int hf_more_why_storage = 0x7f0400cf;
        public static int hf_note_cancel = 0x7f0400d0;
        public static int hf_note_cancelled_text = 0x7f0400d1;
        public static int hf_note_cancelled_title = 0x7f0400d2;
        public static int hf_note_channel = 0x7f0400d3;
        public static int hf_note_confirm_text = 0x7f0400d4;
        public static int hf_note_confirm_title = 0x7f0400d5;
        public static int hf_note_done_text = 0x7f0400d6;
        public static int hf_note_done_title = 0x7f0400d7;
        public static int hf_note_end_channel = 0x7f0400d8;
        public static int hf_note_failed_title = 0x7f0400d9;
        public static int hf_note_resume_text = 0x7f0400da;
        public static int hf_note_resume_title = 0x7f0400db;
        public static int hf_note_running_title = 0x7f0400dc;
        public static int hf_note_skipped = 0x7f0400dd;
        public static int hf_note_variant_missing = 0x7f0400de;
        public static int hf_pad_connected = 0x7f0400e1;
        public static int hf_pad_none = 0x7f0400e2;
        public static int hf_pad_text = 0x7f0400e3;
        public static int hf_pad_title = 0x7f0400e4;
        public static int hf_refusal_bad_answer = 0x7f0400f4;
        public static int hf_refusal_bad_tag = 0x7f0400f5;
        public static int hf_refusal_bad_url = 0x7f0400f6;
        public static int hf_refusal_duplicate = 0x7f0400f7;
        public static int hf_refusal_missing = 0x7f0400f8;
        public static int hf_refusal_needs_newer_app = 0x7f0400f9;
        public static int hf_refusal_no_digest = 0x7f0400fa;
        public static int hf_refusal_no_release = 0x7f0400fb;
        public static int hf_refusal_no_set = 0x7f0400fc;
        public static int hf_refusal_no_shared = 0x7f0400fd;
        public static int hf_refusal_no_size = 0x7f0400fe;
        public static int hf_skip_reason_all = 0x7f0400ff;
        public static int hf_skip_reason_big = 0x7f040100;
        public static int hf_step_app = 0x7f04011d;
        public static int hf_step_app_install = 0x7f04011e;
        public static int hf_step_apply = 0x7f04011f;
        public static int hf_step_build = 0x7f040120;
        public static int hf_step_set = 0x7f040121;
        public static int hf_step_shared = 0x7f040122;
        public static int hf_step_variant = 0x7f040123;
        public static int hf_time_left_hours = 0x7f040124;
        public static int hf_time_left_minutes = 0x7f040125;
        public static int hf_time_left_under_minute = 0x7f040126;
        public static int hf_toast_folder_failed = 0x7f040128;
        public static int hf_xx_advice_update = 0x7f040129;
        public static int hf_xx_what = 0x7f04012c;
        public static int hf_xx_where = 0x7f04012d;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f050000;
    }

    public static final class xml {
        private xml() {
        }

        public static int game_mode_config = 0x7f060000;
    }
}
