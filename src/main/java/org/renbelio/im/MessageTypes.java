/*
 * Defines the integer codes of the org.renbelio.im package as plain public static final int
 * constants, grouped into blocks by number range. Media source types sit at 1 to 47, and agent,
 * private-message, notification, ACD exchange and keep-alive codes sit between 1000 and 7009. Chat
 * socket codes use the 17000 and 18000 ranges, AID, preview and cherry-picking codes the 19500 to
 * 19700 range, and ACD, router node, email server and internal server codes 25000 to 55012. The
 * class holds only constants, with no state or methods.
 */
package org.renbelio.im;

/**
 * Every field is a compile-time constant, so javac copies its value into each class that uses it;
 * after a number changes, every class that references it must be recompiled or it keeps the old
 * value. The same number can appear under different names, e.g. ITEMS_SCORE_RED and
 * MEDIA_BEDO_MEDIA_TYPE are both 1.
 */
public class MessageTypes {

	/**
	 * Media types run consecutively from 1 to 28 with no gaps, one per line.
	 */
	public final static int MEDIA_BEDO_MEDIA_TYPE        =  1;
	public final static int MEDIA_BLOGGER_MEDIA_TYPE     =  2;
	public final static int MEDIA_DELICIOUS_MEDIA_TYPE   =  3;
	public final static int MEDIA_DEVIANART_MEDIA_TYPE   =  4;
	public final static int MEDIA_DIGG_MEDIA_TYPE        =  5;
	public final static int MEDIA_EMAIL_MEDIA_TYPE       =  6;
	public final static int MEDIA_FACEBOOK_MEDIA_TYPE    =  7;
	public final static int MEDIA_FLICKR_MEDIA_TYPE      =  8;
	public final static int MEDIA_FRIENDFEED_MEDIA_TYPE  =  9;
	public final static int MEDIA_GOOGLEPLUS_MEDIA_TYPE  = 10;
	public final static int MEDIA_GOOGLE_MEDIA_TYPE      = 11;
	public final static int MEDIA_LASTFM_MEDIA_TYPE      = 12;
	public final static int MEDIA_LINKEDIN_MEDIA_TYPE    = 13;
	public final static int MEDIA_MYSPACE_MEDIA_TYPE     = 14;
	public final static int MEDIA_NEWSVINE_MEDIA_TYPE    = 15;
	public final static int MEDIA_NING_MEDIA_TYPE        = 16;
	public final static int MEDIA_ORKUT_MEDIA_TYPE       = 17;
	public final static int MEDIA_PINTEREST_MEDIA_TYPE   = 18;
	public final static int MEDIA_REDDIT_MEDIA_TYPE      = 19;
	public final static int MEDIA_RSS_MEDIA_TYPE         = 20;
	public final static int MEDIA_STUMBLEUPON_MEDIA_TYPE = 21;
	public final static int MEDIA_TECHNORATI_MEDIA_TYPE  = 22;
	public final static int MEDIA_TUMBLR_MEDIA_TYPE      = 23;
	public final static int MEDIA_TWITTER_MEDIA_TYPE     = 24;
	public final static int MEDIA_VIMEO_MEDIA_TYPE       = 25;
	public final static int MEDIA_WORDPRESS_MEDIA_TYPE   = 26;
	public final static int MEDIA_YAHOO_MEDIA_TYPE       = 27;
	public final static int MEDIA_YOUTUBE_MEDIA_TYPE     = 28;

	/**
	 * Numbers 29 and 30 are unused between the last consecutive media type and this one, and 32 to
	 * 42 are also unassigned in this group before the block from 43 to 47.
	 */
	public final static int MEDIA_TWITTER_DIRECT    		=  31;
	
