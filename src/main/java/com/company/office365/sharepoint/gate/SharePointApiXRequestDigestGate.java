/*
 * Fetches an XRequestDigest for a site, given an access token pair and the site URL. It is
 * cacheable, and the refresh flag lets a caller ask for a new digest.
 */
package com.company.office365.sharepoint.gate;

import com.company.core.factory.SessionFactoryHolder;
import com.company.core.gate.CacheableGate;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.data.XRequestDigest;

import org.apache.commons.lang3.tuple.Pair;

public interface SharePointApiXRequestDigestGate extends SessionFactoryHolder<SharePointSessionFactory<?, ?>>, CacheableGate {
    XRequestDigest getXRequestDigest(Pair<String, String> accessToken, String siteUrl, boolean refresh);

}
