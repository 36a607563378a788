package jp.evvetro.android;

/**
 * A tag of a geo area; on entry it is linked to a copy of the result it came with.
 */
public class PPGeoAreaTag {
    private PPGeoAreaResult parentGeoAreaResult;

    public void setParentGeoAreaResult(PPGeoAreaResult parentGeoAreaResult) {
        this.parentGeoAreaResult = parentGeoAreaResult;
    }
}
