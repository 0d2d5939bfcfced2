/*
 * Tests URL: its static helpers that escape, unescape and rewrite URL strings, and instances whose
 * host, path and query parameters can be edited, copied, resolved and printed.
 */
package com.briremex.libmisc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class URLTest {

    @Test
    public void staticHelpersEscapeAndRewriteUrls() throws Exception {
        // escape encodes the space, + and & as %20, %2B and %26.
        assertEquals("a%20b%2Bc%26", URL.escape("a b+c&"));
        // unescape keeps + as is, while unescape_query below turns + into a space.
        assertEquals("a b+c", URL.unescape("a%20b+c"));
        assertEquals("a b c", URL.unescape_query("a+b%20c"));
        assertEquals("http://h:81/", URL.getRootURL("http://h:81/a/b?q=1"));
        assertEquals("http://h/a/", URL.getBaseURL("http://h/a/b?q=1"));
        // escapeURLSafely escapes the space and ? inside the path but keeps the slashes.
        assertEquals("http://h/a%20b/c%3F/", URL.escapeURLSafely("http://h/a b/c?/"));
        assertEquals("http://h/a/x%20y", URL.resolveURLSafely("http://h/a/b", "x y"));
        assertEquals("https://h:81/p?q=1#f", URL.changeURLScheme("http://h:81/p?q=1#f", "https"));
    }

    @Test
    public void buildUriSafelyKeepsThePort() throws Exception {
        assertEquals("http://example.com:8080/a%20b/c", URL.buildURISafely("http://example.com:8080/a b/c").toString());
        // A URL with no path gets none added.
        assertEquals("http://example.com:8080", URL.buildURISafely("http://example.com:8080").toString());
    }

    @Test
    public void editsTheParts() throws Exception {
        URL url = new URL("http://h/p?a=1&b=2");
        url.setHost("example.com");
        url.setPath("/x%20y");
        url.setQueryParam("c", "3 4");
        url.removeQueryParam("a");
        // Each query parameter is printed followed by &, new ones go after the existing ones, and
        // the space in "3 4" becomes %20.
        assertEquals("http://example.com/x%20y?b=2&c=3%204&", url.toString());
        assertFalse(url.containsQueryParam("a"));
        assertEquals("http://example.com/z?q=1&", url.resolve("/z?q=1").toString());
    }

    @Test
    public void escapedQueryValueSurvivesCopy() throws Exception {
        URL url = new URL("http://h/p?q=hello%20world#top");
        URL copy = url.copy();
        // The copy returns the query value decoded and prints the same text as the original,
        // fragment included.
        assertEquals("hello world", copy.getQueryParam("q"));
        assertEquals(url.toString(), copy.toString());
    }

    @Test
    public void parameterWithoutValuePrintsAsItsName() throws Exception {
        // A parameter without a value prints as its bare name.
        assertEquals("http://h/p?flag&x=1&", new URL("http://h/p?flag&x=1").toString());
    }
}