	/**
	 * The four TELLIGENT codes are declared out of numeric order (wiki 45, blog 43, forum 44,
	 * status 46), but together they fill 43 to 46 with no gap.
	 */
	public final static int MEDIA_TELLIGENT_WIKI  			=  45;
	public final static int MEDIA_TELLIGENT_BLOG       	    =  43;
	public final static int MEDIA_TELLIGENT_FORUM       	=  44;
	public final static int MEDIA_TELLIGENT_STATUS      	=  46;

	/**
	 * 47 is the highest media value in this group, the next one above the TELLIGENT block.
	 */
	public final static int MEDIA_FACEBOOK_DM       		=  47;

	/*----------------------------------------------------------------------
	 * MessageMedia
	 ----------------------------------------------------------------------*/

	public final static int MEDIA_EMAIL = 2000;

	/**
	 * Agent message codes start at 1000; 1002 and 1006 to 1009 are unassigned before
	 * MSG_AGENT_REMOVE_SKILL at 1010.
	 */
	public final static int MSG_AGENT_LOGIN 				= 1000;
	public final static int MSG_AGENT_LOGOUT                = 1001;
	public final static int MSG_AGENT_GET_SETTINGS          = 1003;
	public final static int MSG_AGENT_SET_SETTINGS          = 1004;
	public final static int MSG_AGENT_SET_EXTERNAL_USERID   = 1005;

	public final static int MSG_AGENT_REMOVE_SKILL      	= 1010;

	public final static int MSG_AGENT_GET_ITEMS 			= 1100;
	public final static int MSG_AGENT_SET_DISPOSITION 		= 1101;
	public final static int MSG_AGENT_LOCK_INTERACTION 		= 1102;
	public final static int MSG_AGENT_GET_DISPOSITIONS 		= 1105;
	public final static int MSG_AGENT_GET_ISSUESBIN 		= 1106;
	public final static int MSG_AGENT_GET_HM_TOTALS         = 1107;
	public final static int MSG_AGENT_KEEP_ALIVE            = 1108;
	public final static int MSG_AGENT_GENERATE_REPORT       = 1109;
	public final static int MSG_AGENT_SUBMIT_ITEM        	= 1110;
	public final static int MSG_AGENT_WALL_STATS 			= 1111;

	/**
	 * Reply and new-submission codes run 1120 to 1127 without gaps, the four later
	 * MSG_AGENT_ITEM_SUBMIT_NEW_* values following the email one at 1123 in the order Twitter,
	 * Facebook, Twitter DM, Facebook PM.
	 */
	public final static int MSG_AGENT_ITEM_REPLY_TO_SOCIAL 		= 1120;
	public final static int MSG_AGENT_ITEM_REPLY_TO_EMAIL 		= 1121;
	public final static int MSG_AGENT_SAVE_REPLY_TO_HISTORY 	= 1122;
	public final static int MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL		= 1123;
	public final static int MSG_AGENT_ITEM_SUBMIT_NEW_TWITTER = 1124;
	public final static int MSG_AGENT_ITEM_SUBMIT_NEW_FACEBOOK = 1125;
	public final static int MSG_AGENT_ITEM_SUBMIT_NEW_TWITTER_DM = 1126;
	public final static int MSG_AGENT_ITEM_SUBMIT_NEW_FACEBOOK_PM = 1127;


	public final static int MSG_AGENT_GET_ITEMS_MANUAL 		= 1150;
	/**
	 * MSG_FAILED_ON_PAYLOAD_SIZE sits in the 1150 item-fetch block, between
	 * MSG_AGENT_GET_ITEMS_MANUAL (1150) and MSG_AGENT_GET_ITEMS_DELTA (1152), rather than in a
	 * range of its own.
	 */
	public final static int MSG_FAILED_ON_PAYLOAD_SIZE 		= 1151;

    public final static int MSG_AGENT_GET_ITEMS_DELTA       = 1152;

	public final static int MSG_AGENT_GET_STATUSES 			= 1200;

	public final static int MSG_AGENT_GET_PROFILES 			= 1201;
	public final static int MSG_AGENT_CHANGE_STATUS 		= 1202;
	public final static int MSG_AGENT_CHANGE_STATUS_FLOW 	= 1203;

