package com.company.office365.sharepoint.gate.impl;

import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointListItemGate2;
import com.company.product.util.Constants;
import com.company.product.util.ThreadUtils;
import com.microsoft.graph.models.extensions.ListItem;

/**
* Gate for SharePoint list items that retries the request on internal server errors,
* pausing three seconds between attempts.
* */
public class SharePointListItemGate2Impl extends AbstractOffice365Gate<ListItem>
	implements SharePointListItemGate2 {

	public SharePointListItemGate2Impl(SharePointSessionFactory<?, ?> sessionFactory) {
		super(sessionFactory);
	}

	@Override
	protected boolean retryOrHandleInternalError(int attempt) {
		// The 3000 ms pause happens on every call, even when the return value then stops further
		// retries.
		ThreadUtils.sleep(Constants.MILLIS_IN_SECOND * 3);
		// Retrying continues only while the attempt number is below 20.
		return attempt < 20;
	}

}
