/*
 * Gathers shared numeric codes and string names into static final fields, with no methods. Numeric
 * groups are either runs of consecutive ids or single-bit flags, and the two kinds must not be
 * mixed up. Most strings are built with new String, so each is its own object rather than the
 * interned literal and must be compared with equals, not ==. Further down, plain literals are used
 * instead, for resource types and event names.
 */
package com.talrifen.util;

public class Constant {
	/* keybd events */
	public static final int WM_KEYDOWN 			= 0x0100;
	/**
	 * Key messages are consecutive: KEYDOWN 0x0100 (256), KEYUP 257, CHAR 258.
	 */
	public static final int WM_KEYUP   			= 0x0101;
	public static final int WM_CHAR  	 		= 0x0102;
	public static final int WM_IME_NOTIFY 		= 0x0282;
	public static final int WM_IME_CHAR         = 0x0286; 
	
	/**
	 * The three composition codes are consecutive, 0x010D to 0x010F, that is 269 to 271.
	 */
	public static final int WM_IME_STARTCOMPOSITION = 0x010D;
	public static final int WM_IME_ENDCOMPOSITION   = 0x010E;
	public static final int WM_IME_COMPOSITION      = 0x010F;
	
	// for WM_IME_COMPOSITION
	public static final int GCS_COMPREADSTR		=   0x0001 ;
	/**
	 * GCS values are single bits, so several can be ORed into one mask and tested with &; e.g.
	 * GCS_COMPSTR | GCS_CURSORPOS is 0x0088, and 0x0088 & GCS_RESULTSTR is 0.
	 */
	public static final int GCS_COMPREADATTR	=	0x0002 ;
	public static final int GCS_COMPREADCLAUSE	=	0x0004 ;
	public static final int GCS_COMPSTR			=	0x0008 ;
	public static final int GCS_COMPATTR			 =	0x0010;
	public static final int GCS_COMPCLAUSE		=	0x0020 ;

	/**
	 * Bits 0x0040 and 0x0400 are not assigned; the flags resume at 0x0080.
	 */
	public static final int GCS_CURSORPOS			=	0x0080 ;
	public static final int GCS_DELTASTART		=	0x0100 ;
	public static final int GCS_DELCOMPSINGTEXT	=	0x0200 ;
	public static final int GCS_RESULTSTR			=	0x0800 ;
	public static final int GCS_RESULTCLAUSE		=	0x1000 ;

	/**
	 * Key codes; the trailing comments give decimal values, e.g. 0x2E is 46.
	 */
	public static final int VK_BACK            = 0x08;
	public static final int VK_SHIFT           = 0x10;
	public static final int VK_ESCAPE          = 0x1B;
	public static final int VK_DELETE          = 0x2E; //46
	public static final int VK_ENTER           = 0x0D; //13
	
	public static final int VK_SPACE           = 0x20; //32
	/**
	 * Arrow codes are consecutive in the order left 37, up 38, right 39, down 40, which differs
	 * from the declaration order, where UP follows RIGHT.
	 */
	public static final int VK_LEFT			   = 0x25; //37
	public static final int VK_RIGHT           = 0x27; //39
	public static final int VK_UP			   = 0x26; //38
	public static final int VK_DOWN            = 0x28; //40
 	public static final int VK_TAB			   = 0x09; //09
 	
 	/**
 	 * Context menu command ids run without gaps from 40004 to 40009, one per edit action.
 	 */
 	public static final int CY_EDIT_CONTEXTMENU_CUT           = 40004;
 	public static final int CY_EDIT_CONTEXTMENU_COPY          = 40005;
 	public static final int CY_EDIT_CONTEXTMENU_PASTE         = 40006;
 	public static final int CY_EDIT_CONTEXTMENU_DELETE        = 40007;
 	public static final int CY_EDIT_CONTEXTMENU_SELECTALL     = 40008;
 	public static final int CY_EDIT_CONTEXTMENU_SELECTWORD    = 40009;
 	
 	/**
 	 * Handle ids 0 to 4 are plain indices: LEFF_RIGHT happens to equal LEFF | RIGHT (1 | 2 = 3),
 	 * but ALL is 4 rather than 7, so the values cannot serve as a bit mask.
 	 */
 	public static final int SELECTION_HANDLE_MIDDLE  = 0;
 	public static final int SELECTION_HANDLE_LEFF    = 1;
 	public static final int SELECTION_HANDLE_RIGHT   = 2;
 	public static final int SELECTION_HANDLE_LEFF_RIGHT   = 3;
 	public static final int SELECTION_HANDLE_ALL     = 4;

