/*
 * Reads server-controlled settings from Firebase Remote Config through static helpers that Java
 * callers can reach without an instance. Every getter first calls remoteConfig(), which applies
 * fetch settings the first time it runs in a process and then returns the shared Firebase
 * instance. A getter reads the currently activated value for a key and converts it to a Boolean,
 * Double, Long or String. fetch() starts a background fetch-and-activate, so later reads may see
 * newer values once that task finishes. The string keys below are the parameter names that callers
 * pass to these getters.
 */
package com.bravazo.sharedlibrary

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

/**
 * Holds no instance state; all behaviour lives in the companion object, so callers use it like a
 * static utility.
 */
class RemoteConfig {
    companion object {
        @JvmField
        var sSetConfig = false

        /**
         * Converts the activated value with asBoolean(). A key that has no fetched or default
         * value falls back to Firebase's static default, so the result is false.
         */
        @JvmStatic
        fun bool(forKey: String): Boolean {
            val config = remoteConfig()
            val value = config.getValue(forKey)
            return value.asBoolean()
        }

        /**
         * Does exactly what double() does, reading the same value through asDouble(). Callers can
         * use either name and get the same result.
         */
        @JvmStatic
        fun d(forKey: String): Double {
            val config = remoteConfig()
            val value = config.getValue(forKey)
            return value.asDouble()
        }

        /**
         * Parses the activated value as a Double through asDouble(). A missing key yields the
         * static default of 0.0.
         */
        @JvmStatic
        fun double(forKey: String): Double {
            val config = remoteConfig()
            val value = config.getValue(forKey)
            return value.asDouble()
        }

        /**
         * The Task returned by fetchAndActivate() is neither awaited nor observed, so this returns
         * at once and failures are not reported here. Values only change for the getters after the
         * task has fetched and activated. Fetches are throttled by the interval set in
         * remoteConfig(): a second call within six hours of a successful fetch is normally served
         * from the local cache rather than the server.
         */
        @JvmStatic
        fun fetch() {
            val config = remoteConfig()
            config.fetchAndActivate()
        }

        /**
         * Parses the activated value as a Long through asLong(). A missing key yields 0.
         */
        @JvmStatic
        fun number(forKey: String): Long {
            val config = remoteConfig()
            val value = config.getValue(forKey)
            return value.asLong()
        }

        /**
         * Returns Firebase.remoteConfig, the shared default-app instance, every time. Only the
         * first call, or the first call after sSetConfig is cleared, applies the settings. The
         * flag is set before setConfigSettingsAsync runs, and that Task is not awaited, so this
         * method returns before the settings are guaranteed to be in effect.
         */
        @JvmStatic
        fun remoteConfig(): FirebaseRemoteConfig {
            val remoteConfig = Firebase.remoteConfig
            if (!sSetConfig) {
                sSetConfig = true
                val configSettings = remoteConfigSettings {
                    // Sets the minimum fetch interval to 6 × 60 × 60 = 21600 seconds, which is six
                    // hours between server fetches.
                    minimumFetchIntervalInSeconds = 6 * 60 * 60
                }
                remoteConfig.setConfigSettingsAsync(configSettings)
            }
            return remoteConfig
        }

        /**
         * Turns an empty message into null so callers can test for absence with a null check.
         * Because string() never returns null, an unset key gives "" and then null. A value of
         * "Hi<br>there" is returned as "Hi\nthere".
         */
        @JvmStatic
        fun startupMessage(): String? {
            // When SharedConstants.AMAZON_STORE is true, reads start_message_amazon; otherwise it
            // reads start_message. This lets each store build show its own text.
            val string = this.string(if (SharedConstants.AMAZON_STORE) START_MESSAGE_AMAZON else START_MESSAGE)
            return if (string.isEmpty()) null else string
        }

        /**
         * Reads the activated value as text and converts HTML line-break tags into newline
         * characters. A missing key yields an empty string, never null.
         */
        @JvmStatic
        fun string(forKey: String): String {
            val config = remoteConfig()
            val value = config.getValue(forKey)
            value.asString()
            var string = value.asString()
            // Replaces every occurrence of "<br>" and matches case-sensitively. For example,
            // "A<br>B<br>C" becomes "A\nB\nC", while "<BR>" and "<br/>" are left unchanged.
            string = string.replace("<br>", "\n")
            return string
        }

        /**
         * The values from here on are the exact parameter names looked up on the server, so each
         * string must match the server key character for character. The constants carry no type;
         * the getter a caller chooses decides how the stored value is parsed.
         */
        const val BLUR_MIN_MEMORY = "blur_min_memory"
        const val BLUR_MIN_VERSION = "blur_min_version"
        const val EXTEND_CUTOFF = "extend_cutoff"
        const val FORCE_TEXTURE_VIEW = "force_texture_view"
        const val FORCE_VIDEO_ASYNC = "force_video_async"
        const val PICKER_CUTOFF = "picker_cutoff"
        /**
         * The Google Play and Amazon variants are separate keys, which lets each store build read
         * its own value.
         */
        const val CUTOFF_GOOGLE_PLAY = "cutoff_google_play"
        const val CUTOFF_AMAZON = "cutoff_amazon"
        const val WATERMARK = "watermark"
        /**
         * Read only through startupMessage(), which picks between this key and
         * START_MESSAGE_AMAZON based on the store flag.
         */
        const val START_MESSAGE = "start_message"
        const val START_MESSAGE_AMAZON = "start_message_amazon"
        const val STARTING_LOCATION_MAX = "starting_location_max"
        const val MAX_SLIDESHOW_ITEMS = "max_slideshow_items"
        const val OLDEST_YEAR = "oldest_year"
        const val FORCE_DECODER = "force_decoder"
        const val ASK_READ_ONLY = "ask_read_only"
        const val OLDEST_YEAR_LIMIT = "oldest_year_limit"
        const val CALCULATE_SIZES = "calculate_sizes"
        const val SHOW_LIMIT = "show_limit"
        const val SHOW_INDEX_ON_SCROLL = "show_index_on_scroll"
        const val SHOW_TIP = "show_tip"
        const val RESIZE_THUMBNAILS = "resize_thumbnails"
        const val OVERLAY_ALPHA = "overlay_alpha"
        const val NEW_BLUR = "new_blur"
        /**
         * The constant name and the key differ. Lookups use the string "benefits_light", not the
         * constant's name.
         */
        const val BUSINESS_BENEFITS_LIGHT = "benefits_light"
        const val IAP_FREE = "iap_free"
        const val IAP_PERCENT_OFF = "iap_percent_off"
        const val IAP_UPGRADE_NOW = "iap_upgrade_now"
        const val IAP_SHOW_BUNDLE = "iap_show_bundle"
        const val IAP_SHOW_BUSINESS = "iap_show_business"
        /**
         * Paired by store like the cutoff keys above; callers choose which of the two to read.
         */
        const val IAP_SHOW_RESTORE_GOOGLE_PLAY = "iap_show_restore_google_play"
        const val IAP_SHOW_RESTORE_AMAZON = "iap_show_restore_amazon"
        const val IAP_AB_PLANS = "iap_ab_plans"
        const val IAP_AB_BUSINESS1 = "iap_ab_business1"
        const val IAP_AB_BUSINESS2 = "iap_ab_business2"
        const val IAP_AB_PLAN1 = "iap_ab_plan1"
        const val IAP_AB_PLAN2 = "iap_ab_plan2"
        const val IAP_AB_BUSINESS = "iap_ab_business"
        const val IAP_REMINDER = "iap_reminder"
        const val IAP_EXPIRED_DISCOUNT = "iap_expired_discount"
        const val IAP_EXPIRED_DISCOUNT_20 = "iap_expired_discount_20"
        const val IAP_EXPIRED_DISCOUNT_33 = "iap_expired_discount_33"
        const val IAP_RESTORE_SUBMISSION = "iap_restore_submission"
        const val IAP_LIMITED_BUSINESS_CUTOFF_GOOGLE = "iap_limited_business_cutoff_google"
        const val IAP_LIMITED_BUSINESS_CUTOFF_AMAZON = "iap_limited_business_cutoff_amazon"
        const val ALLOW_QR_LOGIN = "allow_qr_login"
        const val CONFIRM_ACCOUNT = "confirm_account"
        const val ENABLE_UPLOAD_GEO = "enable_upload_geo"
        const val DROPBOX_TEMP_LINK_TIME = "dropbox_temp_link_time"
        /**
         * The server key ends in "2" while the constant name does not, so a lookup reads
         * "last_resume_on_back2".
         */
        const val LAST_RESUME_ON_BACK = "last_resume_on_back2"
        const val ENABLE_AUTO_UPLOAD = "enable_auto_upload"
        const val ENABLE_AUTO_UPLOAD_HIGH = "enable_auto_upload_high"
        const val RECENT_BY_YEAR = "recent_by_year"
        const val PREFETCH_GALLERY = "prefetch_gallery"
        const val PREFETCH_GALLERY_COUNT = "prefetch_gallery_count"
        const val NEW_WELCOME_TEXT = "new_welcome_text"
        const val IAP_SMALL_PRINT = "iap_small_print"
        const val MICROSOFT_BROWSER = "microsoft_browser"
        const val FLICKR_BROWSER = "flickr_browser"
        const val TRIAL_DAYS = "trial_days"
        const val PERSONAL_TRIAL = "personal_trial"
        const val IAP_FREE_STORE_TRIAL = "iap_free_store_trial"
        const val SWIPE_DISMISS = "swipe_dismiss"
        const val SELECT_ON_BACK = "select_on_back"
        const val PREFETCH_ALBUMS = "prefetch_albums"
        const val WIZARD_WIDGETS = "wizard_widgets"
        const val WIZARD_SLIDESHOW = "wizard_slideshow"
        const val WIZARD_PHOTOS = "wizard_photos"
        const val IMPORT_LOGIN_DELAY = "import_login_delay"
        const val IMPORT_LOGIN_REPEAT = "import_login_repeat"
        const val TV_LOGIN_REPEAT = "tv_login_repeat"
        const val TV_LOGIN_DELAY = "tv_login_delay"
        const val GOOGLEPLAY_FALLBACK = "googleplay_fallback"
        /**
         * Maps to the shorter key "tv_subtitle"; the word in the constant name is not part of the
         * key.
         */
        const val TV_SUBTITLE_EVERYWHERE = "tv_subtitle"
        const val MAX_RECENTS_PHOTOS = "max_recents_photos"
        const val TV_LOGIN_DOMAIN = "tv_login_domain"
        const val TV_LOGIN_EXPIRE = "tv_login_expire"
        const val GOOGLE_URL_DELAY = "google_url_delay"
        const val PHOTO_URL_EXPIRE = "photo_url_expire"
        const val VIDEO_URL_EXPIRE = "video_url_expire"
        const val STILL_WATCHING_CHECK = "still_watching_check"
        const val PHOTOSTREAM_PAGES = "photostream_pages"
        const val ALBUM_PAGES = "album_pages"
        const val FLICKR_DIRECT = "flickr_direct"
        const val CHECK_RECENTS = "check_recents"
        const val AUTO_RECENT = "auto_recent_album"
        const val MAX_YEAR_SIZE = "max_year_size"
        const val ESTIMATED_THUMBNAIL_200 = "estimated_thumbnail_200"
        const val ESTIMATED_THUMBNAIL_320 = "estimated_thumbnail_320"
        const val ESTIMATED_LIGHTBOX_1280 = "estimated_lightbox_1280"
        const val ESTIMATED_LIGHTBOX_1600 = "estimated_lightbox_1600"
        const val ESTIMATED_LIGHTBOX_1800 = "estimated_lightbox_1800"
        const val ESTIMATED_LIGHTBOX_1920 = "estimated_lightbox_1920"
        const val ESTIMATED_LIGHTBOX_2200 = "estimated_lightbox_2200"
        const val ESTIMATED_VIDEO_SIZE = "estimated_video_size"
        const val ESTIMATED_VIDEO_SIZE_FOR_LENGTH = "estimated_video_size_for_length"
        const val ENABLE_PICKER_UPGRADE1 = "enable_picker_upgrade1"
        const val ENABLE_PICKER_UPGRADE2 = "enable_picker_upgrade2"
        const val ENABLE_PICKER_UPGRADE3 = "enable_picker_upgrade3"
        const val ENABLE_PICKER_UPGRADE4 = "enable_picker_upgrade4"
        const val ENABLE_PICKER_UPGRADE5 = "enable_picker_upgrade5"
        const val ENABLE_PICKER_UPGRADE6 = "enable_picker_upgrade6"
        const val ENABLE_PICKER_UPGRADE7 = "enable_picker_upgrade7"
        const val ENABLE_PICKER_UPGRADE8 = "enable_picker_upgrade8"
        const val BUILD_SLIDESHOW_TIMEOUT = "build_slideshow_timeout"
        const val BUILD_SLIDESHOW_CUTOFF = "build_slideshow_cutoff"
        const val LIMIT_REFRESH_TIME = "limit_refresh_time"
        const val LIMIT_REFRESH_INDEX = "limit_refresh_index"
        const val CHECK_VIDEO_URL = "check_video_url"
        const val MASTER_REFRESH_BACKGROUND_ALLOW = "master_refresh_background_allow"
        const val REFRESH_BACKGROUND_SHORT = "refresh_background_short"
        const val REFRESH_BACKGROUND_DEFAULT = "refresh_background_default"
        const val REFRESH_BACKGROUND_LONGER = "refresh_background_longer"
        const val REFRESH_BACKGROUND_ALLOW = "refresh_background_allow"
        const val REFRESH_BUSINESS_FASTEST = "refresh_business_fastest"
        const val REFRESH_BUSINESS_FASTER = "refresh_business_faster"
        const val REFRESH_BUSINESS_MIDDLE = "refresh_business_middle"
        const val REFRESH_BUSINESS_SLOWER = "refresh_business_slower"
        const val REFRESH_BUSINESS_SLOWEST = "refresh_business_slowest"
        const val REFRESH_STANDARD_FASTEST = "refresh_standard_fastest"
        const val REFRESH_STANDARD_FASTER = "refresh_standard_faster"
        const val REFRESH_STANDARD_MIDDLE = "refresh_standard_middle"
        const val REFRESH_STANDARD_SLOWER = "refresh_standard_slower"
        const val REFRESH_STANDARD_SLOWEST = "refresh_standard_slowest"
        /**
         * The key is "high_refresh_customers", which is worded differently from the constant name.
         */
        const val HIGHER_REFRESH_RATE_CUSTOMERS = "high_refresh_customers"
        const val REFRESH_MAX_ITEMS = "refresh_max_items"
        const val REVIEW_MIN_USES = "review_min_uses"
        const val REVIEW_INTERVAL = "review_interval"
        const val REVIEW_SCORE = "review_score"
        const val REVIEW_ENABLED = "review_enabled"
        const val TRIAL_REVIEWS = "trial_reviews"
        const val REVIEW_TRIAL_IMMEDIATE = "review_trial_immediate"
        const val REVIEW_REQUIRE_PURCHASE = "review_require_purchase"
        const val IAP_PROMPT_BUSINESS_AMAZON = "iap_prompt_business_amazon"
        const val IAP_PROMPT_BUSINESS = "iap_prompt_business"
        const val IAP_PROMPT_BUSINESS_AFTER_USES = "iap_prompt_business_after_uses"
        const val GOOGLE_LAST_REFRESH = "google_last_refresh"
        const val VIDEO_PRELOAD = "video_preload"
        const val ACCELERATE_TVS = "accelerate_tvs"
        const val GOOGLE_SSO = "google_sso"
        const val MAX_ALBUMS = "max_albums"
        const val MAX_ALBUM_SIZE = "max_album_size"
        /**
         * Maps to "authenticate_when_tempauth", the full spelling of the shortened word in the
         * constant name.
         */
        const val AUTH_WHEN_TEMPAUTH = "authenticate_when_tempauth"
        const val MINIMUM_STORAGE_ALLOWED = "min_storage_allowed"
        const val PREFETCH_THUMBNAILS = "prefetch_thumbnails"
        const val PREFETCH_THUMBNAILS_COUNT = "prefetch_thumbnails_count"
        const val DROPBOX_VERIFIER = "dropbox_verifier"
        const val MAXMIND_FREE_PERCENT = "maxmind_free_percent"
        const val MAXMIND_PERCENT = "maxmind_percent"
        const val STORAGE_TTL = "storage_ttl"
        const val RESTRICT_TO_K_SIZE = "restrict_to_k_size"
        const val ENABLE_OFFLINE = "enable_offline"
        /**
         * The key is just "retry_upload"; the "on error" part of the constant name does not appear
         * in the key.
         */
        const val RETRY_UPLOAD_ON_ERROR = "retry_upload"
        const val ESTIMATE_RESERVE = "estimate_reserve"
        const val FREE_SPACE_RESERVE = "free_space_reserve"
        const val HTTP_TIMEOUT = "http_timeout"
        const val SLIDESHOW_EMPTY_DEPTH = "slideshow_empty_depth"
        const val SLIDESHOW_EMPTY_PEERS = "slideshow_empty_peers"
        const val SMB_THUMBNAIL_TIMEOUT = "smb_thumbnail_timeout"
        const val REGISTER_REVENUECAT = "register_revenuecat"

        /* Video Sync Parameters (synced from server) */
        const val VIDEO_PRELOAD_CELLULAR = "video_preload_cellular"
        /**
         * These preload keys are read the same way as all the others, through whichever typed
         * getter the caller uses.
         */
        const val VIDEO_PRELOAD_ON_TAP = "video_preload_on_tap"
        const val VIDEO_PRELOAD_ON_SWIPE = "video_preload_on_swipe"
        const val VIDEO_PRELOAD_PHOTO_REMAINING = "video_preload_photo_remaining"
        const val VIDEO_PRELOAD_VIDEO_REMAINING = "video_preload_video_remaining"
        const val VIDEO_START_BUFFER = "video_start_buffer"
        const val VIDEO_FIRST_RENDER_TIMEOUT = "video_first_render_timeout"

        /* Video Cache Parameters (synced from server) */
        const val VIDEO_CACHE_ENABLED = "video_cache_enabled"
        /**
         * This group of cache keys is read per key through the same getters, with no shared logic
         * in this class.
         */
        const val VIDEO_CACHE_ALLOW_MULTI = "video_cache_allow_multi"
        const val VIDEO_CACHE_ALLOW_MANUAL = "video_cache_allow_manual"
        const val VIDEO_CACHE_ALLOW_SLIDESHOW = "video_cache_allow_slideshow"
        const val VIDEO_CACHE_ALLOW_SIZE = "video_cache_allow_size"
        const val VIDEO_CACHE_MAX_SIZE = "video_cache_max_size"
        const val VIDEO_CACHE_MAX_COUNT = "video_cache_max_count"
        const val VIDEO_CACHE_MIN_SIZE = "video_cache_min_size"
        const val VIDEO_CACHE_FREE_SPACE_RATIO = "video_cache_free_space_ratio"
        const val VIDEO_CACHE_FREE_RESERVE = "video_cache_free_reserve"
        const val VIDEO_CACHE_SIZE = "video_cache_size"
        const val VIDEO_DYNAMIC_CACHE = "video_dynamic_cache"

        /* Video Resume Parameters (synced from server) */
        const val VIDEO_RESUME = "video_resume"
        /**
         * Pairs with the video_resume key above; reading it with d(), double() or number()
         * determines whether the duration is parsed as a Double or a Long.
         */
        const val VIDEO_RESUME_MIN_DURATION = "video_resume_min_duration"

        /* Video Frame Index Parameter */
        const val VIDEO_FRAME_INDEX = "video_frame_index"

        /* Handle Audio Focus */
        const val HANDLE_AUDIO_FOCUS = "handle_audio_focus"

        /* TV Purchase Button Control */
        const val HIDE_TV_PURCHASE_BUTTON = "hide_tv_purchase_button"
    }
}
