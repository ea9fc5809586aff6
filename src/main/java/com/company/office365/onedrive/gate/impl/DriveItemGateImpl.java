/*
 * Moves file content between the job and Microsoft Graph outside the inherited JSON gate.
 * getContent streams a download through RestUtil, while putContent uploads through RestUtil's
 * Apache HTTP client and reads Graph's JSON answer as a DriveItem. Both first call
 * prepareTransfer, which changes the caller's criteria by setting the long read timeout and the
 * Authorization header. A non-2xx answer becomes a CommonException carrying the status, URL and
 * Graph's body.
 */
package com.company.office365.onedrive.gate.impl;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.GateCriteria;
import com.company.core.util.RestUtil;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.DriveItemGate;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.product.exception.CommonException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;
import org.springframework.http.ResponseEntity;

public class DriveItemGateImpl extends AbstractOffice365Gate<DriveItem> implements DriveItemGate {

    private static final String HEADER_AUTHORIZATION = "Authorization";
    /**
     * Read on each transfer with getIntProperty; the value becomes the read timeout for both
     * methods.
     */
    private static final String LONG_REQUEST_TIMEOUT_KEY = "office365.long.request.timeout";

    public DriveItemGateImpl(OneDriveSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    @Override
    public InputStream getContent(GateCriteria criteria) {
        prepareTransfer(criteria);
        getSessionFactory().debug("Microsoft Graph request: GET {}", criteria.getUri());
        ResponseEntity<InputStream> response = RestUtil.result(criteria, InputStream.class);
        // On failure the body is read whole as UTF-8 and closed here, so Graph's error text ends
        // up in the exception. A null body gives null, and a read failure gives the IOException's
        // message instead.
        if (!response.getStatusCode().is2xxSuccessful()) {
            String answer;
            try (InputStream is = response.getBody()) {
                answer = Objects.nonNull(is) ? new String(is.readAllBytes(), StandardCharsets.UTF_8) : null;
            } catch (IOException e) {
                answer = e.getMessage();
            }
            throw CommonException.build("Microsoft Graph has answered %s to GET %s: %s", response.getStatusCode(),
                    RestUtil.getUrl(criteria), answer);
        }
        // On success the open body stream is handed over unread; the caller must close it.
        return response.getBody();
    }

    @Override
    public DriveItem putContent(GateCriteria criteria, InputStream content, long length) {
        prepareTransfer(criteria);
        String url = RestUtil.getUrl(criteria);
        HttpPut request = new HttpPut(url);
        // Copied after prepareTransfer, so the Authorization header set there is part of the
        // request.
        criteria.getHeaders().forEach(request::setHeader);
        request.setConfig(RestUtil.getRequestConfig(criteria));
        // The stream is sent with the given length as its content length and is read by the client
        // during execute.
        request.setEntity(new InputStreamEntity(content, length, ContentType.APPLICATION_OCTET_STREAM));
        getSessionFactory().debug("Microsoft Graph request: PUT {} ({} bytes)", url, length);
        // The response is closed when the block ends. The body is read into a string before the
        // status check, so an error can quote it.
        try (CloseableHttpResponse response = RestUtil.getHttpClient(criteria).execute(request)) {
            String answer = Objects.nonNull(response.getEntity()) ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : null;
            int code = response.getStatusLine().getStatusCode();
            // Integer division keeps the hundreds digit: 201 gives 2 and passes, while 409 gives 4
            // and throws.
            if (code / 100 != 2) {
                throw CommonException.build("Microsoft Graph has answered %d %s to PUT %s: %s", code,
                        response.getStatusLine().getReasonPhrase(), url, answer);
            }
            return ApplicationContextProvider.getObjectMapper().readValue(answer, DriveItem.class);
        } catch (IOException e) {
            // Network failures and parse failures of the body are wrapped here, since Jackson's
            // exceptions are IOExceptions.
            throw CommonException.build(e);
        }
    }

    // Content moves take the long timeout and the job's access token.
    private void prepareTransfer(GateCriteria criteria) {
        // A token is requested from the OAuth2 gate on every transfer rather than kept in this
        // class.
        criteria.setReadTimeout(ApplicationContextProvider.getIntProperty(LONG_REQUEST_TIMEOUT_KEY))
                .setHeader(HEADER_AUTHORIZATION, getSessionFactory().getGateFactory().getOAuth2Gate().authorizationToken(false, null, null));
    }
}
