package com.norratia.android;

public final class R {
    public static final class attr {
        public static int buttonBarButtonStyle=0x7f010001;
        public static int buttonBarStyle=0x7f010000;
    }
    public static final class color {
        public static int black_overlay=0x7f040000;
    }
    public static final class dimen {
        public static int activity_horizontal_margin=0x7f050000;
        public static int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static int norratia=0x7f020000;
        public static int norratia_background_gradient=0x7f020001;
        public static int norratia_facebook=0x7f020002;
        public static int norratia_facebook_gray=0x7f020003;
        public static int norratia_left_arrow=0x7f020004;
        public static int norratia_mail=0x7f020005;
        public static int norratia_mail_gray=0x7f020006;
        public static int norratia_play_button=0x7f020007;
        public static int norratia_player_fullscreen_icon=0x7f020008;
        public static int norratia_player_next_icon=0x7f020009;
        public static int norratia_player_pause_icon=0x7f02000a;
        public static int norratia_player_play_icon=0x7f02000b;
        public static int norratia_player_prev_icon=0x7f02000c;
        public static int norratia_player_replay_icon=0x7f02000d;
        public static int norratia_player_unfullscreen_icon=0x7f02000e;
        public static int norratia_retry=0x7f02000f;
        public static int norratia_right_arrow=0x7f020010;
        public static int norratia_rounded_rect=0x7f020011;
        public static int norratia_seekbar_background=0x7f020012;
        public static int norratia_seekbar_buffer=0x7f020013;
        public static int norratia_seekbar_progress=0x7f020014;
        public static int norratia_seekbar_progress_style=0x7f020015;
        public static int norratia_seekbar_thumb=0x7f020016;
        public static int norratia_seekbar_thumb_style=0x7f020017;
        public static int norratia_share=0x7f020018;
        public static int norratia_share_button=0x7f020019;
        public static int norratia_share_gradient=0x7f02001a;
        public static int norratia_title_gradient=0x7f02001b;
        public static int norratia_twitter=0x7f02001c;
        public static int norratia_twitter_gray=0x7f02001d;
        public static int norratia_youtube=0x7f02001e;
        public static int norratia_youtube_gray=0x7f02001f;
    }
    public static final class id {
        public static int control_bar=0x7f08001b;
        public static int control_view=0x7f080017;
        public static int description=0x7f080007;
        public static int email=0x7f080010;
        public static int email_image=0x7f080011;
        public static int facebook=0x7f080009;
        public static int facebook_image=0x7f08000a;
        public static int filler=0x7f08001a;
        public static int fullscreen=0x7f080022;
        public static int intermediateView=0x7f080003;
        public static int intermediateViewContainer=0x7f080002;
        public static int mainlayout=0x7f080004;
        public static int mediacontroller_progress=0x7f08001f;
        public static int next=0x7f080021;
        public static int pager=0x7f080000;
        public static int pause=0x7f08001c;
        public static int prev=0x7f08001d;
        public static int progressBar=0x7f080014;
        public static int progressText=0x7f080013;
        public static int retry=0x7f080015;
        public static int share=0x7f080012;
        public static int tableRow1=0x7f080008;
        public static int tableRow2=0x7f08000d;
        public static int thumbnailButton=0x7f080005;
        public static int time=0x7f080020;
        public static int time_current=0x7f08001e;
        public static int title_bar=0x7f080018;
        public static int title_text=0x7f080019;
        public static int twitter=0x7f08000e;
        public static int twitter_image=0x7f08000f;
        public static int videoProgressBar=0x7f080006;
        public static int videoSurfaceContainer=0x7f080001;
        public static int webView=0x7f080016;
        public static int youtube=0x7f08000b;
        public static int youtube_image=0x7f08000c;
    }
    public static final class layout {
        public static int z_norratia_activity=0x7f030000;
        public static int z_norratia_fragment_player=0x7f030001;
        public static int z_norratia_fragment_share=0x7f030002;
        public static int z_norratia_fragment_web=0x7f030003;
        public static int z_norratia_media_controller=0x7f030004;
    }
    public static final class string {
        public static int norratiaShare = 0x7f060000;
        public static int norratiaWatch = 0x7f060001;
        public static int norratiaWatchVideo = 0x7f060002;
        public static int norratiaWriteATitle = 0x7f060003;
        public static int norratiaFacebook = 0x7f060004;
        public static int norratiaYoutube = 0x7f060005;
        public static int norratiaTwitter = 0x7f060006;
        public static int norratiaEmail = 0x7f060007;
        public static int norratiaShareReplay = 0x7f060008;
        public static int norratiaRetry = 0x7f060009;
        public static int norratiaPoweredByNorratia = 0x7f06000a;
        public static int norratiaMediaDescription = 0x7f06000b;
        public static int norratiaUploadFinished = 0x7f06000c;
        public static int norratiaUploadFailed = 0x7f06000d;
        public static int norratiaUploading = 0x7f06000e;
        public static int norratiaCannotLoad = 0x7f06000f;
        public static int norratiaNoCompleteVideoAvailable = 0x7f060010;
        public static int norratiaOk = 0x7f060011;
    }
    public static final class style {
        public static int ButtonBar=0x7f070001;
        public static int FullscreenTheme=0x7f070000;
		public static int ButtonBarButton=0x7f070002;

    }
    public static final class styleable {
        public static final int[] ButtonBarContainerTheme = new int[] {
            0x7f010000, 0x7f010001
        };
        public static final int ButtonBarContainerTheme_buttonBarButtonStyle = 1;
        public static final int ButtonBarContainerTheme_buttonBarStyle = 0;
    }
}