 	/**
 	 * Gesture codes 0x1101 and 0x1102, that is 4353 and 4354.
 	 */
 	public static final int DROID_GESTURE_DBTAP     = 0x1101;
 	public static final int DROID_GESTURE_LONGPRESS = 0x1102;

 	// Input Mode
	public static final int CY_IMM_NONE               = 0;
	/**
	 * Input modes are sequential ids from 0 to 10, so a mode is compared with ==; masking fails
	 * because, e.g., 3 equals 1 | 2.
	 */
	public static final int CY_IMM_NATIVE             = 1;
	public static final int CY_IMM_ALPHA              = 2;
	public static final int CY_IMM_ALPHA_FULL         = 3;
	public static final int CY_IMM_HANGUL             = 4;
	public static final int CY_IMM_HANGUL_FULL        = 5;
	public static final int CY_IMM_KANA               = 6;
	public static final int CY_IMM_KANA_FULL          = 7;
	public static final int CY_IMM_HIRA               = 8;
	public static final int CY_IMM_DIRECT             = 9;
	public static final int CY_IMM_PASSWORD           = 10;

	// Editor InputType
	public static final int CY_INPUT_NONE             = 0x00000000;
	/**
	 * Input types are 0 or single bits, so NUMBER and MASK can be combined (0x2 | 0x4 = 0x6) and
	 * checked with &.
	 */
	public static final int CY_INPUT_NUMBER           = 0x00000002;
	public static final int CY_INPUT_MASK             = 0x00000004;

	/**
	 * Built with new String, so PLUGIN == "plugin" is false while PLUGIN.equals("plugin") is true;
	 * the same holds for every new String field here.
	 */
	public static final String PLUGIN_CONFIG = new String("plugin-config");
	public static final String PLUGIN = new String("plugin");
	public static final String VIEW = new String("view");
	public static final String NAME = new String("name");
	public static final String CLASS = new String("class");
	
	//App Update.xml info
	public static final String TYPEDEFINITION = new String("TypeDefinition");	
	/**
	 * Names are case-sensitive as written; TYPE_RESOURCE further down holds the same text
	 * "Resource" as RESOURCE, but as a separate object.
	 */
	public static final String UPDATE = new String("Update");
	public static final String ITEM   = new String("Item");
	public static final String OS = new String("Os");
	public static final String DEVICE = new String("Device");	
	public static final String RESOURCE = new String("Resource");
	public static final String ERRORDEFINE = new String("ErrorDefine");
	
	public static final String INFO = new String("Info");
	public static final String CATEGORY = new String("Category");
	public static final String DATA = new String("Data");
	public static final String LANGUAGE = new String("Language");
	public static final String ERRORS = new String("Errors");
	public static final String ERROR = new String("Error");
	public static final String WARNINGS = new String("Warnings");
	public static final String WARNING = new String("Warning");
	
	//config info
	public static final String CONFIG = new String("talrifen-config");
	/**
	 * Lowercase, hyphenated names; THEME_LOWERCASE is "theme" while THEME below is "Theme", and
	 * the two are not equal under equals.
	 */
	public static final String APPLICATION = new String("application");	
	public static final String DIALOG_POSITION = new String("dialog-position");	
	public static final String THEME_LOWERCASE = new String("theme");
	public static final String STYLE = new String("style");
	public static final String FILE_LOGGING = new String("file-logging");	
	public static final String NOTIFICATION = new String("notification");	
	public static final String ENABLE = new String("enable");
	public static final String HANDLER = new String("handler");
	public static final String UI_HANDLER = new String("ui-handler");
	public static final String PROJECT_ID = new String("project-id");
	public static final String PROJECT_NUMBER = new String("project-number");	
	public static final String API_KEY = new String("api-key");

	public static final String UPDATOR = new String("updator");	
	public static final String FORCE = new String("force");
	public static final String CANCELABLE = new String("cancelable");
	public static final String RESTART = new String("restart");
	public static final String QUIET = new String("quiet");
	public static final String ERRORMSG = new String("errormsg");

	public static final String XPUSH_SERVER = new String("xpush-server");	
	public static final String HOST = new String("host");
	public static final String PORT = new String("port");
	public static final String REQUEST_MISSING_MESSAGE = new String("request-missing-message");

	public static final String APP_FILES = new String("app-files");
	public static final String THEME_FILES = new String("theme-files");
	
	public static final String SYSTEMTYPE = new String("systemtype");	
	public static final String URL = new String("url");
	
	public static final String UPDATEURL = new String("updateurl");	
	public static final String RESOURCES = new String("resources");
	
	public static final String TIMEOUT = new String("timeout");
	public static final String RETRY = new String("retry");
	public static final String AUTOUPDATE = new String("autoupdate");

