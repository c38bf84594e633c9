/*
 * Classifies a raw link string for in-app navigation. It rejects malformed or unsafe input, passes
 * allowed geo, tel and mailto links and foreign web origins through as external, and maps
 * first-party paths to calendar, event, protocol or web destinations. resolve is the only entry
 * point: it parses with java.net.URI, checks scheme, authority and path through the private
 * helpers, builds a canonical absolute URL, then tests routes in a fixed order where the first
 * match wins. All members are static and share no mutable state, and each Result is immutable.
 */
package ru.pellenor.app.core.navigation;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EventLinkResolver {
    private static final String CANONICAL_ORIGIN = "https://events.example";

    /**
     * Digits only; leading zeros pass here, so "/events/007" resolves to id 7.
     */
    private static final Pattern EVENT_PATH = Pattern.compile("^/events/([0-9]+)$");
    /**
     * Case-insensitive encoded slash or backslash; hasUnsafePath rejects these before any
     * decoding.
     */
    private static final Pattern ENCODED_SEPARATOR = Pattern.compile("%(?:2f|5c)", Pattern.CASE_INSENSITIVE);

    private EventLinkResolver() {}

    /**
     * Never returns null: a blank or null rawInput yields REJECTED. apiBaseUrl adds a second
     * first-party origin, and debugLocal lets that origin be plain http on a loopback host.
     */
    public static Result resolve(String rawInput, String apiBaseUrl, boolean debugLocal) {
        if (rawInput == null || rawInput.trim().isEmpty()) return rejected();
        String raw = rawInput.trim();
        // Control characters and backslashes are refused on the trimmed string before it is
        // parsed.
        if (hasControl(raw) || raw.indexOf('\\') >= 0) return rejected();

        URI uri;
        try {
            uri = new URI(raw);
        } catch (Exception error) {
            return rejected();
        }
        String scheme = lower(uri.getScheme());
        // Any scheme other than http or https is either one of the allowed external schemes or
        // rejected, and the external result carries the trimmed raw string rather than a canonical
        // form.
        if (scheme != null && !isWebScheme(scheme)) {
            return isSafeExternalScheme(uri, scheme) ? external(raw) : rejected();
        }
        // Catches web-scheme input without "//", e.g. "https:foo".
        if (uri.isOpaque()) return rejected();

        boolean relative = scheme == null && uri.getRawAuthority() == null;
        // A relative reference must be a single-slash absolute path, so "events/1" fails here.
        if (relative && (!raw.startsWith("/") || raw.startsWith("//"))) return rejected();
        // Absolute input needs a scheme, a host and no user info; "//host/x" has an authority but
        // no scheme and fails here.
        if (!relative && (scheme == null || uri.getHost() == null || uri.getRawUserInfo() != null)) return rejected();

        String path = uri.getRawPath();
        if (path == null || hasUnsafePath(path)) return rejected();
        String query = uri.getRawQuery();
        String fragment = uri.getRawFragment();
        boolean firstParty = relative || isFirstPartyOrigin(uri, apiBaseUrl, debugLocal);
        String canonical = relative
                ? CANONICAL_ORIGIN + path + suffix(query, fragment)
                : uri.toASCIIString();
        // Foreign origins stop here, before any first-party route matching.
        if (!firstParty) return external(canonical);

        // Checked first, so "/events/12#protocols" opens "/events/12/protocol" instead of the
        // event screen.
        if (isAnchor(fragment, "protocols") && EVENT_PATH.matcher(path).matches()) {
            return protocol(path + "/protocol", canonical);
        }
        if (isProtocolPath(path)) return protocol(path, canonical);
        // "#registration" or "#participants" on any first-party path, including "/events/5",
        // forces the web view.
        if (isWebOnlyAnchor(fragment)) return web(path, query, fragment, canonical);
        if ("/events".equals(path)) return new Result(Type.CALENDAR, null, path, query, fragment, canonical, null);

        Matcher event = EVENT_PATH.matcher(path);
        if (event.matches()) {
            try {
                long id = Long.parseLong(event.group(1));
                // Id 0 falls through to the web result, and so does a value above Long.MAX_VALUE,
                // which throws.
                if (id > 0) return new Result(Type.EVENT, id, path, query, fragment, canonical, null);
            } catch (NumberFormatException ignored) {
                // Out-of-range IDs are ordinary first-party web paths, not invalid input.
            }
        }
        return web(path, query, fragment, canonical);
    }

    private static boolean isFirstPartyOrigin(URI uri, String apiBaseUrl, boolean debugLocal) {
        String scheme = lower(uri.getScheme());
        String host = lower(uri.getHost());
        int port = uri.getPort();
        if ("https".equals(scheme) && isDefaultOrAbsentPort(port, 443)
                && ("events.example".equals(host) || "www.events.example".equals(host))) return true;

        URI api;
        try {
            api = new URI(apiBaseUrl == null ? "" : apiBaseUrl);
        } catch (Exception error) {
            return false;
        }
        if (api.getScheme() == null || api.getHost() == null || api.getRawUserInfo() != null) return false;
        String apiScheme = lower(api.getScheme());
        if (!"https".equals(apiScheme) && !(debugLocal && "http".equals(apiScheme) && isLoopback(api.getHost()))) return false;
        // scheme and host are non-null because resolve only calls this for input that passed its
        // scheme and host checks.
        return scheme.equals(apiScheme) && host.equals(lower(api.getHost()))
                && normalizedPort(uri) == normalizedPort(api);
    }

    private static boolean isDefaultOrAbsentPort(int port, int defaultPort) {
        return port == -1 || port == defaultPort;
    }

    /**
     * An explicit port wins; otherwise 443 for https and 80 for any other scheme.
     */
    private static int normalizedPort(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    private static boolean isLoopback(String host) {
        String value = lower(host);
        // The bracketed form is listed too because URI.getHost returns IPv6 literals in brackets.
        return "localhost".equals(value) || "127.0.0.1".equals(value) || "10.0.2.2".equals(value)
                || "::1".equals(value) || "[::1]".equals(value);
    }

    /**
     * Decodes up to four layers, rejecting any layer with a backslash, a control character or a
     * "." or ".." segment, and stops once decoding changes nothing. Example: "/events/%252e%252e"
     * decodes to "/events/%2e%2e", then to "/events/..", which is rejected. A malformed escape
     * such as "%zz" throws and counts as unsafe.
     */
    private static boolean hasUnsafePath(String path) {
        if (ENCODED_SEPARATOR.matcher(path).find()) return true;
        String current = path;
        for (int i = 0; i < 4; i++) {
            String decoded;
            try {
                // URLDecoder treats a literal + as a space; keep it as a plus.
                decoded = URLDecoder.decode(current.replace("+", "%2B"), StandardCharsets.UTF_8.name());
            } catch (Exception error) {
                return true;
            }
            if (decoded.indexOf('\\') >= 0 || hasControl(decoded)) return true;
            for (String segment : decoded.split("/", -1)) {
                if (".".equals(segment) || "..".equals(segment)) return true;
            }
            if (decoded.equals(current)) return false;
            current = decoded;
        }
        // Reached only when the path still changed after four decodes.
        return current.contains("%2e") || current.contains("%2f") || current.contains("%5c");
    }

    /**
     * Decodes and lower-cases the fragment before an exact comparison, so "Protocols" and
     * "%70rotocols" both match "protocols".
     */
    private static boolean isAnchor(String fragment, String expected) {
        if (fragment == null) return false;
        try {
            return expected.equals(URLDecoder.decode(fragment.replace("+", "%2B"), StandardCharsets.UTF_8.name())
                    .toLowerCase(Locale.ROOT));
        } catch (Exception error) {
            return false;
        }
    }

    private static boolean isWebOnlyAnchor(String fragment) {
        return isAnchor(fragment, "registration") || isAnchor(fragment, "participants");
    }

    private static boolean isProtocolPath(String path) {
        return "/protocols".equals(path)
                || "/results".equals(path)
                || path.matches("^/results/[a-z0-9][a-z0-9-]{0,119}$")
                || path.matches("^/events/[1-9][0-9]*/protocol$")
                || "/tsargravel/results".equals(path)
                || "/tipacyclo/protocols".equals(path)
                || "/razdelka".equals(path)
                || "/tourdeselishi/protocols".equals(path)
                || "/ilmera".equals(path)
                || "/vyalomarafon".equals(path);
    }

    private static boolean isWebScheme(String scheme) {
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /**
     * geo accepts any part without control characters, tel allows 1 to 80 digits and dialling
     * symbols, and mailto requires one address with an optional query; every other scheme is
     * refused.
     */
    private static boolean isSafeExternalScheme(URI uri, String scheme) {
        if ("geo".equals(scheme)) {
            return uri.getRawSchemeSpecificPart() != null && !hasControl(uri.getRawSchemeSpecificPart());
        }
        if ("tel".equals(scheme)) {
            return uri.getRawSchemeSpecificPart() != null
                    && uri.getRawSchemeSpecificPart().matches("[+0-9().*#;, -]{1,80}");
        }
        if ("mailto".equals(scheme)) {
            String part = uri.getRawSchemeSpecificPart();
            return part != null && part.matches("(?i)[a-z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-z0-9.-]+(?:\\?.*)?");
        }
        return false;
    }

    private static boolean hasControl(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) return true;
        }
        return false;
    }

    /**
     * Rebuilds the raw query and fragment for relative input; with both null it adds nothing.
     */
    private static String suffix(String query, String fragment) {
        return (query == null ? "" : "?" + query) + (fragment == null ? "" : "#" + fragment);
    }

    private static String lower(String value) {
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }

    private static Result web(String path, String query, String fragment, String canonical) {
        return new Result(Type.WEB, null, path, query, fragment, canonical, null);
    }

    private static Result protocol(String path, String canonical) {
        // Query and fragment are dropped for protocol destinations.
        return new Result(Type.PROTOCOL, null, path, null, null, canonical, null);
    }

    private static Result external(String url) {
        return new Result(Type.EXTERNAL, null, null, null, null, null, url);
    }

    private static Result rejected() {
        return new Result(Type.REJECTED, null, null, null, null, null, null);
    }

    public enum Type { CALENDAR, EVENT, PROTOCOL, WEB, EXTERNAL, REJECTED }

    /**
     * Which fields are set depends on type: eventId only for EVENT, externalUrl only for EXTERNAL,
     * and REJECTED carries nothing but its type.
     */
    public static final class Result {
        public final Type type;
        public final Long eventId;
        public final String path;
        public final String query;
        public final String fragment;
        public final String canonicalUrl;
        public final String externalUrl;

        private Result(
                final Type type,
                final Long eventId,
                final String path,
                final String query,
                final String fragment,
                final String canonicalUrl,
                final String externalUrl
        ) {
            this.type = type;
            this.eventId = eventId;
            this.path = path;
            this.query = query;
            this.fragment = fragment;
            this.canonicalUrl = canonicalUrl;
            this.externalUrl = externalUrl;
        }
    }
}
