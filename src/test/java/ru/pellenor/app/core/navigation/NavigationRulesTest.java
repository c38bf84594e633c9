/*
 * Checks how EventLinkResolver sorts links into event, protocol, calendar, web, external or
 * rejected, and how AppRoute builds tabs, site destinations and event filters. Every resolve call
 * here passes the loopback API base with debugging on, unless a test passes other values to show
 * what changes.
 */
package ru.pellenor.app.core.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pellenor.app.core.navigation.EventLinkResolver.Type;

/** EventLinkResolver's sorting of links and AppRoute's routes and filters. */
@RunWith(RobolectricTestRunner.class)
public class NavigationRulesTest {
    /**
     * A loopback base. With debugging on, links to it count as first-party.
     */
    private static final String API = "http://127.0.0.1:8080";

    private static EventLinkResolver.Result resolve(String link) {
        return EventLinkResolver.resolve(link, API, true);
    }

    @Test
    public void firstPartyPathsAreSortedByKind() {
        // Leading zeros in the id still parse to 42. The canonical URL keeps the path and query on
        // the public site host.
        EventLinkResolver.Result event = resolve("/events/0042?from=feed");
        assertEquals(Type.EVENT, event.type);
        assertEquals(Long.valueOf(42), event.eventId);
        assertEquals("https://events.example/events/0042?from=feed", event.canonicalUrl);
        // An id of 0 is no event, so the link is treated as a plain web page.
        assertEquals(Type.WEB, resolve("/events/0").type);
        // The #protocols fragment becomes the event's protocol path and is dropped. Any other
        // fragment leaves the link as a web page.
        EventLinkResolver.Result anchored = resolve("/events/42#protocols");
        assertEquals(Type.PROTOCOL, anchored.type);
        assertEquals("/events/42/protocol", anchored.path);
        assertNull(anchored.fragment);
        assertEquals(Type.WEB, resolve("/events/42#registration").type);
        EventLinkResolver.Result calendar = resolve("/events?period=past&category=road");
        assertEquals(Type.CALENDAR, calendar.type);
        // The calendar keeps the raw query string as it came.
        assertEquals("period=past&category=road", calendar.query);
        assertEquals(Type.PROTOCOL, resolve("/results/ilmera").type);
        // Both a /results path and a bare slug on the www host count as protocols.
        assertEquals(Type.PROTOCOL, resolve("https://www.events.example/ilmera").type);
        // A ".." inside a single segment is not rejected. The link only drops to WEB.
        assertEquals(Type.WEB, resolve("https://events.example/news/a..b").type);
    }

    @Test
    public void loopbackApiCountsAsFirstPartyOnlyWhenDebugging() {
        assertEquals(Type.EVENT, resolve(API + "/events/5").type);
        // The same loopback link becomes external when debugging is off, and so does one on
        // another port. A non-loopback API base never counts as first-party.
        assertEquals(Type.EXTERNAL, EventLinkResolver.resolve(API + "/events/5", API, false).type);
        assertEquals(Type.EXTERNAL, EventLinkResolver.resolve("http://127.0.0.1:9090/events/5", API, true).type);
        assertEquals(Type.EXTERNAL, EventLinkResolver.resolve("http://rides.example/events/5", "http://rides.example", true).type);
        EventLinkResolver.Result other = resolve("https://partner.example/camp");
        assertEquals(Type.EXTERNAL, other.type);
        assertEquals("https://partner.example/camp", other.externalUrl);
        // An external result carries the full URL and no path.
        assertNull(other.path);
    }

    @Test
    public void unsafeLinksAreRejectedAndSafeSchemesLeave() {
        // Covers blank, relative, protocol-relative, encoded-slash, double-encoded, dot-segment,
        // backslash and userinfo links, script schemes, and tel or mailto links with malformed
        // contents.
        for (String link : new String[]{null, " ", "events/1", "//evil.example/x", "///x", "/a%2Fb", "/a/%252e%252e/b",
            "/a/./b", "/a\\b", "https://user@events.example/x", "javascript:alert(1)", "tel:call-me", "mailto:nobody"}) {
            assertEquals(String.valueOf(link), Type.REJECTED, resolve(link).type);
        }
        // tel, mailto and geo with well-formed contents leave the app as external links.
        assertEquals(Type.EXTERNAL, resolve("tel:+79000000000").type);
        assertEquals(Type.EXTERNAL, resolve("mailto:race@events.example?subject=hi").type);
        assertEquals(Type.EXTERNAL, resolve("geo:55.75,37.61").type);
    }

