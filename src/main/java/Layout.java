/*
 * Holds static presentation data: a four-color palette, the introduction and credits text split
 * into short display lines, metrics of the small plain system font computed once when the class
 * loads, and a lookup of tip sentences by index.
 */
import javax.microedition.lcdui.Font;

/**
 * The text arrays are public and mutable; entries in angle brackets are section headings, and
 * empty strings separate sections.
 */
public final class Layout {
   // Color palette
   public static final int[] palette = new int[] { 
	   0xA73102, 
	   0xDF7300, 
	   0x134FDA, 
	   0x2A9BF9 };

   // Story text (game introduction)
   public static String[] storyLines = new String[] {
      "<游戏简介>", "　猥琐宅男刘小", "谦，用魔术“调", "戏”了女友后，", "无意中与女友一", "同卷入到了魔法",
      "书里。书中有个", "魔术王国，在那", "里，刘小谦被迫", "结识了兔女贼，", "并与传说中的魔", "术手套“神魔之",
      "手”产生了共鸣", "，获得了魔法能", "力。然而，魔术", "王国的背后，隐", "藏着一个真正可", "怕的杀机。刘小",
      "谦要带着女友和", "兔女贼，三人在", "打骂中齐心协力", "消灭邪恶势力，", "并最终回到现实", "世界。", "",
      "<操作说明>", "方向键或2468键：", "控制移动方向", "", "确认键或5键：", "确定、对话、",
      "宝箱", "*键：即时保存", "0键：查看任务", "#键：使用飞毯", "", "左软键：打开菜单",
      "", "<主要人物>", "刘小谦", "燕熙", "晓艾", "丢丢兔", "李查德", "国王", "达伦布朗",
      "布莱尔", "小丑三人众", "巨魔机器人"
   };
   
   // Credits text
   public static String[] creditLines = new String[] {
      "<游戏名称>", "魔界狂想曲", "爱情大魔咒", "版本：1.00", "", "<游戏开发商>",
      "示例互动科技", "(示例)有限公司", "", "<客服电话>", "000-00000000",
      "-000", "<客服邮箱>", "cs@", "studio.example", "", "<程序>", "北风", "",
      "<策划>", "青竹", "MIRO", "", "<美术>", "白云", "小溪", "明月", "",
      "<特别感谢>", "山鹰", "海浪", "晨光", "river_x", "秋叶", "TORA",
      "", "<工作室负责人>", "远山"
   };
   
   // Font definitions
   public static final Font defaultFont;
   /**
    * The metrics are narrowed to byte, so they hold only while font height and glyph width stay
    * within 127 pixels.
    */
   public static final byte fontHeight;
   public static final byte charWidth;
   public static final byte halfLineHeight;
   public static final byte lineSpacing;

   // Initialize default font metrics
   static {
	  defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      fontHeight = (byte) defaultFont.getHeight();
      // Measured on a full-width CJK character, so this is the width of one Chinese glyph rather
      // than of a Latin letter.
      charWidth = (byte) defaultFont.charWidth('我');
      // E.g. a 16-pixel font gives halfLineHeight 8 and lineSpacing 20, leaving four pixels
      // between lines.
      halfLineHeight = (byte)(fontHeight >> 1);
      lineSpacing = (byte)(fontHeight + 4);
   }

   // Tip messages for tutorial
   public static String getTip(int tipIndex) {
      // Indices 0 to 23 each map to one tip; any other value, negative ones included, returns the
      // default tip, so 25 tips are reachable.
      switch (tipIndex) {
         case 0:
            return "关闭音乐可以使游戏更加流畅";
         case 1:
            return "菜单中的随身商店可以随时购买高级装备，还可以淘宝";
         case 2:
            return "游戏中0键可以快速查看任务";
         case 3:
            return "游戏中#键使用魔法飞毯，穿越障碍不触敌";
         case 4:
            return "游戏中*键可以即时保存游戏";
         case 5:
            return "与电话亭说话，可以保存游戏";
         case 6:
            return "与超级电话亭说话，可以在场景间传送";
         case 7:
            return "白色装备是普通装备，基础属性也有变动";
         case 8:
            return "蓝色装备是高级装备，有1个附加属性";
         case 9:
            return "金色装备是高级装备，有2个附加属性";
         case 10:
            return "绿色装备是稀有装备，有3个附加属性";
         case 11:
            return "紫色装备是极品装备，有4个附加属性";
         case 12:
            return "每个技能可以学满10级。";
         case 13:
            return "剧情中选择不同的选项，会有不同的奖励";
         case 14:
            return "宝箱中藏有金色装备和大量金币";
         case 15:
            return "地图中拿叉子的是超级小怪";
         case 16:
            return "商店里的淘宝，有可能出现最强的绿色装备";
         case 17:
            return "人物技能随着使用次数而升级。";
         case 18:
            return "突破人物等级限制后，可以提升到99级，能力变得更强";
         case 19:
            return "实在懒得打怪练级，可以尝试全体成员连升3级的快感";
         case 20:
            return "至尊套装可以轻松把游戏打通关";
         case 21:
            return "遇到超级难对付的敌人，轻松点击作弊一下，战斗直接胜利，战利品完全获得";
         case 22:
            return "超级复活血法全满，全员等级提升1级，局势完全逆转";
         case 23:
            return "突破装备等级限制后，可以穿上高级装备";
         default:
            return "如果低于怪物等级，可以在适合地点打怪练级";
      }
   }
}
