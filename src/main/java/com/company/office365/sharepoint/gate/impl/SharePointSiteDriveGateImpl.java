/*
 * Lists the drives of a SharePoint site through the Graph sites/{siteId}/drives endpoint and
 * narrows the request by equality field conditions. Each Drive is wrapped with its site id as a
 * SharePointSiteDrive. Results go into one static cache that every instance registers in its
 * constructor. A session factory set on this gate is also passed to the injected list gate.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.gate.IteratorGate;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.sharepoint.gate.SharePointGateFactory;
import com.company.office365.sharepoint.gate.SharePointListGate;
import com.company.office365.sharepoint.gate.SharePointSiteDriveGate;
import com.company.office365.sharepoint.gate.model.item.SharePointSiteDrive;
import com.company.office365.sharepoint.util.GraphUtils;
import com.company.office365.util.Office365Util;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;
import com.microsoft.graph.options.QueryOption;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointSiteDriveGateImpl
  extends AbstractSharePointSiteDataGate<Drive, SharePointSiteDrive>
  implements SharePointSiteDriveGate
{
  
  /**
   * The static field is initialized when the class loads, so the map is non-null here even though
   * it is declared below.
   */
  public SharePointSiteDriveGateImpl() {
    setDataCache(siteDriveCache);
  }

  /**
   * Shared by every instance and thread; ConcurrentHashMap allows concurrent reads and writes.
   */
  private final static Map<List<String>, List<List<SharePointSiteDrive>>>
    siteDriveCache = new ConcurrentHashMap<>();

  @Autowired
  private SharePointListGate sharePointListGate;

  @Override
  public void setSessionFactory(SessionFactory<?, ?> sessionFactory) {
    super.setSessionFactory(sessionFactory);

    // The list gate receives the same session factory, so both gates work against one session.
    sharePointListGate.setSessionFactory(sessionFactory);
  }

  @Override
  protected IteratorGate<Drive> getStartDataCollectionPage(final Map<String, String> fieldConditions,
      final String siteId, final String... dataIds) {
    final GateCriteria criteria =
      Office365Util.createCriteriaV1(
        String.join("/",
        "sites", siteId, "drives"));
    // A null option list becomes empty, in which case no filter parameters are set.
    final List<QueryOption> queryOptions =
      CommonUtils.valueOrDefault(GraphUtils.getEqQueryOptionList(fieldConditions, false), Collections.emptyList());
    for (final QueryOption queryOption : queryOptions) {
      criteria.setParam(queryOption.getName(), queryOption.getValue());
    }
    final IteratorGate<Drive> iteratorGate = ((SharePointGateFactory) getSessionFactory().getGateFactory()).getDriveGate().bind(criteria);
    // Fetches the first page before the gate is returned.
    iteratorGate.next();
    return iteratorGate;
  }

  @Override
  public SharePointSiteDrive createDto(final Drive drive) {
    return new SharePointSiteDrive(getSiteId(), drive);
  }


  @Override
  protected boolean validateDataItem(final Drive data) {
    // Drives without an id are rejected.
    return StringUtils.notEmpty(data.getId());
  }
}
