/*
 * Turns a route's node list into a dense sequence of positions for simulated walking. Each segment
 * is divided into evenly spaced points, and each point is tagged with the index of the node that
 * starts its segment.
 */
package jp.co.draralor.libs.wrt;

import java.util.ArrayList;
import java.util.List;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.map.MapUtil;

public class WrtSimData {

  protected static final int SIMULATION_WALKING_DISTANCE = 10;

  /**
   * Needs at least one node, since an empty list makes get(-1) throw. Two or more nodes give
   * segments, and one node gives only the end point.
   */
  public static LatLon[] getSimulateNaviPoint(List<WrtNodeInfo> nodeList, float speed, int divideType) {

    // nodeList を元にシミュレーションLatLonを生成
    ArrayList<int[]> simLatLons = new ArrayList<>();
    int size = nodeList.size()-1;
    for (int s = 0; s < size; s++) {
      LatLon node1 = nodeList.get(s).getLatLng();
      LatLon node2 = nodeList.get(s+1).getLatLng();
      double dist = MapUtil.getDistance(node1, node2);
      int spsec;
      // The first segment is always split into 10 steps, whatever its length.
      if (s == 0) {
        // 出発地点ノードは固定で10分割
        spsec = SIMULATION_WALKING_DISTANCE;
      } else {
        // 次ノードまで
        spsec = (int) (dist / SIMULATION_WALKING_DISTANCE);
        spsec = (spsec < 1)? 1 : spsec;
      }
      double lonSpan = (node2.mslon() - node1.mslon()) / (double)spsec;
      double latSpan = (node2.mslat() - node1.mslat()) / (double)spsec;
      for (int i = 0; i < spsec; i++) {
        // i stops before spsec, so node2 is left out here and is emitted as the first point of the
        // next segment. Offsets are truncated to int.
        simLatLons.add(new int[]{node1.mslat()+(int)(latSpan*i), node1.mslon()+(int)(lonSpan*i), s});
      }
    }
    // 最後に到着地点を追加
    LatLon node = nodeList.get(size).getLatLng();
    simLatLons.add(new int[]{node.mslat(), node.mslon(), size});

    // LatLon 配列に変換
    LatLon[] simLatLons2 = new LatLon[simLatLons.size()];
    for (int i = 0; i < simLatLons.size(); i++) {
      int[] latLon = simLatLons.get(i);
      simLatLons2[i] = new LatLon(latLon[0], latLon[1], latLon[2]);
    }

    simLatLons.clear();

    return simLatLons2;
  }

}
