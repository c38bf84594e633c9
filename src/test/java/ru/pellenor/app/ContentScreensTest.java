/*
 * Robolectric tests that drive MainActivity's feed, race calendar, event card, search, site
 * WebView and link routing by clicking and typing visible texts through TestApi, against the
 * server whose base TestApi.start() returns. Several tests call recreate() to check that the open
 * tab, a loaded card or search results come back after the activity is rebuilt. Others use
 * whileServerBusy to check what shows while a request is held, and offline to check the retry
 * path. first() searches the view tree for the ComposeView, WebView, Spinner and card panel that
 * the text helpers cannot reach.
 */
package ru.pellenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pellenor.app.TestApi.assertShows;
import static ru.pellenor.app.TestApi.click;
import static ru.pellenor.app.TestApi.clickNear;
import static ru.pellenor.app.TestApi.confirm;
import static ru.pellenor.app.TestApi.find;
import static ru.pellenor.app.TestApi.root;
import static ru.pellenor.app.TestApi.type;
import static ru.pellenor.app.TestApi.waitForText;
import static ru.pellenor.app.TestApi.waitUntil;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;

import androidx.compose.ui.platform.ComposeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The content jobs, driven through MainActivity against the stand-in API. */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {
    /**
     * Depth-first in child order; returns the view itself when it matches, the first match below
     * it otherwise, and null when there is none.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void headerAndTabsSwitchScreensAndTheTabSurvivesRecreate() throws Exception {
        ActivityController<MainActivity> controller = TestApi.launch(new Intent());
        View root = root(controller);
        assertNotNull("the Compose wordmark", first(root, ComposeView.class));
        assertShows(root, "Поездки, результаты и истории");
        click(root, "ГОНКИ");
        assertShows(root, "Календарь PELLENOR");
        click(root, "ЗАПИСЬ");
        assertShows(root, "СОХРАНЁННЫЕ ПОЕЗДКИ");
        click(root, "САЙТ");
        WebView site = first(root, WebView.class);
        // The site tab loads the server's root page, the base with a trailing slash.
        assertEquals(TestApi.start() + "/", shadowOf(site).getLastLoadedUrl());
        click(root, "АККАУНТ");
        assertShows(root, "Войдите, чтобы видеть ленту");

        // After recreate the account tab, the last one opened, is shown again.
        controller.recreate();
        assertNotNull(find(root(controller), "Войдите, чтобы видеть ленту"));
    }

    @Test
    public void feedSignedOutOffersTheAccount() throws Exception {
        View root = root(TestApi.launch(new Intent()));
        waitForText(root, "Войдите в аккаунт, чтобы видеть подписки.");
        // The feed's sign-in button leads to the account tab's form.
        click(root, "ВОЙТИ В АККАУНТ");
        assertShows(root, "Войдите, чтобы видеть ленту");
    }

    @Test
    public void feedSignedInFollowsPostsAndPublishesRides() throws Throwable {
        View root = root(TestApi.launch(new Intent()));
        TestApi.signIn(root, "anna@pellenor.test", "anna-ride-2026");
        // With the server unreachable the feed shows only a retry button, and the follow list
        // stays hidden until a retry succeeds.
        TestApi.offline(() -> {
            click(root, "ЛЕНТА");
            waitForText(root, "ПОВТОРИТЬ");
        });
        assertNull(find(root, "ПОДПИСКИ"));
        click(root, "ПОВТОРИТЬ");
        waitForText(root, "Готовлюсь к Гран-при");
        assertShows(root, "ПОДПИСКИ");
        assertShows(root, "Виктор Орлов");

        // A partial name is enough to find the rider to follow.
        type(root, "Найти гонщика", "Гал");
        waitForText(root, "ПОДПИСАТЬСЯ");
        clickNear(root, "Галина Козлова", "ПОДПИСАТЬСЯ");
        // A followed rider's posts join the feed, and they leave it on unfollow.
        waitUntil("Галина among the follows", () -> find(root, "osenniy kriterium") != null);
        clickNear(root, "Галина Козлова", "ОТПИСАТЬСЯ");
        waitUntil("Галина gone", () -> find(root, "osenniy kriterium") == null);

        click(root, "ОПУБЛИКОВАТЬ");
        // Publishing empty text is refused at once with the length rule.
        assertShows(root, "Введите текст до 2000 символов.");
        type(root, "Что нового", "Интервалы 5×5 выполнены");
        click(root, "ОПУБЛИКОВАТЬ");
        waitForText(root, "Интервалы 5×5 выполнены");
        clickNear(root, "Интервалы 5×5 выполнены", "УДАЛИТЬ ПОСТ");
        confirm();
        waitUntil("the post deleted", () -> find(root, "Интервалы 5×5 выполнены") == null);

        // The ride's share button disappears once it is published, and hiding the ride brings it
        // back.
        clickNear(root, "42,3 км", "ПОДЕЛИТЬСЯ ПОЕЗДКОЙ");
        confirm();
        waitUntil("the ride published", () -> find(root, "ПОДЕЛИТЬСЯ ПОЕЗДКОЙ") == null);
        clickNear(root, "42,3 км", "СКРЫТЬ ОТ ПОДПИСЧИКОВ");
        waitForText(root, "ПОДЕЛИТЬСЯ ПОЕЗДКОЙ");
    }

    @Test
    public void feedRefusesPostsPastTheDailyLimit() throws Exception {
        View root = root(TestApi.launch(new Intent()));
        TestApi.signIn(root, "boris@pellenor.test", "boris-ride-2026");
        click(root, "ЛЕНТА");
        for (int i = 1; i <= 11; i++) {
            String text = "Тренировка " + i + " из 11";
            waitForText(root, "ОПУБЛИКОВАТЬ");
            type(root, "Что нового", text);
            click(root, "ОПУБЛИКОВАТЬ");
            // Only the first ten posts are waited for; the eleventh must be refused with the
            // daily-limit message and never appear.
            if (i <= 10) waitForText(root, text);
        }
        waitForText(root, "Не больше 10 постов в сутки.");
        assertNull(find(root, "Тренировка 11 из 11"));
    }

    @Test
    public void calendarLoadsFiltersPagesAndShowsItsSavedCopyFirst() throws Exception {
        ActivityController<MainActivity> controller = TestApi.launch(new Intent());
        View root = root(controller);
        click(root, "ГОНКИ");
        waitForText(root, "Вечерняя гонка №1");
        // The first page stops before race №30, which the next page loads.
        assertNull(find(root, "Вечерняя гонка №30"));
        click(root, "ЕЩЁ ГОНКИ");
        waitForText(root, "Вечерняя гонка №30");

        click(root, "ФИЛЬТРЫ");
        // The first Spinner must be the discipline filter, confirmed by its content description.
        Spinner discipline = first(root, Spinner.class);
        assertEquals("ДИСЦИПЛИНА", discipline.getContentDescription());
        int gravel = 0;
        while (!discipline.getAdapter().getItem(gravel).equals("Гревел")) gravel++;
        // The listener is called by hand so the filter applies without waiting for the spinner to
        // report the choice.
        discipline.getOnItemSelectedListener().onItemSelected(discipline, null, gravel, gravel);
        waitUntil("only gravel", () -> find(root, "Тверской гревел") != null && find(root, "Вечерняя гонка №1") == null);

        // Rebuilt while the server is held, the calendar shows its saved filtered list at once
        // with an updates-in-progress note, then "Обновлено" once the server answers.
        TestApi.whileServerBusy(() -> {
            controller.recreate();
            View again = root(controller);
            assertShows(again, "проверяем обновления");
            assertShows(again, "Тверской гревел");
        });
        waitForText(root(controller), "Обновлено");
    }

    @Test
    public void eventCardSearchesAndPagesItsStartListAndGoesBack() throws Exception {
        ActivityController<MainActivity> controller = TestApi.launch(new Intent());
        View root = root(controller);
        click(root, "ГОНКИ");
        waitForText(root, "Гран-при Вираж");
        clickNear(root, "Гран-при Вираж", "ОТКРЫТЬ КАРТОЧКУ");
        // The start list shows 50 of its 56 riders until more are asked for.
        waitForText(root, "Найдено: 56 · показано: 50");
        assertShows(root, "Элита");
        // The lines between the card's sections show, and take no more room than a line.
        ViewGroup card = (ViewGroup) first(root, EventDetailPanel.class).getChildAt(0);
        int lines = 0;
        for (int i = 0; i < card.getChildCount(); i++) {
            View line = card.getChildAt(i);
            if (line.getClass() != View.class) continue;
            lines++;
            // Each divider must be drawn, at least 1 px high, and under 20 px.
            assertTrue("a line of " + line.getHeight() + " px", line.getHeight() > 0 && line.getHeight() < 20);
        }
        assertTrue(lines > 0);
        click(root, "ЕЩЁ УЧАСТНИКИ");
        waitForText(root, "Найдено: 56 · показано: 56");
        type(root, "Имя, команда", "Морозова");
        // The search is done once the total is no longer 56 but a count is shown.
        waitUntil("the search", () -> find(root, "Найдено: 56") == null && find(root, "Найдено:") != null);
        assertShows(root, "Морозова");
        assertNull(find(root, "Соколов"));

        controller.recreate();
        View again = root(controller);
        // The rebuilt activity loads the card again, and back then returns to the calendar.
        waitForText(again, "Найдено: 56");
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        TestApi.idle();
        assertShows(again, "Календарь PELLENOR");
    }

    @Test
    public void unknownEventShowsNotFound() throws Exception {
        ActivityController<MainActivity> controller = TestApi.launch(new Intent());
        controller.get().openLink("/events/999");
        // An event id the server does not know gives the not-found message.
        waitForText(root(controller), "Гонка не найдена или больше недоступна.");
    }

    @Test
    public void searchShowsLocalScreensAndSiteResultsAndOpensThem() throws Exception {
        ActivityController<MainActivity> controller = TestApi.launch(new Intent());
        View root = root(controller);
        click(root, "ПОИСК");
        // With no query the search lists the app's own screens.
        assertShows(root, "Аккаунт и настройки");
        type(root, "Гонки, люди", "гревел");
        waitForText(root, "Гревел: прошедшие гонки");
        // A matching result from an outside site is left out of the list.
        assertNull("external results are left out", find(root, "Гревел-кэмп партнёра"));

        controller.recreate();
        View again = root(controller);
        // After recreate the query's results are shown again.
        waitForText(again, "Царь-гревел: результаты");
        click(again, "Тверской гревел");
        waitForText(again, "Гревел 140");

        click(again, "ПОИСК");
        // A local-screen result opens that tab.
        click(again, "Запись поездки");
        assertShows(again, "СОХРАНЁННЫЕ ПОЕЗДКИ");
    }

    @Test
    public void eachRouteTypeOpensItsPlace() throws Exception {
        ActivityController<MainActivity> controller = TestApi.launch(new Intent());
        MainActivity activity = controller.get();
        View root = root(controller);
        String base = TestApi.start();

        // A relative events path applies its period and category to the calendar.
        activity.openLink("/events?period=past&category=gravel");
        waitForText(root, "Царь-гревел");
        assertNull(find(root, "Осенний критериум"));

        // A full link on the base opens the event card.
        activity.openLink(base + "/events/102");
        waitForText(root, "Гревел 140");
        click(root, "ПОДЕЛИТЬСЯ");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the public event address, not the test base.
        assertEquals("https://events.example/events/102", shared.getStringExtra(Intent.EXTRA_TEXT));

        // The #protocols fragment opens the event's protocol page in the site tab.
        activity.openLink("/events/201#protocols");
        WebView site = first(root, WebView.class);
        assertEquals(base + "/events/201/protocol", shadowOf(site).getLastLoadedUrl());
        // A public-site link is loaded on the base, with its path and query kept.
        activity.openLink("https://events.example/news/season-2027?from=app");
        assertEquals(base + "/news/season-2027?from=app", shadowOf(site).getLastLoadedUrl());

        // A link to another host goes to an ACTION_VIEW intent for another app.
        activity.openLink("https://partner.example/gravel");
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://partner.example/gravel", external.getDataString());

        // A javascript: link starts nothing and leaves the site tab as it was.
        activity.openLink("javascript:alert(1)");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(first(root, WebView.class).isShown());
    }
}
