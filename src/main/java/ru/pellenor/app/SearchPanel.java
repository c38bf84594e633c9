/*
 * Builds a search screen in code, with a query field above a scrolling list of results. Each edit
 * at once lists the matching in-app screens. For trimmed text of two or more characters it also
 * schedules a site search 300 ms later on a main-thread handler. The request runs on a new thread
 * under a RequestScope and posts its result back to the view, where it is drawn only if its id
 * still equals requestId. Edits, detaching and searches started on reattach all bump that counter,
 * so stale responses are dropped. needsSearch and restoredScroll carry a lost search and a saved
 * scroll offset across detach and query restore.
 */
package ru.pellenor.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pellenor.app.core.navigation.EventLinkResolver;
import ru.pellenor.app.core.network.ApiBodyKind;
import ru.pellenor.app.core.network.ApiClient;
import ru.pellenor.app.core.network.ApiResult;
import ru.pellenor.app.core.network.ApiResults;
import ru.pellenor.app.core.network.RequestScope;

final class SearchPanel extends LinearLayout {
    private static final int ORANGE = Color.rgb(255, 74, 0);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EditText query;
    private final ScrollView scroll;
    private final LinearLayout results;
    private final Consumer<String> openSite;
    private final Consumer<String> openNative;
    /**
     * The debounced site search currently posted on handler; it is removed before a new one is
     * scheduled and on detach.
     */
    private Runnable pending;
    /**
     * Generation counter: fetchSite captures an id, and its posted result renders only if the id
     * still matches.
     */
    private int requestId;
    /**
     * Set when an edit leaves at least two trimmed characters, cleared once a current site
     * response is drawn; onAttachedToWindow uses it to repeat a search that detaching cut off.
     */
    private boolean needsSearch;
    /**
     * Offset from restoreQuery, applied once to the next site results that are drawn, then reset.
     */
    private int restoredScroll;
    /**
     * Scope of the latest site request, cancelled when a newer fetch starts or the panel detaches.
     */
    private RequestScope scope;

