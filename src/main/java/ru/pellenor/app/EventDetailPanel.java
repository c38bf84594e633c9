/*
 * Shows one race event as a scrolling card built from JSON that the repository returns. The
 * constructor draws any cached copy at once. Attaching to a window starts a background fetch, and
 * its reply is posted back to the UI thread, where it either rebuilds the whole body through
 * render or shows an error or stale-data banner. The generation counter, the loading flag and the
 * current RequestScope together decide whether a reply is still wanted; detaching invalidates all
 * three. Render clears the body and calls the section renderers in a fixed order, each appending
 * views built by the label, action and margins helpers. Every retry button clears loading and
 * calls load again.
 */
package ru.pellenor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pellenor.app.core.network.ApiClient;
import ru.pellenor.app.core.network.RequestScope;
import ru.pellenor.app.feature.events.EventDetailRepository;

final class EventDetailPanel extends ScrollView {
  private static final int BLACK = Color.BLACK;
  private static final int WHITE = Color.WHITE;
  private static final int ORANGE = Color.rgb(0xff, 0x4a, 0x00);
  /**
   * Cover bitmaps keyed by URL and shared by every panel in the process, so re-rendering or
   * reopening a card skips the download. Background cover threads write to it and the UI thread
   * reads it, hence the concurrent map; nothing in this class removes entries.
   */
  private static final ConcurrentHashMap<String, Bitmap> COVERS = new ConcurrentHashMap<>();

  private final long eventId;
  private final Consumer<String> openUrl;
  private final Consumer<String> share;
  private final LinearLayout body;
  private TextView status;
  private EventParticipantsPanel participantsPanel;
  private JSONObject loadedData;
  private Long loadedSavedAt;
  private LinearLayout refreshErrorBlock;
  /**
   * Incremented by each load and each detach; a fetch reply is applied only while this still
   * equals the token captured when that fetch started.
   */
  private int generation;
  /**
   * Consumed by the next render that runs after it is set, then reset to 0; zero means nothing to
   * restore.
   */
  private int pendingScroll;
  /**
   * Blocks overlapping fetches. It is cleared by the reply that is applied, by a detach, and by
   * retry handlers just before they call load.
   */
  private boolean loading;
  /**
   * Replaced on reattach once cancelled, so every identity change also marks replies from older
   * fetches as stale.
   */
  private RequestScope requests = new RequestScope();

  EventDetailPanel(Context context,
                   long eventId,
                   Consumer<String> openUrl,
                   Consumer<String> share) {
    super(context);
    this.eventId = eventId;
    this.openUrl = openUrl;
    this.share = share;
    setFillViewport(true);
    setBackgroundColor(WHITE);
    body = new LinearLayout(context);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(18), dp(18), dp(18), dp(28));
    addView(body, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    status = label("ЗАГРУЖАЕМ КАРТОЧКУ…", 15, true);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    body.addView(status, margins(0));
    // Drawing the cached copy first gives the user a card without waiting for the network. It also
    // sets loadedData, so a later failed refresh shows a banner over this card instead of the full
    // error screen.
    EventDetailRepository.FetchResult cached =
        EventDetailRepository.cachedDetail(context.getApplicationContext(), eventId);
    if (cached != null && cached.getJson() != null) render(cached, false);
  }

  /**
   * Only stores the offset. It is applied after the next render rather than now, because the body
   * may still be empty or about to be rebuilt.
   */
  void restoreScroll(int scrollY) {
    pendingScroll = scrollY;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // A detach cancels the scope, so without a fresh one the new fetch would be handed an already
    // cancelled scope.
    if (requests.isCancelled()) requests = new RequestScope();
    load();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Bumping the counter before cancelling makes any reply still in flight fail the token check
    // in load.
    generation++;
    requests.cancel();
    loading = false;
    super.onDetachedFromWindow();
  }

