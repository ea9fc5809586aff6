/*
 * Classifies Apache HttpClient responses by status code and reduces a URL string to its protocol
 * and authority. isErrorHttpResponse means non-null and not successful, so a null response counts
 * as neither success nor error.
 */
package com.company.office365.sharepoint.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public final class HttpUtils
{
    private HttpUtils() {}

    public static int getHttpResponseStatusCode(HttpResponse httpResponse)
    {
        // Has no null check of its own; isSuccessHttpResponse guards before calling it.
        return httpResponse.getStatusLine().getStatusCode();
    }

    public static boolean isSuccessHttpResponse(HttpResponse httpResponse)
    {
        if (Objects.isNull(httpResponse))
        {
            return false;
        }

        int statusCode = getHttpResponseStatusCode(httpResponse);

        // Only 200, 202 and 204 count as success, so a 201 or any redirect makes
        // isErrorHttpResponse return true.
        return
            statusCode == HttpStatus.SC_OK ||
            statusCode == HttpStatus.SC_ACCEPTED ||
            statusCode == HttpStatus.SC_NO_CONTENT;
    }

    public static boolean isErrorHttpResponse(HttpResponse httpResponse)
    {
        return Objects.nonNull(httpResponse) && !isSuccessHttpResponse(httpResponse);
    }

    public static String extractProtocolAndAuthorityFromUrl(String urlRepresentation)
    {
        String protocolAndAuthority = null;
        if (Objects.nonNull(urlRepresentation))
        {
            URL url;
            try
            {
                url = new URL(urlRepresentation);
            }
            catch (MalformedURLException e)
            {
                throw new RuntimeException(e);
            }

            // URL.getAuthority keeps host, port and any user info, while path, query and fragment
            // are dropped. Null input returns null, and a malformed string surfaces as a
            // RuntimeException wrapping MalformedURLException.
            protocolAndAuthority = String.format("%s://%s", url.getProtocol(), url.getAuthority());
        }

        return protocolAndAuthority;
    }
}
