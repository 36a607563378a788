package jp.co.draralor.libs.wrt;

/**
 * WRTライブラリのリンクデータクラス
 *
 */
public class WrtLinkInfo
{
	/**
	 * 	経路種別インデックス
	 */
	public static final int PATH_DEF                 		= -1;

	/**
	 * 		経路種別 通常
	 */
	public static final int PATH_NORMAL              		= '1';

	/**
	 * 		経路種別 横断歩道
	 */
	public static final int PATH_CROSSWALK           		= '2';

	/**
	 * 		経路種別 横断歩道橋
	 */
	public static final int PATH_CROSSPATH           		= '3';

	/**
	 * 		経路種別 連絡通路
	 */
	public static final int PATH_FOOTBRIDGE          		= '4';

	/**
	 * 		経路種別 鉄道路線
	 */
	public static final int PATH_RAILROAD            		= '5';

	/**
	 * 		経路種別 建物間
	 */
	public static final int PATH_CONTACT            		= '6';

	/**
	 * 		経路種別 建物内
	 */
	public static final int PATH_BUILDING            		= '7';

	/**
	 * 		経路種別 施設内
	 */
	public static final int PATH_SITE                		= '8';

	/**
	 * 		経路種別 エリア間接続
	 */
	public static final int PATH_AREA_CONNECTION                		= '9';

	/**
	 * 	経路構造インデックス
	 */
	public static final int STRUCTURE_DEF           		= -1;

	/**
	 * 		経路構造 道路
	 */
	public static final int STRUCTURE_ROAD          		= '-';

	/**
	 * 		経路構造 階段
	 */
	public static final int STRUCTURE_STAIRS        		= '1';

	/**
	 * 		経路構造 エスカレータ
	 */
	public static final int STRUCTURE_ESCALATOR     		= '2';

	/**
	 * 		経路構造 エレベータ
	 */
	public static final int STRUCTURE_ELEVATOR      		= '3';

	/**
	 * 		経路構造 スロープ
	 */
	public static final int STRUCTURE_SLOPE         		= '4';

	/**
	 * 		経路構造 動く歩道
	 */
	public static final int STRUCTURE_MOVING_WALKWAY		= '5';

	/**
	 * 		経路構造 段差
	 */
	public static final int STRUCTURE_DIFFERENCE    		= '6';

	/**
	 * 		経路構造 施設出入口
	 */
	public static final int STRUCTURE_EXIT          		= '7';

	/**
	 * 		経路構造 通常 ※ノード正常時は使用されない
	 */
	public static final int STRUCTURE_NORMAL        		= '0';

	/**
	 * 	勾配インデックス
	 */
	public static final int GRADIENT_DEF             		= -1;

	/**
	 * 		勾配 上り
	 */
	public static final int GRADIENT_UP              		= '1';

	/**
	 * 		勾配 下り
	 */
	public static final int GRADIENT_DOWN            		= '3';

	/**
	 * 		勾配 平坦
	 */
	public static final int GRADIENT_FLAT           		= '2';

	/**
	 * 		勾配 非設定
	 */
	public static final int GRADIENT_NO_SET         		= '0';

	/**
	 * 		勾配 道路
	 */
	public static final int GRADIENT_ROAD         		= '-';

	/**
	 * 	進み方インデックス
	 */
	public static final int SHAPE_DEF           			= -1;

	/**
	 * 	進み方 後戻り
	 */
	public static final int SHAPE_BACK          			= 'B';

	/**
	 * 	進み方 折返し
	 */
	public static final int SHAPE_TURN          			= 'T';

	/**
	 * 	進み方 道なり ※ノード正常時は使用されない
	 */
	public static final int SHAPE_FOLLOW_ROAD       		= 'C';

	/**
	 * 	進み方 直進 ※ノード正常時は使用されない
	 */
	public static final int SHAPE_STRAIGHT          		= 'F';

	/**
	 * 	方向インデックス
	 */
	public static final int COURSE_DEF              		= -1;

	/**
	 * 		方向 左
	 */
	public static final int COURSE_LEFT             		= 'L';

	/**
	 * 		方向 左前方
	 */
	public static final int COURSE_LEFT_FRONT       		= 'l';

	/**
	 * 		方向 左後方
	 */
	public static final int COURSE_LEFT_BACK        		= 'u';

	/**
	 * 		方向 右
	 */
	public static final int COURSE_RIGHT            		= 'R';

