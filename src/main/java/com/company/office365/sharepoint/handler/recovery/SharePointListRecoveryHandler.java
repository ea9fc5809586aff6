/*
 * Restores a backed-up SharePoint list by resolving or creating the matching list in the target
 * site and recording how source ids map to target ids. Each object path has its vid prefixes
 * removed and is split into a site path and a list id for obtainTargetExternalSiteAndList. Ids of
 * lists that had to be created are collected for getCreatedListIds. The site and list id pairs are
 * then written into the session's patch data as a site node holding a list node.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.data.patcher.PatchData;
import com.company.core.data.patcher.PatchNode;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.handler.recovery.data.SiteAndListObtainingResult;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.util.RowUtils;
import com.microsoft.graph.models.extensions.Site;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointListRecoveryHandler extends AbstractSharePointRecoveryHandler {
    private Site targetSite;
    /**
     * Reset by both init overloads, so only lists created in the current run are counted; the
     * getter returns a copy so callers cannot change this set.
     */
    private Set<String> createdListIds = new HashSet<>();

    public Set<String> getCreatedListIds() {
        return new HashSet<>(createdListIds);
    }

    @Override
    public void init(SharePointSessionFactory<?, ?> sessionFactory, Set<String> objectPaths) {
        super. init(sessionFactory, objectPaths);
        targetSite = null;
        createdListIds = new HashSet<>();
    }

    public void init(SharePointSessionFactory<?, ?> sessionFactory, Set<String> objectPaths, Site targetSite) {
        super. init(sessionFactory, objectPaths);
        this.targetSite = targetSite;
        createdListIds = new HashSet<>();
    }

    @Override
    protected void recoverSharePointItem(String objectPath) {
        recoverSharePointList(RowUtils.removeVidPrefixesFromPath(objectPath));
    }

    private void recoverSharePointList(String listPath) {
        // The leaf path item is the list id, and the remaining path is the site path.
        SiteAndListObtainingResult siteAndListObtainingResult
                = obtainTargetExternalSiteAndList(
                        SharePointUtils.removeLeafPathItem(listPath),
                        SharePointUtils.getLeafPathItemId(listPath), targetSite);
        if (siteAndListObtainingResult.isListCreated()) {
            createdListIds.add(siteAndListObtainingResult.getActualExternalListId());
        }

        saveSiteListPatchData(siteAndListObtainingResult);
    }

    /**
     * Looks up the site node by its source id and creates it only when it is missing, so several
     * lists of one site share a single node. The list node is then looked up or created inside
     * that site node's own patch data, in the same way.
     */
    private PatchData saveSiteListPatchData(SiteAndListObtainingResult siteAndListObtainingResult) {
        PatchData pData = getSessionFactory().getPatchData();
        PatchNode siteNode = pData.getNodeByOriginalEid(siteAndListObtainingResult.getSourceExternalSiteId());
        if (Objects.isNull(siteNode)) {
            siteNode = pData.savePatchEid(siteAndListObtainingResult.getSourceExternalSiteId(),
                    siteAndListObtainingResult.getActualExternalSiteId());
        }
        siteNode.setCreated(siteAndListObtainingResult.isListCreated());
        pData = siteNode.getPatchData();

        PatchNode listNode = pData.getNodeByOriginalEid(siteAndListObtainingResult.getSourceExternalListId());
        if (Objects.isNull(listNode)) {
            listNode = pData.savePatchEid(siteAndListObtainingResult.getSourceExternalListId(),
                    siteAndListObtainingResult.getActualExternalListId());
        }
        listNode.setCreated(siteAndListObtainingResult.isListCreated());

        return listNode.getPatchData();
    }
}