    SearchPanel(Context context, Consumer<String> openSite, Consumer<String> openNative) {
        super(context);
        this.openSite = openSite;
        this.openNative = openNative;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        LinearLayout intro = new LinearLayout(context);
        intro.setOrientation(VERTICAL);
        intro.setPadding(dp(20), dp(20), dp(20), dp(14));
        intro.addView(text("ПОИСК", 31, true));
        query = new EditText(context);
        query.setTextColor(Color.BLACK);
        query.setHintTextColor(Color.argb(179, 0, 0, 0));
        query.setContentDescription("Поиск по сайту");
        query.setSingleLine(true);
        query.setHint("Гонки, люди, разделы…");
        query.setTextSize(17);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setPadding(dp(14), 0, dp(14), 0);
        query.setMinHeight(dp(56));
        GradientDrawable input = new GradientDrawable();
        input.setColor(Color.WHITE);
        input.setCornerRadius(dp(12));
        input.setStroke(dp(3), Color.BLACK);
        query.setBackground(input);
        LayoutParams queryParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        queryParams.topMargin = dp(14);
        intro.addView(query, queryParams);
        addView(intro);

        scroll = new ScrollView(context);
        results = new LinearLayout(context);
        results.setOrientation(VERTICAL);
        results.setPadding(dp(20), dp(4), dp(20), dp(24));
        scroll.addView(results);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // An empty query matches every app screen, so all four are listed before anything is
        // typed.
        renderLocal("");

        query.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {}
            public void onTextChanged(CharSequence value, int a, int b, int c) {
                String text = value.toString().trim();
                // Trimming counts only real characters: " a " becomes "a", length 1, so there is
                // no site search and needsSearch stays false.
                needsSearch = text.length() >= 2;
                // Each edit invalidates earlier site responses and restarts the debounce, and drops
                // a restored offset that belonged to the text before it.
                final int id = ++requestId;
                restoredScroll = 0;
                if (pending != null) handler.removeCallbacks(pending);
                renderLocal(text);
                if (text.length() < 2) return;
                pending = () -> fetchSite(text, id);
                handler.postDelayed(pending, 300);
            }
        });
    }

    /**
     * Rebuilds the list from scratch with only the app screens. With two or more characters it
     * ends with a searching placeholder that stays until fetchSite replaces the whole list.
     */
    private void renderLocal(String value) {
        results.removeAllViews();
        String lower = value.toLowerCase(Locale.ROOT);
        boolean any = false;
        any |= addScreen(lower, "Запись поездки", "GPS-трек, карта и сохранённые поездки", "recording", "запись поездки gps трек карта маршрут");
        any |= addScreen(lower, "Лента", "Подписки, поездки, результаты и посты", "feed", "лента подписки поездки результаты посты");
        any |= addScreen(lower, "Аккаунт и настройки", "Профиль, Intervals.icu, FTP и вес", "account", "аккаунт настройки профиль intervals ftp вес");
        any |= addScreen(lower, "Сайт PELLENOR", "Календарь, гонки, результаты и другие разделы", "site", "сайт календарь гонки результаты");
        if (value.length() >= 2) {
            results.addView(text("ИЩЕМ НА САЙТЕ…", 14, true), spacing(18));
        } else if (!any) {
            results.addView(text("Введите запрос для поиска по сайту.", 15, false));
        }
    }

    private boolean addScreen(String query, String title, String subtitle, String id, String keywords) {
        // The query arrives lowercased and the keywords are lowercase literals, while the title is
        // lowercased here. For example, "gps" matches the recording screen through its keywords.
        if (!query.isEmpty() && !keywords.contains(query) && !title.toLowerCase(Locale.ROOT).contains(query)) return false;
        // The section header goes in only when the list is empty, so it always precedes the first
        // app screen.
        if (results.getChildCount() == 0) results.addView(text("В ПРИЛОЖЕНИИ", 14, true));
        addResult("Экран приложения", title, subtitle, () -> openNative.accept(id));
        return true;
    }

    private void fetchSite(String query, int id) {
        if (scope != null) scope.cancel();
        scope = new RequestScope();
        // The thread keeps this local reference because the field may be replaced by a later fetch
        // before the request ends.
        RequestScope operation = scope;
        new Thread(() -> {
            ApiResult response = ApiClient.request(
                    "GET",
                    "/api/search?q=" + Uri.encode(query) + "&limit=20",
                    null,
                    false,
                    operation
            );
            JSONArray items = null;
            String moreUrl = null;
            // The body is read only for a 200 JSON response with no failure. Anything else leaves
            // items null, which the UI shows as "search unavailable".
            if (ApiResults.status(response) == 200
                    && response.getFailure() == null
                    && response.getBodyKind() == ApiBodyKind.JSON) {
                JSONObject body = ApiResults.body(response);
                items = body.optJSONArray("items");
                if (items != null) moreUrl = body.optString("moreUrl");
            }
            // These are effectively final copies, so the posted lambda can capture them.
            JSONArray itemsCopy = items;
            String moreUrlCopy = moreUrl;
            post(() -> {
                // This drops the result if the panel has left the window or a newer edit, detach
                // or search has bumped requestId.
                if (!isAttachedToWindow() || id != requestId) return;
                needsSearch = false;
                // The list is rebuilt with the same app-screen matches as renderLocal, which
                // removes the searching placeholder.
                results.removeAllViews();
                boolean local = false;
                String lower = query.toLowerCase(Locale.ROOT);
                local |= addScreen(lower, "Запись поездки", "GPS-трек, карта и сохранённые поездки", "recording", "запись поездки gps трек карта маршрут");
                local |= addScreen(lower, "Лента", "Подписки, поездки, результаты и посты", "feed", "лента подписки поездки результаты посты");
                local |= addScreen(lower, "Аккаунт и настройки", "Профиль, Intervals.icu, FTP и вес", "account", "аккаунт настройки профиль intervals ftp вес");
                local |= addScreen(lower, "Сайт PELLENOR", "Календарь, гонки, результаты и другие разделы", "site", "сайт календарь гонки результаты");
                if (itemsCopy == null) {
                    results.addView(text("Поиск сайта недоступен. Проверьте интернет.", 15, false), spacing(16));
                    return;
                }
                // The header gets a 20dp gap only when app-screen rows come before it.
                results.addView(text("НА САЙТЕ", 14, true), spacing(local ? 20 : 0));
                for (int index = 0; index < itemsCopy.length(); index++) {
                    JSONObject item = itemsCopy.optJSONObject(index);
                    if (item == null) continue;
                    String path = item.optString("url");
                    // Items whose url safePath rejects are skipped without a row.
                    if (!safePath(path)) continue;
                    addResult(
                            item.optString("typeLabel"),
                            item.optString("title"),
                            item.optString("subtitle"),
                            () -> openSite.accept(path)
                    );
                }
                // This checks the raw array length, not how many rows were added.
                if (itemsCopy.length() == 0) {
                    results.addView(text("По этому запросу ничего не найдено.", 15, false), spacing(10));
                }
                if (safePath(moreUrlCopy)) addResult("", "Показать все результаты", "", () -> openSite.accept(moreUrlCopy));
                // The scroll is posted so it runs after the new rows are laid out; the field is
                // cleared so the offset applies only once.
                if (restoredScroll > 0) {
                    int y = restoredScroll;
                    restoredScroll = 0;
                    scroll.post(() -> scroll.scrollTo(0, y));
                }
            });
        }).start();
    }

    /**
     * Together with getResultsScroll and restoreQuery, this lets a host save and restore the
     * panel's text and scroll position.
     */
    String getQuery() { return query.getText().toString(); }
    int getResultsScroll() { return scroll.getScrollY(); }
    void restoreQuery(String value, int scroll) {
        // setText fires the TextWatcher, which renders local matches and schedules the debounced
        // site search like a typed query; the offset is kept after it, for this text's results.
        query.setText(value == null ? "" : value);
        restoredScroll = scroll;
    }

    /**
     * If a search was cut off by detaching, it runs at once with a fresh id and skips the
     * debounce.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (needsSearch && getQuery().trim().length() >= 2) {
            if (pending != null) handler.removeCallbacks(pending);
            fetchSite(getQuery().trim(), ++requestId);
        }
    }

    /**
     * Bumping requestId makes any response already posted a no-op. needsSearch is left as is, so
     * reattaching can repeat the search.
     */
    @Override protected void onDetachedFromWindow() {
        query.clearFocus();
        requestId++;
        if (pending != null) handler.removeCallbacks(pending);
        if (scope != null) scope.cancel();
        super.onDetachedFromWindow();
    }

    private static boolean safePath(String value) {
        // Links are resolved against the API base URL, with the debug flag passed through. Only
        // calendar, event, protocol and web results count as openable, so any other type is
        // rejected.
        EventLinkResolver.Result parsed = EventLinkResolver.resolve(value, ApiClient.baseUrl(), BuildConfig.DEBUG);
        return parsed.type == EventLinkResolver.Type.CALENDAR
                || parsed.type == EventLinkResolver.Type.EVENT
                || parsed.type == EventLinkResolver.Type.PROTOCOL
                || parsed.type == EventLinkResolver.Type.WEB;
    }

    /**
     * Builds a bordered, clickable card and appends it to the end of results. An empty label or
     * subtitle leaves that line out.
     */
    private void addResult(String label, String title, String subtitle, Runnable click) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(VERTICAL);
        row.setPadding(dp(14), dp(11), dp(14), dp(11));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setStroke(dp(2), Color.BLACK);
        background.setCornerRadius(dp(10));
        row.setBackground(background);
        if (!label.isEmpty()) {
            TextView kind = text(label, 12, true);
            kind.setTextColor(ORANGE);
            row.addView(kind);
        }
        row.addView(text(title, 16, true), spacing(4));
        if (!subtitle.isEmpty()) row.addView(text(subtitle, 13, false), spacing(4));
        row.setClickable(true);
        row.setFocusable(true);
        row.setOnClickListener(v -> click.run());
        results.addView(row, spacing(9));
    }

    private TextView text(String value, int size, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(Color.BLACK);
        // setTextSize without a unit takes scaled pixels, so the sizes here follow the user's font
        // scale.
        view.setTextSize(size);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Returns a fresh full-width, wrap-content LayoutParams on each call, with the top margin
     * converted to pixels.
     */
    private LayoutParams spacing(int top) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        return params;
    }

    /**
     * Rounds to the nearest pixel: 14dp at density 2.75 gives 38.5 + 0.5, which becomes 39.
     */
    private int dp(int value) { return (int)(value * getResources().getDisplayMetrics().density + .5f); }
}