	/**
	 * 		方向 右前方
	 */
	public static final int COURSE_RIGHT_FRONT      		= 'r';

	/**
	 * 		方向 右後方
	 */
	public static final int COURSE_RIGHT_BACK       		= 'v';

	/**
	 * 		方向 前方
	 */
	public static final int COURSE_FRONT            		= 'F';

	/**
	 * 		方向 後方
	 */
	public static final int COURSE_BACKWARD         		= 'B';

	/**
	 * 		方向 左右
	 */
	public static final int COURSE_LEFT_RIGHT       		= '1';

	/**
	 * 		方向 右左
	 */
	public static final int COURSE_RIGHT_LEFT       		= '2';

	/**
	 * 		方向 目的地
	 */
	public static final int COURSE_GOAL             		= 'G';

	/**
	 * 		方向 不指定
	 */
	public static final int COURSE_NO_DIR            		= '-';

	/**
	 * 	横断歩道付随インデックス
	 */
	public static final int CROSSROAD_DEF            		= -1;

	/**
	 * 		横断歩道付随 左右
	 */
	public static final int CROSSROAD_SIDES          		= '1';

	/**
	 * 		横断歩道付随 対向
	 */
	public static final int CROSSROAD_TO             		= '2';

	/**
	 * 		横断歩道付随 片方
	 */
	public static final int CROSSROAD_ONLY           		= '3';

	/**
	 * 		横断歩道付随 無し
	 */
	public static final int CROSSROAD_NO             		= '-';

	private int linkNo = -1;						                /**リンク番号 デフォルト=-1*/
	private int pathKind = PATH_DEF;						    /**経路種別 PATH_DEF*/
	private int pathStruct = STRUCTURE_DEF;						/**経路構造 STRUCTURE_DEF*/
	private boolean pathRoof = false;						    /**屋根種別*/
	private int pathSlope = GRADIENT_DEF;						    /**勾配種別 GRADIENT_DEF*/
	private int pathShape = SHAPE_DEF;                        	/**進み方種別 SHAPE_DEF*/
	private String courses = null;                              /**コース  開始ノードに接続されている道の方向文字列*/
	private int distance = 0;									    /**距離  リンクの距離。切り捨て*/
	private int crossFlag = CROSSROAD_DEF;     					/**横断歩道付随 CROSSROAD_DEF*/
	private String crossName = "";						            /**交差点名称  リンクの開始ノードの交差点名称*/
	private int nodeSize = 0;								        /**ノード重複数  リンクが持つ同一座標のノード数を表示*/
	private int nodeIndex = -1;							            /**ノードTOP  WRT全体でのノードのインデックス番号*/
	private int symbolSize = 0;						            /**シンボル重複数  リンクが持つ同一座標のシンボル数を表示*/
	private int symbolIndex = -1;						            /**シンボルTOP  WRT全体でのシンボルのインデックス番号*/
	private int joinedLinkCount = 0;
	private int baseNodeSize = 0;
	private int baseSymbolSize = 0;
	private String guideText = null;
	private String voiceGuideText = null;
	private String voiceGuideTextNearEnd = null;
	private int guideSpokenPhase = 0;	// 0: not spoken yet, 1: spoken for remaining distance, 2: spoken for approach to destination


	/**
	 * Parses one comma-separated link record with at least 15 fields, in the order below. The -1
	 * limit keeps trailing empty fields so the indices stay fixed. An empty code field throws from
	 * charAt(0), and a non-numeric count throws NumberFormatException. nodeIndex stays -1 until
	 * setNodeIndex is called, and the guide texts stay null until set.
	 */
	public WrtLinkInfo(String data)
	{
		String[] tks = data.split(",", -1);
		linkNo = Integer.parseInt(tks[0]);									/**リンク番号*/
		// Code fields hold the first character's code, matching the char constants above. For
		// example, "1" gives 49, which equals PATH_NORMAL.
		pathKind = tks[1].charAt(0);					/**経路種別 PATH_DEF*/
		pathStruct = tks[2].charAt(0);				/**経路構造 STRUCTURE_DEF*/
		pathRoof = tks[3].equals("1");									/**屋根種別*/
		pathSlope = tks[4].charAt(0);					/**勾配種別 GRADIENT_DEF*/
		pathShape = tks[5].charAt(0);							/**進み方種別 SHAPE_DEF*/
		courses = tks[6];											/**コース  開始ノードに接続されている道の方向文字列*/
		distance = Integer.parseInt(tks[7]);										/**距離  リンクの距離。切り捨て*/
		crossFlag = tks[8].charAt(0);		/**横断歩道付随 CROSSROAD_DEF*/
		crossName = tks[9].trim();												/**交差点名称  リンクの開始ノードの交差点名称*/
		nodeSize = Integer.parseInt(tks[10]);										/**ノード重複数  リンクが持つ同一座標のノード数を表示*/
		symbolSize = Integer.parseInt(tks[11]);									/**シンボル重複数  リンクが持つ同一座標のシンボル数を表示*/
		joinedLinkCount = Integer.parseInt(tks[12]);
		baseNodeSize = Integer.parseInt(tks[13]);
		baseSymbolSize = Integer.parseInt(tks[14]);
	}

