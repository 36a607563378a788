package jp.evvetro.android;

/**
 * Tag a notice list is fetched for: its directory on the server and its id.
 */
public class PPTagInf {
    private final String targetTagDir;
    private final String tagId;

    public PPTagInf(String targetTagDir, String tagId) {
        this.targetTagDir = targetTagDir;
        this.tagId = tagId;
    }

    public String getTargetTagDir() {
        return targetTagDir;
    }

    public String getTagId() {
        return tagId;
    }
}
