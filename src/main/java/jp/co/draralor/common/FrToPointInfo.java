/*
 * Pairs a from point and an optional to point with a numeric cloud id. Each constructor goes
 * through setAll, so any point not given is null and the cloud id starts at zero.
 */
package jp.co.draralor.common;

public class FrToPointInfo {
    public PointInfo frPoi;

    public PointInfo toPoi;
    private int cloudId;

    public FrToPointInfo(){
        setAll(null, null, 0);
    }

    public FrToPointInfo(PointInfo fr){
        setAll(fr, null, 0);
    }

    public FrToPointInfo(PointInfo fr, PointInfo to){
        setAll(fr, to, 0);
    }

    private void setAll(PointInfo fr, PointInfo to, int cloud) {
        frPoi = fr;
        toPoi = to;
        this.cloudId = cloud;
    }

    public int getCloudId() {
        return cloudId;
    }

    public void setCloudId(int i) {
        this.cloudId = i;
    }
}