	public static final String ENGINEURL = new String("engineurl");
	public static final String ENGINESETUPKEY = new String("enginesetupkey");	
	public static final String ENGINEVERSION = new String("engineversion");	

	public static final String TYPE = new String("type") ;
	public static final String FILE = new String("file") ;
	public static final String TARGETPATH = new String("targetpath") ;
	public static final String VERSION = new String("version") ;
	public static final String FAILPASS = new String("failpass") ;
	public static final String UPDATETYPE = new String("updatetype");
	
	public static final String ID = new String("id") ;
	public static final String ERRORSTART = new String("errorstart") ;
	public static final String ERROREND = new String("errorend") ;
	public static final String WARNINGSTART = new String("warningstart") ;
	public static final String WARNINGEND = new String("warningend") ;
	
	public static final String MSG = new String("msg") ;
	
	public static final String ARCHIVE_FILENAME = new String("archive-filename") ;
	
	public static final String PATH = new String("path");
	public static final String XFDL = new String("xfdl") ;
	public static final String XADL = new String("xadl") ;
	
	public static final String SIZE = new String("size") ;
	public static final String TALRIFEN_HYBRIDAPP = new String("TALRIFEN-HybridApp");
	
	public static final String DEFAULT = new String("default") ;
	public static final String ALL = new String("all") ;
	public static final String COMMON = new String("common") ;
	public static final String MODULE = new String("Module") ;
	public static final String ENGINE = new String("Engine") ;
	public static final String OBJECT = new String("Object") ;
	
	public static final String THEME  = new String("Theme") ;
	public static final String IMAGE  = new String("Image") ;
	
	public static final String TYPE_RESOURCE  = new String("Resource") ;
	/**
	 * Both resource prefixes end in a slash, so a file name can be appended directly, e.g.
	 * FONT_RESOURCE + "a.ttf" gives "_resource_/_font_/a.ttf".
	 */
	public static final String THEME_RESOURCE = new String("_resource_/_theme_/");
	public static final String FONT_RESOURCE = new String("_resource_/_font_/");
	public static final String HYBRID = new String("Hybrid");
	
	public static final String KOREAN  = new String("korean") ;
	public static final String ENGLISH = new String("english") ;
	public static final String JAPAN   = new String("japan") ;
	
	/**
	 * 8192 bytes, that is 8 KiB.
	 */
	public static final int BUF_SZ = 8192;
	/**
	 * File names keep their letter case; the temporary file shares the "start" stem with the
	 * bootstrap files but ends in .tmp.
	 */
	public static final String BOOTSTRAP_FILENAME = new String("start.json");
	public static final String BOOTSTRAP_ANDROID_FILENAME = new String("start_android.json");	
	public static final String BOOTSTRAP_TEMPORARY_FILENAME = new String("start.tmp");
	public static final String REGISTRY_JAVASCTIPT_FILE = new String("Archive_Files_Registry.js");
	public static final String ARCHIVEFILES_JAVASCTIPT_FILE = new String("archivefiles.js");

	public static final String RESOURCE_INFO_FILE = new String("resource.xml");
	public static final String INCLUDE_LIST_FILE = new String("Include_Files.txt");
	/**
	 * The value includes its <%= and %> delimiters and a capital P, so the whole text must match
	 * exactly, case included.
	 */
	public static final String LOCAL_PATH_MARK = new String("<%=local_Path%>");
	
	public static final String ASSETS_ARCHIVE_DIRNAME = new String("archive");
	public static final String ASSETS_TALRIFEN_DIRNAME = new String("talrifen");
	
	
	/**
	 * TRUE and FALSE are String objects, not booleans; testing a text flag needs TRUE.equals(s),
	 * since == against a literal is false.
	 */
	public static final String TRUE = new String("true");
	public static final String FALSE = new String("false");

	/**
	 * Loading dialog types 0 and 1.
	 */
	public static final int INIT_LOADING_DIALOG_TYPE = 0;
	public static final int START_LOADING_DIALOG_TYPE = 1;

	/**
	 * View modes 0 to 2.
	 */
	public static final int LAND_SET_VIEW_MODE = 0;
	public static final int PORT_SET_VIEW_MODE = 1;
	public static final int WEBVIEW_SET_VIEW_MODE = 2;

	/**
	 * Rotation codes count quarter turns, so degrees are value * 90; e.g. ROTATION_270 is 3, and 3
	 * * 90 = 270.
	 */
	public static final int ROTATION_0 = 0;
	public static final int ROTATION_90 = 1;
	public static final int ROTATION_180 = 2;
	public static final int ROTATION_270 = 3;

	// Android Message 
	public static final int DROID_NEXACROVIEW_GAIN_FOCUS = 43523;
	/**
	 * The focus pair is consecutive: gain 43523 and loss 43524, that is 0xAA03 and 0xAA04.
	 */
	public static final int DROID_NEXACROVIEW_LOST_FOCUS = 43524;

