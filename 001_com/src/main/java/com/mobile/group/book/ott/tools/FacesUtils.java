/*
 * Maps emoticon tags written in square brackets, such as [微笑], to drawable resource names. A tag
 * is resolved to its resource id by reflection on R.drawable. The map holds 76 tags, whose values
 * run from new_expression_frame_001 to new_expression_frame_076.
 */
package com.mobile.group.book.ott.tools;

import com.mobile.group.book.R;

import java.util.TreeMap;

public class FacesUtils {

	
	/**
	 * Double-brace initialisation builds an anonymous TreeMap subclass, hence the serial warning
	 * suppression. Being a TreeMap, its keys iterate in String.compareTo order of the tags, not in
	 * the frame-number order of the puts below.
	 */
	@SuppressWarnings("serial")
	public static final TreeMap<String,String > facesMap=new TreeMap<String,String >(){
		{
			// Keys must match exactly, brackets and letter case included: "[OK]" is found, "[ok]"
			// is not. Each value must name a field in R.drawable, or getFacesResourceId fails.
			this.put("[微笑]", "new_expression_frame_001");
			this.put("[大笑]", "new_expression_frame_002");
			this.put("[眨眼]", "new_expression_frame_003");
			this.put("[桃心]", "new_expression_frame_004");
			this.put("[害羞]", "new_expression_frame_005");
			this.put("[惊讶]", "new_expression_frame_006");
			this.put("[疑问]", "new_expression_frame_007");
			this.put("[天真]", "new_expression_frame_008");
			this.put("[鬼脸]", "new_expression_frame_009");
			this.put("[悲伤]", "new_expression_frame_010");
			this.put("[白眼]", "new_expression_frame_011");
			this.put("[坏笑]", "new_expression_frame_012");
			this.put("[流泪]", "new_expression_frame_013");
			this.put("[尴尬]", "new_expression_frame_014");
			this.put("[鄙视]", "new_expression_frame_015");
			this.put("[给力]", "new_expression_frame_016");
			this.put("[挖鼻孔]", "new_expression_frame_017");
			this.put("[晕]", "new_expression_frame_018");
			this.put("[切]", "new_expression_frame_019");
			this.put("[睡觉]", "new_expression_frame_020");
			this.put("[鼓掌]", "new_expression_frame_021");
			this.put("[嘘]", "new_expression_frame_022");
			this.put("[痛恨]", "new_expression_frame_023");
			this.put("[忐忑]", "new_expression_frame_024");
			this.put("[失望]", "new_expression_frame_025");
			this.put("[困惑]", "new_expression_frame_026");
			this.put("[担心]", "new_expression_frame_027");
			this.put("[纠结]", "new_expression_frame_028");
			this.put("[思考]", "new_expression_frame_029");
			this.put("[窃喜]", "new_expression_frame_030");
			this.put("[得意]", "new_expression_frame_031");
			this.put("[呆子]", "new_expression_frame_032");
			this.put("[闭嘴]", "new_expression_frame_033");
			this.put("[汗]", "new_expression_frame_034");
			this.put("[吐]", "new_expression_frame_035");
			this.put("[惊恐]", "new_expression_frame_036");
			this.put("[亲亲]", "new_expression_frame_037");
			this.put("[胜利]", "new_expression_frame_038");
			this.put("[痛扁]", "new_expression_frame_039");
			this.put("[吃饭]", "new_expression_frame_040");
			this.put("[赞]", "new_expression_frame_041");
			this.put("[喷血]", "new_expression_frame_042");
			this.put("[再见]", "new_expression_frame_043");
			this.put("[生病]", "new_expression_frame_044");
			this.put("[拥抱]", "new_expression_frame_045");
			this.put("[无聊]", "new_expression_frame_046");
			this.put("[灵感]", "new_expression_frame_047");
			this.put("[示爱]", "new_expression_frame_048");
			this.put("[赞同]", "new_expression_frame_049");
			this.put("[愤怒]", "new_expression_frame_050");
			this.put("[抓狂]", "new_expression_frame_051");
			this.put("[爱心]", "new_expression_frame_052");
			this.put("[心碎]", "new_expression_frame_053");
			this.put("[玫瑰]", "new_expression_frame_054");
			this.put("[凋谢]", "new_expression_frame_055");
			this.put("[猪头]", "new_expression_frame_056");
			this.put("[菜刀]", "new_expression_frame_057");
			this.put("[OK]", "new_expression_frame_058");
			this.put("[强]", "new_expression_frame_059");
			this.put("[弱]", "new_expression_frame_060");
			this.put("[便便]", "new_expression_frame_061");
			this.put("[咖啡]", "new_expression_frame_062");
			this.put("[礼物]", "new_expression_frame_063");
			this.put("[蛋糕]", "new_expression_frame_064");
			this.put("[钱]", "new_expression_frame_065");
			this.put("[天使]", "new_expression_frame_066");
			this.put("[恶魔]", "new_expression_frame_067");
			this.put("[拍砖]", "new_expression_frame_068");
			this.put("[囧]", "new_expression_frame_069");
			this.put("[Hold]", "new_expression_frame_070");
			this.put("[足球]", "new_expression_frame_071");
			this.put("[看电视]", "new_expression_frame_072");
			this.put("[棒棒糖]", "new_expression_frame_073");
			this.put("[萌猫]", "new_expression_frame_074");
			this.put("[顶]", "new_expression_frame_075");
			this.put("[骷髅]", "new_expression_frame_076");
		}
		
	};
	
	/**
	 * 根据表情标签取得对应的drawable资源id
	 * @param tag 例如：[微笑]
	 * @return
	 * @throws NoSuchFieldException
	 * @throws NumberFormatException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public static int getFacesResourceId(String tag) throws NoSuchFieldException, NumberFormatException, IllegalAccessException, IllegalArgumentException{
			
			// facesMap.get gives the field name, and getDeclaredField finds that static field in
			// R.drawable. get(null) reads its boxed value, and toString plus parseInt turn it back
			// into an int. For example, "[微笑]" yields the value of
			// R.drawable.new_expression_frame_001. An unknown tag makes get return null and
			// getDeclaredField throw NullPointerException; a name with no such field throws
			// NoSuchFieldException.
			int id=Integer.parseInt(R.drawable.class.getDeclaredField(facesMap.get(tag)).get(null).toString());
			
			return id;
	}
	
	
	
}
