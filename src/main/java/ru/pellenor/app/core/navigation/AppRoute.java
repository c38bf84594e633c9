/*
 * Describes where the app can navigate: five bottom tabs, site pages made of a path, fragment and
 * query map owned by a tab, a segments screen and an external link, all sharing the Destination
 * marker. Site pages come from three factories: path checks a relative route, calendar turns
 * EventFilters into the /events query, and event points at one event while carrying filters to
 * return to. toFirstPartyUrl then places a SiteDestination on an http or https base. EventFilters
 * cleans every calendar filter on construction, and fromQuery reads the same keys calendar writes,
 * so filters round-trip through a query map.
 */
package ru.pellenor.app.core.navigation;

import android.net.Uri;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Typed routing contract for native navigation.
 *
 * External content is represented separately from first-party routes.
 */
public final class AppRoute {
    private AppRoute() {}

    public enum Tab {
        FEED("feed"), RACES("races"), RECORDING("recording"), SECTIONS("sections"), ACCOUNT("account");
        public final String id;
        Tab(String id) { this.id = id; }
        public static Tab fromId(String id) {
            // An unknown or null id falls back to FEED instead of failing.
            for (Tab value : values()) if (value.id.equals(id)) return value;
            return FEED;
        }
    }

    public interface Destination {}

    public static final class SiteDestination implements Destination {
        public final String path;
        public final String fragment;
        public final Map<String, String> query;
        public final Tab ownerTab;
        public final EventFilters returnFilters;
        public final Long eventId;

        private SiteDestination(String path, String fragment, Map<String, String> query, Tab ownerTab,
                                EventFilters returnFilters, Long eventId) {
            this.path = path;
            this.fragment = fragment;
            // The query is copied into an insertion-ordered map and wrapped read-only, so URL
            // parameters keep the order in which the factories added them and cannot be changed
            // through this field.
            this.query = Collections.unmodifiableMap(new LinkedHashMap<>(query));
            this.ownerTab = ownerTab;
            this.returnFilters = returnFilters;
            this.eventId = eventId;
        }

        public static SiteDestination path(String path, Tab ownerTab) {
            // A null owner tab defaults to SECTIONS.
            return fromRelative(path, ownerTab == null ? Tab.SECTIONS : ownerTab);
        }

        public static SiteDestination calendar(EventFilters filters) {
            // Without filters the calendar opens on upcoming events with no month and no search
            // text.
            EventFilters safe = filters == null
                ? new EventFilters("upcoming", null, "")
                : filters;
            Map<String, String> query = new LinkedHashMap<>();
            // period is always written; the other keys appear only when set, and view appears only
            // when it is list, since calendar is the default that EventFilters restores when the
            // key is absent.
            query.put("period", safe.period);
            if (safe.month != null) query.put("month", safe.month);
            if (!safe.query.isEmpty()) query.put("q", safe.query);
            if (safe.year != null) query.put("year", safe.year);
            if (safe.category != null) query.put("category", safe.category);
            if (safe.organizer != null) query.put("organizer", safe.organizer);
            if (safe.district != null) query.put("district", safe.district);
            if (safe.region != null) query.put("region", safe.region);
            if (safe.city != null) query.put("city", safe.city);
            if ("list".equals(safe.view)) query.put("view", safe.view);
            if (safe.date != null) query.put("date", safe.date);
            return new SiteDestination("/events", null, query, Tab.RACES, safe, null);
        }

        public static SiteDestination event(long id, EventFilters returnFilters) {
            // Ids of zero or below are refused here instead of producing an /events/0 path.
            if (id <= 0) throw new IllegalArgumentException("Event id must be positive");
            EventFilters safe = returnFilters == null
                ? new EventFilters("upcoming", null, "")
                : returnFilters;
            return new SiteDestination("/events/" + id, null, Collections.emptyMap(), Tab.RACES, safe, id);
        }

