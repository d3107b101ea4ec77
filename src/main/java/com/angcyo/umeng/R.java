package com.angcyo.umeng;

public final class R {

	private R() {
	}

	public static final class string {
		public static final int app_name = 0x7f100029;
		public static final int umeng_example_home_btn_plus = 0x7f1000b1;
		public static final int umeng_socialize_cancel_btn_str = 0x7f1000b2;
		public static final int umeng_socialize_content_hint = 0x7f1000b3;
		public static final int umeng_socialize_female = 0x7f1000b4;
		public static final int umeng_socialize_mail = 0x7f1000b5;
		public static final int umeng_socialize_male = 0x7f1000b6;
		public static final int umeng_socialize_send_btn_str = 0x7f1000b7;
		public static final int umeng_socialize_share = 0x7f1000b8;
		public static final int umeng_socialize_sina = 0x7f1000b9;
		public static final int umeng_socialize_sms = 0x7f1000ba;
		public static final int umeng_socialize_text_add_custom_platform = 0x7f1000bb;
		public static final int umeng_socialize_text_alipay_key = 0x7f1000bc;
		public static final int umeng_socialize_text_dingding_key = 0x7f1000bd;
		public static final int umeng_socialize_text_douban_key = 0x7f1000be;
		public static final int umeng_socialize_text_dropbox_key = 0x7f1000bf;
		public static final int umeng_socialize_text_evernote_key = 0x7f1000c0;
		public static final int umeng_socialize_text_facebook_key = 0x7f1000c1;
		public static final int umeng_socialize_text_facebookmessager_key = 0x7f1000c2;
		public static final int umeng_socialize_text_flickr_key = 0x7f1000c3;
		public static final int umeng_socialize_text_foursquare_key = 0x7f1000c4;
		public static final int umeng_socialize_text_googleplus_key = 0x7f1000c5;
		public static final int umeng_socialize_text_instagram_key = 0x7f1000c6;
		public static final int umeng_socialize_text_kakao_key = 0x7f1000c7;
		public static final int umeng_socialize_text_laiwangdynamic_key = 0x7f1000c8;
		public static final int umeng_socialize_text_line_key = 0x7f1000c9;
		public static final int umeng_socialize_text_linkedin_key = 0x7f1000ca;
		public static final int umeng_socialize_text_more_key = 0x7f1000cb;
		public static final int umeng_socialize_text_pinterest_key = 0x7f1000cc;
		public static final int umeng_socialize_text_pocket_key = 0x7f1000cd;
		public static final int umeng_socialize_text_qq_key = 0x7f1000ce;
		public static final int umeng_socialize_text_qq_zone_key = 0x7f1000cf;
		public static final int umeng_socialize_text_renren_key = 0x7f1000d0;
		public static final int umeng_socialize_text_sina_key = 0x7f1000d1;
		public static final int umeng_socialize_text_tencent_key = 0x7f1000d2;
		public static final int umeng_socialize_text_tumblr_key = 0x7f1000d3;
		public static final int umeng_socialize_text_twitter_key = 0x7f1000d4;
		public static final int umeng_socialize_text_vkontakte_key = 0x7f1000d5;
		public static final int umeng_socialize_text_waitting_share = 0x7f1000d6;
		public static final int umeng_socialize_text_weixin_circle_key = 0x7f1000d7;
		public static final int umeng_socialize_text_weixin_fav_key = 0x7f1000d8;
		public static final int umeng_socialize_text_weixin_key = 0x7f1000d9;
		public static final int umeng_socialize_text_wenxin_fav = 0x7f1000da;
		public static final int umeng_socialize_text_whatsapp_key = 0x7f1000db;
		public static final int umeng_socialize_text_ydnote_key = 0x7f1000dc;
		public static final int umeng_socialize_text_yixin_key = 0x7f1000dd;
		public static final int umeng_socialize_text_yixincircle_key = 0x7f1000de;

		private string() {
		}
	}

	public static final class dimen {
		public static final int alphabet_size = 0x7f07004c;
		public static final int umeng_socialize_pad_window_height = 0x7f070146;
		public static final int umeng_socialize_pad_window_width = 0x7f070147;

		private dimen() {
		}
	}
}
