package com.telvinix.resourcesmanager;

public final class R
{
	public static final class drawable {

		public final static int alawar_logo = 0x7f020000;
		public final static int background = 0x7f02000e;
		public static final int progress_horizontal = 0x7f020042;

	};

	public static final class id {
		public static final int textDownloadPercents =  0x7f0b0034;
		public static final int progressBarDownload = 0x7f0b0035;
		public static final int download_layout = 0x7f0b0033;

		
	};

	public static final class layout {
		public static final int download_resources = 0x7f030013;
	};

	public static final class style {
		public static final int AppBaseTheme = 0x7f070000;
		public static final int AppTheme = 0x7f070001;
	};

	public static final class string {
		public static final int loader_wifi_message = 0x7f06000f;
		public static final int loader_downloading_progress = 0x7f06000e;
		public static final int loader_checking_progress = 0x7f060010;
		public static final int loader_unpacking_progress = 0x7f060016;
		public static final int loader_megabytes = 0x7f060011;
		public static final int no_memory_message = 0x7f060012;
		public static final int no_free_memory_message = 0x7f060013;
		public static final int no_wifi_connection = 0x7f060014;
		public static final int error_dialog_caption = 0x7f060015;
		public static final int wifi_button = 0x7f060018;
		public static final int internet3g_button = 0x7f060019;
		public static final int exit_button = 0x7f06001a;
		public static final int retry_button = 0x7f06001b;
		public static final int retry_downloading = 0x7f06001c;
		public static final int network_connection_error_ko = 0x7f06001d;
		//text for suggestion to download something
		public static final int download_suggestion = 0x7f060017;
	};

}
