package com.gartevo.ProtegeMobile;

public final class R
{
	private R()
	{
	}
	
	public static final class id
	{
		private id()
		{
		}
		
		public static int answerContainerLayout = 2131296321;
		public static int button_answer = 2131296334;
		public static int button_answer_layout = 2131296335;
		public static int button_endcall = 2131296336;
		public static int button_endcall_layout = 2131296337;
		public static int button_loud_speaker = 2131296338;
		public static int button_loud_speaker_layout = 2131296339;
		public static int button_mic = 2131296340;
		public static int button_mic_layout = 2131296341;
		public static int button_unlock_door = 2131296342;
		public static int button_unlock_door_layout = 2131296343;
		public static int caller_id = 2131296344;
		public static int endContainerLayout = 2131296376;
		public static int layout = 2131296405;
		public static int layout2 = 2131296406;
		public static int mjpegview = 2131296415;
		public static int progressBar = 2131296430;
		public static int relativeLayout = 2131296435;
		public static int sipImage = 2131296459;
		public static int surfaceIncomingVideo = 2131296474;
		public static int text_accept = 2131296493;
		public static int text_decline = 2131296494;
		public static int text_end = 2131296495;
		public static int text_unlock = 2131296496;
		public static int unlockContainerLayout = 2131296514;
	}
	
	public static final class drawable
	{
		private drawable()
		{
		}
		
		public static int accept_240 = 2131230799;
		public static int accept_t_240 = 2131230800;
		public static int button_answer_shape = 2131230809;
		public static int button_answer_states = 2131230810;
		public static int button_endcall_shape = 2131230811;
		public static int button_endcall_states = 2131230812;
		public static int button_press = 2131230813;
		public static int button_press_unlock_door = 2131230814;
		public static int button_unlock_door = 2131230815;
		public static int button_unlock_door_states = 2131230816;
		public static int concierge = 2131230838;
		public static int decline_240 = 2131230840;
		public static int decline_t_240 = 2131230841;
		public static int ear_speaker_edit = 2131230842;
		public static int earpiece_240 = 2131230843;
		public static int emergency = 2131230844;
		public static int ic_action_next_item = 2131230849;
		public static int ic_action_previous_item = 2131230850;
		public static int ic_action_remove = 2131230851;
		public static int ic_cdv_splashscreen = 2131230858;
		public static int loud_speaker_edit = 2131230860;
		public static int mic_off_240 = 2131230861;
		public static int mic_on_240 = 2131230862;
		public static int mute_speaker_edit = 2131230863;
		public static int push = 2131230877;
		public static int speaker_240 = 2131230878;
		public static int unlock_door_240 = 2131230882;
		public static int unlock_door_t_240 = 2131230883;
	}
	
	public static final class color
	{
		private color()
		{
		}
		
		public static int cdv_splashscreen_background = 2131099696;
		public static int colorBackground = 2131099698;
	}
	
	public static final class string
	{
		private string()
		{
		}
		
		public static int UIText_NATIVE_BLEService_Active = 2131689472;
		public static int UIText_NATIVE_BLEService_Disabled = 2131689473;
		public static int UIText_NATIVE_Sip_Accept = 2131689474;
		public static int UIText_NATIVE_Sip_Decline = 2131689475;
		public static int UIText_NATIVE_Sip_End = 2131689476;
		public static int UIText_NATIVE_Sip_IncomingCall = 2131689477;
		public static int UIText_NATIVE_Sip_MicrophoneOff = 2131689478;
		public static int UIText_NATIVE_Sip_MicrophoneOn = 2131689479;
		public static int UIText_NATIVE_Sip_ServiceActive = 2131689480;
		public static int UIText_NATIVE_Sip_ServiceInCall = 2131689481;
		public static int UIText_NATIVE_Sip_SpeakerOff = 2131689482;
		public static int UIText_NATIVE_Sip_SpeakerOn = 2131689483;
		public static int UIText_NATIVE_Sip_UnlockDoor = 2131689484;
		public static int UIText_NATIVE_Sip_View = 2131689485;
		public static int UIText_NATIVE_TwoFactor_AuthenticationRequired = 2131689486;
		public static int activity_name = 2131689514;
		public static int app_name = 2131689517;
		public static int card_title = 2131689531;
		public static int default_web_client_id = 2131689552;
		public static int firebase_database_url = 2131689561;
		public static int gcm_defaultSenderId = 2131689562;
		public static int google_api_key = 2131689566;
		public static int google_app_id = 2131689567;
		public static int google_crash_reporting_api_key = 2131689568;
		public static int google_storage_bucket = 2131689569;
		public static int launcher_name = 2131689575;
		public static int project_id = 2131689576;
		public static int service_name = 2131689578;
	}
	
	public static final class mipmap
	{
		private mipmap()
		{
		}
		
		public static int ic_launcher = 2131558400;
		public static int ic_launcher_background = 2131558401;
		public static int ic_launcher_foreground = 2131558402;
		public static int ic_launcher_round = 2131558403;
	}
	
	public static final class layout
	{
		private layout()
		{
		}
		
		public static int activity_land = 2131492892;
		public static int activity_main = 2131492893;
	}
	
	public static final class style
	{
		private style()
		{
		}
		
		public static int CustomThemeNoTitle = 2131755177;
		public static int Theme_App_SplashScreen = 2131755262;
		public static int TransparentTheme = 2131755298;
	}
	
	public static final class xml
	{
		private xml()
		{
		}
		
		public static int aid_list = 2131886080;
		public static int backup_rules = 2131886081;
		public static int cdv_core_file_provider_paths = 2131886082;
		public static int config = 2131886083;
	}
}
