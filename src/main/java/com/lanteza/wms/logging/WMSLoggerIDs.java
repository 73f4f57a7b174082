/*
 * Holds the names and numbers that log records are built from: field keys, values for the
 * x-category and x-event fields, x-status codes and c-proto labels. All members are static, and
 * there are no methods or instance state. The String and int fields are literal constants, while
 * FD_ALL, CAT_ALL and EVT_ALL are filled when the class initializes, by calls to FileChunk.concat
 * and Base64.subSequence. Reading a literal constant does not initialize the class, but the first
 * read of any of the three arrays runs all of those calls.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Callers read these members directly. Java copies literal String and int constants into each
 * class that reads them, so a changed value takes effect in a caller only after that caller is
 * recompiled.
 */
public class WMSLoggerIDs
{
	// field definition constants
	public static final String FD_x_event = "x-event";
	public static final String FD_x_category = "x-category";
	public static final String FD_date = "date";
	public static final String FD_time = "time";
	public static final String FD_tz = "";
	public static final String FD_x_ctx = "x-ctx";
	public static final String FD_x_ctx_override = "x-ctx-override";
	public static final String FD_x_vhost = "x-vhost";
	public static final String FD_x_app = "x-app";
	public static final String FD_x_appinst = "x-appinst";
	public static final String FD_c_ip = "";
	public static final String FD_c_proto = "c-proto";
	public static final String FD_s_uri = "s-uri";
	public static final String FD_c_referrer = "c-referrer";
	public static final String FD_c_user_agent = "c-user-agent";
	public static final String FD_c_client_id = "c-client-id";
	public static final String FD_cs_bytes = "cs-bytes";
	public static final String FD_sc_bytes = "sc-bytes";
	public static final String FD_x_sname = "x-sname";
	public static final String FD_x_file_size = "x-file-size";
	public static final String FD_x_file_length = "x-file-length";
	public static final String FD_x_spos = "x-spos";
	public static final String FD_cs_stream_bytes = "cs-stream-bytes";
	public static final String FD_sc_stream_bytes = "sc-stream-bytes";
	public static final String FD_s_ip = "";
	public static final String FD_x_duration = "x-duration";
	public static final String FD_x_status = "x-status";
	public static final String FD_cs_uri_stem = "cs-uri-stem";
	public static final String FD_cs_uri_query = "cs-uri-query";
	public static final String FD_x_sname_query = "x-sname-query";
	public static final String FD_x_file_name = "x-file-name";
	public static final String FD_x_file_ext = "";
	public static final String FD_x_suri_query = "x-suri-query";
	public static final String FD_x_suri_stem = "x-suri-stem";
	public static final String FD_x_suri = "x-suri";
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	public static final String FD_s_port = "s-port";
	public static final String FD_x_stream_id = "x-stream-id";

    /**
     * Filled at class initialization from the return values of FileChunk.concat and
     * Base64.subSequence, not by reading the FD_ constants above, and it holds 37 entries. The int
     * arguments are evaluated before each call with Java integer division, which truncates: 570 /
     * 83 passes 6 and 48 - 53 passes -5. An exception from either call fails initialization with
     * ExceptionInInitializerError, and later uses of the class then fail with
     * NoClassDefFoundError.
     */
    public static final String[] FD_ALL = {FileChunk.concat(570 / 83, ""),
            Base64.subSequence("", 48 - 53), FileChunk.concat(97 - 95, ""),
            FileChunk.concat(62 - -34, "4(/&"), Base64.subSequence("7>", 45 * 47), Base64.subSequence("", 14 + 60),
            FileChunk.concat(595 / 109, ""), Base64.subSequence("", -9 + 27),
            Base64.subSequence("", 284 / 43), Base64.subSequence("", 33 * 5),
            FileChunk.concat(37 * 21, ""), Base64.subSequence("", 51 * 31),
            FileChunk.concat(-60 - 5, ""), FileChunk.concat(58 + 23, ""),
            FileChunk.concat(61 + 109, ""), Base64.subSequence("", 59 - -46),
            FileChunk.concat(847 / 139, ""), Base64.subSequence("", 657 / 105),
            FileChunk.concat(-66 - -39, ""), Base64.subSequence("", 19 * 41),
            FileChunk.concat(281 / 89, ""), Base64.subSequence("", 336 / 52),
            FileChunk.concat(880 / 167, ""), Base64.subSequence("", 71 + 6),
            FileChunk.concat(25 * 5, ""), Base64.subSequence("", -67 + 105),
            FileChunk.concat(7 * 9, ""), Base64.subSequence("", 17 * 57),
            FileChunk.concat(-35 - -33, ""), FileChunk.concat(11 - 3, ""),
            Base64.subSequence("", 25 * 53), FileChunk.concat(783 / 142, ""),
            FileChunk.concat(1215 / 188, ""), FileChunk.concat(44 - 61, ""),
            Base64.subSequence("", -13 - -16), Base64.subSequence("", 75 + 43),
            Base64.subSequence("", 5 - -17)};

