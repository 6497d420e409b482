/*
 * Turns bracketed emoji codes in chat text, such as [微笑], into ImageSpan pictures, and builds the
 * paged lists for an emoji picker. initAKEmotionData must run first, because it fills the static
 * lists and the name-to-drawable map that the conversion and counting methods read. The picker has
 * two sets of pages: one built from strings that FileUtils supplies, the other from a fixed table
 * of drawables and names. All state is static and shared, and each load clears the lists before
 * refilling them.
 */
package app.chat.utils;

import app.R;
import app.im.module.CharacterInfo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EmojiUtils {
	//所有的表情简称列表
	private static List<CharacterInfo> akeyEmojis = new ArrayList<CharacterInfo>();

	//所有的表情列表
	private static List<CharacterInfo> emojis = new ArrayList<CharacterInfo>();
	
	/**
	 * Maps a bracketed name to its CharacterInfo, whose id is a drawable resource. loadEmojiData
	 * fills it but never clears it, so a later load overwrites the same keys.
	 */
	private static HashMap<String, CharacterInfo> emojiMap = new HashMap<String, CharacterInfo>();
	
	//默认表情分页
	public static List<List<CharacterInfo>> akeyPages = new ArrayList<List<CharacterInfo>>();
	//表情分页
	public static List<List<CharacterInfo>> emojiPages = new ArrayList<List<CharacterInfo>>();

	public static SpannableString getExpressionString(Context context,
			String str,int emojiSize) {
		return getExpressionString(context, str, 0,emojiSize);
	}
	
	//根据输入的聊天内容，将字符内容换成表情图片
	public static SpannableString getExpressionString(Context context,
			String str,int emojiStart,int emojiSize) {
		SpannableString spannableString = new SpannableString(str);
		// 正则表达式匹配字符串里是否含有表情，如：哈哈[微笑]哈哈
		String zhengze = "\\[[^]]+]";
		// The pattern matches '[', one or more characters other than ']', then ']'. For example,
		// 哈哈[微笑]哈哈 yields the match [微笑]; the pattern holds no letters, so CASE_INSENSITIVE
		// changes nothing.
		Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
		// A failure while adding spans is only logged, and the string is returned with whatever
		// spans were already set.
		try {
			dealExpression(context, spannableString, sinaPatten, emojiStart,emojiSize);
		} catch (Exception e) {		
			AppLogger.w("FaceConversionUtil","del- excp");
		}
		return spannableString;
	}
	
	/**
	 * Counts the known emoji codes that start at or after start. It stops at the first known one,
	 * counts it, then recurses from that code's end, and each level rescans from the beginning.
	 * For example, [微笑]a[xx][酷] from 0 gives 2, because [xx] is not in emojiMap.
	 */
	public static int getMotionCount(SpannableString spannableString,int start) {
		String zhengze = "\\[[^]]+]";
		Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
		int count = 0;
		Matcher matcher = sinaPatten.matcher(spannableString);
		while(matcher.find()){
			String key = matcher.group();
			if(matcher.start() >= start){
				// 不在表情列表中的键按id为0处理
				CharacterInfo info = emojiMap.get(key);
				int motionId = info == null ? 0 : info.getId();
				if(motionId != 0){
					count ++;
					int offset = matcher.start() + key.length();
					// Recursion stops once the emoji ends the string; otherwise the count of the
					// remaining text is added.
					if(offset < spannableString.length())
						count += getMotionCount(spannableString, offset);
					return count;
				}
			}
		}
		return count;
	}

	/**
	 * Returns a string whose whole text is covered by the drawable, drawn at fixed 60x60 bounds
	 * rather than an emojiSize. It returns null for a null or empty name.
	 */
	public static  SpannableString addFace(Context context, int imgRes,String emojiName) {
		if(TextUtils.isEmpty(emojiName)){
			return null;
		}
		Drawable d =  context.getResources().getDrawable(imgRes);
		d.setBounds(0, 0, 60, 60);
		ImageSpan span = new ImageSpan(d);
		SpannableString spannable = new SpannableString(emojiName);
		spannable.setSpan(span, 0, emojiName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return spannable;
	}

	/**
	 * Sets a span on the first known emoji at or after start, recurses from the end of that match,
	 * and then breaks its own loop, so each recursion level handles exactly one emoji. Bracketed
	 * text not found in emojiMap stays as plain text.
	 */
	private static void dealExpression(Context context,
			 SpannableString spannableString,
			Pattern patten, int start,int emojiSize) {

		Matcher matcher = patten.matcher(spannableString);
		while (matcher.find()) {
			String key = matcher.group();
			
			if (matcher.start() < start) {
				continue;
			}
			CharacterInfo info = emojiMap.get(key);
			int motionId = info == null ? 0 : info.getId();
			if(0 == motionId){
				// 如果键不在表情列表中,则进行下一次匹配
				continue;
			}
			// motionId is a drawable resource id. A missing resource throws here, and
			// getExpressionString catches the exception.
			Drawable drawable = context.getResources().getDrawable(motionId);
			drawable.setBounds(0, 0, emojiSize, emojiSize);
			ImageSpan imageSpan = new ImageSpan(drawable);
			
			int end = matcher.start() + key.length();
			// With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the span's start joins the span,
			// while text inserted at its end does not.
			spannableString.setSpan(imageSpan, matcher.start(), end,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			if (end < spannableString.length()) {
				dealExpression(context, spannableString, patten, end,emojiSize);
			}
			break;
		}
	}
	
	// 初始化表情数据
	public static void initAKEmotionData(){
		List<String> akList = FileUtils.getEmojiList();
		
		// Only the value 17 turns on the emojiPages build below; any other page size leaves
		// emojiPages empty.
		loadEmojiData(akList,17);
	}

    // 加载表情分页数据
    private static void loadEmojiData(List<String> akList,int pageSize) {
    	// A null list returns before clearing, so the previously loaded data stays in place.
    	if(akList == null){
    		AppLogger.w("FaceConversionUtil", "null emoji list");
    		return;
    	}

    	akeyEmojis.clear();
    	emojis.clear();
    	akeyPages.clear();
    	emojiPages.clear();
    	
    	try {
    		for (String akItem : akList) {
    			CharacterInfo item = new CharacterInfo();
    			
    			// Each entry's text is taken from between the first '>' and the first '</', so
    			// <i>ab</i> gives ab. If '</' is missing, substring throws, the catch below ends
    			// the load, and the lists that follow stay empty.
    			String actualAkItem = akItem.trim();
    			int start = actualAkItem.indexOf(">");
    			int end = actualAkItem.indexOf("</");
    			
    			// All short-form entries share one fixed id, so isAkeyEmotion matches them by text
    			// instead of by id.
    			item.setId(4616);
    			item.setCharacter(actualAkItem.substring(start + 1, end));
    			akeyEmojis.add(item);
    		}
    		
    		// key= [微笑]
    		int[] IDs = { R.drawable.smile, R.drawable.sui, R.drawable.frightened, R.drawable.confused, R.drawable.sweat,R.drawable.cool, R.drawable.angry,R.drawable.tears, R.drawable.tongue,R.drawable.awkward,
    				R.drawable.poor,R.drawable.love,R.drawable.laugh,R.drawable.blush,R.drawable.greedy,  R.drawable.speechless,R.drawable.devil,R.drawable.cry,R.drawable.sleep, R.drawable.bye, 
    				R.drawable.grin,R.drawable.comfort,R.drawable.shutup,R.drawable.despise,R.drawable.applaud, R.drawable.laugh_2, R.drawable.rose, R.drawable.dislike,R.drawable.like,R.drawable.ok,
    				R.drawable.struggle,R.drawable.yeah,R.drawable.heart,R.drawable.broken_heart};
    		// names[i] pairs with IDs[i], and the loop runs over IDs.length, so names must be at
    		// least as long; both arrays hold 34 entries.
    		String[] names = { "[微笑]", "[衰]", "[惊吓]", "[问号]", "[流汗]", "[酷]", "[愤怒]", "[流泪]", "[吐舌头]", "[尴尬]", "[装可怜]", "[爱心]", "[大笑]", "[害羞]", "[馋]", "[无语]", "[抓狂]", "[大哭]", "[睡觉]", "[再见]",
    				"[捂嘴笑]", "[摸头]", "[闭嘴]", "[鄙视]", "[鼓掌]", "[哈哈]", "[玫瑰]", "[吐槽]", "[点赞]", "[OK]", "[奋斗]", "[胜利]", "[心]", "[心碎]"};

    		int L = IDs.length;
    		for (int i = 0; i < L; i++) {
    			CharacterInfo item = new CharacterInfo();
    			item.setId(IDs[i]);
    			item.setCharacter(names[i]);
    			emojis.add(item);
    			emojiMap.put(names[i], item);
    		}
    		
    		if(pageSize == 17){
    			// With 34 fixed emojis, ceil(34 / 17) gives exactly 2 pages.
    			int k = (int)Math.ceil((float)emojis.size() / (float) 17);
    			for (int i = 0; i < k; i++) {
    				emojiPages.add(buildEmojiPage(i));
    			}
    		}

    		// Short-form pages hold 20 entries each; for example, 45 entries give ceil(2.25) = 3
    		// pages.
    		int size = (int)Math.ceil((float)akeyEmojis.size() / (float) 20);
    		for (int i = 0; i < size; i++) {
    			akeyPages.add(buildAkeyPage(i));
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    // 截取默认表情分页，每页20个，末尾加删除键
    private static List<CharacterInfo> buildAkeyPage(int posit){
    	int lastIndex = 0;
    	int afterIndex = 20 * (posit + 1);
    	lastIndex = 20 * posit;
    	// 判断索引是否越界
    	if(afterIndex > akeyEmojis.size()){
    		afterIndex = akeyEmojis.size();
    	}
    	
    	List<CharacterInfo> tempList = new ArrayList<CharacterInfo>(akeyEmojis.subList(lastIndex, afterIndex));

    	int size = tempList.size();
    	if (size < 20) {
    		// 空表情占位
    		for (int i = size; i < 20; i++) {
    			CharacterInfo item = new CharacterInfo();
    			tempList.add(item);
    		}
    	}

    	if(tempList.size() == 20){
    		CharacterInfo info = new CharacterInfo();
    		info.setId(R.drawable.emoji_delete_default);
    		info.setCharacter("delete");
    		tempList.add(info);
    	}
    	
    	return tempList;
    }
    
    // 截取表情分页，每页17个，末尾加删除键
    private static List<CharacterInfo> buildEmojiPage(int posit){
    	int lastIndex = 0;
    	int afterIndex = 17 * (posit + 1);
    	lastIndex = 17 * posit;
    	// 判断索引是否越界
    	if(afterIndex > emojis.size()){
    		afterIndex = emojis.size();
    	}
    	
    	List<CharacterInfo> tempList = new ArrayList<CharacterInfo>(emojis.subList(lastIndex, afterIndex));
    	
        // 数据少于一页时用空表情占位补齐
    	if (tempList.size() < 17) {
			if(tempList.size() > 12){
				for (int i = tempList.size(); i < 17; i++) {
					CharacterInfo item = new CharacterInfo();
					tempList.add(item);
				}
			}
			else if(tempList.size() > 6 && tempList.size() < 12){
				for (int i = tempList.size(); i < 11; i++) {
					CharacterInfo item = new CharacterInfo();
					tempList.add(item);
				}
				
				if(tempList.size() == 11){
					CharacterInfo info = new CharacterInfo();
					info.setId(R.drawable.emoji_delete_default);
					info.setCharacter("delete");
					tempList.add(info);
				}
			}
    	}
    	
    	if(tempList.size() == 17){
    		CharacterInfo info = new CharacterInfo();
    		info.setId(R.drawable.emoji_delete_default);
    		info.setCharacter("delete");
    		tempList.add(info);
    	}
    	return tempList;
    }
    
    // 判断该表情输入是否为简单表情
    public static boolean isAkeyEmotion(String emotion)
    {
    	if(emotion == null){
    		return false;
    	}
    	
    	// Linear scan by text over the short-form list; it returns false until initAKEmotionData
    	// has loaded the list.
    	for(CharacterInfo item : akeyEmojis)
    	{
    		if(emotion.equals(item.getCharacter()))
    		{
    			return true;
    		}
    	}
    	return false;
    }
    
    // 获取去掉表情文本后的字符长度
    public static int getNormalStringCount(SpannableString spannableString)
    {
    	// Subtracts the length of every bracketed match, whether or not it is a known emoji. For
    	// example, ab[微笑]c has 7 characters, minus 4 for [微笑], which leaves 3.
    	int strLength = spannableString.length();
    	
		String zhengze = "\\[[^]]+]";
		Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
		Matcher matcher = sinaPatten.matcher(spannableString);   // 筛选出所有的中括号[]
		
		while (matcher.find()){
			String group = matcher.group();
			strLength = strLength - group.length();
		}
		
    	return strLength >= 0 ? strLength : 0;
    }
    
}