	public final static int MSG_AGENT_ADD_NOTE 				= 1500;
	public final static int MSG_AGENT_GET_ASSISTANCE 		= 1501;
	public final static int MSG_AGENT_GET_CLUSTERS 			= 1502;
	public final static int MSG_AGENT_SET_CLUSTER 			= 1503;
	public final static int MSG_AGENT_SET_SENTIMENT 		= 1504;
	public final static int MSG_AGENT_SET_SPAM 				= 1505;

	/**
	 * The 1600 block runs 1601 to 1616 with 1613 left unassigned. It mixes names with and without
	 * the MSG_ prefix (CREATE_NEW_TOPIC, ASSIGN_TOPIC, SEARCH_TOPIC, GET_CALLBACK_URL), so a
	 * search by prefix alone misses some codes.
	 */
	public final static int MSG_GET_USERS 					= 1601;
	public final static int MSG_GET_HISTORY 				= 1602;

	public final static int MSG_AGENT_GROUPS 				= 1603;
	public final static int MSG_AGENT_SAVE_PASSWORD			= 1604;

	public final static int MSG_AGENT_GET_AUTHOR 			= 1605;

    public final static int MSG_AGENT_GET_HOME_TOTALS       = 1606;

	public final static int MSG_SUPERVISOR_GET_TOTALS       = 1607;

	public final static int MSG_DIRECT_MESSAGE              = 1608;
	
	public static final int CREATE_NEW_TOPIC                = 1609;
	
	public static final int ASSIGN_TOPIC             		= 1610;

	public static final int SEARCH_TOPIC             		= 1611;

    public final static int MSG_SEARCH_AUTHOR = 1612;

    public final static int MSG_GET_AUTHOR_ACCOUNT_ASSOCIATION = 1614;

	public final static int MSG_AGENT_SAVE_LOGIN_STATUS 	= 1615;

	public final static int GET_CALLBACK_URL             	= 1616;

	/**
	 * Codes 1700 to 1707 cover author, attribute and topic-thread updates without gaps;
	 * MSG_UPDATE_TOPIC_THREAD takes 1707, one above MSG_SAVE_ATTRIBUTES.
	 */
	public final static int MSG_ADD_AUTHOR_ACCOUNT 			= 1700;
	public final static int MSG_UPDATE_AUTHOR_ACCOUNT		= 1701;
	public final static int MSG_UPDATE_AUTHOR 				= 1702;
	public final static int MSG_ASSIGN_AUTHOR 				= 1703;
	public final static int MSG_GET_MEDIA_TYPES 			= 1704;
	public final static int MSG_GET_ATTRIBUTES 				= 1705;
	public final static int MSG_SAVE_ATTRIBUTES 			= 1706;
	public static final int MSG_UPDATE_TOPIC_THREAD			= 1707;

	/**
	 * Group, transfer and status-flow codes share the 1750 range; 1754 is unassigned between
	 * MSG_AGENT_TRX_ITEM and MSG_AGENT_START_STATUS_FLOW.
	 */
	public final static int MSG_TENANT_GROUPS 				= 1750;
	public final static int MSG_AGENT_TRX_TO_GROUP 			= 1751;
	public final static int MSG_AGENT_TRX_TO_AGENT 			= 1752;
	public final static int MSG_AGENT_TRX_ITEM 				= 1753;

	public final static int MSG_AGENT_START_STATUS_FLOW     = 1755;
	public final static int MSG_AGENT_STOP_STATUS_FLOW      = 1756;
	public final static int MSG_AGENT_START_GAMIFICATION    = 1757;
	public final static int MSG_AGENT_STOP_GAMIFICATION     = 1758;