	/**
	 * 初期化
	 */
	public void clear()
	{
		// Resets to 0 rather than the -1 defaults used at construction. nodeIndex becomes 0 and
		// crossName becomes null.
		linkNo = -1;						                /**リンク番号*/
		pathKind = 0;						    /**経路種別*/
		pathStruct = 0;						/**経路構造*/
		pathRoof = false;						    /**屋根種別*/
		pathSlope = 0;						    /**勾配種別*/
		pathShape = 0;                        	/**進み方種別*/
		courses = null;															/**コース  開始ノードに接続されている道の方向文字列*/
		distance = 0;									    /**距離  リンクの距離。切り捨て*/
		crossFlag = 0;     					/**横断歩道付随*/
		crossName = null;						            /**交差点名称  リンクの開始ノードの交差点名称*/
		nodeIndex = 0;							            /**ノードTOP  WRT全体でのノードのインデックス番号*/
		nodeSize = 0;								        /**ノード重複数  リンクが持つ同一座標のノード数を表示*/
		symbolSize = 0;						            	/**シンボル重複数  リンクが持つ同一座標のシンボル数を表示*/
		joinedLinkCount = 0;
		baseNodeSize = 0;
		baseSymbolSize = 0;
		guideText = null;
		voiceGuideText = null;
		voiceGuideTextNearEnd = null;
		guideSpokenPhase = 0;
	}

	public void clearSpokenStatus() {
		guideSpokenPhase = 0;
	}

	/**
	 * 経路種別
	 * @return PATH_DEF
	 */
	public int getPathKind()
	{
		return pathKind;
	}

	/**
	 * 経路構造
	 * @return STRUCTURE_DEF
	 */
	public int getPathStruct()
	{
		return pathStruct;
	}

	/**
	 * 屋根種別
	 * @return 屋根があるときは true
	 */
	public boolean isPathRoof()
	{
		return pathRoof;
	}

	/**
	 * 勾配種別
	 * @return GRADIENT_DEF
	 */
	public int getPathSlope()
	{
		return pathSlope;
	}

	/**
	 * 進み方種別
	 * @return SHAPE_DEF
	 */
	public int getPathShape()
	{
		return pathShape;
	}

	/**
	 * リンクの距離(m) 小数点以下切り捨て
	 * @return 0
	 */
	public int getDistance()
	{
		return distance;
	}

	/**
	 * 交差点接続フラグ
	 * @return CROSSROAD_DEF
	 */
	public int getCrossFlag()
	{
		return crossFlag;
	}

	public String getCrossName()
	{
		return crossName;
	}

	/**
	 * ノード重複数
	 * @return 0
	 */
	public int getNodeSize()
	{
		return nodeSize;
	}

	/**
	 * ノード先頭インデックス
	 */
	public int getStartNodeIndex()
	{
		return nodeIndex;
	}

	/***
	 * 最後のノードのインデックス
	 */
	public int getLastNodeIndex()
	{
		// Example: nodeIndex 10 with nodeSize 3 gives 12. With nodeSize 0 the result is nodeIndex
		// - 1.
		return (nodeIndex + nodeSize - 1);
	}

	public int getJoinedLinkCount()
	{
		return joinedLinkCount;
	}

	public int getBaseNodeSize()
	{
		return baseNodeSize;
	}

	public int getLastNodeIndexOfShortLinks()
	{
		// Example: nodeIndex 10 with baseNodeSize 2 gives 11.
		return (nodeIndex + baseNodeSize - 1);
	}