	// Timer
	public static final int TIMERID_WEBBROWSER = -10002;
	/**
	 * Timer ids are negative, from -10002 down to -10008, with -10007 not assigned here; being
	 * negative, they differ from every id of zero or above.
	 */
	public static final int TIMERID_FLING = -10003;
	public static final int TIMERID_FLINGEND = -10004;
	public static final int TIMERID_PUSHID1 = -10005;
	public static final int TIMERID_PUSHID2 = -10006;
	public static final int TIMERID_REDRAWTIMER = -10008;
	
	// Message
	public static final int TYPE_VALUE_CHANGE = 0x00010000;

	// Android Layout
	public static final int LAYOUT_NEXACROAPP_TYPE   = 0x00000000;
	/**
	 * Layout ids run without gaps from 0 on the line above to 6.
	 */
	public static final int ID_NATIVEACTIVITY_TYPE   = 0x00000001;
	public static final int ID_MAIN_VIEW_TYPE        = 0x00000002;
	public static final int LOADING_PLEASE_WAIT      = 0x00000003;
	public static final int TALRIFEN_LAYOUT           = 0x00000004;
	public static final int SPLASH_PHONE_PORTRAIT	 = 0x00000005;
	public static final int SPLASH_PHONE_LANDSCAPE	 = 0x00000006;

	// Resource type
	public static final String ID_DEFTYPE     = "id";
	/**
	 * Plain literals, interned by Java unlike the new String constants; lowercase resource type
	 * names.
	 */
	public static final String STRING_DEFTYPE = "string";

	// Splash, Error String
	public static final int IDS_STRING106 				 = 0x0000006A;
	/**
	 * Each hex value matches the number in its name: 0x6A is 106 and 0x70 is 112.
	 */
	public static final int IDS_STRING107 				 = 0x0000006B;
	public static final int IDS_STRING108 				 = 0x0000006C;
	public static final int IDS_STRING109 				 = 0x0000006D;
	public static final int IDS_STRING110 				 = 0x0000006E;
	public static final int IDS_STRING111 				 = 0x0000006F;
	public static final int IDS_STRING112 				 = 0x00000070;
	/**
	 * The splash ids are 0xCB = 203, 0xCC = 204, 0xD1 = 209 and 0x12D = 301.
	 */
	public static final int IDS_SPLASH_INIT_TALRIFEN      = 0x000000CB;
	public static final int IDS_SPLASH_LOAD_APPLICATION	 = 0x000000CC;
	public static final int IDS_SPLASH_EXCUTE_FRAMEWORK  = 0x000000D1;
	public static final int IDS_SPLASH_LOAD_BOOTSTRAPAPPLICATION  = 0x0000012D;

	/**
	 * Request codes 1004 and 1005 differ, so multi and single upload results can be told apart.
	 */
	public static final int FILEUPLOAD_MULTI_REQUESTCODE  = 1004;
	public static final int FILEUPLOAD_SINGLE_REQUESTCODE = 1005;

	// Xpush Event
	public static final String ONRECVERROR 		= "_onrecverror";
	/**
	 * Event names are lowercase and start with "_on"; as interned literals, == against the same
	 * literal text is true, though equals remains the general test.
	 */
	public static final String ONRECVSUCCESS 	= "_onrecvsuccess";
	public static final String ONERROR 			= "_onerror";
	public static final String ONPLAY           = "_onplay";

	// Push Event
	public static final String ONSUCCESS = "_onsuccess";
	/**
	 * Push, messaging and plugin event names share the "_on" prefix; ONPLUGINEVENT alone puts
	 * underscores between its words.
	 */
	public static final String ONCAPTURE = "_oncapture";
	public static final String ONRECVDATA = "_onrecvdata";
	public static final String ONCLOSE = "_onclose";

	// Messaging Event
	public static final String ONSENDMESSAGE = "_onsendmessage";
	public static final String ONDELETEMESSAGE = "_ondeletemessage";
	public static final String ONREADMESSAGELIST = "_onreadmessagelist";
	public static final String ONSTOP = "_onstop";
	public static final String ONRECVMESSAGE = "_onrecvmessage";

	public static final String ONPLUGINEVENT = "_on_plugin_event";

	// QR Event
	public static final String ONSCANRESULT = "_onscanresult";
	
	// BLE Event
    public static final String ONSUBSCRIBERESULT = "_onsubscriberesult";
    /**
     * The BLE names follow the same lowercase "_on" pattern.
     */
    public static final String ONCHARACTERISTICCHANGED = "_oncharacteristicchanged";
}
