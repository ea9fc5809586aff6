package com.company.office365.sharepoint.error.handler.impl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 *  An error handler for the SharePoint API, which is used in Authorization
 */
@Component
@Scope("prototype")
public class SharePointApiAuthorizationTokenProviderErrorHandlerImpl extends BaseSharePointErrorHandler {
}
