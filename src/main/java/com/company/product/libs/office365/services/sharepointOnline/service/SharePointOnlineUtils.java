package com.company.product.libs.office365.services.sharepointOnline.service;

import com.company.core.ApplicationContextProvider;
import com.company.core.util.RestUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.client.config.RequestConfig;

/**
 * URL encoding, cookies and timeouts of the SharePoint REST requests.
 */
public final class SharePointOnlineUtils {

    /**
     * What the characters of an item name become inside a SharePoint REST URL ("...('name')"): the
     * quote is doubled as OData wants it, and '%', '#' and '?' are percent-encoded so that they stay
     * part of the name.
     */
    public static final Map<Character, String> NAME_SPECIFIC_CHARACTER_ENCODING = Map.of(
            '%', "%25",
            '#', "%23",
            '?', "%3F",
            '\'', "''");

    private static final String LONG_REQUEST_TIMEOUT_KEY = "office365.long.request.timeout";

    private static final String FED_AUTH_COOKIE_NAME = "FedAuth";
    private static final String RT_FA_COOKIE_NAME = "rtFa";

    /**
     * Characters besides ASCII letters and digits that a URL holds as they are.
     */
    private static final String URL_SAFE_CHARACTERS = "-._~:/?@!$&'()*+,;=";

    private static final String HEX_DIGITS = "0123456789ABCDEFabcdef";

    private SharePointOnlineUtils() {
    }

    /**
     * The value with each character that the map names replaced by its replacement.
     */
    public static String replaceCharacters(String value, Map<Character, String> replacements) {
        if (Objects.isNull(value)) {
            return null;
        }
        StringBuilder result = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            String replacement = replacements.get(c);
            result.append(Objects.nonNull(replacement) ? replacement : String.valueOf(c));
        }
        return result.toString();
    }

    /**
     * The URL with each character that a URL cannot hold percent-encoded (UTF-8): a '#' is encoded
     * as part of a name, while '?' is kept as it is, and valid percent escapes are kept. Unless
     * alwaysEncode is set, a URL that already is a valid URI is returned unchanged.
     */
    public static String encodeUrlWithoutQuestionMarkSubstitution(String url, boolean alwaysEncode) {
        if (!alwaysEncode && isValidUri(url)) {
            return url;
        }
        StringBuilder encoded = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); ) {
            int codePoint = url.codePointAt(i);
            int length = Character.charCount(codePoint);
            if (codePoint == '%' && i + 2 < url.length()
                    && HEX_DIGITS.indexOf(url.charAt(i + 1)) >= 0 && HEX_DIGITS.indexOf(url.charAt(i + 2)) >= 0) {
                encoded.append('%');
            } else if (codePoint < 0x80 && (Character.isLetterOrDigit(codePoint) || URL_SAFE_CHARACTERS.indexOf(codePoint) >= 0)) {
                encoded.append((char) codePoint);
            } else {
                for (byte b : url.substring(i, i + length).getBytes(StandardCharsets.UTF_8)) {
                    encoded.append('%').append(String.format("%02X", b & 0xFF));
                }
            }
            i += length;
        }
        return encoded.toString();
    }

    /**
     * Timeouts for transfers of file contents: the usual connect timeout and the long read timeout.
     */
    public static RequestConfig createLongRequestConfig() {
        return RequestConfig.custom()
                .setConnectTimeout(RestUtil.getTimeoutByAttempt(1))
                .setConnectionRequestTimeout(RestUtil.getTimeoutByAttempt(1))
                .setSocketTimeout(ApplicationContextProvider.getIntProperty(LONG_REQUEST_TIMEOUT_KEY))
                .build();
    }

    /**
     * The "Cookie" header value of the sign-in cookies FedAuth (left) and rtFa (right).
     */
    public static String getSharePointApiAccessTokenAsHttpHeaderValue(Pair<String, String> accessToken) {
        return FED_AUTH_COOKIE_NAME + "=" + accessToken.getLeft() + "; " + RT_FA_COOKIE_NAME + "=" + accessToken.getRight();
    }

    private static boolean isValidUri(String url) {
        try {
            new URI(url);
            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