	/**
	 * ノード先頭インデックスの設定
	 * @param newIndex 新しい値
	 */
	public void setNodeIndex(int newIndex)
	{
		nodeIndex = newIndex;
	}

	/**
	 * コース文字列の先頭と末尾からリンクの方向を返す
	 * @return 方向文字列が無い場合は COURSE_FRONT
	 */
	public int getCourse()
	{
		// A null or empty course string yields COURSE_FRONT, and a single character is returned
		// unchanged. With two or more characters: a left-side first and right-side last gives
		// COURSE_LEFT_RIGHT, and the reverse gives COURSE_RIGHT_LEFT. Otherwise a trailing '-'
		// gives the first character, and anything else gives the last. Examples: "lR" gives '1',
		// "F-" gives 'F', "FG" gives 'G'.
		int course = COURSE_FRONT;
		if (courses == null || courses.length() < 1) return course;

		course = courses.charAt(0);
		if (courses.length() >= 2) {
			int front = courses.charAt(0);
			int back = courses.charAt(courses.length()-1);
			int frontLR = getCourseLeftRight(front);
			int backLR = getCourseLeftRight(back);
			if (frontLR == COURSE_LEFT && backLR == COURSE_RIGHT) {
				course = COURSE_LEFT_RIGHT;
			} else if (frontLR == COURSE_RIGHT && backLR == COURSE_LEFT) {
				course = COURSE_RIGHT_LEFT;
			} else if (back == COURSE_NO_DIR) {
				course = front;
			} else {
				course = back;
			}
		}
		return course;
	}

	/**
	 * Collapses the three left and three right variants. Any other code, including front, back and
	 * goal, gives COURSE_DEF.
	 */
	private int getCourseLeftRight(int course)
	{
		switch (course) {
		case COURSE_LEFT:
		case COURSE_LEFT_FRONT:
		case COURSE_LEFT_BACK:
			return COURSE_LEFT;
		case COURSE_RIGHT:
		case COURSE_RIGHT_FRONT:
		case COURSE_RIGHT_BACK:
			return COURSE_RIGHT;
		}
		return COURSE_DEF;
	}

	public void setGuideText(String text) {
		guideText = text;
	}

	/**
	 * Line one is the distance-based prompt and line two the near-end prompt. Extra lines are
	 * ignored, and fewer than two lines leave both texts unchanged.
	 */
	public void setVoiceGuideText(String text) {
		String[] texts = text.split("\n");
		if (texts.length >= 2) {
			voiceGuideText = texts[0];
			voiceGuideTextNearEnd = texts[1];
		}
	}

	/**
	 * All three texts must already be set, or this throws NullPointerException.
	 */
	public void replaceGuideText(String from, String to) {
		guideText = guideText.replace(from, to);
		voiceGuideText = voiceGuideText.replace(from, to);
		voiceGuideTextNearEnd = voiceGuideTextNearEnd.replace(from, to);
	}

	public String getGuideText(boolean ttsMode) {
		String msg = getGuideTextWithoutDepartureArrivalMsg();
		msg = replaceDirTags(msg, ttsMode);
		// Screen text ends with <br>. TTS text has every <br> removed by replaceDirTags.
		if (!ttsMode) msg += "<br>";
		return msg;
	}

	/**
	 * This is the phase state read by getGuideSpoken. The first link's opening call speaks the
	 * full guide text with total distance and walk time filled in. Every other call uses the
	 * distance prompt at 30 or more from the node (phase 1) and the near-end prompt below that
	 * (phase 2). clearSpokenStatus returns the state to phase 0.
	 */
	public String getVoiceGuideText(int distanceFromNode, int walkTime) {
		String msg = "";
		if (linkNo == 0 && guideSpokenPhase == 0) {
			msg = guideText.replace("[TOTAL_DISTANCE]", String.valueOf(distanceFromNode)).
					replace("[TOTAL_TIME_BY_WALK]", String.valueOf(walkTime));
			guideSpokenPhase = 1;
		} else if (distanceFromNode >= 30) {
			String distanceStr = WrtGuideText.getRemainingDistanceForVoice(distanceFromNode);
			msg = voiceGuideText.replace("[DISTANCE]", distanceStr);
			guideSpokenPhase = 1;
		} else {
			msg = voiceGuideTextNearEnd;
			guideSpokenPhase = 2;
		}
		msg = replaceDirTags(msg, true);
		return msg;
	}