  private void load() {
    // While a fetch is pending this is a no-op. Retry handlers reset loading first to force a new
    // fetch anyway; the older reply then loses the token check.
    if (loading || !isAttachedToWindow()) return;
    loading = true;
    // Example: the first load takes token 1, and a retry takes token 2. When reply 1 arrives,
    // generation is already 2, so reply 1 is dropped and only reply 2 clears loading and draws.
    int token = ++generation;
    // Captured so that a reply from before a detach and reattach, which swapped requests, is
    // rejected even if the token happens to match.
    RequestScope scope = requests;
    if (loadedData == null) status.setText("ЗАГРУЖАЕМ КАРТОЧКУ…");
    // The network call runs off the UI thread. All view changes happen inside the post below.
    new Thread(() -> {
      EventDetailRepository.FetchResult fetch = EventDetailRepository.fetchDetail(
          getContext().getApplicationContext(), eventId, scope);
      post(() -> {
        // Ignore replies from superseded or cancelled requests.
        if (!isAttachedToWindow() || generation != token || requests != scope) return;
        loading = false;
        // Success redraws the card. A failure while a card is shown, other than 404, keeps that
        // card and adds a stale banner. Anything else replaces the body with an error screen.
        if (fetch.getJson() != null) render(fetch, true);
        else if (loadedData != null && !Integer.valueOf(404).equals(fetch.getHttpStatus())) {
          showStaleError(fetch);
        }
        else {
          // A 404 also drops the remembered data, so the card disappears instead of being kept as
          // stale, and later failures land on the error screen.
          if (Integer.valueOf(404).equals(fetch.getHttpStatus())) {
            loadedData = null;
            loadedSavedAt = null;
          }
          showError(fetch.getError() == null
              ? "Не удалось загрузить карточку."
              : fetch.getError());
        }
      });
    }, "event-detail").start();
  }

