/*
 * Binds the shared Office 365 gate behaviour to SharePoint column links, adding only a constructor
 * that hands the SharePoint session factory to the base gate.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointListLinkGate2;
import com.microsoft.graph.models.extensions.ColumnLink;

/**
 * Gate for SharePoint list column links.
 */
public class SharePointListLinkGate2Impl
		extends AbstractOffice365Gate<ColumnLink>
		implements SharePointListLinkGate2
{
	public SharePointListLinkGate2Impl(
			SharePointSessionFactory<?, ?> sessionFactory)  {
		super(sessionFactory);
	}

}
