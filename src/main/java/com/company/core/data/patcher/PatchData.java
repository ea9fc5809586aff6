package com.company.core.data.patcher;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a recovery changed: for each object, the id it had in the backup and the id it got at the
 * target, and for items, the backup id of their parent item.
 */
public class PatchData {

    private final Map<String, PatchNode> nodes = new ConcurrentHashMap<>();
    private final Map<String, String> parentEids = new ConcurrentHashMap<>();

    public PatchNode savePatchEid(String originalEid, String patchedEid) {
        PatchNode node = new PatchNode(originalEid, patchedEid);
        nodes.put(originalEid, node);
        return node;
    }

    public PatchNode getNodeByOriginalEid(String originalEid) {
        return Objects.isNull(originalEid) ? null : nodes.get(originalEid);
    }

    public void saveParentEid(String originalEid, String originalParentEid) {
        parentEids.put(originalEid, originalParentEid);
    }

    public boolean hasParents() {
        return !parentEids.isEmpty();
    }

    /**
     * Each item with a parent, by its target id, with the target id of its parent. An id that was
     * not recovered stays as it was.
     */
    public Map<String, String> getPatchMap() {
        Map<String, String> patchMap = new LinkedHashMap<>();
        parentEids.forEach((eid, parentEid) -> patchMap.put(getPatchedEid(eid), getPatchedEid(parentEid)));
        return patchMap;
    }

    private String getPatchedEid(String originalEid) {
        PatchNode node = getNodeByOriginalEid(originalEid);
        return Objects.nonNull(node) ? node.getPatchedEid() : originalEid;
    }
}
