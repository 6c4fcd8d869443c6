package com.qualara.reporting.util;

import com.qualara.crypto.ClientCrypto;

import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.axis.types.URI;

public class ReportingViewerUri {
    public static final String PARM_CACHE_KEY = "eventID";
    public static final String PARM_MIME_TYPE = "mimeType";
    public static final String PARM_PASSWORD = "password";
    public static final String PARM_FRAGMENT = "fragment";
    public static final String PARM_USER_NAME = "userName";
    public static final String PARM_SOURCE_PATH = "uri";
    public static final String PARM_CHARSET = "charset";
    public static final String PARM_HIERARCHY_TYPE = "hierarchyType";
    public static final String PARM_ID = "id";

    private class HexText {
        private static final String HEX_PREFIX = "hx'";

        // returns true if encoded
        public boolean isHexEncoded(String str) {
            // Encoded text starts with the prefix. An empty string fails the startsWith test, so
            // charAt never sees index -1.
            if (str.startsWith(HEX_PREFIX) && str.charAt(str.length() - 1) == '\'') {
                return true;
            }
            return false;
        }

        public String encode(String text) {
            return HEX_PREFIX + toHex(text) + "'";
        }

        public String decode(String hex) {
            // Strips only the first occurrence of the prefix, then the last character, which is
            // taken to be the closing quote added by encode.
            hex = hex.replaceFirst(HEX_PREFIX, "");
            hex = hex.substring(0, hex.length() - 1);
            return toText(hex);
        }

        /**
         * Each char is written as exactly four uppercase hex digits, left-padded with zeros, so
         * toText can read it back in fixed groups. For example, 'A' (0x41) becomes "0041" and "Hi"
         * becomes "00480069". A Java char never exceeds FFFF, so four digits always suffice.
         */
        private String toHex(String text) {
            StringBuffer hex = new StringBuffer();

            char[] chars = text.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                String hexstr = Integer.toHexString(chars[i]).toUpperCase();
                if (hexstr.length() == 1) {
                    hexstr = "000" + hexstr;
                } else if (hexstr.length() == 2) {
                    hexstr = "00" + hexstr;
                } else if (hexstr.length() == 3) {
                    hexstr = "0" + hexstr;
                }
                hex.append(hexstr);
            }
            return hex.toString();
        }