	/*-----------------------------------------------------------------------
	 * DB
	 ----------------------------------------------------------------------*/
	public final static int MSG_DB_INFLUENCE_RELEVENCY 		= 1900;
	/**
	 * The DB block spans 1900 to 1903, between the agent codes and the 2000 private-message range.
	 */
	public final static int MSG_DB_GET_TEMPLATES 			= 1901;
	public final static int MSG_DB_GET_VIRTUALSCRREN 		= 1902;
	public final static int MSG_DB_UPDATE_VIRTUALSCRREN 	= 1903;

	/*-----------------------------------------------------------------------
	 * Private Message
	 ----------------------------------------------------------------------*/
	public final static int MSG_PRIVATE_MESSAGES 			= 2000;
	/**
	 * MSG_PRIVATE_MESSAGES, declared just above, has the value 2000, the same as MEDIA_EMAIL. Java
	 * rejects duplicate case labels, so both names cannot be cases of one switch over the same
	 * int.
	 */
	public final static int MSG_PRIVATE_DELETE_MSG 			= 2001;
	public final static int MSG_PRIVATE_READ_MSG 			= 2002;
	public final static int MSG_PRIVATE_REPLY_MSG 			= 2003;

	/*-------------- Notification ---------------------------------*/
	public final static int MSG_AGENT_CREATE_NOTIFICATION	= 2100;
	/**
	 * Notification codes fill 2100 to 2104 in the order create, get all, delete, expired, modify.
	 */
	public final static int MSG_AGENT_GET_ALL_NOTIFICATIONS	= 2101;
	public final static int MSG_AGENT_DELETE_NOTIFICATION 	= 2102;
	public final static int MSG_AGENT_EXPIRED_NOTIFICATIONS = 2103;
	public final static int MSG_AGENT_MODIFY_NOTIFICATIONS  = 2104;

	/*-------------- Feed Reader configuration -----------------------*/
	public final static int MSG_AGENT_SOURCE_ASSOCIATION	= 2200;

    /*-------------- Content search -------------------------*/
    public final static int MSG_AGENT_CONTENT_SEARCH        = 2300;

	/**
	 * This code is 2301, right after MSG_AGENT_CONTENT_SEARCH at 2300; the VCC codes that follow
	 * resume at 2307, leaving 2302 to 2306 free.
	 */
	public final static int MSG_AGENT_GET_AGENTS_STATUS   	= 2301;


	public final static int MSG_AGENT_VCC_STATUS   			= 2307;
	public final static int MSG_AGENT_VCC_REFUSE_INTERACTION   	= 2308;
	public final static int MSG_AGENT_VCC_AGENTS_STATUS   	= 2309;

	/**
	 * MSG_KEEP_ALIVE at 5000 differs from MSG_AGENT_KEEP_ALIVE (1108) and MSG_CHAT_KEEP_ALIVE
	 * (17000), so the three keep-alive codes are distinct values.
	 */
	public final static int MSG_KEEP_ALIVE 					= 5000;

	/**
	 * Direction is carried in the name. AGENT_TO_ACD codes (7000, 7001, 7002, 7005, 7006) and
	 * ACD_TO_AGENT codes (7003, 7004, 7007, 7008) are interleaved in one run from 7000 to 7008.
	 */
	public final static int MSG_AGENT_TO_ACD_LOGIN 					= 7000;
	public final static int MSG_AGENT_TO_ACD_LOGOUT 				= 7001;
	public final static int MSG_AGENT_TO_ACD_CHANGE_STATUS 			= 7002;
	public final static int MSG_ACD_TO_AGENT_OFFER_POST_TO_AGENT 	= 7003;
	public final static int MSG_ACD_TO_AGENT_REMOVE_POST_FROM_AGENT = 7004;
	public final static int MSG_AGENT_TO_ACD_ACCEPT_POST 			= 7005;
	public final static int MSG_AGENT_TO_ACD_REFUSE_POST 			= 7006;
	public final static int MSG_ACD_TO_AGENT_CONFIRM_ACCEPT 		= 7007;
	public final static int MSG_ACD_TO_AGENT_CONFIRM_REFUSE 		= 7008;

