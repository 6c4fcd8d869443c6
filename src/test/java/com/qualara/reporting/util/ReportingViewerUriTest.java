/*
 * Exercises ReportingViewerUri by building viewer query strings and URIs and comparing their exact
 * text, covering password encryption, escaping, character sets, reading a URI back, hex text and
 * the output of main. JUnit creates a new instance for each test method, so the pairs queued in
 * one test never reach another. Expected cipher text always comes from the same encrypt call
 * rather than fixed digits.
 */
package com.qualara.reporting.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.apache.axis.types.URI;
import org.junit.Test;

public class ReportingViewerUriTest {
    /**
     * Context and servlet path that getURI adds when it is given only scheme, host and port.
     */
    private static final String VIEWER = "/reporting-ws/reporting_viewer";

    private final ReportingViewerUri viewerUri = new ReportingViewerUri();

    @Test
    public void viewerUriForReportEncryptsPasswordUnlessTurnedOff() throws Exception {
        viewerUri.setQueryString("/r/Chart.mht", "admin", "secret", "text/html");
        assertEquals("http://h:8090" + VIEWER + "?uri=/r/Chart.mht&userName=admin&password="
                + viewerUri.encrypt("secret") + "&mimeType=text/html", viewerUri.getURI("http", "h", 8090).toString());

        // With encryption off, the password is written as given, but the reserved characters &, =,
        // + and % are percent-escaped so each stays inside its own value; "50%" becomes "50%25".
        viewerUri.setEncryptPassword(false);
        viewerUri.setQueryString("/r/a&b=c+d.pdf", "guest", "50%", "application/pdf");
        String query = "uri=/r/a%26b%3Dc%2Bd.pdf&userName=guest&password=50%25&mimeType=application/pdf";
        assertEquals(query, viewerUri.getQueryString());
        assertEquals(query, viewerUri.getURI("http", "h", 8090).getRawQuery());
    }

    @Test
    public void contextAndServletPathsReplaceTheDefaults() throws Exception {
        // No pairs are queued, yet the "?" is still written.
        assertEquals("https://h:443/ctx/view?", viewerUri.getURI("https", "h", 443, "/ctx", "/view").toString());
    }

    @Test
    public void morePairsAreQuotedInTheUriAndUrlEncodedOnRequest() throws Exception {
        assertEquals("", viewerUri.getQueryString());
        // A plain pair keeps its space in the query text, and the URI later quotes it as %20; the
        // true flag form-encodes it as "+" at once.
        viewerUri.toQueryString("a", "x y");
        viewerUri.toQueryString("b", "x y", true);
        // From here values are URL-encoded, in UTF-8 (ä is %C3%A4) until the charset changes to
        // ISO-8859-1 (ä is %E4).
        viewerUri.setUrlEncodeQueryString(true);
        viewerUri.toQueryString("c", "\u00e4");
        viewerUri.setURLencoding("ISO-8859-1");
        viewerUri.toQueryString("d", "\u00e4");
        assertEquals("a=x y&b=x+y&c=%C3%A4&d=%E4", viewerUri.getQueryString());
        assertEquals("a=x%20y&b=x+y&c=%C3%A4&d=%E4", viewerUri.getURI("http", "h", 80).getRawQuery());

        viewerUri.clearQueryString();
        assertEquals("", viewerUri.getQueryString());
        // An unknown charset name is accepted here and fails only when the next pair is encoded.
        viewerUri.setURLencoding("no-such-charset");
        assertThrows(UnsupportedEncodingException.class, () -> viewerUri.toQueryString("e", "v"));
    }

    @Test
    public void setUriReadsAViewerUriBack() throws Exception {
        // setURI drops this pair, decodes %20 to a space, keeps %26, escapes "=" as %3D and gives
        // the bare "flag" an empty value.
        viewerUri.toQueryString("old", "pair");
        viewerUri.setURI(new URI("https://reports:8443" + VIEWER + "?uri=/r/a%20b%26c.mht&password=AB==&flag"));
        assertEquals("uri=/r/a b%26c.mht&password=AB%3D%3D&flag=", viewerUri.getQueryString());
        assertEquals("https://reports:8443" + VIEWER + "?uri=/r/a b%26c.mht&password=AB%3D%3D&flag=", viewerUri.toString());
    }

    @Test
    public void toStringIsThePlainFormWithoutEscaping() throws Exception {
        viewerUri.setHost("h");
        viewerUri.setPort(81);
        viewerUri.toQueryString("a", "x y");
        // toString uses the host and port set above and leaves the space unescaped.
        assertEquals("http://h:81" + VIEWER + "?a=x y", viewerUri.toString());
    }

    @Test
    public void hexTextRoundTripsAndIsRecognisedOnlyByItsPrefix() {
        String hex = viewerUri.toHex("Hi \u00e4\u20ac");
        // Each character becomes four hex digits of its UTF-16 code unit inside hx'...', so "H" is
        // 0048 and the euro sign is 20AC.
        assertEquals("hx'00480069002000E420AC'", hex);
        assertTrue(viewerUri.isHexEncoded(hex));
        assertEquals("Hi \u00e4\u20ac", viewerUri.toText(hex));
        assertFalse(viewerUri.isHexEncoded("plain"));
        // The prefix counts only at the start of the text.
        assertFalse(viewerUri.isHexEncoded("see hx'0041'"));
    }

    @Test
    public void encryptWritesHexDigitsThatDifferByPassword() throws Exception {
        String encrypted = viewerUri.encrypt("secret");
        // The value is the failure message; the pattern needs whole bytes as pairs of uppercase
        // digits.
        assertTrue(encrypted, encrypted.matches("([0-9A-F]{2})+"));
        assertNotEquals(encrypted, viewerUri.encrypt("secret2"));
    }

    @Test
    public void mainPrintsTheViewerUriAndItsQuery() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            ReportingViewerUri.main(new String[0]);
        } finally {
            // Restoring stdout in finally keeps later tests printing normally even when main
            // throws.
            System.setOut(stdout);
        }
        String query = "uri=spsscr://reports.example:8090/28599/Chart.mht&userName=Native//admin&password="
                + viewerUri.encrypt("<password>") + "&mimeType=multipart/related&charset=utf-8&dummyParm=foo.mht";
        // \R matches any line break, so the platform's separator does not matter.
        String[] lines = out.toString("UTF-8").split("\\R");
        assertEquals("http://localhost:8090" + VIEWER + "?" + query, lines[0]);
        assertEquals(query, lines[1]);
    }
}