        /** Builds an absolute URL on the given http(s) base. */
        public String toFirstPartyUrl(String baseUrl) {
            Uri base = Uri.parse(baseUrl);
            // Only http and https bases with a host are accepted, so a malformed base or one with
            // another scheme throws instead of producing a link.
            if (base.getScheme() == null || base.getHost() == null
                || (!"https".equals(base.getScheme()) && !"http".equals(base.getScheme()))) {
                throw new IllegalArgumentException("Invalid first-party base URL");
            }
            Uri.Builder builder = base.buildUpon().encodedPath(path).clearQuery();
            for (Map.Entry<String, String> entry : query.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            builder.fragment(fragment);
            return builder.build().toString();
        }

        private static SiteDestination fromRelative(String value, Tab ownerTab) {
            // The raw text must begin with a single slash, because a leading // would be read as a
            // host; backslashes and line breaks are rejected before parsing.
            if (value == null || !value.startsWith("/") || value.startsWith("//")
                || value.contains("\\") || value.contains("\n") || value.contains("\r")) {
                throw new IllegalArgumentException("Expected a safe relative route");
            }
            Uri parsed = Uri.parse(value);
            // After parsing, anything with a scheme, a host, no path or a .. in the path is
            // refused.
            if (parsed.isAbsolute() || parsed.getHost() != null || parsed.getPath() == null
                || parsed.getPath().contains("..")) {
                throw new IllegalArgumentException("External and traversal routes are not supported");
            }
            Map<String, String> query = new LinkedHashMap<>();
            for (String key : parsed.getQueryParameterNames()) {
                // Keys must start with a letter and be at most 40 characters of letters, digits,
                // underscore or dash, and values may be at most 300 characters; any other pair is
                // dropped without error.
                if (key.matches("[A-Za-z][A-Za-z0-9_-]{0,39}")) {
                    String item = parsed.getQueryParameter(key);
                    if (item != null && item.length() <= 300) query.put(key, item);
                }
            }
            // The path stays in its encoded form because toFirstPartyUrl passes it to encodedPath
            // unchanged; these destinations carry no return filters or event id.
            return new SiteDestination(parsed.getEncodedPath(), parsed.getFragment(), query, ownerTab, null, null);
        }
    }

    public static final class SegmentsDestination implements Destination {}

    public static final class ExternalDestination implements Destination {
        public final Uri uri;
        private ExternalDestination(Uri uri) { this.uri = uri; }
        public static ExternalDestination watakata() {
            return new ExternalDestination(Uri.parse("https://partner.example/"));
        }
    }

    public static final class EventFilters {
        public final String period;
        public final String month;
        public final String query;
        public final String year;
        public final String category;
        public final String organizer;
        public final String district;
        public final String region;
        public final String city;
        public final String view;
        public final String date;

        public EventFilters(String period, String month, String query) {
            this(period, month, query, Collections.emptyMap());
        }

        public EventFilters(String period, String month, String query, Map<String, String> filters) {
            // Each field is checked on its own: period is past or else upcoming, and month must
            // look like 20YY-MM with a month from 01 to 12, so 2024-13 becomes null.
            this.period = "past".equals(period) ? "past" : "upcoming";
            this.month = month != null && Pattern.matches("20\\d{2}-(0[1-9]|1[0-2])", month)
                ? month : null;
            String trimmed = query == null ? "" : query.trim();
            // Search text is trimmed and cut to 100 characters, and null becomes empty, which
            // calendar treats as no search.
            this.query = trimmed.length() > 100 ? trimmed.substring(0, 100) : trimmed;
            Map<String, String> safe = filters == null ? Collections.emptyMap() : filters;
            this.year = safeMatch(safe.get("year"), "20\\d{2}");
            this.category = safeMatch(safe.get("category"), "[a-z0-9-]{1,80}");
            this.organizer = safeMatch(safe.get("organizer"), "[a-z0-9-]{1,100}");
            this.district = safeMatch(safe.get("district"), "[a-z0-9-]{1,100}");
            // region allows letters and marks of any script, digits, spaces and a few punctuation
            // marks, up to 140 characters, while the slug fields allow only lowercase ASCII
            // letters, digits and dashes.
            this.region = safeMatch(safe.get("region"), "[\\p{L}\\p{M}0-9 .,'\u2019()\\-]{1,140}");
            this.city = safeMatch(safe.get("city"), "[a-z0-9-]{1,100}");
            // Any view other than list is stored as calendar.
            this.view = "list".equals(safe.get("view")) ? "list" : "calendar";
            this.date = safeMatch(safe.get("date"), "20\\d{2}-[0-9]{2}-[0-9]{2}");
        }

        private static String safeMatch(String value, String regex) {
            // A value that fails its pattern becomes null instead of being rejected, so one bad
            // filter never discards the rest.
            return value != null && value.matches(regex) ? value : null;
        }

        public static EventFilters fromQuery(Map<String, String> query) {
            Map<String, String> safe = query == null ? Collections.emptyMap() : query;
            // The search text comes from the q key, the same name calendar writes, and the whole
            // map is also passed in as the extra filters.
            return new EventFilters(safe.get("period"), safe.get("month"), safe.get("q"), safe);
        }
    }
}