        private String toText(String hex) {
            StringBuffer text = new StringBuffer();

            // Reads fixed four-digit groups. The input length must be a multiple of 4, or
            // substring throws on the last partial group.
            for (int i = 0; i < hex.length(); i += 4) {
                String subStr = hex.substring(i, i + 4);
                char c = (char) Integer.parseInt(subStr, 16);
                text.append(c);
            }
            return text.toString();
        }
    }

    /**
     * holds query string name = value pairs
     */
    private ArrayList<String> i_queryString = new ArrayList<String>();

    /**
     * Context path for Reporting Web Server: server/[i_contextPath]/[i_servletPath]
     */
    private String i_contextPath = "/reporting-ws";

    /**
     * Reporting Web Server : server/contextPath/[i_servletPath]
     */
    private String i_servletPath = "/reporting_viewer";

    /**
     * Default url encoding scheme
     */
    private String i_encoding = "UTF-8";

    /**
     * By default, encrypt password.
     */
    private boolean i_encryptPassword = true;

    /**
     * Whether query string values are url encoded when added.
     */
    private boolean i_urlEncodeQueryString = false;

    /**
     * URI creation values
     */
    private String i_protocol = "http";
    private String i_host = "localhost";
    private int i_port = 80;

    private HexText i_hex = new HexText();

    public HexText getHexUtil() {
        return i_hex;
    }

    public boolean isHexEncoded(String str) {
        return i_hex.isHexEncoded(str);
    }

    public String toHex(String text) {
        return i_hex.encode(text);
    }

    public String toText(String hex) {
        return i_hex.decode(hex);
    }

    public void setEncryptPassword(boolean encryptPassword) {
        i_encryptPassword = encryptPassword;
    }

    public void setURLencoding(String encoding) {
        i_encoding = encoding;
    }

    public void setHost(String host) {
        i_host = host;
    }

    public void setPort(int port) {
        i_port = port;
    }

    /**
     * Replaces all existing pairs and the endpoint with those of the given URI. The context and
     * servlet paths keep their current values.
     */
    public void setURI(URI axisUri) throws Exception {
        clearQueryString();
        // The raw query is split on '&' and '=' first, so escaped separators stay in their values.
        toQueryString(axisUri.getQueryString());
        i_host = axisUri.getHost();
        i_port = axisUri.getPort();
        i_protocol = axisUri.getScheme();
    }

    @Override
    public String toString() {
        // Plain concatenation with no escaping, unlike createURI, so illegal characters pass into
        // this string as they are.
        return i_protocol + "://" + i_host + ":" + i_port + i_contextPath + i_servletPath + "?" + getQueryString();
    }

    String getDecodedQueryString(String queryString) throws Exception {
        return new java.net.URI(queryString).getQuery();
    }

    void toQueryString(String queryString) throws Exception {
        if (queryString != null) {
            String parmNameValues[] = queryString.split("&");
            for (String parmNameValue : parmNameValues) {
                String name = "";
                String value = "";
                // The name ends at the first '=' and the value keeps any later ones; both are then
                // decoded. A pair without '=' gets an empty value, and "=x" gets an empty name.
                String nameValue[] = parmNameValue.split("=", 2);
                if (nameValue != null && nameValue[0] != null) {
                    name = URLDecoder.decode(nameValue[0], i_encoding);
                }
                if (nameValue != null && nameValue.length > 1 && nameValue[1] != null) {
                    value = URLDecoder.decode(nameValue[1], i_encoding);
                }
                toQueryString(name, value);
            }
        }
    }

    /**
     * Overwrites the stored protocol, host and port, which toString and later calls then reuse.
     */
    public java.net.URI getURI(String protocol, String host, int port) throws Exception {
        i_protocol = protocol;
        i_host = host;
        i_port = port;
        return createURI();
    }

    /**
     * Also overwrites the stored context and servlet paths.
     */
    public java.net.URI getURI(String protocol, String host, int port, String contextPath, String servletPath) throws Exception {
        i_protocol = protocol;
        i_host = host;
        i_port = port;

        i_contextPath = contextPath;
        i_servletPath = servletPath;

        return createURI();
    }

    /**
     * The multi-argument java.net.URI constructors quote characters that are illegal in a URI. They
     * quote '%' too, which in the query always starts an escape made when a pair was added, so
     * that '%' is put back.
     */
    private java.net.URI createURI() throws URISyntaxException {
        // create URI (protocol, userInfo, host, port, path, query, fragment)
        java.net.URI uri = new java.net.URI(i_protocol, null, i_host, i_port, i_contextPath + i_servletPath, null, null);
        String query = new java.net.URI(null, null, null, getQueryString(), null).getRawQuery();
        uri = new java.net.URI(uri + "?" + query.replace("%25", "%"));
        return uri;
    }

    /**
     * Uses the instance-wide flag set by setUrlEncodeQueryString, which defaults to false.
     */
    public void toQueryString(String name, String value) throws Exception {
        toQueryString(name, value, urlEncodeQueryString());
    }

    /**
     * URLEncoder throws for an unknown i_encoding and for a null value. A value that is not url
     * encoded still gets '%' and the separators '&', '=' and '+' escaped, so it stays one value.
     */
    public void toQueryString(String name, String value, boolean urlEncode) throws Exception {
        if (urlEncode) {
            value = URLEncoder.encode(value, i_encoding);
        } else if (value != null) {
            value = value.replace("%", "%25").replace("&", "%26").replace("=", "%3D").replace("+", "%2B");
        }
        i_queryString.add(name + "=" + value);
    }

    /**
     * Adds a pair without checking for duplicates, so a repeated name appears twice in the query.
     */
    public void clearQueryString() throws Exception {
        i_queryString.clear();
    }

    /**
     * Clears first, so any pairs added earlier are lost. The password is encrypted before it is
     * stored, so the plain value never enters the list when encryption is on.
     */
    public void setQueryString(String reportPath, String userName, String password, String mimeType) throws Exception {
        clearQueryString();
        if (i_encryptPassword) {
            password = encrypt(password);
        }
        toQueryString(PARM_SOURCE_PATH, reportPath);
        toQueryString(PARM_USER_NAME, userName);
        toQueryString(PARM_PASSWORD, password);
        toQueryString(PARM_MIME_TYPE, mimeType);
    }

    public String encrypt(String str) throws Exception {
        return ClientCrypto.encrypt(str);
    }

    /**
     * Pairs are joined in insertion order with '&' between them. An empty list gives "", not null.
     */
    public String getQueryString() {
        StringBuffer queryString = new StringBuffer("");
        for (String paramNameValue : i_queryString) {
            queryString.append(paramNameValue);
            queryString.append("&");
        }
        if (queryString.length() > 0) { // trim trailing ampersand
            queryString.deleteCharAt(queryString.length() - 1);
        }
        return queryString.toString();
    }

    public static void main(String[] args) throws Exception {
        // test usage and set parms.
        String outputPath = "spsscr://reports.example:8090/28599/Chart.mht";

        String userName = "Native//admin";
        String password = "<password>";
        String mimeType = "multipart/related";

        String charset = "utf-8";

        ReportingViewerUri viewerUri = new ReportingViewerUri();
        viewerUri.setUrlEncodeQueryString(false);
        viewerUri.setQueryString(outputPath, userName, password, mimeType);
        viewerUri.toQueryString(PARM_CHARSET, charset);
        viewerUri.toQueryString("dummyParm", "foo.mht");

        String protocol = "http";
        String host = "localhost";
        int port = 8090;
        System.out.println(viewerUri.getURI(protocol, host, port).toString());
        System.out.println(viewerUri.getURI(protocol, host, port).getQuery());
    }

    private boolean urlEncodeQueryString() {
        return i_urlEncodeQueryString;
    }

    public void setUrlEncodeQueryString(boolean urlEncodeQueryString) {
        i_urlEncodeQueryString = urlEncodeQueryString;
    }

}