  /**
   * The fresh flag is false only for the constructor's cached render and true for network replies.
   */
  private void render(EventDetailRepository.FetchResult fetch, boolean fresh) {
    JSONObject root = fetch.getJson();
    JSONObject event = root == null ? null : root.optJSONObject("event");
    // Without an event object the error screen replaces the body, and loadedData keeps its
    // previous value.
    if (event == null) {
      showError("Сервер вернул неполную карточку гонки.");
      return;
    }
    loadedData = root;
    loadedSavedAt = fetch.getSavedAt();
    // The old participants panel is held before removeAllViews detaches it, so it can be added
    // back further down.
    EventParticipantsPanel oldParticipants = participantsPanel;
    body.removeAllViews();
    // The banner was just removed along with every other child, so the stale reference is dropped.
    refreshErrorBlock = null;
    TextView eyebrow = label("ГОНКА · PELLENOR", 13, true);
    eyebrow.setTextColor(ORANGE);
    body.addView(eyebrow, margins(0));
    TextView title = label(nonEmpty(event.optString("title"), "Гонка"), 32, true);
    // If the font cannot be loaded, the title keeps the default bold typeface set by label.
    Typeface condensed = ResourcesCompat.getFont(getContext(), R.font.oswald_bold);
    if (condensed != null) title.setTypeface(condensed, Typeface.BOLD);
    markHeading(title);
    body.addView(title, margins(dp(6)));
    String dateLine = dateRange(event);
    if (!dateLine.isEmpty()) body.addView(label(dateLine, 18, true), margins(dp(8)));
    String location = string(event, "location");
    if (!location.isEmpty()) {
      Button mapAction = action(location + "  ↗", false);
      mapAction.setContentDescription("Открыть место гонки на карте: " + location);
      mapAction.setOnClickListener(v -> openMaps(event, location));
      body.addView(mapAction, margins(dp(6)));
    }
    String categoryLine = joinCategoryTitles(event.optJSONArray("categories"));
    if (!categoryLine.isEmpty()) body.addView(label(categoryLine, 15, true), margins(dp(6)));
    String organizer = event.optString("organizer", "").trim();
    // The literal text null is treated as absent here, as the string helpers do elsewhere.
    if (!organizer.isEmpty() && !"null".equals(organizer)) {
      body.addView(label("Организатор · " + organizer, 14, false), margins(dp(4)));
    }
    JSONObject media = root.optJSONObject("media");
    // The event's own cover URL wins over the one under media.
    String coverUrl = firstNonEmpty(string(event, "coverUrl"), string(media, "coverUrl"));
    if (!coverUrl.isEmpty()) addCover(coverUrl);

    LinearLayout actions = new LinearLayout(getContext());
    actions.setOrientation(LinearLayout.VERTICAL);
    String registrationUrl = string(root.optJSONObject("registration"), "url");
    String registrationState = string(root.optJSONObject("registration"), "state");
    String registrationMode = string(root.optJSONObject("registration"), "mode");
    String registrationReason = registrationReason(root.optJSONObject("registration"));
    // The checks run in order. External mode with a URL while open or available gives the orange
    // organizer button; any other mode in the same state gives the plain register button; closed
    // shows the reason or a default; unavailable state or mode shows the reason or another
    // default; otherwise nothing. Example: mode external with state closed reaches the closed
    // branch.
    if ("external".equals(registrationMode)
        && !registrationUrl.isEmpty()
        && ("open".equals(registrationState)
        || "available".equals(registrationState))) {
      Button externalRegistration = action("РЕГИСТРАЦИЯ У ОРГАНИЗАТОРА ↗", true);
      externalRegistration.setOnClickListener(v -> openUrl.accept(registrationUrl));
      actions.addView(externalRegistration, margins(0));
    } else if (!registrationUrl.isEmpty()
        && ("open".equals(registrationState) || "available".equals(registrationState))) {
      Button register = action("РЕГИСТРАЦИЯ ↗", true);
      register.setOnClickListener(v -> openUrl.accept(registrationUrl));
      actions.addView(register, margins(0));
    } else if ("closed".equals(registrationState)) {
      actions.addView(label(nonEmpty(registrationReason, "Регистрация закрыта."),
          15, true), margins(0));
    } else if ("unavailable".equals(registrationState)
        || "unavailable".equals(registrationMode)) {
      actions.addView(label(nonEmpty(registrationReason,
          "Регистрация сейчас недоступна."), 15, false), margins(0));
    }
    // The share button appears only when the event has a canonical URL, and it passes that URL to
    // the share callback.
    String canonicalUrl = string(event, "canonicalUrl");
    if (!canonicalUrl.isEmpty()) {
      Button shareAction = action("ПОДЕЛИТЬСЯ", false);
      shareAction.setOnClickListener(v -> share.accept(canonicalUrl));
      actions.addView(shareAction, margins(dp(8)));
    }
    body.addView(actions, margins(dp(14)));

    TextView info = label("ИНФОРМАЦИЯ", 23, true);
    markHeading(info);
    body.addView(info, margins(dp(22)));
    renderDescription(root.optJSONArray("description"));
    renderTextItems("ДИСТАНЦИИ", root.optJSONArray("distances"), "title");
    renderProgram(root.optJSONArray("program"));
    JSONObject scheduleState = root.optJSONObject("schedule");
    renderSchedule(scheduleState);
    // renderSchedule draws nothing for an empty list, so an unavailable schedule with no items
    // gets a placeholder with its own retry button.
    if (scheduleState != null
        && "unavailable".equals(scheduleState.optString("status"))
        && (scheduleState.optJSONArray("items") == null
        || scheduleState.optJSONArray("items").length() == 0)) {
      sectionUnavailable("СТАРТОВЫЕ ГРУППЫ");
    }
    renderLinks(root.optJSONArray("links"));
    renderMedia(root.optJSONObject("media"));

    JSONObject participantsState = root.optJSONObject("participants");
    String participantsStatus = string(participantsState, "status");
    // Available or empty reuses the embedded panel. Unavailable draws a heading, a reason and a
    // link or retry button. Any other status, including a missing one, draws no participants
    // section and leaves participantsPanel unchanged.
    if (!"available".equals(participantsStatus) && !"empty".equals(participantsStatus)) {
      if ("unavailable".equals(participantsStatus)) {
        participantsPanel = null;
        body.addView(divider(), dividerMargins(dp(22)));
        TextView participantsTitle = label("УЧАСТНИКИ", 23, true);
        markHeading(participantsTitle);
        body.addView(participantsTitle, margins(0));
        String reason = string(participantsState, "reason");
        if ("protocol_available".equals(reason)) {
          body.addView(label("Для этой гонки опубликованы результаты.", 15, false),
              margins(dp(8)));
        } else if ("external".equals(reason)
            && !string(participantsState, "url").isEmpty()) {
          body.addView(label("Стартовый список ведёт организатор.", 15, false),
              margins(dp(8)));
        } else {
          body.addView(label("Стартовый список временно недоступен.", 15, false),
              margins(dp(8)));
        }
        String participantsUrl = string(participantsState, "url");
        // A URL with any reason except protocol_available gives the organizer link. An empty URL
        // gives a retry button instead. A URL together with protocol_available shows only the
        // text.
        if (!participantsUrl.isEmpty() && !"protocol_available".equals(reason)) {
          Button participantsAction = action(
              "ОТКРЫТЬ СПИСОК У ОРГАНИЗАТОРА ↗", false);
          participantsAction.setOnClickListener(v -> openUrl.accept(participantsUrl));
          body.addView(participantsAction, margins(dp(8)));
        } else if (participantsUrl.isEmpty()) {
          Button retryParticipants = action("ПОВТОРИТЬ ЗАГРУЗКУ", false);
          retryParticipants.setOnClickListener(v -> {
            loading = false;
            load();
          });
          body.addView(retryParticipants, margins(dp(8)));
        }
      }
    } else {
      body.addView(divider(), dividerMargins(dp(22)));
      // Reuse the existing participants panel so its state survives a refresh.
      participantsPanel = oldParticipants == null
          ? new EventParticipantsPanel(getContext(), eventId, openUrl)
          : oldParticipants;
      body.addView(participantsPanel, margins(0));
    }
    renderProtocol(root.optJSONObject("protocol"));

    // A cache-served reply still renders the full card, but gets a banner at the top with the save
    // time and any error text.
    if (fetch.isFromCache()) {
      showStaleWarning("Показана сохранённая копия · "
          + timestamp(fetch.getSavedAt())
          + "\nДанные могут устареть."
          + (fetch.getError() == null ? "" : " " + fetch.getError()));
    }
    // Network renders leave the status label alone.
    if (!fresh) status.setVisibility(View.GONE);
    // The scroll is posted so it runs after the freshly added children have been laid out;
    // scrolling now would be clamped to the old height.
    if (pendingScroll > 0) {
      int scrollY = pendingScroll;
      pendingScroll = 0;
      post(() -> scrollTo(0, scrollY));
    }
  }