	/**
	 * MSG_EMAIL_DOWNLOAD takes 7009, the next value after the ACD exchange codes, though its name
	 * has no direction.
	 */
	public final static int MSG_EMAIL_DOWNLOAD 						= 7009;


	/*-----------------------------------------------------------------------
	 * Item scores
	 *-----------------------------------------------------------------------*/
	public final static int ITEMS_SCORE_RED 		= 1;
	/**
	 * Item scores form a separate scale from 1 to 5 that reuses the numbers of the first five
	 * media types, so a score and a media-type code cannot be told apart by value.
	 */
	public final static int ITEMS_SCORE_ORANGE 		= 2;
	public final static int ITEMS_SCORE_YELLOW 		= 3;
	public final static int ITEMS_SCORE_BLUE 		= 4;
	public final static int ITEMS_SCORE_GREEN 		= 5;

	/*-----------------------------------------------------------------------
	 * Chat Socket Messages
	 *-----------------------------------------------------------------------*/
	public final static int MSG_CHAT_KEEP_ALIVE					= 17000;
	/**
	 * Chat client codes run 17000 to 17007, with the chat keep-alive at 17000 as the base of the
	 * range.
	 */
	public final static int MSG_CHAT_CLIENT_REQUEST 			= 17001;
	public final static int MSG_CHAT_CLIENT_MESSAGE 			= 17002;
	public final static int MSG_CHAT_CLIENT_TERMINATE 			= 17003;
	public final static int MSG_CHAT_CLIENT_MESSAGE_RECEIVED 	= 17004;
	public final static int MSG_CHAT_CLIENT_TYPING 				= 17005;
	public final static int MSG_CHAT_CLIENT_RENEW 				= 17006;
	public final static int MSG_CHAT_CLIENT_TRANSFER_TO_GROUP 	= 17007;

	/**
	 * These client forward codes sit exactly 500 above their client counterparts: 17001 + 500 =
	 * 17501 for request and 17003 + 500 = 17503 for terminate.
	 */
	public final static int MSG_CHAT_CLIENT_REQUEST_FWD 		= 17501;
	public final static int MSG_CHAT_CLIENT_TERMINATE_FWD 		= 17503;

	/**
	 * Agent-side forward codes count up from 18500 and do not keep the plus-500 offset, e.g.
	 * MSG_CHAT_TERMINATED_FWD is 18501 while MSG_CHAT_AGENT_TERMINATE is 18002.
	 */
	public final static int MSG_CHAT_AGENT_ACCEPT_FWD 			= 18500;
	public final static int MSG_CHAT_TERMINATED_FWD 			= 18501;
	public final static int MSG_CHAT_DISPOSITION_FWD 			= 18502;
	public final static int MSG_CHAT_UNASSIGN_AGENT_FWD 		= 18503;

	/**
	 * Chat agent codes start at 18000. 18006 is skipped between typing (18005) and message
	 * received (18007), and 18013 to 18019 are free before MSG_CHAT_AGENT_CONFERENCE_AGENT at
	 * 18020.
	 */
	public final static int MSG_CHAT_AGENT_ACCEPT 			= 18000;
	public final static int MSG_CHAT_AGENT_MESSAGE 			= 18001;
	public final static int MSG_CHAT_AGENT_TERMINATE 		= 18002;
	public final static int MSG_CHAT_AGENT_TRANSFER 		= 18003;
	public final static int MSG_CHAT_AGENT_TO_AGENT 		= 18004;
	public final static int MSG_CHAT_AGENT_TYPING 			= 18005;
	public final static int MSG_CHAT_AGENT_MESSAGE_RECEIVED = 18007;
	public final static int MSG_CHAT_AGENT_ADD_AGENT_TO_CHAT 		= 18008;
	public final static int MSG_CHAT_AGENT_REMOVE_AGENT_FROM_CHAT 	= 18009;
	/**
	 * MSG_SERVER_REMOVE_ITEM sits inside the chat agent run at 18010, although its name has no
	 * CHAT part.
	 */
	public final static int MSG_SERVER_REMOVE_ITEM					= 18010;
	public final static int MSG_CHAT_NEW_CONFERENCE_INTERACTION 	= 18011;
	public final static int MSG_CHAT_DYNAMIC_WAIT_TIME 				= 18012;

