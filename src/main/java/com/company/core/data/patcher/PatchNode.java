package com.company.core.data.patcher;

/**
 * One recovered object: the id it had in the backup, the id it has at the target, whether the
 * recovery created it, and the patch data of the objects inside it.
 */
public class PatchNode {

    private final String originalEid;
    private final String patchedEid;
    private final PatchData patchData = new PatchData();
    private boolean created;

    public PatchNode(String originalEid, String patchedEid) {
        this.originalEid = originalEid;
        this.patchedEid = patchedEid;
    }

    public String getPatchedEid() {
        return patchedEid;
    }

    public PatchData getPatchData() {
        return patchData;
    }

    public boolean isCreated() {
        return created;
    }

    public void setCreated(boolean created) {
        this.created = created;
    }
}
