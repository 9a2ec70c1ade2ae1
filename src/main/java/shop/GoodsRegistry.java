/*
 * Holds id constants for measure units, a static table mapping each id to its display word, shared
 * static product maps, and a helper that turns bracketed names in text into inline images. The
 * unit table is filled once when the class loads. addEmoticons works out the image size on first
 * use. replaceEmoticons then walks the bracket matches in the text and sets an image span over
 * each one whose name resolves to a drawable, placing one span per recursive call.
 */
package shop;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.mellatec.common.BaseApplication;
import com.mellatec.common.emoji.Emoticon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoodsRegistry {

	/**
	 * 盒
	 */
	public static final long UNIT_31 = 31;
	
	/**
	 * 瓶
	 */
	public static final long UNIT_32 = 32;
	
	/**
	 * 副
	 */
	public static final long UNIT_33 = 33;
	
	/**
	 * 双
	 */
	public static final long UNIT_34 = 34;
	
	/**
	 * 部
	 */
	public static final long UNIT_35 = 35;
	
	/**
	 * 款
	 */
	public static final long UNIT_36 = 36;
	
	/**
	 * 件
	 */
	public static final long UNIT_37 = 37;
	
	/**
	 * 款
	 */
	public static final long UNIT_40 = 40;
	
	/**
	 * 个
	 */
	public static final long UNIT_41 = 41;
	
	/**
	 * 块
	 */
	public static final long UNIT_42 = 42;
	
	/**
	 * 枚
	 */
	public static final long UNIT_43 = 43;
	
	/**
	 * 部
	 */
	public static final long UNIT_44 = 44;
	
	/**
	 * 栋
	 */
	public static final long UNIT_45 = 45;
	
	/**
	 * 艘
	 */
	public static final long UNIT_46 = 46;
	
	/**
	 * 架
	 */
	public static final long UNIT_47 = 47;
	
	/**
	 * 只
	 */
	public static final long UNIT_100 = 100;
	
	/**
	 * 个
	 */
	public static final long UNIT_101 = 101;
	
	/**
	 * 块
	 */
	public static final long UNIT_102 = 102;
	
	/**
	 * 颗
	 */
	public static final long UNIT_103 = 103;
	
	/**
	 * 只
	 */
	public static final long UNIT_104 = 104;
	
	/**
	 * 只
	 */
	public static final long UNIT_105 = 105;
	
	/**
	 * 只
	 */
	public static final long UNIT_106 = 106;
	
	/**
	 * 只
	 */
	public static final long UNIT_107 = 107;
	
	/**
	 * 个
	 */
	public static final long UNIT_108 = 108;
	
	/**
	 * 块
	 */
	public static final long UNIT_109 = 109;
	
	/**
	 * 条
	 */
	public static final long UNIT_110 = 110;
	
	/**
	 * 瓶
	 */
	public static final long UNIT_111 = 111;
	
	/**
	 * 款
	 */
	public static final long UNIT_112 = 112;
	
	/**
	 * 双
	 */
	public static final long UNIT_113 = 113;
	
	/**
	 * 束
	 */
	public static final long UNIT_114 = 114;
	
	/**
	 * 颗
	 */
	public static final long UNIT_115 = 115;
	
	public static final int KIND_0 = 0;
	
	public static final int KIND_1 = 1;
	
	public static final int KIND_2 = 2;
	
	public static final int KIND_3 = 3;
	
	public static final int KIND_4 = 4;
	
	public static final int KIND_5 = 5;

	/**
	 * UNIT_200 to UNIT_205 carry no comment here, but the static block maps every one of them to
	 * "个".
	 */
	public static final long UNIT_200 = 200;
	
	public static final long UNIT_201 = 201;
	
	public static final long UNIT_202 = 202;
	
	public static final long UNIT_203 = 203;
	
	public static final long UNIT_204 = 204;
	
	public static final long UNIT_205 = 205;
	
	/**
	 * Several ids share one word (11 and 100 both map to "只"), so a word cannot be turned back
	 * into a single id.
	 */
	public static final long UNIT_20 = 20; // 朵
	public static final long UNIT_11 = 11; // 只
	public static final long UNIT_12 = 12; // 个
	public static final long UNIT_13 = 13; // 本
	public static final long UNIT_14 = 14; // 块
	public static final long UNIT_15 = 15; // 枚
	public static final long UNIT_16 = 16; // 枚
	public static final long UNIT_17 = 17; // 本
	public static final long UNIT_10 = 10; // 个
	public static final long UNIT_21 = 21; // 块
	public static final long UNIT_22 = 22; // 把
	public static final long UNIT_23 = 23; // 块
	public static final long UNIT_24 = 24; // 次
	public static final long UNIT_25 = 25; // 杯
	public static final long UNIT_26 = 26; // 次
	public static final long UNIT_27 = 27; // 次
	public static final long UNIT_30 = 30; // 个

	private static final int EMOTICON_SIZE_DP = 28;

	/**
	 * Public and mutable; getProductById reads only this map, so a product is found only after it
	 * has been put here.
	 */
	public static HashMap<Long, Product> PRODUCTS_BY_ID = new HashMap<Long, Product>();

	public static ArrayList<ArrayList<Product>> PRODUCT_GROUPS = new ArrayList<ArrayList<Product>>();

	public static HashMap<Long, String> UNIT_NAMES = new HashMap<Long, String>();

	/**
	 * Runs once at class load; an id with no entry here looks up as null.
	 */
	static
	{
		UNIT_NAMES.put(UNIT_20, "朵");
		UNIT_NAMES.put(UNIT_11, "只");
		UNIT_NAMES.put(UNIT_12, "个");
		UNIT_NAMES.put(UNIT_13, "本");
		UNIT_NAMES.put(UNIT_14, "块");
		UNIT_NAMES.put(UNIT_15, "枚");
		UNIT_NAMES.put(UNIT_16, "枚");
		UNIT_NAMES.put(UNIT_17, "本");
		UNIT_NAMES.put(UNIT_10, "个");
		UNIT_NAMES.put(UNIT_21, "块");
		UNIT_NAMES.put(UNIT_22, "把");
		UNIT_NAMES.put(UNIT_23, "块");
		UNIT_NAMES.put(UNIT_24, "次");
		UNIT_NAMES.put(UNIT_25, "杯");
		UNIT_NAMES.put(UNIT_26, "次");
		UNIT_NAMES.put(UNIT_27, "次");
		UNIT_NAMES.put(UNIT_30, "个");
		UNIT_NAMES.put(UNIT_31, "盒");
		UNIT_NAMES.put(UNIT_32, "瓶");
		UNIT_NAMES.put(UNIT_33, "副");
		UNIT_NAMES.put(UNIT_34, "双");
		UNIT_NAMES.put(UNIT_35, "部");
		UNIT_NAMES.put(UNIT_36, "款");
		UNIT_NAMES.put(UNIT_37, "件");
		UNIT_NAMES.put(UNIT_40, "款");
		UNIT_NAMES.put(UNIT_41, "个");
		UNIT_NAMES.put(UNIT_42, "块");
		UNIT_NAMES.put(UNIT_43, "枚");
		UNIT_NAMES.put(UNIT_44, "部");
		UNIT_NAMES.put(UNIT_45, "栋");
		UNIT_NAMES.put(UNIT_46, "艘");
		UNIT_NAMES.put(UNIT_47, "架");
		UNIT_NAMES.put(UNIT_100, "只");
		UNIT_NAMES.put(UNIT_101, "个");
		UNIT_NAMES.put(UNIT_102, "块");
		UNIT_NAMES.put(UNIT_103, "颗");
		UNIT_NAMES.put(UNIT_104, "只");
		UNIT_NAMES.put(UNIT_105, "只");
		UNIT_NAMES.put(UNIT_106, "只");
		UNIT_NAMES.put(UNIT_107, "只");
		UNIT_NAMES.put(UNIT_108, "个");
		UNIT_NAMES.put(UNIT_109, "块");
		UNIT_NAMES.put(UNIT_110, "条");
		UNIT_NAMES.put(UNIT_111, "瓶");
		UNIT_NAMES.put(UNIT_112, "款");
		UNIT_NAMES.put(UNIT_113, "双");
		UNIT_NAMES.put(UNIT_114, "束");
		UNIT_NAMES.put(UNIT_115, "颗");
		UNIT_NAMES.put(UNIT_200, "个");
		UNIT_NAMES.put(UNIT_201, "个");
		UNIT_NAMES.put(UNIT_202, "个");
		UNIT_NAMES.put(UNIT_203, "个");
		UNIT_NAMES.put(UNIT_204, "个");
		UNIT_NAMES.put(UNIT_205, "个");
	}

	public static Product getProductById(long id)
	{
		// Returns null when the id has no entry; the long is boxed to Long for the lookup.
		return PRODUCTS_BY_ID.get(id);
	}

	/**
	 * Zero means not yet computed; it is set on the first addEmoticons call and reused afterwards.
	 */
	private static int emoticonSizePx;

	/**
	 * Matches an opening bracket, one or more characters other than ']', and a closing bracket,
	 * e.g. "[smile]" inside "hi[smile]".
	 */
	private static final String EMOTICON_PATTERN = "\\[[^\\]]+\\]";

	/**
	 * 把字符串中的文本表情符转换成代表表情的图片
	 */
	public static SpannableString addEmoticons(Context context, CharSequence text) {
		if (emoticonSizePx == 0) {
			float density = BaseApplication.getInstance().getResources().getDisplayMetrics().density;
			// Converts 28 dp to pixels and truncates the result: density 1.5 gives 42 and density
			// 2.0 gives 56.
			emoticonSizePx = (int) (EMOTICON_SIZE_DP * density);
		}

		SpannableString spannable;
		// An existing SpannableString is changed in place, so the spans land on the caller's
		// object. Other non-empty text is copied into a new one, and null or empty text returns
		// null.
		if(text instanceof SpannableString) {
			spannable = (SpannableString) text;
		} else if(text!=null && text.length()>0){
			spannable = new SpannableString(text);
		} else {
			return null;
		}
		final Pattern EMOTICON_REGULAR_EXPRESSION = Pattern.compile(EMOTICON_PATTERN, Pattern.CASE_INSENSITIVE);
		try {
			replaceEmoticons(context, spannable, EMOTICON_REGULAR_EXPRESSION, 0);
		} catch (Exception e) {
			// A failure while resolving or attaching images is printed, and the text is returned
			// with whatever spans were set before it.
			e.printStackTrace();
		}
		return spannable;
	}

	/**
	 * 添加表情
	 * 
	 * @param context
	 * @param spannable
	 * @param emoticonPattern
	 * @param start
	 */
	private static void replaceEmoticons(Context context, SpannableString spannable, Pattern emoticonPattern, int start) throws Exception {
		// Each call places at most one span. It scans from the start of the text, skips matches
		// that begin before start and names with no drawable, spans the first resolvable match and
		// recurses from that match's end. For "[a][b]" (length 6) with both names resolvable, the
		// first call spans 0–3 and recurses with start 3. The second call skips [a], spans 3–6 and
		// stops because 6 is not below 6.
		for (Matcher matcher = emoticonPattern.matcher(spannable); matcher.find(); ) {
			String emoticonString = matcher.group();
			if(matcher.start() < start) {
				continue;
			}
			//得 到表情的名字
			int emoticonNameStart = emoticonString.indexOf('[');
			int emoticonNameEnd = emoticonString.indexOf(']');
			String emoticonName = emoticonString.substring(emoticonNameStart + 1, emoticonNameEnd);
			//根据表情名字.得到对应的表情drawable资源ID
			int emoticonResourceId = Emoticon.getDrawableId(context, emoticonName);
			// Zero is taken as no drawable for this name, so the bracketed text stays plain and
			// the scan moves on.
			if(emoticonResourceId == 0) {
				continue;
			}
			Drawable d = context.getResources().getDrawable(emoticonResourceId);
			// Every image is drawn as a square of emoticonSizePx, whatever the drawable's own
			// size.
			d.setBounds(0, 0, emoticonSizePx, emoticonSizePx);
			ImageSpan span = new ImageSpan(d);
			int end = matcher.start() + emoticonString.length();
			// With INCLUSIVE_EXCLUSIVE, text later inserted at the span's start falls inside it,
			// and text inserted at its end does not.
			spannable.setSpan(span, matcher.start(), end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			// When the match reaches the end of the text, nothing is left to scan, so no further
			// call is made.
			if(end < spannable.length()) {
				replaceEmoticons(context, spannable, emoticonPattern, end);
			}
			// The recursive call handles the rest of the text, so this level's matcher never
			// reaches later matches.
			return;
		}
	}

}