	public final static int MSG_CHAT_AGENT_CONFERENCE_AGENT 		= 18020;

	/*-----------------------------------------------------------------------
	 * AID Constantes
	 *-----------------------------------------------------------------------*/
	public final static int MSG_AID_OFFER_ITEM 				= 19500;
	/**
	 * The AID block holds 19500 to 19505 here. 19506 to 19508 go to the cherry-picking and
	 * terminate codes declared further down, so 19509 is the next free value in this range.
	 */
	public final static int MSG_AGENT_ACCEPT_AID_ITEM 		= 19501;
	public final static int MSG_AGENT_REJECT_AID_ITEM 		= 19502;
	public final static int MSG_AID_ASSIGN_ITEM 			= 19503;
	public final static int MSG_AID_REJECT_ITEM 			= 19504;
	public final static int MSG_DIRECT_ASSIGN_ITEM 			= 19505;

	/**
	 * Preview codes run 19600 to 19610 with no gaps.
	 */
	public final static int MSG_PREVIEW_OFFER_ITEM 			= 19600;
	public final static int MSG_PREVIEW_ASSIGN_ITEM 		= 19601;
	public final static int MSG_PREVIEW_REJECT_ITEM 		= 19602;
	public final static int MSG_PREVIEW_ENGAGE_ITEM 		= 19603;
	public final static int MSG_PREVIEW_ENGAGE_ACCEPT_ITEM 	= 19604;
	public final static int MSG_PREVIEW_ENGAGE_REJECT_ITEM 	= 19605;
	public final static int MSG_PREVIEW_WITHDRAW_ITEM 		= 19606;
	public final static int MSG_PREVIEW_CUST_REJECT_ITEM 	= 19607;
	public final static int MSG_PREVIEW_CUST_UPDATE_CONTACT = 19608;
	public final static int MSG_PREVIEW_CUST_ACCEPT_ITEM 	= 19609;
	public final static int MSG_PREVIEW_AGENT_ENGAGE 		= 19610;

	/**
	 * These two codes and MSG_INTERACTION_TERMINATE below take 19506 to 19508, in the AID range,
	 * though they are declared after the preview block; terminate's 19507 falls between the two
	 * cherry-picking offers.
	 */
	public final static int MSG_OFFER_CHERRY_PICKING_INTERACTION = 19506;
	public final static int MSG_OFFER_CHERRY_PICKING_SOCIAL_INTERACTION = 19508;

	public final static int MSG_INTERACTION_TERMINATE 			= 19507;

	/**
	 * These two preview codes use a 19700 block, apart from the 19600 preview codes, and have no
	 * MSG_ prefix.
	 */
	public final static int PREVIEW_OFFER_CHERRY_ITEM = 19700;
	public final static int PREVIEW_LOCK_CHERRY_ITEM = 19701;


	/*-----------------------------------------------------------------------
	 * Cherry picking offers
	 *-----------------------------------------------------------------------*/
	public final static int MSG_OFFER_CHERRY_PICKING_ONLINE = 3000;
	/**
	 * The two cherry-picking offer codes are 1000 apart, at 3000 and 4000, each alone in its
	 * thousand.
	 */
	public final static int MSG_OFFER_CHERRY_PICKING_OFFLINE = 4000;

