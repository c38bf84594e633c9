/*
 * Checks the calendar, event card and protocol repositories against the test API server: how they
 * build request paths, how they validate payloads, and how cached copies are used when a request
 * fails. Each repository call here goes to the network, and a successful fetch saves its result so
 * that later cached reads and failed fetches can serve it. The calendar and the event card fall
 * back to the saved copy when a request fails, while protocol fetches never do.
 */
package ru.pellenor.app.feature.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pellenor.app.core.navigation.AppRoute;
import ru.pellenor.app.core.network.RequestScope;
import ru.pellenor.app.TestApi;

/** The calendar, event card and protocol repositories: queries, validation and their caches. */
@RunWith(RobolectricTestRunner.class)
public class RepositoriesTest {
    private Context context;

    /**
     * Must run before any repository call, so the app's API address points at the test server.
     */
    @Before
    public void pointAtTheStandIn() throws Exception {
        TestApi.start();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * A scope cancelled up front, so any request made with it fails as cancelled without reaching
     * the server.
     */
    private static RequestScope cancelled() {
        RequestScope scope = new RequestScope();
        scope.cancel();
        return scope;
    }

    @Test
    public void calendarQueryKeepsOrderAndEncodesSpaces() {
        AppRoute.EventFilters filters = new AppRoute.EventFilters("past", "2026-07", "",
            Map.of("category", "road", "region", "Московская область", "year", "2026"));
        // Keys come out in a fixed order. The region is percent-encoded as UTF-8 with %20 for the
        // space, and the empty search adds no key.
        assertEquals("/api/app/events?period=past&limit=30&offset=30&month=2026-07&year=2026&category=road"
            + "&region=%D0%9C%D0%BE%D1%81%D0%BA%D0%BE%D0%B2%D1%81%D0%BA%D0%B0%D1%8F%20%D0%BE%D0%B1%D0%BB%D0%B0%D1%81%D1%82%D1%8C",
            EventsRepository.query(filters, 30));
    }

    @Test
    public void calendarPageIsCachedAndServedWhenARequestFails() {
        AppRoute.EventFilters past = new AppRoute.EventFilters("past", null, "");
        // A live fetch is not from cache but still carries the time it was saved.
        CalendarFetch fresh = EventsRepository.fetch(context, past, 0, new RequestScope());
        assertFalse(fresh.getFromCache());
        assertNotNull(fresh.getSavedAt());
        assertEquals("Шоссе", fresh.getPage().getCategories().get(0).getLabel());
        // Past-year labels take the form of a year, a dot and a count.
        assertTrue(fresh.getPage().getPastYears().get(0).getLabel().matches("20\\d\\d · \\d+"));

        CalendarFetch saved = EventsRepository.cached(context, past, 0);
        assertTrue(saved.getFromCache());
        assertEquals(fresh.getSavedAt(), saved.getSavedAt());
        assertEquals(fresh.getPage().getEvents().size(), saved.getPage().getEvents().size());

        // A failed request falls back to the saved page but keeps the error text for display.
        CalendarFetch failed = EventsRepository.fetch(context, past, 0, cancelled());
        assertTrue(failed.getFromCache());
        assertEquals("Запрос отменён.", failed.getError());
        assertEquals(fresh.getPage().getEvents().size(), failed.getPage().getEvents().size());
        // Offset 30 was never fetched, so there is nothing to fall back to.
        CalendarFetch never = EventsRepository.fetch(context, past, 30, cancelled());
        assertNull(never.getPage());
    }

    @Test
    public void eventCardIsValidatedCachedAndServedOfflineAndNotFoundIsTold() throws Throwable {
        EventDetailRepository.FetchResult card = EventDetailRepository.fetchDetail(context, 101, new RequestScope());
        assertNull(card.getError());
        assertTrue(EventDetailRepository.cachedDetail(context, 101).isFromCache());
        EventDetailRepository.FetchResult missing = EventDetailRepository.fetchDetail(context, 999, new RequestScope());
        assertEquals("Гонка не найдена или больше недоступна.", missing.getError());
        assertEquals(Integer.valueOf(404), missing.getHttpStatus());
        // A cancel reports its error even though a saved card exists.
        assertEquals("Запрос отменён.", EventDetailRepository.fetchDetail(context, 101, cancelled()).getError());
        // While the server is down, the saved card comes back with its original save time and a
        // connection error. Event 102 was never saved, so it has no JSON.
        TestApi.offline(() -> {
            EventDetailRepository.FetchResult stale = EventDetailRepository.fetchDetail(context, 101, new RequestScope());
            assertTrue(stale.isFromCache());
            assertEquals(card.getSavedAt(), stale.getSavedAt());
            assertEquals("Нет связи с сервером. Проверьте интернет.", stale.getError());
            assertNull(EventDetailRepository.fetchDetail(context, 102, new RequestScope()).getJson());
        });

        JSONObject root = card.getJson();
        // The card validates only for its own id. It needs links, a known registration mode, and a
        // reason whenever the protocol is unavailable.
        assertNull(EventDetailRepository.validateDetailPayload(101, root));
        assertNotNull("another event", EventDetailRepository.validateDetailPayload(102, root));
        JSONObject noLinks = new JSONObject(root.toString());
        noLinks.remove("links");
        assertNotNull(EventDetailRepository.validateDetailPayload(101, noLinks));
        JSONObject badMode = new JSONObject(root.toString());
        badMode.getJSONObject("registration").put("mode", "phone");
        assertNotNull(EventDetailRepository.validateDetailPayload(101, badMode));
        JSONObject unavailable = new JSONObject(root.toString()).put("protocol", new JSONObject().put("status", "unavailable"));
        assertNotNull("an unavailable protocol needs its reason", EventDetailRepository.validateDetailPayload(101, unavailable));
        unavailable.getJSONObject("protocol").put("reason", "not_published");
        assertNull(EventDetailRepository.validateDetailPayload(101, unavailable));
    }

    @Test
    public void startListPathAndPayloadRules() throws Exception {
        // The space becomes %20 and the plus %2B, while the empty and null filters add nothing.
        assertEquals("/api/app/events/7/participants?limit=20&offset=0&search=a%20b%2Bc",
            EventDetailRepository.participantsPath(7, 20, 0, "a b+c", "", null, null, null));
        // A limit of 101 is refused.
        assertThrows(IllegalArgumentException.class, () -> EventDetailRepository.participantsPath(7, 101, 0, null, null, null, null, null));
        // With offset and limit both 50, the answer has no more pages.
        EventDetailRepository.FetchResult page = EventDetailRepository.fetchParticipants(context, 101, 50, 50, null, null, "g2", "name", "desc", new RequestScope());
        JSONObject root = page.getJson();
        assertNull(EventDetailRepository.validateParticipantsPayload(root));
        assertFalse(root.getJSONObject("page").getBoolean("hasMore"));
        // nextOffset and ungroupedCount are both required, even on the last page.
        JSONObject noNext = new JSONObject(root.toString());
        noNext.getJSONObject("page").remove("nextOffset");
        assertNotNull(EventDetailRepository.validateParticipantsPayload(noNext));
        JSONObject noUngrouped = new JSONObject(root.toString());
        noUngrouped.remove("ungroupedCount");
        assertNotNull(EventDetailRepository.validateParticipantsPayload(noUngrouped));
    }

    @Test
    public void protocolsOfEachPathKindAreFetchedCachedAndValidated() {
        // One path of each kind. The catalog search is trimmed before encoding, as the first
        // expected path shows.
        String[] paths = {
            ProtocolRepository.catalogPath(20, 0, " гревел ", null, null),
            ProtocolRepository.eventPath(201),
            ProtocolRepository.resultsSlugPath("ilmera"),
            ProtocolRepository.archivePath("ilmera"),
            ProtocolRepository.eventResultsPath(201, 1, 2, 0, null, null),
            ProtocolRepository.archiveResultsPath("ilmera", 2025, 1, 20, 0, null),
        };
        for (String path : paths) {
            ProtocolRepository.FetchResult result = ProtocolRepository.fetch(context, path, new RequestScope());
            assertNull(path, result.getError());
            assertTrue(path, ProtocolRepository.cached(context, path).isFromCache());
            // An empty object fails validation for every path kind.
            assertNotNull(path, ProtocolRepository.validate(path, new JSONObject()));
            ProtocolRepository.FetchResult stale = ProtocolRepository.fetch(context, path, cancelled());
            assertEquals("Запрос отменён.", stale.getError());
            // Unlike the calendar and event card, a cancelled protocol fetch returns no saved
            // copy.
            assertNull("a cancel never falls back", stale.getJson());
        }
        assertEquals("/api/app/protocols?limit=20&offset=0&search=%D0%B3%D1%80%D0%B5%D0%B2%D0%B5%D0%BB", paths[0]);
        // A slug with dots and a slash is refused.
        assertThrows(IllegalArgumentException.class, () -> ProtocolRepository.archivePath("../etc"));
        // An unknown group in the event's results gives a 404 with no JSON.
        ProtocolRepository.FetchResult missing = ProtocolRepository.fetch(context, ProtocolRepository.eventResultsPath(201, 99, 20, 0, null, null), new RequestScope());
        assertEquals(Integer.valueOf(404), missing.getHttpStatus());
        assertNull(missing.getJson());
    }
}
