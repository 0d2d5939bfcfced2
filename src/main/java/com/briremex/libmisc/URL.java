/*
 * Converts between URL strings and an editable form, and offers static helpers that escape,
 * unescape and rebuild URL strings. The static escape and unescape methods wrap URLEncoder and
 * URLDecoder with UTF-8. escapePathSafely escapes each path segment separately, so the slashes
 * survive. An instance stores the scheme, user info, host, port, decoded path, an ordered query
 * map and the fragment. toString and toURI reassemble these, re-escaping the path and query. The
 * query map must first be filled by a URI-based constructor or by setQueryString, because the
 * no-argument constructor leaves it unset.
 */
package com.briremex.libmisc;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * URL translates between unescaped URL strings and a better data structure
 * (than a string) for viewing/editing it.
 */
/**
 * The URL class is deprecated: use the URI/URL library provided by core Java
 * instead.
 */
@Deprecated
public class URL {

	static public String escape(String data) {
		try {
			// URLEncoder writes spaces as '+' and a literal plus as %2B, so only spaces are
			// replaced: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
			return java.net.URLEncoder.encode(data, StandardCharsets.UTF_8.name()).replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	static public String unescape(String data) {
		try {
			// Protecting '+' first keeps a literal plus instead of a space: "a+b%20c" decodes to
			// "a+b c".
			return java.net.URLDecoder.decode(data.replace("+", "%2B"), StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	static public String unescape_query(String data) {
		try {
			// Unlike unescape, a '+' here decodes to a space, as in form-encoded queries.
			return java.net.URLDecoder.decode(data, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	static public String getRootURL(String url) throws URISyntaxException {
		return getRootURL(new URI(url));
	}

	static public String getRootURL(URI uri) throws URISyntaxException {
		URI changed = new URI(uri.getScheme(), uri.getAuthority(), "/", null, null);
		return changed.toString();
	}

	static public String getBaseURL(String url) throws URISyntaxException {
		return getBaseURL(new URI(url));
	}

	static public String getBaseURL(URI uri) throws URISyntaxException {
		URI temp = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, null);
		// Resolving "." drops the last path segment, so "/a/b.html" becomes "/a/"; the query and
		// fragment were already dropped above.
		URI changed = temp.resolve(".");
		return changed.toString();
	}

	static public String escapeURLSafely(String url) {

		String[] parts = url.split("://", 2);
		String[] parts2 = parts[1].split("/", 2);
		if (parts2.length > 1) {
			String path = escapePathSafely(parts2[1]);
			return parts[0] + "://" + parts2[0] + "/" + path;
		} else {
			return parts[0] + "://" + parts2[0];
		}
	}

	static public String escapePathSafely(String path) {

		StringBuilder safe = new StringBuilder();
		// split drops trailing empty segments, so the check below restores a final slash. A
		// leading slash survives as an empty first segment: "/a b/" becomes "/a%20b/".
		String[] parts = path.split("/");
		for (int i = 0; i < parts.length; i++) {
			safe.append(escape(parts[i]));
			if (i < parts.length - 1) {
				safe.append("/");
			}
		}
		if (path.endsWith("/")) {
			safe.append("/");
		}
		return safe.toString();
	}

	static public String resolveURLSafely(String base, String relative) throws URISyntaxException {
		return resolveURLSafely(new URI(base), relative);
	}

	static public String resolveURLSafely(URI base, String relative) throws URISyntaxException {
		// Each segment is fully escaped, so '?', '#' and ':' in relative become part of the path
		// rather than a query or scheme.
		String safe_rel = escapePathSafely(relative);
		URI resolved_uri = base.resolve(safe_rel);
		return resolved_uri.toString();
	}

	static public URI buildURISafely(String url) throws URISyntaxException {
		String scheme = null;
		String auth = null;
		String path = null;
		String fragment = null;

		// Everything after the authority, including any '?' or '#', is passed as the path, which
		// the URI constructor quotes.
		int auth_start = url.indexOf("://");
		scheme = url.substring(0, auth_start);
		auth_start += 3;
		int path_start = url.indexOf('/', auth_start);
		if (path_start < 0) {
			path_start = url.length();
		}
		auth = url.substring(auth_start, path_start);
		path = url.substring(path_start);

		return new URI(scheme, auth, path, null, fragment);
	}

	static public String changeURLScheme(String url, String scheme) throws URISyntaxException {
		return changeURLScheme(new URI(url), scheme);
	}

	static public String changeURLScheme(URI uri, String scheme) throws URISyntaxException {
		URI changed = new URI(scheme, uri.getAuthority(), uri.getPath(), uri.getQuery(), uri.getFragment());
		return changed.toString();
	}

	private String protocol;
	private String userinfo;
	private String host;
	/**
	 * -1 means no port, matching URI.getPort.
	 */
	private int port = -1;
	private String path;
	private LinkedHashMap<String, String> query;
	private String fragment;

	public URL() {

	}

	public URL(String url) throws URISyntaxException {
		URI uri = new URI(url);
		initWithURI(uri);
	}

	public URL(URI uri) {
		initWithURI(uri);
	}

	private void initWithURI(URI uri) {
		protocol = uri.getScheme();
		userinfo = uri.getUserInfo();
		host = uri.getHost();
		port = uri.getPort();
		// The path is stored decoded and re-escaped by getPath and toString.
		path = uri.getPath();
		// The raw query is split on '&' and '=' before decoding, so an encoded '&' stays inside
		// its value.
		setQueryString(uri.getRawQuery());
		fragment = uri.getFragment();
	}

	public String getProtocol() {

		return protocol;
	}

	public void setProtocol(String protocol) {

		this.protocol = protocol;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPath() {
		return escapePathSafely(path);
	}

	public void setPath(String path) {
		this.path = unescape(path);
	}

	public void setQueryString(String query_string) {

		query = new LinkedHashMap<String, String>();

		if (query_string == null || query_string.equals("")) {

			return;
		}

		String[] parts = query_string.split("&");

		for (int i = 0; i < parts.length; i++) {

			// A limit of 2 keeps later '=' in the value: "a=b=c" maps a to "b=c", and "flag" maps
			// to null. For a repeated name the last value wins.
			String[] name_value = parts[i].split("=", 2);

			if (name_value.length <= 0) {
				continue;
			}

			String name = null;
			String value = null;

			name = unescape_query(name_value[0]);

			if (name_value.length > 1) {

				value = unescape_query(name_value[1]);
			}

			query.put(name, value);
		}

	}

	public String getQueryString() {

		StringBuffer res = new StringBuffer();

		if (query.size() > 0) {

			Iterator<String> keys = query.keySet().iterator();

			while (keys.hasNext()) {

				String name = keys.next();
				String value = query.get(name);
				res.append(escape(name));
				if (value != null) {
					res.append("=");
					res.append(escape(value));
				}
				// Each pair is followed by '&', so the query {a=1, b=null} gives "a=1&b&".
				res.append("&");
			}
		}

		return res.toString();
	}

	public boolean containsQueryParam(String name) {

		return query.containsKey(name);
	}

	public String getQueryParam(String name) {

		return query.get(name);
	}

	public void setQueryParam(String name, String value) {

		query.put(name, value);
	}

	public void removeQueryParam(String name) {

		query.remove(name);
	}

	public URL resolve(String path) throws URISyntaxException {

		URI current = toURI();
		URI resolved = current.resolve(path);

		return new URL(resolved.toString());
	}

	public URI toURI() throws URISyntaxException {

		// The query string is already escaped: keep the URI constructor from escaping it again
		URI head = new URI(protocol, userinfo, host, port, path, null, null);
		// The fragment-only URI prints as "#frag" with its characters quoted. A '?' is always
		// added, even when the query is empty.
		return new URI(head + "?" + getQueryString() + (fragment == null ? "" : new URI(null, null, null, null, fragment)));
	}

	@Override
	public String toString() {

		StringBuffer res = new StringBuffer();

		res.append(protocol);
		res.append("://");

		if (userinfo != null) {
			res.append(userinfo);
			res.append("@");
		}

		res.append(host);

		if (port != -1) {
			res.append(":");
			res.append(port);
		}

		res.append(escapePathSafely(path));

		// Unlike toURI, this omits '?' for an empty query, and it appends the fragment unquoted.
		if (query.size() > 0) {
			res.append("?");
			res.append(getQueryString());
		}

		if (fragment != null) {
			res.append("#");
			res.append(fragment);
		}

		return res.toString();
	}

	public URL copy() throws URISyntaxException {

		// Parsing the rebuilt URI gives the copy its own query map.
		return new URL(toURI());
	}
}