	/*-----------------------------------------------------------------------
	 * ACD Constantes
	 *-----------------------------------------------------------------------*/
	public final static int ACD_AGENT_STATUS = 25000;
	/**
	 * ACD codes run 25000 to 25010 with no gaps. The lock and cherry-pick codes are each followed
	 * by their success and failed codes.
	 */
	public final static int ACD_ITEM_STATUS = 25001;
	public final static int ACD_FROM_LOCK_ITEM = 25002;
	public final static int ACD_LOCK_ITEM_SUCCESS = 25003;
	public final static int ACD_LOCK_ITEM_FAILED = 25004;
	public final static int ACD_OFFER_ITEM_ACCEPT = 25005;
	public final static int ACD_OFFER_ITEM_REJECT = 25006;

	public final static int ACD_CHERRY_PICK_ITEM = 25007;
	public final static int ACD_CHERRY_PICK_ITEM_SUCCESS = 25008;
	public final static int ACD_CHERRY_PICK_ITEM_FAILED = 25009;

	public final static int ACD_GET_OFFER_ITEMS = 25010;

	/*-----------------------------------------------------------------------
	 * ACD to agent Constantes
	 *-----------------------------------------------------------------------*/
	public final static int ACD_FROM_OFFER_ITEM_TO_AGENT = 35000;
	/**
	 * Codes from the ACD toward agents use a 35000 block, 10000 above the 25000 ACD block, and
	 * fill 35000 to 35006 without gaps.
	 */
	public final static int ACD_FROM_ASSIGN_ITEM_TO_AGENT = 35001;
	public final static int ACD_FROM_REFUSE_ITEM_TO_AGENT = 35002;
	public final static int ACD_FROM_SYNC_AGENTS_STATUS = 35003;
	public final static int ACD_FROM_ESTIMATED_WAIT_TIME = 35004;
	public final static int ACD_FROM_GET_OFFER_ITEMS = 35005;
	public final static int ACD_FROM_INTERACTION_TIMEOUT = 35006;

	/*-----------------------------------------------------------------------
	 * RouterNode Constantes
	 *-----------------------------------------------------------------------*/
	public final static int RN_CHATSERVER_NEW_CHAT_REQUEST = 45000;
	/**
	 * Router node codes fill 45000 to 45003.
	 */
	public final static int RN_CHATSERVER_CHAT_TERMINATE = 45001;
	public final static int RN_ASSIGN_AGENT_TO_INTERACTION = 45002;
	public final static int RN_CHATSERVER_ERROR_MESSAGE = 45003;

	/*-----------------------------------------------------------------------
	 * EmailServer Constantes
	 *-----------------------------------------------------------------------*/
	public final static int MSG_INTERACTION_REQUEUE_TASK = 50000;
	/**
	 * The email server block uses only 50000 and 50005, leaving 50001 to 50004 free.
	 */
	public final static int MSG_EMAIL_SERVER_TERMINATE = 50005;

	/*-----------------------------------------------------------------------
	 * Internal Server -  Internal Node Constantes
	 *-----------------------------------------------------------------------*/
	public final static int MSG_IS_NEW_INTERACTION = 55001;
	/**
	 * Internal server codes start at 55001, not 55000, and run without gaps to 55012. The status
	 * check response (55011) is numbered before its request (55012).
	 */
	public final static int MSG_IS_OFFER_INTERACTION = 55002;
	public final static int MSG_IS_ACCEPT_INTERACTION = 55003;
	public final static int MSG_IS_ASSIGN_INTERACTION = 55004;
	public final static int MSG_IS_REJECT_INTERACTION = 55005;
	public final static int MSG_IS_DISPOSE_INTERACTION = 55006;
	public final static int MSG_IS_END_INTERACTION = 55007;
	public final static int MSG_IS_WITHDRAW_INTERACTION = 55008;
	public final static int MSG_IS_TRANSFER_TO_AGENT = 55009;
	public final static int MSG_IS_TRANSFER_TO_CAMPAIGN = 55010;
	public final static int MSG_IS_STATUS_CHECK_RESPONSE = 55011;
	public final static int MSG_IS_STATUS_CHECK_REQUEST = 55012;
}
