/*
 * Restores SharePoint lists and list items from backup rows into target sites, using patch data to
 * map original ids to target ids. `doHandle` first handles each whole-list path, then groups the
 * individually selected item paths by parent list and handles each of those lists with only its
 * own items. For each list, the header step resolves site and list nodes, fetches the target site
 * and list, runs the field child handler, and runs the view child handler only for newly created
 * lists. Items are recovered only after the header step returns true. A non-empty error from any
 * child handler goes to `throwError`. The field handler instance is shared, and item recovery
 * reads its saved field set, so fields must be recovered first for the same list.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.data.patcher.PatchNode;
import com.company.office365.sharepoint.dao.SharePointDaoFactory;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointGateFactory;
import com.company.office365.sharepoint.pojo.list.SPList;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.util.JsonMapper;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.Site;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SPListDataRecoveryHandler extends AbstractSharePointRecoveryHandler {

    private static final String MSG_IT_IS_IMPOSSIBLE_TO_DETECT_SITE_NODE = "It is impossible to detect site node for list with site id \"%s\"";

    private SPListFieldRecoveryHandler spListFieldRecoveryHandler;
    private SPListItemRecoveryHandler spListItemRecoveryHandler;
    private SharePointListViewRecoveryHandler sharePointListViewRecoveryHandler;
    /**
     * Paths of lists to recover whole; when null, the list phase is skipped.
     */
    private Set<String> listPaths;
    /**
     * Paths of individually selected items; removing the leaf of each gives its parent list path.
     * When null, the item phase is skipped.
     */
    private Set<String> listItemPaths;
    /**
     * Target list ids created during this recovery; only these lists get their views recovered.
     */
    private Set<String> createdListIds;

    @Autowired
    public void setSpListFieldRecoveryHandler(SPListFieldRecoveryHandler spListFieldRecoveryHandler) {
        this.spListFieldRecoveryHandler = spListFieldRecoveryHandler;
    }

    public SPListFieldRecoveryHandler getSpListFieldRecoveryHandler() {
        return spListFieldRecoveryHandler;
    }

    @Autowired
    public void setSpListItemRecoveryHandler(SPListItemRecoveryHandler spListItemRecoveryHandler) {
        this.spListItemRecoveryHandler = spListItemRecoveryHandler;
    }

    public SPListItemRecoveryHandler getSpListItemRecoveryHandler() {
        return spListItemRecoveryHandler;
    }

    @Autowired
    public void setSharePointListViewRecoveryHandler(SharePointListViewRecoveryHandler sharePointListViewRecoveryHandler) {
        this.sharePointListViewRecoveryHandler = sharePointListViewRecoveryHandler;
    }

    /**
     * Must run before `doHandle`; the three sets are stored as given and read later during
     * handling.
     */
    public void init(SharePointSessionFactory<?, ?> sessionFactory,
                     Set<String> listPaths,
                     Set<String> listItemPaths,
                     Set<String> createdListIds) {
        super.init(sessionFactory);
        this.listPaths = listPaths;
        this.listItemPaths = listItemPaths;
        this.createdListIds = createdListIds;
    }

    @Override
    protected String doHandle() {
        recoverLists();
        recoverSeparateListItems();
        // Always returns null; failures from child handlers surface through `throwError` rather
        // than through this return value.
        return null;
    }

    private void recoverLists() {
        if (Objects.nonNull(listPaths)) {
            listPaths.forEach(this::recoverList);
        }
    }

    private void recoverList(String listPath) {
        if (recoverListHeader(listPath)) {
            recoverListItems(listPath);
        }
    }

    /**
     * Returns true only when both the site node and the list node are found. A missing site node
     * logs a warning, while a missing list node returns false without a log, so item recovery for
     * that list is skipped either way.
     */
    private boolean recoverListHeader(String listPath) {
        boolean result = false;
        SharePointListRow sourceList = getListRow(listPath);
        String externalSiteId = sourceList.getExternalSiteId();
        PatchNode siteNode = getSiteNode(externalSiteId);
        if (Objects.nonNull(siteNode)) {
            // The list node is looked up in the site node's own patch data rather than the
            // session-wide patch data used for the site.
            PatchNode listNode = siteNode.getPatchData().getNodeByOriginalEid(sourceList.getExternalId());
            if (Objects.nonNull(listNode)) {
                Site site = getExternalSite(siteNode.getPatchedEid());
                String externalListId = listNode.getPatchedEid();
                SPList targetList = getExternalList(site.webUrl, externalListId);
                List<SPListField> spListFields = recoverFields(sourceList, siteNode, listNode, site, targetList);
                // The field list returned by the field handler feeds view recovery, so views are
                // rebuilt against the fields just restored.
                if (createdListIds.contains(externalListId)) {
                    recoverListView(site, targetList, spListFields);
                }
                result = true;
            }
        } else {
            getSessionFactory().warn(String.format(MSG_IT_IS_IMPOSSIBLE_TO_DETECT_SITE_NODE, externalSiteId));
        }
        return result;
    }

    private SharePointListRow getListRow(String objectPath) {
        // The DAO key is taken from the leaf item of the list path.
        return getSessionFactory().getDaoFactory().getSharePointListDao().get(SharePointUtils.getLeafPathItemId(objectPath));
    }

    private PatchNode getSiteNode(String originalSiteEid) {
        return getSessionFactory().getPatchData().getNodeByOriginalEid(originalSiteEid);
    }

    private Site getExternalSite(String siteEid) {
        return getSessionFactory().getGateFactory().getSharePointSiteGate().getSite(siteEid);
    }

    private SPList getExternalList(String siteWebUrl, String listEid) {
        return JsonMapper.toSPList(getSessionFactory().getGateFactory().getSharePointApiGate().getList(siteWebUrl, listEid));
    }

    private List<SPListField> recoverFields(SharePointListRow sourceList,
                                            PatchNode siteNode,
                                            PatchNode listNode,
                                            Site site,
                                            SPList targetList) {
        // The same injected field handler is re-initialised for every list; `recoverListItems`
        // later reads its saved field set, so this call must precede item recovery for that list.
        spListFieldRecoveryHandler.init(site.webUrl, sourceList, targetList, siteNode, listNode);
        String errorMessage = handleChild(spListFieldRecoveryHandler);
        if (StringUtils.notEmpty(errorMessage)) {
            throwError(errorMessage);
        }
        return spListFieldRecoveryHandler.getSpListFields();
    }

    private void recoverListItems(String listPath) {
        // A null item-path set asks the item handler to recover every item of the list.
        recoverListItems(listPath, null);
    }

    /**
     * Resolves the nodes a second time without null checks, relying on `recoverListHeader` having
     * already returned true for this path.
     */
    private void recoverListItems(String listPath, Set<String> listItemPaths) {
        SharePointListRow sourceList = getListRow(listPath);
        PatchNode siteNode = getSiteNode(sourceList.getExternalSiteId());
        PatchNode listNode = siteNode.getPatchData().getNodeByOriginalEid(sourceList.getExternalId());
        Site site = getExternalSite(siteNode.getPatchedEid());
        // The boolean passed is true when the target list node was not created by this recovery,
        // i.e. the list already existed; the list node's patch data is handed over so item ids can
        // be mapped.
        spListItemRecoveryHandler.init(getSessionFactory(), spListFieldRecoveryHandler.getSavedFieldSet(),
                SharePointUtils.removeLeafPathItem(listPath),
                site.id,
                site.webUrl,
                sourceList,
                getExternalList(site.webUrl, listNode.getPatchedEid()),
                !listNode.isCreated(),
                listNode.getPatchData(),
                listItemPaths);
        String errorMessage = handleChild(spListItemRecoveryHandler);
        if (StringUtils.notEmpty(errorMessage)) {
            throwError(errorMessage);
        }
    }

    private void recoverSeparateListItems() {
        if (Objects.nonNull(listItemPaths)) {
            collectListItemListHeaders(listItemPaths)
                    .forEach(listPath -> recoverSeparateListItemList(listPath, listItemPaths));
        }
    }

    private Set<String> collectListItemListHeaders(Set<String> listItemPaths) {
        // Duplicates collapse in the set, so a list with several selected items is processed once.
        return listItemPaths.stream().map(SharePointUtils::removeLeafPathItem).collect(Collectors.toSet());
    }

    private void recoverSeparateListItemList(String listPath, Set<String> listItemPaths) {
        // The filter keeps only the item paths whose parent path equals this list, so each list's
        // item handler sees just its own selected items.
        if (recoverListHeader(listPath)) {
            recoverListItems(
                    listPath,
                    listItemPaths.stream()
                            .filter(listItemPath -> listPath.equals(SharePointUtils.removeLeafPathItem(listItemPath)))
                            .collect(Collectors.toSet())
            );
        }
    }

    private void recoverListView(Site site, SPList spList, List<SPListField> spListFields) {
        // Runs only for lists whose id is in `createdListIds`; it receives the target list and the
        // fields restored for it.
        sharePointListViewRecoveryHandler.init(getSessionFactory(), site.webUrl, spList, spListFields);
        String errorMessage = handleChild(sharePointListViewRecoveryHandler);
        if (StringUtils.notEmpty(errorMessage)) {
            throwError(errorMessage);
        }
    }
}