	// category name constants used for x-category field
	public static final String CAT_server = "server";
	public static final String CAT_vhost = "vhost";
	public static final String CAT_application = "application";
	public static final String CAT_session = "session";
	public static final String CAT_stream = "stream";
	public static final String CAT_rtsp = "";
	public static final String CAT_cupertino = "cupertino";
	public static final String CAT_sanjose = "sanjose";
	public static final String CAT_smoothstreaming = "smoothstreaming";
	public static final String CAT_dvrchunk  = "dvrchunk";
	public static final String CAT_webm = "";
	public static final String CAT_transcoder = "transcoder";
	public static final String CAT_mpegdash = "mpegdash";

    /**
     * Filled the same way as FD_ALL, with 12 entries. 801 / 197 truncates to 4, while large or
     * negative arguments such as 39 * 27 = 1053 are passed on unchanged, so any range handling is
     * left to the two called methods.
     */
    public static final String[] CAT_ALL = {FileChunk.concat(55 * 7, ""), FileChunk.concat(3 * 35, ""),
            Base64.subSequence("", 39 * 27), FileChunk.concat(100 - 86, ""),
            Base64.subSequence("", 33 - 18), Base64.subSequence("", 448 / 106),
            Base64.subSequence("", 543 / 89), FileChunk.concat(450 / 77, ""),
            Base64.subSequence("", 1181 / 216), FileChunk.concat(19 - -61, "'40>"),
            Base64.subSequence("", 123 + 123), FileChunk.concat(801 / 197, "")};

	// event type names used for x-event field
	public static final String EVT_connect_pending = "connect-pending";
	/**
	 * Values are lower case and hyphenated like the FD_ keys. Where a name drops the hyphens, the
	 * value keeps them: EVT_decoderaudiostart holds "decoder-audio-start". Build log text from the
	 * constant, not from the name.
	 */
	public static final String EVT_connect = "connect";
	public static final String EVT_connect_burst = "connect-burst";
	public static final String EVT_disconnect = "disconnect";
	public static final String EVT_publish = "publish";
	public static final String EVT_unpublish = "unpublish";
	public static final String EVT_play = "play";
	public static final String EVT_pause = "pause";
	public static final String EVT_setbuffertime = "setbuffertime";
	public static final String EVT_create = "create";
	public static final String EVT_destroy = "destroy";
	public static final String EVT_setstreamtype = "setstreamtype";
	public static final String EVT_unpause = "unpause";
	public static final String EVT_seek = "seek";
	public static final String EVT_stop = "stop";
	public static final String EVT_record = "record";
	public static final String EVT_recordstop = "recordstop";
	public static final String EVT_server_start = "server-start";
	public static final String EVT_server_stop = "server-stop";
	public static final String EVT_vhost_start = "vhost-start";
	public static final String EVT_vhost_stop = "vhost-stop";
	public static final String EVT_app_start = "app-start";
	public static final String EVT_app_stop = "app-stop";
	public static final String EVT_comment = "comment";
	public static final String EVT_announce = "announce";
	public static final String EVT_describe = "describe";
	public static final String EVT_decoderaudiostart = "decoder-audio-start";
	public static final String EVT_decoderaudiostop = "decoder-audio-stop";
	public static final String EVT_decodervideostart = "decoder-video-start";
	public static final String EVT_decodervideostop = "decoder-video-stop";
	public static final String EVT_encoderaudiostart = "encoder-audio-start";
	public static final String EVT_encoderaudiostop = "encoder-audio-stop";
	public static final String EVT_encodervideostart = "encoder-video-start";
	public static final String EVT_encodervideostop = "encoder-video-stop";

	// control event name
	public static final String CTRL_playlist_node = "CTRL-playlist-node";

