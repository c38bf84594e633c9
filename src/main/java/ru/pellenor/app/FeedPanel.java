/*
 * Builds a scrolling Android screen for the signed-in user's activity feed, the list of followed
 * racers with a debounced racer search, and the user's own uploaded rides with publish controls.
 * Attaching to a window checks the session and either shows a login prompt or calls refresh.
 * Refresh fetches the feed and then the rides on a background thread and hands both replies to the
 * UI thread through post. Each write (new post, delete, follow, unfollow, publish, hide) goes
 * through mutate or the composer on a worker thread, and on success calls refresh, so the screen
 * is rebuilt from server data rather than patched locally. The shared RequestScope and the
 * refreshToken and searchToken counters let a detach or a newer request cause older replies to be
 * ignored.
 */
package ru.pellenor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pellenor.app.core.network.ApiBodyKind;
import ru.pellenor.app.core.network.ApiClient;
import ru.pellenor.app.core.network.ApiResult;
import ru.pellenor.app.core.network.ApiResults;
import ru.pellenor.app.core.network.RequestScope;

/** Authenticated feed, follows, racer search and publication controls. */
final class FeedPanel extends ScrollView {
    /**
     * Accent colour for primary buttons and for the type and date label on feed cards.
     */
    private static final int ORANGE = Color.rgb(255, 74, 0);

    /**
     * Single vertical container for every section, because a ScrollView takes only one direct
     * child.
     */
    private final LinearLayout body;
    /**
     * Holds the composer or profile prompt, the activity heading and the feed cards; it also hosts
     * the login and retry buttons.
     */
    private final LinearLayout items;
    /**
     * Cards for the user's own rides, rebuilt by renderRides or replaced by an error line.
     */
    private final LinearLayout rides;
    /**
     * Cards for followed racers, rebuilt by renderFollows.
     */
    private final LinearLayout follows;
    /**
     * Search results for the racer field, cleared on every keystroke and refilled by searchRacers.
     */
    private final LinearLayout racerMatches;
    private final TextView status;
    private final TextView followingHeading;
    private final TextView ridesHeading;
    private final TextView ridesHint;
    private final Runnable openAccount;
    private final java.util.function.Consumer<String> openSite;
    /**
     * Passed to every ApiClient call and cancelled on detach and in clearPersonalData;
     * onAttachedToWindow replaces a cancelled scope with a new one.
     */
    private RequestScope requests = new RequestScope();
    /**
     * Main-looper handler used only to delay the racer search; network replies return through
     * View.post instead.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The delayed search still waiting to run, kept so the next keystroke or a detach can remove
     * it.
     */
    private Runnable pendingSearch;
    /**
     * Bumped on each keystroke; a search reply is shown only if its token still matches, so slow
     * replies to older queries are dropped.
     */
    private int searchToken;

    /**
     * Racer profile id from the feed reply; 0, which optInt returns when the value is absent,
     * hides the composer and ride sharing.
     */
    private int ownRacerId;
    private EditText racerSearch;
    /**
     * Generation counter for refresh, bumped by each refresh, by detach and by clearPersonalData,
     * so a feed reply from an older generation is ignored.
     */
    private int refreshToken;
    /**
     * True after a successful feed load, so a reattach skips refetching until a session change,
     * invalidateFeedCache or clearPersonalData resets it.
     */
    private boolean loaded;
    /**
     * Session state seen at the last attach; null means unknown, so the next attach treats it as
     * changed.
     */
    private Boolean lastSessionState;

    /**
     * Builds the fixed skeleton once: title, status, items, following heading and list, search
     * field and matches, then rides heading, hint and list. Content is filled in later by refresh,
     * and the two callbacks let the host open the account screen or a site path.
     */
    FeedPanel(Context context, Runnable openAccount, java.util.function.Consumer<String> openSite) {
        super(context);
        this.openAccount = openAccount;
        this.openSite = openSite;
        setFillViewport(true);
        setBackgroundColor(Color.WHITE);

        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(20), dp(20), dp(28));
        addView(body);

        body.addView(text("ЛЕНТА", 32, true));
        body.addView(text("Поездки, результаты и истории гонщиков, за которыми вы следите.", 15, false),
            gap(8));
        status = text("Загружаем ленту…", 14, false);
        body.addView(status, gap(16));
        items = new LinearLayout(context);
        items.setOrientation(LinearLayout.VERTICAL);
        body.addView(items);