  /**
   * Replaces the whole card. The status field points at the new message, so a later load writes
   * its progress text into the visible label.
   */
  private void showError(String value) {
    body.removeAllViews();
    status = label(value, 16, true);
    body.addView(status, margins(dp(10)));
    Button retry = action("ПОВТОРИТЬ", false);
    retry.setOnClickListener(v -> {
      loading = false;
      load();
    });
    body.addView(retry, margins(dp(10)));
  }

  /**
   * When the failed fetch carries no save time, the time of the card on screen is used.
   */
  private void showStaleError(EventDetailRepository.FetchResult fetch) {
    showStaleWarning("Не удалось обновить карточку. Показаны сохранённые данные от "
        + timestamp(fetch.getSavedAt() == null ? loadedSavedAt : fetch.getSavedAt())
        + ". "
        + nonEmpty(fetch.getError(), "Проверьте соединение."));
  }

  /**
   * Keeps at most one banner: the previous one is removed if it is still in the body, and the new
   * one is inserted at index 0 above the card.
   */
  private void showStaleWarning(String value) {
    if (refreshErrorBlock != null && refreshErrorBlock.getParent() == body) {
      body.removeView(refreshErrorBlock);
    }
    refreshErrorBlock = new LinearLayout(getContext());
    refreshErrorBlock.setOrientation(LinearLayout.VERTICAL);
    refreshErrorBlock.setPadding(dp(12), dp(10), dp(12), dp(10));
    GradientDrawable box = new GradientDrawable();
    box.setColor(WHITE);
    box.setStroke(dp(2), BLACK);
    refreshErrorBlock.setBackground(box);
    TextView warning = label(value, 14, true);
    refreshErrorBlock.addView(warning, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    Button retry = action("ПОВТОРИТЬ", false);
    retry.setOnClickListener(v -> {
      loading = false;
      load();
    });
    LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    retryParams.topMargin = dp(8);
    refreshErrorBlock.addView(retry, retryParams);
    body.addView(refreshErrorBlock, 0, margins(0));
  }

  /**
   * Distances and program blocks are skipped because they have their own sections. A section block
   * uses its heading, or its text if it has none, as a subheading followed by its items. Other
   * blocks become paragraphs. Each block's links are drawn even when the block had no text.
   */
  private void renderDescription(JSONArray blocks) {
    if (blocks == null) return;
    for (int i = 0; i < blocks.length(); i++) {
      JSONObject block = blocks.optJSONObject(i);
      if (block == null) continue;
      String type = block.optString("type");
      if ("distances".equals(type) || "program".equals(type)) continue;
      String text = block.optString("text", "").trim();
      if ("section".equals(type)) {
        String headingText = firstNonEmpty(block.optString("heading"), text);
        if (headingText.isEmpty()) continue;
        TextView view = label(headingText, 18, true);
        markHeading(view);
        body.addView(view, margins(dp(14)));
        renderBlockItems(block.optJSONArray("items"));
      } else if (!text.isEmpty()) {
        TextView view = label(text, 16, false);
        view.setLineSpacing(dp(4), 1.0f);
        body.addView(view, margins(dp(10)));
      }
      renderLinks(block.optJSONArray("links"));
    }
  }

  /**
   * An entry that has an items array becomes a group, whose subheading is skipped when it equals
   * the section title ignoring case. Any other object becomes a bullet from fallbackField, then
   * name, then text, whichever key is present first. A plain string entry becomes a bullet as is.
   */
  private void renderTextItems(String title,
                               JSONArray values,
                               String fallbackField) {
    if (values == null || values.length() == 0) return;
    heading(title, dp(16));
    for (int i = 0; i < values.length(); i++) {
      JSONObject item = values.optJSONObject(i);
      if (item != null && item.optJSONArray("items") != null) {
        String sectionTitle = firstNonEmpty(item.optString("heading"), title);
        if (!sectionTitle.equalsIgnoreCase(title)) {
          TextView view = label(sectionTitle, 17, true);
          markHeading(view);
          body.addView(view, margins(dp(8)));
        }
        renderBlockItems(item.optJSONArray("items"));
      } else {
        // Example: with fallbackField title, the entry with name set to a distance and no title
        // key becomes a bullet showing that name.
        String text = item == null
            ? values.optString(i, "")
            : item.optString(fallbackField,
                item.optString("name", item.optString("text", "")));
        if (!text.trim().isEmpty()) {
          body.addView(label("•  " + text.trim(), 15, true), margins(dp(4)));
        }
      }
    }
  }

  /**
   * Each entry's text is the first non-empty of text, title and name; plain strings are used
   * directly. Links nested in an object entry follow its bullet.
   */
  private void renderBlockItems(JSONArray values) {
    if (values == null) return;
    for (int i = 0; i < values.length(); i++) {
      JSONObject item = values.optJSONObject(i);
      String text = item == null
          ? values.optString(i, "")
          : firstNonEmpty(item.optString("text"),
              item.optString("title"),
              item.optString("name"));
      if (!text.isEmpty()) {
        body.addView(label("•  " + text, 15, false), margins(dp(4)));
      }
      if (item != null) renderLinks(item.optJSONArray("links"));
    }
  }

  /**
   * Unlike renderTextItems, plain string entries are skipped here. Timed entries join time and
   * title: time 09:00 and title Start give the bullet 09:00 · Start, while a time alone gives just
   * 09:00.
   */
  private void renderProgram(JSONArray values) {
    if (values == null || values.length() == 0) return;
    heading("ПРОГРАММА", dp(16));
    for (int i = 0; i < values.length(); i++) {
      JSONObject item = values.optJSONObject(i);
      if (item == null) continue;
      if (item.optJSONArray("items") != null) {
        String title = firstNonEmpty(item.optString("heading"), "Программа");
        // The generic group title is suppressed because the section heading already says the same
        // thing.
        if (!"Программа".equals(title)) {
          TextView view = label(title, 17, true);
          markHeading(view);
          body.addView(view, margins(dp(8)));
        }
        renderBlockItems(item.optJSONArray("items"));
      } else {
        String time = firstNonEmpty(item.optString("time"),
            item.optString("startTime"));
        String title = firstNonEmpty(item.optString("title"),
            item.optString("text"),
            item.optString("name"));
        if (!time.isEmpty() && !title.isEmpty()) time += " · ";
        time += title;
        if (!time.trim().isEmpty()) {
          body.addView(label("•  " + time.trim(), 15, false), margins(dp(4)));
        }
      }
    }
  }

  /**
   * Each group becomes a line such as 10:00  ·  Elite, with the default title used only when the
   * title key is missing. Its categories follow on a smaller line joined with a dot.
   */
  private void renderSchedule(JSONObject state) {
    JSONArray groups = state == null ? null : state.optJSONArray("items");
    if (groups == null || groups.length() == 0) return;
    heading("СТАРТОВЫЕ ГРУППЫ", dp(18));
    for (int i = 0; i < groups.length(); i++) {
      JSONObject group = groups.optJSONObject(i);
      if (group == null) continue;
      String time = string(group, "startTime");
      String title = group.optString("title", "Стартовая группа");
      body.addView(label((time.isEmpty() ? "" : time + "  ·  ") + title, 16, true),
          margins(dp(8)));
      String categories = joinStrings(group.optJSONArray("categories"));
      if (!categories.isEmpty()) {
        body.addView(label(categories, 14, false), margins(dp(2)));
      }
    }
  }

  private void renderLinks(JSONArray values) {
    if (values == null) return;
    for (int i = 0; i < values.length(); i++) {
      JSONObject link = values.optJSONObject(i);
      if (link == null) continue;
      String url = link.optString("url", "").trim();
      if (url.isEmpty()) continue;
      // The button label falls back to the URL's host and then to a generic caption. A null host
      // from Uri.parse is skipped by firstNonEmpty.
      String label = firstNonEmpty(link.optString("title"), link.optString("label"),
          Uri.parse(url).getHost(), "Открыть ссылку");
      Button action = action(label + " ↗", false);
      action.setOnClickListener(v -> openUrl.accept(url));
      body.addView(action, margins(dp(6)));
    }
  }

  /**
   * Videos are read as plain URL strings, and empty entries are skipped. Albums need an object
   * with a URL; an unavailable album list with no items gets a retry placeholder instead.
   */
  private void renderMedia(JSONObject media) {
    if (media == null) return;
    JSONArray videos = media.optJSONArray("videos");
    if (videos != null && videos.length() > 0) {
      heading("ВИДЕО", dp(14));
      for (int i = 0; i < videos.length(); i++) {
        String url = videos.optString(i, "");
        if (!url.isEmpty()) {
          Button video = action("СМОТРЕТЬ ВИДЕО ↗", false);
          video.setOnClickListener(v -> openUrl.accept(url));
          body.addView(video, margins(dp(6)));
        }
      }
    }
    JSONObject albumsState = media.optJSONObject("albums");
    JSONArray albums = albumsState == null ? null : albumsState.optJSONArray("items");
    if (albumsState != null
        && "unavailable".equals(albumsState.optString("status"))
        && (albums == null || albums.length() == 0)) {
      sectionUnavailable("ФОТОАЛЬБОМЫ");
    }
    if (albums != null && albums.length() > 0) {
      heading("ФОТОАЛЬБОМЫ", dp(14));
      for (int i = 0; i < albums.length(); i++) {
        JSONObject album = albums.optJSONObject(i);
        if (album == null) continue;
        String url = album.optString("url", "");
        if (url.isEmpty()) continue;
        Button action = action(firstNonEmpty(album.optString("title"), "ФОТОАЛЬБОМ") + " ↗", false);
        action.setOnClickListener(v -> openUrl.accept(url));
        body.addView(action, margins(dp(6)));
      }
    }
  }

  /**
   * Unavailable shows a placeholder and returns. Only the available status with a URL draws the
   * section. A JSON null count adds no line, while a count of 42 adds the line Результатов: 42.
   */
  private void renderProtocol(JSONObject protocolState) {
    if (protocolState == null) return;
    if ("unavailable".equals(protocolState.optString("status"))) {
      sectionUnavailable("РЕЗУЛЬТАТЫ");
      return;
    }
    if (!"available".equals(protocolState.optString("status"))) return;
    String url = protocolState.optString("url", "");
    if (url.isEmpty()) return;
    body.addView(divider(), dividerMargins(dp(22)));
    TextView title = label("РЕЗУЛЬТАТЫ", 23, true);
    markHeading(title);
    body.addView(title, margins(0));
    String count = protocolState.isNull("resultCount")
        ? "" : protocolState.optString("resultCount");
    if (!count.isEmpty()) {
      body.addView(label("Результатов: " + count, 14, false), margins(dp(4)));
    }
    Button results = action("ОТКРЫТЬ РЕЗУЛЬТАТЫ", false);
    results.setOnClickListener(v -> openUrl.accept(url));
    body.addView(results, margins(dp(8)));
  }

  /**
   * The image slot is added before any bitmap exists, so the layout does not jump when the
   * download finishes. A click opens the cover URL.
   */
  private void addCover(String url) {
    // Covers are only loaded over HTTPS or from a first-party address.
    try {
      if (!"https".equalsIgnoreCase(Uri.parse(url).getScheme())
          && !ApiClient.isFirstPartyAddress(url)) {
        return;
      }
    } catch (Exception ignored) {
      return;
    }
    ImageView image = new ImageView(getContext());
    image.setContentDescription("Открыть обложку гонки");
    image.setClickable(true);
    image.setFocusable(true);
    image.setOnClickListener(v -> openUrl.accept(url));
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    GradientDrawable border = new GradientDrawable();
    border.setColor(WHITE);
    border.setStroke(dp(3), BLACK);
    image.setBackground(border);
    image.setClipToOutline(true);
    image.setMinimumHeight(dp(190));
    // A cached bitmap is shown at once, and the early return below skips the download.
    Bitmap cached = COVERS.get(url);
    if (cached != null) image.setImageBitmap(cached);
    LinearLayout.LayoutParams params = margins(dp(14));
    params.height = dp(210);
    body.addView(image, params);
    if (cached != null) return;
    // Downloads on a separate thread with a 5 second connect timeout and a 10 second read timeout.
    // Any failure is swallowed and leaves the empty bordered slot. A decoded bitmap is cached and
    // then posted to the image view.
    new Thread(() -> {
      Bitmap loaded = null;
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        // With redirects off, a redirect response is not 200, so no bitmap is decoded and nothing
        // is cached.
        connection.setInstanceFollowRedirects(false);
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
          loaded = BitmapFactory.decodeStream(connection.getInputStream());
        }
        connection.disconnect();
      } catch (Exception ignored) {
      }
      Bitmap result = loaded;
      if (result != null) {
        COVERS.put(url, result);
        image.post(() -> image.setImageBitmap(result));
      }
    }, "event-detail-cover").start();
  }

  /**
   * The event's own location link wins. Otherwise a maps search link is built from the URL-encoded
   * location text.
   */
  private void openMaps(JSONObject event, String query) {
    String link = string(event, "locationLink");
    if (!link.isEmpty()) {
      openUrl.accept(link);
      return;
    }
    openUrl.accept("https://www.google.com/maps/search/?api=1&query=" + Uri.encode(query));
  }

  private void heading(String text, int top) {
    TextView view = label(text, 19, true);
    markHeading(view);
    body.addView(view, margins(top));
  }

  private void sectionUnavailable(String title) {
    heading(title, dp(18));
    body.addView(label("Раздел временно недоступен.", 14, false), margins(dp(4)));
    Button retry = action("ПОВТОРИТЬ ЗАГРУЗКУ", false);
    retry.setOnClickListener(v -> {
      loading = false;
      load();
    });
    body.addView(retry, margins(dp(6)));
  }

  /**
   * The accessibility heading flag exists only from API 28, so older devices get a plain label.
   */
  private void markHeading(TextView view) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setAccessibilityHeading(true);
  }

  /**
   * The divider has no size of its own; its height comes from dividerMargins.
   */
  private View divider() {
    View view = new View(getContext());
    view.setBackgroundColor(BLACK);
    return view;
  }

  /**
   * All labels share black text, 3dp extra line spacing and 2dp vertical padding; sp is passed to
   * setTextSize, whose default unit is sp.
   */
  private TextView label(String text, int sp, boolean bold) {
    TextView view = new TextView(getContext());
    view.setText(text);
    view.setTextColor(BLACK);
    view.setTextSize(sp);
    view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
    view.setLineSpacing(dp(3), 1.0f);
    view.setPadding(0, dp(2), 0, dp(2));
    return view;
  }

  /**
   * Primary buttons are orange, others white, each with a black 3dp border and rounded corners.
   * The text doubles as the content description.
   */
  private Button action(String text, boolean primary) {
    Button button = new Button(getContext());
    button.setText(text);
    button.setAllCaps(false);
    button.setTextSize(14);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    button.setTextColor(BLACK);
    // TextView's min height and View's minimum height are separate constraints, so both are set to
    // keep the 48dp touch target.
    button.setMinHeight(dp(48));
    button.setMinimumHeight(dp(48));
    button.setPadding(dp(10), 0, dp(10), 0);
    button.setContentDescription(text);
    GradientDrawable box = new GradientDrawable();
    box.setColor(primary ? ORANGE : WHITE);
    box.setStroke(dp(3), BLACK);
    box.setCornerRadius(dp(12));
    button.setBackground(box);
    return button;
  }

  private LinearLayout.LayoutParams margins(int top) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = top;
    return params;
  }

  private LinearLayout.LayoutParams dividerMargins(int top) {
    // A plain view has no height of its own, so the line gets the 3dp of the card's borders.
    LinearLayout.LayoutParams params = margins(top);
    params.height = dp(3);
    return params;
  }

  /**
   * Rounds to the nearest pixel. Example: at density 2.75, 18dp is 49.5 + 0.5 = 50 px.
   */
  private int dp(int value) {
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * Equal or missing end dates give a single date, and a different end date gives start — end. A
   * start time is appended after a dot; with no dates the text starts with the time separator.
   */
  private static String dateRange(JSONObject event) {
    String start = formatDate(string(event, "startDate"));
    String end = formatDate(string(event, "endDate"));
    String time = string(event, "startTime");
    if (!end.isEmpty() && !end.equals(start)) start += " — " + end;
    return start + (time.isEmpty() ? "" : " · " + time);
  }

  /**
   * Parses a yyyy-MM-dd value and formats it with Russian month names. A missing value or the text
   * null gives an empty string, and an unparseable value is returned unchanged.
   */
  private static String formatDate(String value) {
    if (value == null || value.isEmpty() || "null".equals(value)) return "";
    try {
      return new SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("ru-RU"))
          .format(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(value));
    } catch (Exception ignored) {
      return value;
    }
  }

  /**
   * A null save time gives an empty string, leaving a gap in the banner text rather than an
   * exception.
   */
  private static String timestamp(Long value) {
    return value == null ? "" : new SimpleDateFormat("dd.MM.yyyy HH:mm",
        Locale.forLanguageTag("ru-RU")).format(new Date(value));
  }

  /**
   * Entries that are not objects, or that have no title, are skipped, so an array with nothing
   * usable yields an empty string and no line is drawn.
   */
  private static String joinCategoryTitles(JSONArray values) {
    if (values == null) return "";
    ArrayList<String> titles = new ArrayList<>();
    for (int i = 0; i < values.length(); i++) {
      JSONObject item = values.optJSONObject(i);
      if (item == null) continue;
      String title = item.optString("title", "");
      if (!title.isEmpty()) titles.add(title);
    }
    return String.join(" · ", titles);
  }

  /**
   * Empty strings are dropped before joining, so stray blanks leave no doubled separators.
   */
  private static String joinStrings(JSONArray values) {
    if (values == null) return "";
    ArrayList<String> result = new ArrayList<>();
    for (int i = 0; i < values.length(); i++) {
      String value = values.optString(i, "");
      if (!value.isEmpty()) result.add(value);
    }
    return String.join(" · ", result);
  }

  /**
   * Returns the trimmed value, or an empty string for a null object, a missing key or the literal
   * text null.
   */
  private static String string(JSONObject object, String name) {
    if (object == null) return "";
    String value = object.optString(name, "").trim();
    return "null".equals(value) ? "" : value;
  }

  /**
   * Two known codes become Russian messages, and any other code is returned raw. A missing reason
   * gives an empty string, which callers replace with their own default.
   */
  private static String registrationReason(JSONObject registration) {
    String reason = string(registration, "reason");
    if ("registration_not_configured".equals(reason)) {
      return "Регистрация не настроена.";
    }
    if ("temporarily_unavailable".equals(reason)) {
      return "Регистрация временно недоступна.";
    }
    return reason;
  }

  /**
   * The null comparison uses the untrimmed value, and a value that passes is returned trimmed.
   */
  private static String nonEmpty(String value, String fallback) {
    return value == null || value.trim().isEmpty() || "null".equals(value)
        ? fallback : value.trim();
  }

  /**
   * Null, blank and literal null values are skipped, and the first usable value is returned
   * trimmed. An empty string means none qualified.
   */
  private static String firstNonEmpty(String... values) {
    for (String value : values) {
      if (value != null && !value.trim().isEmpty() && !"null".equals(value)) return value.trim();
    }
    return "";
  }
}