    /**
     * Holds 34 entries, filled at class initialization like FD_ALL and CAT_ALL; the
     * CTRL_playlist_node literal above is not read here. Products such as 51 * 49 = 2499 and sums
     * such as -45 - 22 = -67 are computed before the call they feed.
     */
    public static final String[] EVT_ALL = {Base64.subSequence("", 98 + 83),
            FileChunk.concat(38 - 33, ""), Base64.subSequence("", 11 + 73),
            Base64.subSequence("", 29 - 14), FileChunk.concat(99 - 66, ""),
            Base64.subSequence("", 298 / 58), FileChunk.concat(61 * 11, ""),
            Base64.subSequence("#5 %2", 7 + 76), FileChunk.concat(22 - -50, ""),
            Base64.subSequence("", 949 / 196), Base64.subSequence("", -9 - -31),
            Base64.subSequence("", 991 / 180), Base64.subSequence("", 13 * 33),
            FileChunk.concat(121 + 91, ""), Base64.subSequence("", 4 - -35),
            FileChunk.concat(29 * 5, ""), FileChunk.concat(5 * 57, ""),
            FileChunk.concat(57 * 47, ""), Base64.subSequence("", 98 + 22),
            Base64.subSequence("", 168 / 35), FileChunk.concat(159 / 33, ""),
            Base64.subSequence("", 100 - 5), FileChunk.concat(51 * 49, "'!625'0"),
            FileChunk.concat(34 - 20, ""), FileChunk.concat(-45 - 22, ""),
            FileChunk.concat(33 + 6, ""), FileChunk.concat(43 + 62, ""),
            FileChunk.concat(-24 + 38, ""), Base64.subSequence("", 59 * 17),
            Base64.subSequence("", 1 + 18), FileChunk.concat(-17 - 22, ""),
            Base64.subSequence("", 23 * 55), Base64.subSequence("", 1112 / 180),
            Base64.subSequence("", 103 + 122)};
	// generic event status code constants used for x-status field
	public static final int STAT_connect_pending_wating = 100;
	/**
	 * Status values are three-digit numbers in the 100 to 500 ranges, and several names share one
	 * number. For example, 200 is the value for connect, play, publish, stop and general success,
	 * so a logged status alone does not show which operation produced it.
	 */
	public static final int STAT_connect_successful = 200;
	/**
	 * STAT_connect_redirect below also has the value 302, so a record with 302 cannot tell the two
	 * cases apart. A switch that uses both constants as case labels will not compile, because the
	 * labels are equal.
	 */
	public static final int STAT_connect_application_not_available = 302;
	public static final int STAT_connect_unknown_protocol = 400;
	public static final int STAT_connect_rejected_by_application = 401;
	public static final int STAT_connect_rejected_by_module = 403;
    public static final int STAT_connect_application_not_found = 404;
	/**
	 * Publish uses the same 409 for a stream already in use, so 409 has a different meaning
	 * depending on the event it is logged with.
	 */
	public static final int STAT_connect_resource_limit = 409;
	public static final int STAT_connect_license_limit = 413;
	public static final int STAT_connect_redirect = 302;
	public static final int STAT_connect_internal_error = 500;
	public static final int STAT_connect_bad_gateway = 502;
	public static final int STAT_connect_service_unavailable = 503;
    /**
     * Play codes repeat the connect values for matching meanings: 401 for rejected by application,
     * 403 for rejected by module and 500 for internal error. Play also adds 415 for an unsupported
     * media type.
     */
    public static final int STAT_play_successful = 200;
	public static final int STAT_play_bad_request = 400;
	public static final int STAT_play_rejected_by_application = 401;
	public static final int STAT_play_rejected_by_module = 403;
	public static final int STAT_play_stream_not_found = 404;
	public static final int STAT_play_unsupported_media_type = 415;
	public static final int STAT_play_internal_error = 500;
    public static final int STAT_publish_successful = 200;
	public static final int STAT_publish_bad_request = 400;
	public static final int STAT_publish_rejected_by_application = 401;
	/**
	 * A publish to a name already in use logs 409, not 401 or 403, which keeps it separate from a
	 * rejection by the application.
	 */
	public static final int STAT_publish_in_use = 409;
	public static final int STAT_publish_unsupported_media_type = 415;
	public static final int STAT_publish_internal_error = 500;
	public static final int STAT_stop_successful = 200;
	/**
	 * A stop caused by a client disconnect logs 408, while a normal stop logs 200, so the status
	 * alone separates the two kinds of stop.
	 */
	public static final int STAT_stop_client_disconnect = 408;
	public static final int STAT_general_successful = 200;
	public static final int STAT_general_internal_error = 500;
	
	// used for c-proto field
	public static final String PROTO_RTMP = 			"";
	public static final String PROTO_RTMPS = 			"";
	public static final String PROTO_RTMPT = 			"";
	public static final String PROTO_RTMPTS = 			"";
	/**
	 * Protocol labels are free text that may hold spaces and parentheses, as "rtmpte (HTTP-1.1)"
	 * does. Code that compares or parses c-proto values must match the whole label, including the
	 * suffix.
	 */
	public static final String PROTO_RTMPE = 			"rtmpe";
	public static final String PROTO_RTMPTE = 			"rtmpte (HTTP-1.1)";
	public static final String PROTO_RTSP = 			"";
	/**
	 * HTTP labels put the packaging in parentheses after the scheme, as "http (cupertino)" does.
	 */
	public static final String PROTO_HTTPSTREAMER = 	"http (streamer)";
	public static final String PROTO_HTTPCUPERTINO = 	"http (cupertino)";
	public static final String PROTO_HTTPSMOOTH = 		"http (smooth)";
	public static final String PROTO_HTTPSANJOSE = 		"http (sanjose)";
	public static final String PROTO_HTTPDVRCHUNK = "";
	/**
	 * The https labels repeat the http ones with only the scheme changed, as "http (smooth)" and
	 * "https (smooth)" show. For these pairs, splitting at the first space gives the scheme and
	 * the packaging separately.
	 */
	public static final String PROTO_HTTPSSTREAMER = 	"https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO = 	"https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH = 		"https (smooth)";
	public static final String PROTO_HTTPSSANJOSE = 	"https (sanjose)";
	public static final String PROTO_HTTPSDVRCHUNK = 	"https (dvr)";
}
