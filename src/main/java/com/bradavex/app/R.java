package com.bradavex.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int amber = 2131034139;
        public static int amber_soft = 2131034140;
        public static int card = 2131034157;
        public static int chip_low = 2131034162;
        public static int chip_text = 2131034163;
        public static int danger = 2131034164;
        public static int gold = 2131034211;
        public static int ink = 2131034214;
        public static int ink_soft = 2131034215;
        public static int line = 2131034216;
        public static int moss = 2131034816;
        public static int moss_soft = 2131034817;
        public static int muted = 2131034873;
        public static int paper = 2131034876;
        public static int paper_deep = 2131034877;
        public static int seal = 2131034888;
        public static int seal_dark = 2131034889;
        public static int seal_soft = 2131034890;
        public static int toggle_bg = 2131034901;
        public static int toggle_stroke = 2131034902;
        public static int toggle_text = 2131034903;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_banner = 2131165305;
        public static int bg_bar = 2131165306;
        public static int bg_bottom = 2131165307;
        public static int bg_card = 2131165308;
        public static int bg_chip = 2131165309;
        public static int bg_dock = 2131165310;
        public static int bg_dot = 2131165311;
        public static int bg_error = 2131165312;
        public static int bg_icon_button = 2131165313;
        public static int bg_input = 2131165314;
        public static int bg_seal = 2131165315;
        public static int bg_search = 2131165316;
        public static int bg_step = 2131165317;
        public static int bg_thumb = 2131165318;
        public static int bg_tool = 2131165319;
        public static int ic_add = 2131165333;
        public static int ic_close = 2131165343;
        public static int ic_image = 2131165344;
        public static int ic_launcher_foreground = 2131165346;
        public static int ic_search = 2131165354;
        public static int ic_settings = 2131165356;
        public static int ic_stat = 2131165357;

        private drawable() {
        }
    }

    public static final class id {
        public static int accountStatus = 2131230768;
        public static int addItem = 2131230789;
        public static int aiApiKey = 2131230790;
        public static int aiBaseUrl = 2131230791;
        public static int aiModel = 2131230792;
        public static int aiPresetNote = 2131230793;
        public static int aiSection = 2131230794;
        public static int back = 2131230808;
        public static int bar = 2131230809;
        public static int cancel = 2131230818;
        public static int cards = 2131230820;
        public static int changePassword = 2131230828;
        public static int changelog = 2131230829;
        public static int check = 2131230830;
        public static int check0 = 2131230831;
        public static int check1 = 2131230832;
        public static int check2 = 2131230833;
        public static int check3 = 2131230834;
        public static int checkUpdate = 2131230835;
        public static int clearDone = 2131230840;
        public static int clipBanner = 2131230842;
        public static int clipBannerIgnore = 2131230843;
        public static int clipBannerSave = 2131230844;
        public static int clipBannerText = 2131230845;
        public static int complete = 2131230850;
        public static int composer = 2131230851;
        public static int content = 2131230855;
        public static int createDetail = 2131230862;
        public static int created = 2131230863;
        public static int delete = 2131230872;
        public static int displayName = 2131230886;
        public static int divider = 2131230887;
        public static int emptyFilter = 2131230903;
        public static int emptyIntro = 2131230904;
        public static int emptySettings = 2131230905;
        public static int emptyTitle = 2131230906;
        public static int entries = 2131230911;
        public static int error = 2131230912;
        public static int exportTodos = 2131230917;
        public static int filterDone = 2131230923;
        public static int filterMust = 2131230924;
        public static int filterOpen = 2131230925;
        public static int filterOverdue = 2131230926;
        public static int filterToday = 2131230927;
        public static int fromAlbum = 2131230938;
        public static int github = 2131230942;
        public static int imageRow = 2131230960;
        public static int imageScroll = 2131230961;
        public static int impHigh = 2131230962;
        public static int impLow = 2131230963;
        public static int impMedium = 2131230964;
        public static int importTodos = 2131230965;
        public static int importance = 2131230966;
        public static int index = 2131230968;
        public static int labelChangePassword = 2131230977;
        public static int labelDisplayName = 2131230978;
        public static int labelPassword = 2131230979;
        public static int labelUsername = 2131230980;
        public static int list = 2131230989;
        public static int loading = 2131230992;
        public static int loadingText = 2131230993;
        public static int location = 2131230994;
        public static int login = 2131230995;
        public static int logout = 2131230996;
        public static int menuAlbum = 2131231022;
        public static int menuClearDone = 2131231023;
        public static int menuCreate = 2131231024;
        public static int menuExport = 2131231025;
        public static int menuImport = 2131231026;
        public static int menuSettings = 2131231027;
        public static int meta = 2131231029;
        public static int meta0 = 2131231030;
        public static int meta1 = 2131231031;
        public static int meta2 = 2131231032;
        public static int meta3 = 2131231033;
        public static int more = 2131231042;
        public static int morePanel = 2131231043;
        public static int necMust = 2131231076;
        public static int necOptional = 2131231077;
        public static int necShould = 2131231078;
        public static int necessity = 2131231079;
        public static int newPassword = 2131231081;
        public static int note = 2131231085;
        public static int notifyBanner = 2131231089;
        public static int oldPassword = 2131231091;
        public static int open0 = 2131231093;
        public static int open1 = 2131231094;
        public static int open2 = 2131231095;
        public static int open3 = 2131231096;
        public static int openSettings = 2131231097;
        public static int pageAbout = 2131231115;
        public static int pageAccount = 2131231116;
        public static int pageServer = 2131231117;
        public static int pages = 2131231118;
        public static int password = 2131231124;
        public static int presetDeepseek = 2131231134;
        public static int presetGrok = 2131231135;
        public static int probeServer = 2131231137;
        public static int quickAdd = 2131231140;
        public static int quickDelete = 2131231141;
        public static int quickHint = 2131231142;
        public static int quickSave = 2131231143;
        public static int refresh = 2131231147;
        public static int register = 2131231148;
        public static int remove = 2131231149;
        public static int reparse = 2131231150;
        public static int row0 = 2131231158;
        public static int row1 = 2131231159;
        public static int row2 = 2131231160;
        public static int row3 = 2131231161;
        public static int save = 2131231163;
        public static int saveAi = 2131231164;
        public static int saveProfile = 2131231165;
        public static int scroll = 2131231171;
        public static int search = 2131231176;
        public static int searchClear = 2131231177;
        public static int sectionTitle = 2131231188;
        public static int serverHealth = 2131231192;
        public static int serverUrl = 2131231193;
        public static int settingsDot = 2131231194;
        public static int showAiKey = 2131231196;
        public static int showPassword = 2131231199;
        public static int sourceCard = 2131231208;
        public static int sourceLabel = 2131231209;
        public static int sourceText = 2131231210;
        public static int status = 2131231228;
        public static int summary = 2131231233;
        public static int swipeHint = 2131231234;
        public static int text0 = 2131231250;
        public static int text1 = 2131231251;
        public static int text2 = 2131231252;
        public static int text3 = 2131231253;
        public static int thumb = 2131231268;
        public static int timeButton = 2131231270;
        public static int timeClear = 2131231271;
        public static int timeOriginal = 2131231272;
        public static int timeQuick = 2131231273;
        public static int title = 2131231274;
        public static int updateStatus = 2131231296;
        public static int username = 2131231298;
        public static int version = 2131231299;
        public static int widgetCount = 2131231307;
        public static int widgetEmpty = 2131231308;
        public static int widgetMore = 2131231309;
        public static int widgetRoot = 2131231310;
        public static int widgetTitle = 2131231311;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_capture = 2131427356;
        public static int activity_changelog = 2131427357;
        public static int activity_data = 2131427358;
        public static int activity_detail = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_modules = 2131427361;
        public static int activity_review = 2131427362;
        public static int activity_settings = 2131427363;
        public static int activity_share = 2131427364;
        public static int item_review = 2131427383;
        public static int item_section = 2131427384;
        public static int item_todo = 2131427385;
        public static int widget_todo = 2131427447;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int cd_add = 2131689515;
        public static int cd_album = 2131689516;
        public static int cd_settings = 2131689517;
        public static int share_target = 2131689639;
        public static int shortcut_add = 2131689640;
        public static int widget_desc = 2131689644;

        private string() {
        }
    }

    public static final class style {
        public static int FilterChip = 2131755298;
        public static int Shape_Bradavex_Fab = 2131755350;
        public static int BradavexBack = 2131755413;
        public static int BradavexLabel = 2131755414;
        public static int BradavexSection = 2131755415;
        public static int BradavexTitle = 2131755416;
        public static int Theme_Bradavex = 2131755642;
        public static int Widget_Bradavex_Button = 2131756140;
        public static int Widget_Bradavex_Button_Outlined = 2131756141;
        public static int Widget_Bradavex_Button_Text = 2131756142;
        public static int Widget_Bradavex_Field = 2131756143;
        public static int Widget_Bradavex_Toggle = 2131756144;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
        public static int network_security_config = 2131886083;
        public static int shortcuts = 2131886084;
        public static int widget_info = 2131886085;

        private xml() {
        }
    }
}
