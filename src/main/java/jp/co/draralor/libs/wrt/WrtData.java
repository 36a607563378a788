/*
 * Holds the state of one walking-route guidance: the start and goal points with their exits, the
 * route, and the walker's current link, node and projected position. Distance walked is built by
 * summing link lengths from WrtRouteInfo up to the current link or to a given node. Progress
 * divides that distance by the route's total distance and gives a percentage.
 */
package jp.co.draralor.libs.wrt;

import java.util.List;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.libs.poisearch.ExitInfo;
import jp.co.draralor.map.MapUtil;

public class WrtData {

	public PointInfo fromPoint = null;
	public PointInfo toPoint = null;
	public ExitInfo[] fromExits = null;
	public ExitInfo[] toExits = null;

	public WrtRouteInfo routeInfo = null;

	public String lang;		// 言語

	/**
	 * Indices into the route's node and link lists; clearCurrentInfo() resets both to 0.
	 */
	public int currentNode;			// 現在ノード
	public int currentLink;			// 現在のリンク
	public LatLon currentProjLoc;		// 現在地のリンク上での位置

	public WrtData() {
		lang = "jp";
		currentNode = currentLink = 0;
		currentProjLoc = null;
	}

	public void clear() {

		fromPoint = null;
		toPoint = null;
		clearRouteInfo();
	}

	/**
	 * Releases the route's lists before dropping it, then resets the language and progress;
	 * clear() also drops the endpoints.
	 */
	public void clearRouteInfo() {

		if(routeInfo != null){
			routeInfo.releaseLists();
			routeInfo = null;
		}

		lang = "jp";
		clearCurrentInfo();
	}

	/**
	 * 経過情報を破棄する
	 */
	public void clearCurrentInfo() {
		if(routeInfo !=  null) {
			routeInfo.clearSpokenStatus();
		}
		currentLink = currentNode = 0;
	}

	/**
	 * 進捗状況を取得する
	 */
	public int getProgress() {
		// Example: 250 m passed on a 1000 m route gives 25.
		return (int)((double)getPassedDistance() / routeInfo.getDistance() * 100);
	}

	/**
	 * 指定ノードまでの進捗状況を取得する
	 */
	public int getProgressOfNode(int endNodeIdx) {
		return (int)((double)getDistanceToCurrentNode(endNodeIdx) / routeInfo.getDistance() * 100);
	}

	/**
	 * Adds the full length of each link whose last node (start index plus node count minus 1) is
	 * at or before endNodeIdx. In the link holding that node, it then adds straight-line distances
	 * between successive nodes up to it. Links over nodes 0–3 and 3–5 with endNodeIdx 4 give the
	 * first link's length plus the distance from node 3 to node 4.
	 */
	public int getDistanceToCurrentNode(int endNodeIdx) {
		if(routeInfo == null) {
			return 0;
		}

		double riderDist = 0;
		List<WrtNodeInfo> nodeList = routeInfo.getNodeList();
		List<WrtLinkInfo> linkList = routeInfo.getLinkList();
		

		for(int lnkIdx = 0; lnkIdx < linkList.size(); lnkIdx++) {
			int	LnkStartNode = linkList.get(lnkIdx).getStartNodeIndex();
			int	NodeSize = linkList.get(lnkIdx).getNodeSize();

			if(endNodeIdx >= LnkStartNode + NodeSize - 1) {
				// 到達ノードを含まない
				double lnkDist = linkList.get(lnkIdx).getDistance();
				riderDist += lnkDist;
				continue;
			}

			// このリンクが指定ノードを含む場合

			// 現在ノードまで
			for(int nodeIdx = LnkStartNode; nodeIdx < endNodeIdx; nodeIdx++) {
				double nodeDist = MapUtil.getDistance(nodeList.get(nodeIdx).getLatLng(), nodeList.get(nodeIdx+1).getLatLng());

				riderDist += nodeDist;
			}
			break;		// これ以降は関係ないからもうループを抜ける
		}
		return (int)riderDist;
	}

	/**
	 * 出発からの移動距離を返す
	 */
	public int getPassedDistance() {
		
		if(routeInfo == null) {
			return 0;
		}

		double length = 0;

		// リンク全走査
		List<WrtNodeInfo> nodeList = routeInfo.getNodeList();
		List<WrtLinkInfo> linkList = routeInfo.getLinkList();

		// Links before currentLink count in full, and the current link counts its length minus
		// what remains past currentProjLoc, where the loop stops. With links of 100, 200 and 300
		// m, currentLink 1 and 50 m remaining, the result is 100 + 150 = 250.
		for(int lnkIdx = 0; lnkIdx < linkList.size(); lnkIdx++) {
			int	LnkStartNode = linkList.get(lnkIdx).getStartNodeIndex();
			if(lnkIdx >= currentLink) {
					// 今リンクの場合
					double dist2 = routeInfo.getRemainDistanceOfLink(currentLink, currentProjLoc);		// 現在リンク残投影距離
					double riderDist = linkList.get(lnkIdx).getDistance() - dist2;
					length += riderDist;
					break;
			}
			double riderDist = linkList.get(lnkIdx).getDistance();
			length += riderDist;
			continue;
		}
		return (int)length;
	}

}