        followingHeading = text("ПОДПИСКИ", 22, true);
        body.addView(followingHeading, gap(22));
        follows = new LinearLayout(context);
        follows.setOrientation(LinearLayout.VERTICAL);
        body.addView(follows);
        racerSearch = input("Найти гонщика по имени", false);
        body.addView(racerSearch, gap(12));
        racerMatches = new LinearLayout(context);
        racerMatches.setOrientation(LinearLayout.VERTICAL);
        body.addView(racerMatches);
        racerSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
            // Each change bumps the token, cancels the pending search and clears old matches, then
            // schedules a search 300 ms later. For example, typing two letters and then a third
            // within 300 ms removes the first search and runs only the one for the longer query.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                final int token = ++searchToken;
                if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
                final String query = s.toString().trim();
                racerMatches.removeAllViews();
                // Queries shorter than two trimmed characters stop after the cancel and clear, so
                // deleting back to one character leaves no results and no pending search.
                if (query.length() < 2) return;
                pendingSearch = () -> searchRacers(query, token);
                handler.postDelayed(pendingSearch, 300);
            }
        });

        ridesHeading = text("МОИ ПОЕЗДКИ", 22, true);
        body.addView(ridesHeading, gap(24));
        ridesHint = text("Поездки видны подписчикам только после вашего разрешения.", 14, false);
        body.addView(ridesHint, gap(6));
        rides = new LinearLayout(context);
        rides.setOrientation(LinearLayout.VERTICAL);
        body.addView(rides);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow cancels the scope, so a re-attached panel needs a fresh one for its
        // next requests.
        if (requests.isCancelled()) requests = new RequestScope();
        boolean hasSession = ApiClient.hasSession();
        // The first attach or a session change in either direction forgets the loaded feed and
        // clears items, so content from another session is not kept.
        if (lastSessionState == null || lastSessionState != hasSession) {
            lastSessionState = hasSession;
            loaded = false;
            items.removeAllViews();
        }
        // Signed out, only the login button is shown; it is added only when items is empty, so
        // repeated attaches do not stack buttons.
        if (!hasSession) {
            status.setText("Войдите в аккаунт, чтобы видеть подписки.");
            if (items.getChildCount() == 0) {
                Button login = button("ВОЙТИ В АККАУНТ", ORANGE, Color.WHITE);
                items.addView(login, gap(10));
                login.setOnClickListener(v -> openAccount.run());
            }
            racerSearch.setVisibility(View.GONE);
            followingHeading.setVisibility(View.GONE);
            ridesHeading.setVisibility(View.GONE);
            ridesHint.setVisibility(View.GONE);
            rides.setVisibility(View.GONE);
            return;
        }
        // Signed in with the feed already loaded: keep the current views instead of fetching
        // again.
        if (loaded) return;
        refresh();
    }

    @Override protected void onDetachedFromWindow() {
        // Cancelling, bumping refreshToken and removing the pending search mean that any reply
        // arriving after detach is either not requested or ignored.
        requests.cancel();
        refreshToken++;
        if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
        super.onDetachedFromWindow();
    }

    /**
     * Only clears the flag, so the reload happens on the next attach; a panel that is currently
     * attached is not refreshed by this call.
     */
    void invalidateFeedCache() { loaded = false; }

    /**
     * Wipes all views and ids tied to the signed-in user and restores section visibility. Clearing
     * the search text also fires the watcher, which bumps searchToken. Resetting lastSessionState
     * to null makes the next attach re-check the session.
     */
    void clearPersonalData() {
        requests.cancel();
        refreshToken++;
        loaded = false;
        ownRacerId = 0;
        items.removeAllViews();
        follows.removeAllViews();
        rides.removeAllViews();
        racerMatches.removeAllViews();
        status.setText("Войдите в аккаунт, чтобы видеть подписки.");
        racerSearch.setText("");
        follows.setVisibility(View.VISIBLE);
        followingHeading.setVisibility(View.VISIBLE);
        racerSearch.setVisibility(View.VISIBLE);
        ridesHeading.setVisibility(View.VISIBLE);
        ridesHint.setVisibility(View.VISIBLE);
        rides.setVisibility(View.VISIBLE);
        lastSessionState = null;
    }

    private void refresh() {
        // Both requests run one after the other on a single new thread. The rides request is made
        // only after a valid 200 feed reply; otherwise an empty code-0 Reply is used.
        final int token = ++refreshToken;
        new Thread(() -> {
            Reply feedReply = request("GET", "/api/app/feed", null);
            Reply rideReply = feedReply.code == 200 && !feedReply.invalid
                ? request("GET", "/api/app/feed/my-rides", null)
                : new Reply(0, new JSONObject());
            post(() -> {
                // Ignored when detached, or when a newer refresh, a detach or clearPersonalData
                // has bumped the token.
                if (!isAttachedToWindow() || token != refreshToken) return;
                // A 200 reply that lacks ownRacerId, items or following counts as malformed even
                // though it parsed as JSON.
                boolean invalidFeed = feedReply.code == 200
                    && (!feedReply.body.has("ownRacerId")
                        || feedReply.body.optJSONArray("items") == null
                        || feedReply.body.optJSONArray("following") == null);
                boolean invalidRides = rideReply.code == 200
                    && (rideReply.invalid || rideReply.body.optJSONArray("rides") == null);
                // The status message is chosen in this order: 401, then 404, then malformed, then
                // code 0 (which shows the reply's error text), else a generic message. For
                // example, a 500 reply with a JSON body reaches the last branch.
                if (feedReply.code != 200 || feedReply.invalid || invalidFeed) {
                    status.setText(feedReply.code == 401
                        ? "Сессия истекла. Войдите в аккаунт."
                        : feedReply.code == 404
                            ? "Лента ждёт обновления сервера PELLENOR."
                            : feedReply.invalid || invalidFeed
                                ? "Сервер вернул некорректный ответ. Попробуйте позже."
                                : feedReply.code == 0
                                    ? feedReply.error
                                    : "Лента пока недоступна. Попробуйте позже.");
                    items.removeAllViews();
                    // A single button fits the failure: 401 opens the account screen, 404 opens
                    // the site's /events path, and anything else runs refresh again.
                    Button retry = button(feedReply.code == 401 ? "ВОЙТИ" : feedReply.code == 404 ? "ОТКРЫТЬ САЙТ" : "ПОВТОРИТЬ", ORANGE, Color.WHITE);
                    items.addView(retry, gap(12));
                    retry.setOnClickListener(v -> {
                        if (feedReply.code == 401) openAccount.run();
                        else if (feedReply.code == 404) openSite.accept("/events");
                        else refresh();
                    });
                    // Every section is hidden so only the status and the button remain; loaded
                    // stays false, so the next attach tries again.
                    follows.setVisibility(View.GONE);
                    followingHeading.setVisibility(View.GONE);
                    racerSearch.setVisibility(View.GONE);
                    ridesHeading.setVisibility(View.GONE);
                    ridesHint.setVisibility(View.GONE);
                    rides.setVisibility(View.GONE);
                    return;
                }
                loaded = true;
                // Assigned before rendering because renderItems and renderRides both read it.
                ownRacerId = feedReply.body.optInt("ownRacerId");
                status.setText("");
                // A failed load or a missing session may have hidden these sections.
                follows.setVisibility(View.VISIBLE);
                followingHeading.setVisibility(View.VISIBLE);
                racerSearch.setVisibility(View.VISIBLE);
                ridesHeading.setVisibility(View.VISIBLE);
                ridesHint.setVisibility(View.VISIBLE);
                rides.setVisibility(View.VISIBLE);
                renderItems(feedReply.body.optJSONArray("items"));
                renderFollows(feedReply.body.optJSONArray("following"));
                // A failed or malformed rides reply leaves the feed visible and puts an inline
                // message in the rides section instead.
                if (rideReply.code == 200 && !invalidRides) renderRides(rideReply.body.optJSONArray("rides"));
                else {
                    rides.removeAllViews();
                    rides.addView(text(invalidRides ? "Сервер вернул некорректный ответ по поездкам." : "Не удалось загрузить поездки. Попробуйте обновить ленту.", 14, false), gap(10));
                }
            });
        }).start();
    }

    /**
     * Rebuilds items: the composer or the link-profile prompt, the activity heading, then one card
     * per feed object, skipping entries that are not objects.
     */
    private void renderItems(JSONArray feed) {
        items.removeAllViews();
        if (ownRacerId > 0) {
            LinearLayout composer = card();
            composer.addView(text("НОВЫЙ ПОСТ", 18, true));
            EditText editor = input("Что нового на тренировках и гонках?", false);
            editor.setSingleLine(false);
            editor.setMinLines(3);
            composer.addView(editor, gap(10));
            TextView composerStatus = text("Пост увидят подписчики вашего профиля.", 13, false);
            composer.addView(composerStatus, gap(8));
            Button submit = button("ОПУБЛИКОВАТЬ", ORANGE, Color.WHITE);
            composer.addView(submit, gap(10));
            submit.setOnClickListener(v -> {
                // The trimmed text must be 1 to 2000 characters, so text made only of spaces is
                // rejected as empty.
                String value = editor.getText().toString().trim();
                if (value.isEmpty() || value.length() > 2000) {
                    composerStatus.setText("Введите текст до 2000 символов.");
                    return;
                }
                // Disabled while the request is in flight, so repeated taps do not send the post
                // twice; it is re-enabled whatever the outcome.
                submit.setEnabled(false);
                composerStatus.setText("Публикуем…");
                new Thread(() -> {
                    Reply result;
                    // JSONObject.put can throw JSONException; that case becomes a code-0 Reply and
                    // the generic failure message.
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("body", value);
                        result = request("POST", "/api/app/feed/posts", payload);
                    } catch (Exception ignored) {
                        result = new Reply(0, new JSONObject());
                    }
                    final Reply response = result;
                    post(() -> {
                        if (!isAttachedToWindow()) return;
                        submit.setEnabled(true);
                        // Success needs exactly 201, a JSON body and ok true; the editor is then
                        // cleared and refresh rebuilds items, composer included.
                        if (response.code == 201 && !response.invalid && response.body.optBoolean("ok")) {
                            editor.setText("");
                            refresh();
                        }
                        else composerStatus.setText(response.code == 429 ? "Не больше 10 постов в сутки." : "Не удалось опубликовать. Попробуйте ещё раз.");
                    });
                }).start();
            });
            items.addView(composer, gap(10));
        } else {
            items.addView(text("Чтобы писать посты и делиться поездками, привяжите профиль гонщика в аккаунте.", 14, false), gap(10));
            Button openAccountButton = button("ОТКРЫТЬ АККАУНТ", Color.BLACK, Color.WHITE);
            items.addView(openAccountButton, gap(10));
            openAccountButton.setOnClickListener(v -> openAccount.run());
        }
        items.addView(text("АКТИВНОСТЬ", 22, true), gap(24));
        if (feed == null || feed.length() == 0) {
            items.addView(text("Пока пусто. Найдите гонщиков ниже и подпишитесь на них.", 15, false), gap(12));
            return;
        }
        for (int i = 0; i < feed.length(); i++) {
            JSONObject item = feed.optJSONObject(i);
            if (item == null) continue;
            // Cards branch on type; any type other than post or ride is shown as a race result.
            final String type = item.optString("type");
            String author = item.optString("author", "Гонщик");
            final int racerId = item.optInt("racerId");
            LinearLayout card = card();
            TextView authorView = text(author, 18, true);
            card.addView(authorView);
            // Only authors with a positive racerId get a tappable name that opens their racer page
            // on the site.
            if (racerId > 0) {
                authorView.setOnClickListener(v -> openSite.accept("/racer/" + racerId));
                authorView.setClickable(true);
            }
            String label = "post".equals(type) ? "ПОСТ" : "ride".equals(type) ? "ПОЕЗДКА" : "РЕЗУЛЬТАТ ГОНКИ";
            // Results show the race year; other types show the formatted at timestamp, and an
            // empty date drops the separator.
            String when = "result".equals(type) ? String.valueOf(item.optInt("raceYear")) : date(item.optString("at"));
            TextView meta = text(label + (when.isEmpty() ? "" : " · " + when), 12, true);
            meta.setTextColor(ORANGE);
            card.addView(meta, gap(5));
            if ("post".equals(type)) {
                card.addView(text(item.optString("body"), 15, false), gap(10));
                // Delete is offered only on items the server marks as own, and asks for
                // confirmation before sending the DELETE.
                if (item.optBoolean("own")) {
                    String id = item.optString("id");
                    Button delete = button("УДАЛИТЬ ПОСТ", Color.WHITE, Color.BLACK);
                    card.addView(delete, gap(8));
                    delete.setOnClickListener(v -> confirm("Удалить пост?", () -> mutate("DELETE", "/api/app/feed/posts/" + id)));
                }
            } else if ("ride".equals(type)) {
                // Metres become kilometres with one decimal in the Russian locale, and seconds are
                // integer-divided into whole minutes. For example, 12345 m and 3725 s show as 12,3
                // км · 62 мин.
                card.addView(text(String.format(Locale.forLanguageTag("ru-RU"), "%.1f км · %d мин", item.optDouble("distanceM") / 1000.0, item.optInt("durationSec") / 60), 16, false), gap(10));
                JSONArray media = item.optJSONArray("media");
                if (media != null) for (int j = 0; j < media.length(); j++) {
                    JSONObject file = media.optJSONObject(j);
                    // Media entries without a URL are skipped, and types other than image or video
                    // add nothing.
                    if (file == null || file.optString("url").isEmpty()) continue;
                    String url = file.optString("url");
                    if ("image".equals(file.optString("type"))) {
                        ImageView image = new ImageView(getContext());
                        image.setBackgroundColor(0xffeeeeee);
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        card.addView(image, gap(8));
                        // The height is set after addView, once the view holds its layout params.
                        image.getLayoutParams().height = dp(230);
                        image.setOnClickListener(v -> openMedia(url));
                        // Each image downloads on its own thread with a 10 s connect and 15 s read
                        // timeout. Any failure leaves the grey background, and the bitmap is set
                        // only if the view is still attached.
                        new Thread(() -> {
                            Bitmap bitmap = null;
                            HttpURLConnection connection = null;
                            try {
                                connection = (HttpURLConnection) new URL(url).openConnection();
                                connection.setConnectTimeout(10000);
                                connection.setReadTimeout(15000);
                                try (java.io.InputStream input = connection.getInputStream()) { bitmap = BitmapFactory.decodeStream(input); }
                            } catch (Exception ignored) {
                            } finally {
                                if (connection != null) connection.disconnect();
                            }
                            final Bitmap decodedBitmap = bitmap;
                            post(() -> { if (decodedBitmap != null && image.isAttachedToWindow()) image.setImageBitmap(decodedBitmap); });
                        }).start();
                    } else if ("video".equals(file.optString("type"))) {
                        // The video streams from the URL, and the MediaController anchored to it
                        // supplies the playback controls.
                        VideoView video = new VideoView(getContext());
                        MediaController controls = new MediaController(getContext());
                        controls.setAnchorView(video);
                        video.setMediaController(controls);
                        card.addView(video, gap(8));
                        video.getLayoutParams().height = dp(230);
                        video.setVideoURI(Uri.parse(url));
                    }
                }
            } else {
                // Hyphens in the slug become spaces, so "spring-cup" reads "spring cup"; the year
                // follows, then the distance, a positive position and the time when each is
                // present.
                String slug = item.optString("raceSlug").replace('-', ' ');
                String summary = (slug.isEmpty() ? "Гонка" : slug) + " · " + item.optInt("raceYear") + (item.optString("distance").isEmpty() ? "" : " · " + item.optString("distance"));
                if (item.optInt("position") > 0) summary += " · место " + item.optInt("position");
                if (!item.optString("time").isEmpty()) summary += " · " + item.optString("time");
                card.addView(text(summary, 16, false), gap(10));
            }
            items.addView(card, gap(10));
        }
    }

    private void openMedia(String url) {
        try {
            // Hands the URL to whatever app handles ACTION_VIEW; if none exists or the launch
            // throws, the panel status shows an error instead.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
            status.setText("Не удалось открыть фото.");
        }
    }

    /**
     * One card per followed racer. Unfollow sends the DELETE at once, without confirmation, and
     * mutate refreshes on success.
     */
    private void renderFollows(JSONArray list) {
        follows.removeAllViews();
        if (list == null || list.length() == 0) {
            follows.addView(text("Вы ещё ни на кого не подписаны.", 14, false), gap(8));
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            final int racerId = item.optInt("racerId");
            LinearLayout card = card();
            card.addView(text(item.optString("name"), 16, true));
            Button button = button("ОТПИСАТЬСЯ", Color.WHITE, Color.BLACK);
            card.addView(button, gap(8));
            button.setOnClickListener(v -> mutate("DELETE", "/api/app/feed/follows/" + racerId));
            follows.addView(card, gap(10));
        }
    }

    /**
     * Runs on a new thread with the query URL-encoded. The reply is dropped if the panel is
     * detached or a newer keystroke changed searchToken.
     */
    private void searchRacers(String query, int token) {
        new Thread(() -> {
            Reply reply = request("GET", "/api/app/feed/racers?q=" + Uri.encode(query), null);
            post(() -> {
                if (!isAttachedToWindow() || token != searchToken) return;
                racerMatches.removeAllViews();
                if (reply.code != 200 || reply.invalid) {
                    racerMatches.addView(text(reply.invalid ? "Сервер вернул некорректный ответ." : "Поиск гонщиков недоступен.", 14, false), gap(8));
                    return;
                }
                JSONArray matches = reply.body.optJSONArray("racers");
                if (matches == null || matches.length() == 0) {
                    racerMatches.addView(text("Гонщики не найдены.", 14, false), gap(8));
                    return;
                }
                for (int i = 0; i < matches.length(); i++) {
                    JSONObject racer = matches.optJSONObject(i);
                    if (racer == null) continue;
                    int id = racer.optInt("id");
                    LinearLayout card = card();
                    card.addView(text(racer.optString("name"), 16, true));
                    // Racers already followed get a disabled button; the others POST their id, and
                    // on success mutate clears the field, which empties these matches.
                    Button button = button(racer.optBoolean("following") ? "ВЫ ПОДПИСАНЫ" : "ПОДПИСАТЬСЯ", ORANGE, Color.WHITE);
                    button.setEnabled(!racer.optBoolean("following"));
                    card.addView(button, gap(8));
                    button.setOnClickListener(v -> {
                        try {
                            JSONObject payload = new JSONObject();
                            payload.put("racerId", id);
                            mutate("POST", "/api/app/feed/follows", payload);
                        } catch (Exception ignored) {}
                    });
                    racerMatches.addView(card, gap(9));
                }
            });
        }).start();
    }

    /**
     * The empty-list message takes precedence over the profile check, and only the first 10 rides
     * are shown.
     */
    private void renderRides(JSONArray list) {
        rides.removeAllViews();
        if (list == null || list.length() == 0) {
            rides.addView(text("Загруженных поездок пока нет.", 14, false), gap(10));
            return;
        }
        if (ownRacerId <= 0) {
            rides.addView(text("Привяжите профиль гонщика, чтобы публиковать поездки.", 14, false), gap(10));
            return;
        }
        for (int i = 0; i < Math.min(list.length(), 10); i++) {
            JSONObject ride = list.optJSONObject(i);
            if (ride == null) continue;
            final String id = ride.optString("id");
            final boolean published = ride.optBoolean("published");
            LinearLayout card = card();
            card.addView(text(date(ride.optString("startedAt")), 16, true));
            card.addView(text(String.format(Locale.forLanguageTag("ru-RU"), "%.1f км", ride.optDouble("distanceM") / 1000.0), 14, false), gap(4));
            Button action = button(published ? "СКРЫТЬ ОТ ПОДПИСЧИКОВ" : "ПОДЕЛИТЬСЯ ПОЕЗДКОЙ", published ? Color.WHITE : ORANGE, published ? Color.BLACK : Color.WHITE);
            card.addView(action, gap(8));
            // Hiding a ride happens at once; publishing asks for confirmation first and sends an
            // empty JSON body.
            action.setOnClickListener(v -> {
                if (published) mutate("DELETE", "/api/app/feed/rides/" + id + "/publish");
                else confirm("Показать поездку подписчикам?", () -> mutate("POST", "/api/app/feed/rides/" + id + "/publish", new JSONObject()));
            });
            rides.addView(card, gap(9));
        }
    }

    /**
     * The negative button has no listener, so it only dismisses the dialog; the action runs on the
     * UI thread when Да is tapped.
     */
    private void confirm(String message, Runnable action) {
        new AlertDialog.Builder(getContext())
            .setMessage(message).setNegativeButton("Отмена", null)
            .setPositiveButton("Да", (d, w) -> action.run()).show();
    }

    /**
     * Overload for requests that send no body, such as DELETE.
     */
    private void mutate(String method, String path) { mutate(method, path, null); }

    /**
     * Shared write path: shows a saving status, sends the request on a new thread, then refreshes
     * on success. Success needs any 2xx code, a JSON body and ok true.
     */
    private void mutate(String method, String path, JSONObject payload) {
        status.setText("Сохраняем…");
        new Thread(() -> {
            Reply reply = request(method, path, payload);
            post(() -> {
                if (!isAttachedToWindow()) return;
                if (reply.code >= 200 && reply.code < 300 && !reply.invalid && reply.body.optBoolean("ok")) {
                    // Clearing the field fires the watcher, which bumps searchToken and empties
                    // the matches; refresh then replaces the saving status.
                    racerSearch.setText("");
                    refresh();
                }
                else status.setText("Не удалось сохранить. Попробуйте ещё раз.");
            });
        }).start();
    }

    /**
     * Blocks until the reply arrives, so callers here run it on worker threads. Passing requests
     * lets a detach or clearPersonalData cancel it.
     */
    private Reply request(String method, String path, JSONObject payload) {
        ApiResult result = ApiClient.request(method, path, payload, requests);
        // Only a failure, or a 200 whose body is not JSON, counts as invalid; for example, a 404
        // with an HTML body stays valid and is handled by its code.
        boolean invalid = result.getFailure() != null ||
            (result.getStatusCode() == 200 && result.getBodyKind() != ApiBodyKind.JSON);
        return new Reply(ApiResults.status(result), ApiResults.body(result), invalid, result.errorDescription());
    }

    /**
     * Immutable reply snapshot, safe to read from the posted UI callback; the shorter constructors
     * default invalid to false and error to an empty string.
     */
    private static final class Reply { final int code; final JSONObject body; final boolean invalid; final String error;
        Reply(int code, JSONObject body) { this(code, body, false, ""); }
        Reply(int code, JSONObject body, boolean invalid) { this(code, body, invalid, ""); }
        Reply(int code, JSONObject body, boolean invalid, String error) { this.code = code; this.body = body; this.invalid = invalid; this.error = error; }
    }

    /**
     * White card with 12 dp rounded corners, a 3 dp black border and inner padding, used for every
     * list entry.
     */
    private LinearLayout card() {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(15), dp(16), dp(15));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(12));
        background.setStroke(dp(3), Color.BLACK);
        card.setBackground(background);
        return card;
    }

    /**
     * The size is in sp, as set by setTextSize; bold switches to the default bold typeface.
     */
    private TextView text(String value, int sp, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(Color.BLACK);
        view.setTextSize(sp);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * The flag here controls only single-line mode; the composer switches to multi-line afterwards
     * with setSingleLine(false).
     */
    private EditText input(String hint, boolean password) {
        EditText value = new EditText(getContext());
        value.setHint(hint);
        value.setTextSize(16);
        value.setSingleLine(!password);
        value.setMinHeight(dp(52));
        value.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(10));
        background.setStroke(dp(2), Color.BLACK);
        value.setBackground(background);
        return value;
    }

    /**
     * A flat colour replaces the default button background, and all-caps is off, so labels show
     * exactly as written.
     */
    private Button button(String label, int background, int foreground) {
        Button view = new Button(getContext());
        view.setText(label);
        view.setAllCaps(false);
        view.setTextSize(13);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setTextColor(foreground);
        view.setBackgroundColor(background);
        view.setMinHeight(dp(48));
        return view;
    }

    /**
     * Full-width, wrap-height params whose top margin, given in dp, spaces each stacked child from
     * the one above.
     */
    private FrameLayout.LayoutParams gap(int space) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(space);
        return params;
    }

    /**
     * Parses an ISO-8601 instant and formats it as day, full month name and year in Russian, using
     * the device's default time zone. Missing or unparsable input returns an empty string, which
     * callers treat as no date.
     */
    private String date(String iso) {
        try {
            return new SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("ru-RU"))
                .format(new Date(Instant.parse(iso).toEpochMilli()));
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Scales by screen density and rounds by adding 0.5 before truncating; at density 2.75, dp(20)
     * is 55.5, giving 55.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5F);
    }
}