	public String getRawVoiceGuideText() {
		// Shows both distance variants as one placeholder phrase, joined to the near-end text by
		// '／'.
		return voiceGuideText.replace("[DISTANCE]", "（あと00mくらい｜もう少し）") + "／" + voiceGuideTextNearEnd;
	}

	public int getGuideSpoken() {
		return guideSpokenPhase;
	}

	/**
	 * The first link drops its first two <br>-separated lines, and the goal link drops its last
	 * line, which getArrivalGuideText returns instead. Example: "A<br>B<br>C" gives "C" for link 0
	 * and "A<br>B" at the goal. linkNo 0 is checked first, so a first link that is also the goal
	 * keeps its last line. Other links return guideText unchanged, possibly null.
	 */
	public String getGuideTextWithoutDepartureArrivalMsg() {
		int start = 0;
		int ignore = 0;
		if (linkNo == 0) {
			start = 2;
		} else if (getCourse() == COURSE_GOAL) {
			ignore = 1;
		} else {
			return guideText;
		}

		String[] gds = guideText.split("<br>");

		String msg = "";
		for (int i = start; i < gds.length - ignore; i++) {
			if (msg.equals("")) {
				msg = gds[i];
			} else {
				msg += "<br>" + gds[i];
			}
		}
		return msg;
	}

	/**
	 * Returns an empty string unless this is the goal link with guide text set.
	 */
	public String getArrivalGuideText()
	{
		String msg = "";
		if (getCourse() == COURSE_GOAL && guideText != null) {
			String[] gds = guideText.split("<br>");
			if (gds.length > 0) {
				msg = replaceDirTags(gds[gds.length-1], true);
			}
		}
		return msg;
	}

	/**
	 * Speech mode removes markers and line breaks and turns direction tags into spoken phrases,
	 * with [COURSE_END] closing the sentence. Screen mode renders them as HTML font and img tags,
	 * indented by four non-breaking spaces.
	 */
	private String replaceDirTags(String text, boolean ttsMode) {
		if (ttsMode) {
			return text.replace("[CROSS_S]", "").
					replace("[CROSS_E]", "").
					replace("[LANDMARK_S]", "").
					replace("[LANDMARK_E]", "").
					replace("[COURSE_F]", "前方に").
					replace("[COURSE_LF]", "左前方に").
					replace("[COURSE_L]", "左側に").
					replace("[COURSE_LB]", "左後方に").
					replace("[COURSE_RF]", "右前方に").
					replace("[COURSE_R]", "右側に").
					replace("[COURSE_RB]", "右後方に").
					replace("[COURSE_B]", "後方に").
					replace("[COURSE_X]", "途中に").
					replace("[COURSE_END]", "があります。").
					replace("<br>", "");
		} else {
			return text.replace("[CROSS_S]", "<font color=#0000FF>").
					replace("[CROSS_E]", "</font>").
					replace("[LANDMARK_S]", "<img src='txic_mk'>").
					replace("[LANDMARK_E]", "").
					replace("[COURSE_F]", "&nbsp;&nbsp;&nbsp;&nbsp;" + "<img src='txic_f'>").
					replace("[COURSE_LF]", "&nbsp;&nbsp;&nbsp;&nbsp;" + "<img src='txic_lf'>").
					replace("[COURSE_L]", "&nbsp;&nbsp;&nbsp;&nbsp;" + "<img src='txic_l'>").
					replace("[COURSE_LB]", "&nbsp;&nbsp;&nbsp;&nbsp;" + "<img src='txic_lb'>").
					replace("[COURSE_RF]", "&nbsp;&nbsp;&nbsp;&nbsp;" + "<img src='txic_rf'>").
					replace("[COURSE_R]", "&nbsp;&nbsp;&nbsp;&nbsp;" + "<img src='txic_r'>").
					replace("[COURSE_RB]", "&nbsp;&nbsp;&nbsp;&nbsp;" + "<img src='txic_rb'>").
					replace("[COURSE_B]", "&nbsp;&nbsp;&nbsp;&nbsp;" + "<img src='txic_b'>").
					replace("[COURSE_X]", "&nbsp;&nbsp;&nbsp;&nbsp;" + "<img src='txic_x'>").
					replace("[COURSE_END]", "");
		}
	}
}
