/*
 * Reports the SharePoint sites of the session's source savepoint as the session's result.
 * voidHandle calls getSite and places the returned SharePointInfo builder inside an Office365Info
 * in the session status's Java response. getSite looks up the source savepoint, loads that point's
 * site rows recursively from the site DAO, and converts only the rows with no external parent id
 * into protobuf site entries.
 */
package com.company.office365.sharepoint.handler.open;

import com.company.core.dao.model.PointRow;
import com.company.core.util.RepositoryUtil;
import com.company.office365.sharepoint.dao.SharePointSiteDao;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.handler.AbstractSharePointVoidHandler;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.List;
import java.util.Objects;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointOpenHandler extends AbstractSharePointVoidHandler {
    @Override
    protected void voidHandle() {
        // The builder is passed on unbuilt; the protobuf setter takes the builder directly.
        JavaProtocol.Office365Info.SharePointInfo.Builder resultBuilder = getSite(getSessionFactory());
        getSessionFactory().getStatus().setJava(PrimaryProtocol.Status.JavaResponse.newBuilder()
                .setOffice365(JavaProtocol.Office365Info.newBuilder().setSharePointInfo(resultBuilder)));
    }

    public JavaProtocol.Office365Info.SharePointInfo.Builder getSite(SharePointSessionFactory<?,?> sessionFactory) {
        PointRow pointRow = RepositoryUtil.getSourceSavepoint(sessionFactory);
        JavaProtocol.Office365Info.SharePointInfo.Builder builder = JavaProtocol.Office365Info.SharePointInfo.newBuilder();

        // Filter sites by the point ID only.
        PointRow pointFilter = new PointRow();
        pointFilter.setId(pointRow.getId());

        // The recursive query can return nested sites as well as top-level ones, so the loop below
        // has to pick out the roots.
        List<SharePointSiteRow> sharePointSiteRows =
                sessionFactory.getDaoFactory().getSharePointSiteDao()
                        .getRecursiveFull(pointFilter, SharePointSiteDao.EMPTY_CRITERIA);

        for(SharePointSiteRow sharePointSiteRow : sharePointSiteRows) {
            // A row with an external parent id is skipped here; only rows whose parent id is null
            // become direct entries.
            if(Objects.isNull(sharePointSiteRow.getExternalParentId())){
                builder.addSite(SharePointUtils.sharePointSiteRowToProtobufBuilder(sessionFactory, pointRow, sharePointSiteRow));
            }
        }

        // If the point has no sites, or none of them is top-level, the builder is returned with no
        // sites.
        return builder;
    }
}