    @Test
    public void tabsAndRoutes() {
        assertEquals(AppRoute.Tab.RACES, AppRoute.Tab.fromId("races"));
        // A null or unknown tab id falls back to FEED.
        assertEquals(AppRoute.Tab.FEED, AppRoute.Tab.fromId(null));
        assertEquals(AppRoute.Tab.FEED, AppRoute.Tab.fromId("settings"));
        assertThrows(IllegalArgumentException.class, () -> AppRoute.SiteDestination.event(0, null));
        // Only the scheme, host and port of the base are used. Its path and query are dropped.
        assertEquals("http://127.0.0.1:8080/events/7", AppRoute.SiteDestination.event(7, null).toFirstPartyUrl(API + "/?x=1"));
        for (String path : new String[]{"news", "//evil.example", "/a/../b", "/a..b", "/a\\b", "/a\nb"}) {
            assertThrows(path, IllegalArgumentException.class, () -> AppRoute.SiteDestination.path(path, null));
        }
        // The query keeps the first of duplicate keys and drops keys starting with a digit and
        // values longer than 300 characters. The fragment is kept.
        AppRoute.SiteDestination page = AppRoute.SiteDestination.path("/news?q=1&q=2&9bad=x&long=" + "x".repeat(301) + "#top", null);
        assertEquals(AppRoute.Tab.SECTIONS, page.ownerTab);
        assertEquals(Map.of("q", "1"), page.query);
        assertEquals("http://127.0.0.1:8080/news?q=1#top", page.toFirstPartyUrl(API));
        // A base whose scheme is not http or https cannot build a first-party URL.
        assertThrows(IllegalArgumentException.class, () -> page.toFirstPartyUrl("ftp://files.example"));
    }

    @Test
    public void eventFiltersKeepOnlyWellFormedValues() {
        // The constructor normalises rather than throws. An unknown period becomes upcoming, a bad
        // month and year are dropped, the query is trimmed and cut to 100 characters, a
        // capitalised category is dropped and an unknown view becomes calendar.
        AppRoute.EventFilters odd = new AppRoute.EventFilters("someday", "2024-13", "  " + "q".repeat(120) + " ",
            Map.of("year", "1999", "category", "Road", "city", "kazan", "region", "Республика Татарстан", "view", "grid", "date", "2024-99-99"));
        assertEquals("upcoming", odd.period);
        assertNull(odd.month);
        assertEquals(100, odd.query.length());
        assertNull(odd.year);
        assertNull(odd.category);
        assertEquals("kazan", odd.city);
        assertEquals("Республика Татарстан", odd.region);
        assertEquals("calendar", odd.view);
        // The date is kept as given, even though it is no real day.
        assertEquals("2024-99-99", odd.date);

        // fromQuery reads the search text from the q key.
        AppRoute.EventFilters past = AppRoute.EventFilters.fromQuery(
            Map.of("period", "past", "month", "2024-07", "q", "crit", "category", "road", "view", "list"));
        assertEquals("crit", past.query);
        // Map.of iterates in no fixed order, so this expected order (period, month, q, category,
        // view) comes from the builder itself.
        assertEquals("http://127.0.0.1:8080/events?period=past&month=2024-07&q=crit&category=road&view=list",
            AppRoute.SiteDestination.calendar(past).toFirstPartyUrl(API));
        // Null filters give the plain calendar with only period=upcoming.
        assertEquals("/events", AppRoute.SiteDestination.calendar(null).path);
        assertEquals(Map.of("period", "upcoming"), AppRoute.SiteDestination.calendar(null).query);
    }
}
