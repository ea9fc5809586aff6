/*
 * Base for SharePoint handlers that return a value: binds the extended handler to the SharePoint
 * session factory and has Spring inject the SharePoint property holder.
 */
package com.company.office365.sharepoint.handler;

import com.company.core.error.handler.ErrorHandler;
import com.company.core.error.handler.ErrorHandlingProvider;
import com.company.core.handler.AbstractExtendedHandler;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.properties.SharePointPropertyHolder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractSharePointHandler<T>
	extends AbstractExtendedHandler<T, SharePointSessionFactory<?, ?>>
	implements SharePointHandler<T>, ErrorHandlingProvider {

	@Autowired
	protected SharePointPropertyHolder sharePointPropertyHolder;

	/**
	 * Overridden only to add the qualifier, so Spring injects the sharePointErrorHandlerImpl bean.
	 */
	@Override
	@Autowired @Qualifier("sharePointErrorHandlerImpl")
	protected void setErrorHandler(ErrorHandler errorHandler) { super.setErrorHandler(errorHandler); }
}
