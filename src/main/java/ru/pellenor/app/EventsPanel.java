/*
 * Shows a scrolling calendar of races with controls for upcoming and past mode, month navigation,
 * collapsible filter spinners and a paged list of event cards grouped by start date. Every filter
 * change goes through setFilters, which clears the list and the data, reports the new filters
 * through onFiltersChanged and calls load(0). load first paints a cached snapshot from
 * EventsRepository when the list is empty, then fetches on a background thread and posts the
 * result back. Stale results are dropped by checking the token from EventsCalendarState and the
 * identity of the RequestScope. Events are deduplicated by id across pages, and cover images
 * download on their own threads into a static cache shared by every panel.
 */
package ru.pellenor.app;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pellenor.app.core.navigation.AppRoute;
import ru.pellenor.app.core.network.ApiClient;
import ru.pellenor.app.core.network.RequestScope;
import ru.pellenor.app.feature.events.CalendarFetch;
import ru.pellenor.app.feature.events.CalendarOption;
import ru.pellenor.app.feature.events.CalendarPage;
import ru.pellenor.app.feature.events.EventsCalendarState;
import ru.pellenor.app.feature.events.EventsRepository;

final class EventsPanel extends ScrollView {
  private static final int BLACK = 0xFF000000;
  private static final int WHITE = 0xFFFFFFFF;
  private static final int ORANGE = Color.rgb(255, 74, 0);
  /**
   * Decoded covers keyed by the raw URL string; entries are only ever added, and the map is shared
   * by all instances.
   */
  private static final Map<String, Bitmap> COVER_CACHE = new ConcurrentHashMap<>();

  private final LinearLayout body;
  private final TextView monthLabel;
  private final Button agendaButton;
  private final Button archiveButton;
  private final LinearLayout filterFields;
  private final LinearLayout results;
  private final TextView status;
  private final TextView updated;
  /**
   * Events in display order, with each id added at most once; ids holds exactly the positive ids
   * of these events, and the two are always cleared together.
   */
  private final List<JSONObject> events = new ArrayList<>();
  private final Set<Long> ids = new HashSet<>();
  private final Consumer<AppRoute.EventFilters> onFiltersChanged;
  private final Consumer<Long> onEvent;
  /**
   * Owns the active filters and the request tokens; filters is re-read from it after each change
   * because changeFilters may store a value that differs from the one passed in.
   */
  private final EventsCalendarState screenState;
  private AppRoute.EventFilters filters;
  private CalendarPage currentPage;
  /**
   * Replaced on every filter change and on reattach after a cancel; load captures the current
   * instance so that posted results can be matched against it by identity.
   */
  private RequestScope scope;
  private int requestOffset;
  /**
   * False at construction, so the toggle label and the visibility below always start collapsed.
   */
  private boolean filtersExpanded;

  EventsPanel(Context context, AppRoute.EventFilters initialFilters,
      Consumer<AppRoute.EventFilters> onFiltersChanged, Consumer<Long> onEvent) {
    super(context);
    // A null route falls back to the upcoming period with no month.
    this.filters = initialFilters == null ?
        new AppRoute.EventFilters("upcoming", null, "") : initialFilters;
    this.screenState = new EventsCalendarState(filters);
    this.onFiltersChanged = onFiltersChanged;
    this.onEvent = onEvent;
    setFillViewport(true);
    setBackgroundColor(WHITE);
    body = new LinearLayout(context);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(18), dp(18), dp(18), dp(28));
    addView(body);

    addText("ГОНКИ", 32, true);
    addText("Календарь PELLENOR", 15, false, dp(4));
    LinearLayout modeRow = row();
    agendaButton = action("ПОВЕСТКА",
        "upcoming".equals(filters.period) ? ORANGE : WHITE, BLACK);
    archiveButton = action("АРХИВ",
        "past".equals(filters.period) ? ORANGE : WHITE, BLACK);
    modeRow.addView(agendaButton, new LinearLayout.LayoutParams(0, dp(48), 1));
    modeRow.addView(archiveButton, new LinearLayout.LayoutParams(0, dp(48), 1));
    body.addView(modeRow, margins(dp(12)));
    // filterMap(false) copies year and date, so year is removed here while month and date carry
    // over into upcoming mode.
    agendaButton.setOnClickListener(v -> {
      Map<String, String> sameAudience = filterMap(filters, false);
      sameAudience.remove("year");
      setFilters(new AppRoute.EventFilters("upcoming",
          filters.month, "", sameAudience));
    });
    // Passing true to filterMap leaves out year and date, and the month is cleared, so the archive
    // opens across all months.
    archiveButton.setOnClickListener(v -> setFilters(
        new AppRoute.EventFilters("past", null, "", filterMap(filters, true))));

    LinearLayout monthRow = row();
    Button previous = action("‹", BLACK, WHITE);
    Button next = action("›", BLACK, WHITE);
    Button allMonths = action("ВСЁ", WHITE, BLACK);
    monthLabel = text(filters.month == null ? "ВСЕ МЕСЯЦЫ" :
        formatMonth(filters.month), 16, true);
    monthLabel.setGravity(Gravity.CENTER);
    monthRow.addView(previous, new LinearLayout.LayoutParams(dp(52), dp(48)));
    monthRow.addView(monthLabel, new LinearLayout.LayoutParams(0, dp(48), 1));
    monthRow.addView(allMonths, new LinearLayout.LayoutParams(dp(68), dp(48)));
    monthRow.addView(next, new LinearLayout.LayoutParams(dp(52), dp(48)));
    body.addView(monthRow, margins(dp(8)));
    previous.setContentDescription("Предыдущий месяц");
    next.setContentDescription("Следующий месяц");
    previous.setOnClickListener(v -> shiftMonth(-1));
    next.setOnClickListener(v -> shiftMonth(1));
    monthLabel.setContentDescription("Выбрать месяц");
    monthLabel.setClickable(true);
    monthLabel.setFocusable(true);
    monthLabel.setOnClickListener(v -> chooseMonth());
    // Clears the month and year but keeps the period and the other filters.
    allMonths.setOnClickListener(v -> {
      Map<String, String> sameAudience = filterMap(filters, false);
      sameAudience.remove("year");
      setFilters(new AppRoute.EventFilters(
          filters.period, null, "", sameAudience));
    });

    Button filterToggle = action(filtersExpanded ? "СКРЫТЬ ФИЛЬТРЫ" : "ФИЛЬТРЫ",
        WHITE, BLACK);
    body.addView(filterToggle, margins(dp(8)));
    filterFields = new LinearLayout(context);
    filterFields.setOrientation(LinearLayout.VERTICAL);
    filterFields.setVisibility(filtersExpanded ? VISIBLE : GONE);
    body.addView(filterFields);
    filterToggle.setOnClickListener(v -> {
      filtersExpanded = !filtersExpanded;
      filterFields.setVisibility(filtersExpanded ? VISIBLE : GONE);
      filterToggle.setText(filtersExpanded ? "СКРЫТЬ ФИЛЬТРЫ" : "ФИЛЬТРЫ");
    });
    // currentPage is still null here, so this returns at once; the spinners appear only after the
    // first page or snapshot arrives.
    renderFilterOptions();

    status = text("ЗАГРУЖАЕМ КАЛЕНДАРЬ…", 15, true);
    body.addView(status, margins(dp(10)));
    updated = text("", 12, false);
    body.addView(updated);
    results = new LinearLayout(context);
    results.setOrientation(LinearLayout.VERTICAL);
    body.addView(results, margins(dp(10)));
    if (filtersExpanded && currentPage == null) filterFields.setVisibility(VISIBLE);
  }

  /**
   * A detach cancels the scope, so a fresh one is needed before reloading; each attach starts
   * again from offset 0.
   */
  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scope == null || scope.isCancelled()) scope = new RequestScope();
    load(0);
  }

  /**
   * Cancelling the scope and invalidating the tokens makes every pending post fail its guard in
   * load.
   */
  @Override protected void onDetachedFromWindow() {
    if (scope != null) scope.cancel();
    screenState.invalidateRequests();
    super.onDetachedFromWindow();
  }

  /**
   * Builds a spinner whose index 0 is "all" and whose index i+1 is options[i]. For options A and B
   * with selected equal to B's value, selectedIndex is 2. Null or empty options add no spinner at
   * all.
   */
  private void addFilter(LinearLayout parent, String title,
      List<CalendarOption> options, String selected, String field) {
    if (options == null || options.isEmpty()) return;
    List<String> labels = new ArrayList<>();
    labels.add("ВСЕ · " + title);
    int selectedIndex = 0;
    for (int i = 0; i < options.size(); i++) {
      CalendarOption option = options.get(i);
      labels.add(option.getLabel());
      if (option.getValue().equals(selected)) selectedIndex = i + 1;
    }
    Spinner spinner = new Spinner(getContext());
    ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
        android.R.layout.simple_spinner_item, labels);
    adapter.setDropDownViewResource(
        android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    // Passing false applies the selection without animation before the listener is attached.
    spinner.setSelection(selectedIndex, false);
    spinner.setContentDescription(title);
    parent.addView(spinner, margins(dp(4)));
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 maps to null, which removes the field from the map and so clears that filter.
        String next = position == 0 ? null : options.get(position - 1).getValue();
        // Selecting the already active value must not reload the calendar.
        if (Objects.equals(next, fieldValue(filters, field))) return;
        Map<String, String> map = filterMap(filters, false);
        if (next == null) map.remove(field); else map.put(field, next);
        setFilters(new AppRoute.EventFilters(filters.period, filters.month, "", map));
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });
  }

  /**
   * Returns the filter value for a spinner field name, or null for any other name, including
   * "date".
   */
  private static String fieldValue(AppRoute.EventFilters current, String field) {
    switch (field) {
      case "category": return current.category;
      case "organizer": return current.organizer;
      case "district": return current.district;
      case "region": return current.region;
      case "city": return current.city;
      case "year": return current.year;
      default: return null;
    }
  }

  /**
   * Returns a new mutable map of the non-null filter fields; with archive set, year and date are
   * left out. Callers remove keys from it freely.
   */
  private static Map<String, String> filterMap(AppRoute.EventFilters current, boolean archive) {
    Map<String, String> result = new HashMap<>();
    if (!archive && current.year != null) result.put("year", current.year);
    if (current.category != null) result.put("category", current.category);
    if (current.organizer != null) result.put("organizer", current.organizer);
    if (current.district != null) result.put("district", current.district);
    if (current.region != null) result.put("region", current.region);
    if (current.city != null) result.put("city", current.city);
    if (!archive && current.date != null) result.put("date", current.date);
    return result;
  }

  private void shiftMonth(int delta) {
    // Starts from the current month when none is selected; a stored month must be in YearMonth's
    // yyyy-MM form or parse throws. plusMonths rolls the year, so December plus one gives January
    // of the next year.
    YearMonth current = filters.month == null ? YearMonth.now() : YearMonth.parse(filters.month);
    current = current.plusMonths(delta);
    Map<String, String> sameAudience = filterMap(filters, false);
    sameAudience.remove("year");
    setFilters(new AppRoute.EventFilters(
        filters.period, current.toString(), "", sameAudience));
  }

  private void chooseMonth() {
    YearMonth current = filters.month == null ? YearMonth.now() : YearMonth.parse(filters.month);
    // DatePicker months are zero-based, hence the minus one here and the plus one in the callback;
    // the day is fixed at 1 and only the picked year and month are used.
    DatePickerDialog picker = new DatePickerDialog(getContext(),
        (DatePicker view, int year, int month, int day) -> {
          Map<String, String> sameAudience = filterMap(filters, false);
          sameAudience.remove("year");
          setFilters(new AppRoute.EventFilters(filters.period,
              YearMonth.of(year, month + 1).toString(), "", sameAudience));
        }, current.getYear(), current.getMonthValue() - 1, 1);
    picker.setTitle("Выберите день нужного месяца");
    picker.show();
  }

  private void setFilters(AppRoute.EventFilters next) {
    // Equal filters are a no-op, so re-selecting the same values neither notifies nor reloads.
    if (sameFilters(filters, next)) return;
    screenState.changeFilters(next);
    filters = screenState.getFilters();
    // Only the cancel is conditional; a new scope is always created, which makes in-flight results
    // fail the identity check.
    if (scope != null) scope.cancel(); scope = new RequestScope();
    agendaButton.setBackgroundColor("upcoming".equals(filters.period) ? ORANGE : WHITE);
    archiveButton.setBackgroundColor("past".equals(filters.period) ? ORANGE : WHITE);
    monthLabel.setText(filters.month == null ? "ВСЕ МЕСЯЦЫ" :
        formatMonth(filters.month));
    // Old spinners are removed because their options belonged to the previous page;
    // renderFilterOptions rebuilds them once the next page arrives.
    filterFields.removeAllViews();
    events.clear(); ids.clear(); currentPage = null;
    results.removeAllViews();
    status.setText("ЗАГРУЖАЕМ КАЛЕНДАРЬ…");
    updated.setText("");
    // Notifies before loading, with the filters as normalised by screenState.
    onFiltersChanged.accept(filters);
    load(0);
  }

  /**
   * External entry point; it takes the same path, so filters equal to the current ones are
   * ignored.
   */
  void updateFilters(AppRoute.EventFilters next) { setFilters(next); }

  private boolean sameFilters(AppRoute.EventFilters left, AppRoute.EventFilters right) {
    // A null on either side counts as a change. Otherwise all nine fields must match.
    if (left == null || right == null) return false;
    return Objects.equals(left.period, right.period)
        && Objects.equals(left.month, right.month)
        && Objects.equals(left.year, right.year)
        && Objects.equals(left.category, right.category)
        && Objects.equals(left.organizer, right.organizer)
        && Objects.equals(left.district, right.district)
        && Objects.equals(left.region, right.region)
        && Objects.equals(left.city, right.city)
        && Objects.equals(left.date, right.date);
  }

  private void load(int offset) {
    // Detached panels never start requests, and no request starts when beginRequest gives no
    // token.
    if (!isAttachedToWindow()) return;
    Integer token = screenState.beginRequest();
    if (token == null) return;
    // Scope and filters are captured now, so the result is tied to the state at request time and
    // not to later changes.
    RequestScope requestScope = scope;
    AppRoute.EventFilters requestedFilters = screenState.getFilters();
    // Show a cached snapshot first while fresh data is fetched off-thread.
    if (offset == 0 && events.isEmpty()) {
      CalendarFetch snapshot = EventsRepository.cached(getContext(), requestedFilters, 0);
      if (snapshot != null && snapshot.getPage() != null) {
        currentPage = snapshot.getPage();
        for (JSONObject item : currentPage.getEvents()) {
          // Items without a positive id are skipped, and ids.add rejects repeats.
          long id = item.optLong("id", -1);
          if (id > 0 && ids.add(id)) events.add(item);
        }
        // A snapshot with no saved time shows the epoch time instead.
        long savedAt = snapshot.getSavedAt() == null ? 0 : snapshot.getSavedAt();
        updated.setText("Сохранено " + timestamp(savedAt) + " · проверяем обновления…");
        status.setText("ОБНОВЛЯЕМ КАЛЕНДАРЬ…");
        renderFilterOptions();
        renderEvents();
      }
    }
    // The first empty page shows loading, a later page shows loading more, and a first page over a
    // snapshot shows refreshing.
    status.setText(offset == 0 && events.isEmpty() ? "ЗАГРУЖАЕМ КАЛЕНДАРЬ…" : (offset > 0 ? "ЗАГРУЖАЕМ ЕЩЁ ГОНКИ…" : "ОБНОВЛЯЕМ КАЛЕНДАРЬ…"));
    new Thread(() -> {
      // Runs on the background thread; the scope is passed so that cancelling it can affect the
      // fetch.
      CalendarFetch fetched = EventsRepository.fetch(getContext(), requestedFilters, offset, requestScope);
      post(() -> {
        // Drops the result if the panel detached, a newer request took over, or the filters
        // changed since this request began.
        if (!isAttachedToWindow() || !screenState.isCurrent(token) || requestScope != scope) return;
        // Release the active flag before any error UI can try to retry into it.
        screenState.finish(token);
        if (fetched.getPage() == null) {
          // A failure with nothing shown gets the full error and a first-page retry; otherwise the
          // loaded races stay and a retry for the same offset is added.
          if (offset == 0 && events.isEmpty()) showError(fetched.getError());
          else {
            status.setText("Не удалось загрузить следующую страницу. Уже загруженные гонки сохранены.");
            addRetry(offset);
          }
          return;
        }
        // A cached first page is merged into the snapshot already shown, with id dedup preventing
        // repeats; a fresh first page replaces it.
        if (offset == 0 && !fetched.getFromCache()) {
          // Replace only after a fresh page has arrived, so a failed refresh
          // keeps the visible snapshot.
          events.clear(); ids.clear(); results.removeAllViews();
        }
        currentPage = fetched.getPage();
        for (JSONObject item : currentPage.getEvents()) {
          long id = item.optLong("id", -1);
          if (id > 0 && ids.add(id)) events.add(item);
        }
        renderFilterOptions();
        // A missing saved time is treated as now, unlike the snapshot path, which uses zero.
        long savedAt = fetched.getSavedAt() == null ? System.currentTimeMillis() : fetched.getSavedAt();
        updated.setText("Обновлено " + timestamp(savedAt));
        status.setText(events.isEmpty() ? "ПО ЭТИМ ФИЛЬТРАМ ГОНКИ НЕ НАЙДЕНЫ" : "");
        renderEvents();
        // An error alongside a page means the data was still shown; the message is replaced and a
        // retry is added after renderEvents has rebuilt the list.
        if (fetched.getError() != null) {
          status.setText(fetched.getFromCache() ? fetched.getError() + " Показан сохранённый календарь; данные могут устареть." : fetched.getError());
          if (fetched.getFromCache()) updated.setText("Сохранено " + timestamp(savedAt) + " · копия может быть устаревшей");
          addRetry(offset);
        }
      });
    }, "events-calendar").start();
  }

  /**
   * Rebuilds every spinner from the latest page's option lists; the year spinner exists only in
   * past mode.
   */
  private void renderFilterOptions() {
    if (currentPage == null) return;
    filterFields.removeAllViews();
    addFilter(filterFields, "ДИСЦИПЛИНА", currentPage.getCategories(), filters.category, "category");
    addFilter(filterFields, "ОРГАНИЗАТОР", currentPage.getOrganizers(), filters.organizer, "organizer");
    addFilter(filterFields, "ОКРУГ", currentPage.getDistricts(), filters.district, "district");
    addFilter(filterFields, "РЕГИОН", currentPage.getRegions(), filters.region, "region");
    addFilter(filterFields, "ГОРОД", currentPage.getCities(), filters.city, "city");
    if ("past".equals(filters.period)) addFilter(filterFields, "ГОД", currentPage.getPastYears(), filters.year, "year");
    Button reset = action("СБРОСИТЬ ФИЛЬТРЫ", WHITE, BLACK);
    filterFields.addView(reset, margins(dp(6)));
    // Reset keeps only the period and builds the filters without a month, through the
    // three-argument constructor.
    reset.setOnClickListener(v -> setFilters(new AppRoute.EventFilters(
        filters.period, null, "")));
  }

  private void showError(String message) {
    // A null message falls back to a generic failure text.
    status.setText(message == null ? "Не удалось загрузить календарь." : message);
    Button retry = action("ПОВТОРИТЬ", ORANGE, BLACK);
    results.addView(retry, margins(dp(10)));
    // The retry removes itself before reloading from offset 0, so repeated taps cannot stack
    // buttons.
    retry.setOnClickListener(v -> { results.removeView(retry); load(0); });
  }

  private void addRetry(int offset) {
    // Retries the same offset that failed, so a failed later page does not restart the list.
    Button retry = action("ПОВТОРИТЬ", BLACK, WHITE);
    results.addView(retry, margins(dp(8)));
    retry.setOnClickListener(v -> { results.removeView(retry); load(offset); });
  }

  private void addMoreButton() {
    Button more = action("ЕЩЁ ГОНКИ", ORANGE, BLACK);
    results.addView(more, margins(dp(14)));
    // The button removes itself first; when getNextOffset is null nothing loads, and the button
    // returns only on the next renderEvents.
    more.setOnClickListener(v -> {
      results.removeView(more);
      Integer offset = currentPage.getNextOffset();
      if (offset != null) load(offset);
    });
  }

  /**
   * Rebuilds all result views from events. A date header is added whenever startDate differs from
   * the previous event's date, so grouping depends on list order, and a missing date shares one
   * header under the empty key.
   */
  private void renderEvents() {
    if (results == null) return;
    results.removeAllViews();
    String query = "";
    String lastDate = null;
    int visible = 0;
    for (JSONObject event : events) {
      String title = event.optString("title", "Гонка");
      if (!query.isEmpty() && !title.toLowerCase(Locale.ROOT).contains(query)) continue;
      String date = event.optString("startDate", "");
      if (!date.equals(lastDate)) {
        TextView day = text(dayLabel(date), 17, true);
        day.setPadding(0, dp(12), 0, dp(6));
        results.addView(day); lastDate = date;
      }
      results.addView(eventCard(event)); visible++;
    }
    if (!query.isEmpty() && visible == 0) {
      TextView empty = text("В загруженных страницах совпадений нет. Очистите поиск или загрузите ещё события.", 15, false);
      results.addView(empty, margins(dp(12)));
    }
    // The more button is added last, after every card.
    if (currentPage != null && currentPage.getHasMore()) addMoreButton();
  }

  /**
   * Builds a bordered card with an optional cover, title, a "when" line of date, time and place,
   * organizer, categories and participant count. Text fields equal to "null" are treated as
   * absent, because optString returns that text for JSON null.
   */
  private View eventCard(JSONObject event) {
    LinearLayout card = new LinearLayout(getContext());
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(12), dp(10), dp(12), dp(12));
    GradientDrawable stroke = new GradientDrawable();
    stroke.setColor(WHITE); stroke.setStroke(dp(2), BLACK); stroke.setCornerRadius(dp(12));
    card.setBackground(stroke);
    String coverUrl = event.optString("coverUrl", "");
    if (!coverUrl.isBlank() && !"null".equals(coverUrl)) {
      ImageView cover = new ImageView(getContext());
      cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
      cover.setContentDescription("Обложка гонки");
      card.addView(cover, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(150)));
      loadCover(cover, coverUrl);
    }
    TextView title = text(event.optString("title", "Гонка"), 21, true);
    title.setPadding(0, dp(7), 0, dp(4)); card.addView(title);
    StringBuilder when = new StringBuilder(dayLabel(event.optString("startDate", "")));
    String start = event.optString("startTime", "");
    if (!start.isBlank() && !"null".equals(start)) when.append(" · ").append(start);
    String place = event.optString("city", "");
    // Fall back to the location when no city is given.
    String location = event.optString("location", "");
    if (!place.isBlank() && !"null".equals(place)) when.append(" · ").append(place);
    else if (!location.isBlank() && !"null".equals(location))
      when.append(" · ").append(location);
    card.addView(text(when.toString(), 14, false));
    String organizer = event.optString("organizer", "");
    if (!organizer.isBlank() && !"null".equals(organizer)) card.addView(text(organizer, 14, false));
    JSONArray categories = event.optJSONArray("categories");
    // Category entries that are not objects are skipped; a missing title contributes an empty
    // string.
    if (categories != null && categories.length() > 0) {
      List<String> names = new ArrayList<>();
      for (int i = 0; i < categories.length(); i++) {
        JSONObject item = categories.optJSONObject(i);
        if (item != null) names.add(item.optString("title"));
      }
      if (!names.isEmpty()) card.addView(text(String.join(" · ", names), 13, false));
    }
    // A missing count defaults to -1, which hides the line, while zero is still shown.
    long participants = event.optLong("participantsCount", -1);
    if (participants >= 0) card.addView(text("Участников: " + participants, 13, false));
    Button open = action("ОТКРЫТЬ КАРТОЧКУ", ORANGE, BLACK);
    card.addView(open, margins(dp(8)));
    // Both the card and its button open the event, and ids of zero or less do nothing.
    long id = event.optLong("id", -1);
    open.setOnClickListener(v -> { if (id > 0) onEvent.accept(id); });
    // The accessibility description reuses the title and the assembled when-line.
    card.setContentDescription(title.getText() + ". " + when + ". Открыть карточку гонки.");
    card.setClickable(true);
    card.setFocusable(true);
    card.setOnClickListener(v -> { if (id > 0) onEvent.accept(id); });
    card.setLayoutParams(margins(dp(10)));
    return card;
  }

  /**
   * Covers load only from addresses ApiClient accepts as first-party or over https, and any parse
   * failure skips the image. Cache hits apply at once on the calling thread.
   */
  private void loadCover(ImageView target, String rawUrl) {
    try {
      Uri uri = Uri.parse(rawUrl);
      if (!ApiClient.isFirstPartyAddress(uri.toString()) && !"https".equals(uri.getScheme())) return;
    } catch (Exception invalid) { return; }
    Bitmap cached = COVER_CACHE.get(rawUrl);
    if (cached != null) { target.setImageBitmap(cached); return; }
    // Each miss starts its own thread, so two cards with the same URL can both download; the later
    // put replaces the earlier bitmap.
    new Thread(() -> {
      Bitmap image = null;
      try {
        HttpURLConnection connection = (HttpURLConnection)
            new URL(rawUrl).openConnection();
        connection.setConnectTimeout(5000); connection.setReadTimeout(10000);
        // Redirects are not followed for cover images.
        connection.setInstanceFollowRedirects(false);
        // Only a 200 response is decoded; a redirect status or any exception leaves image null and
        // the view empty.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
          image = BitmapFactory.decodeStream(connection.getInputStream());
        }
        connection.disconnect();
      } catch (Exception ignored) { }
      Bitmap loaded = image;
      if (loaded != null) {
        COVER_CACHE.put(rawUrl, loaded);
        // Posting through the target puts setImageBitmap back on the UI thread.
        target.post(() -> target.setImageBitmap(loaded));
      }
    }, "event-cover").start();
  }

  /**
   * Turns yyyy-MM-dd into a Russian day, full month name and year; unparseable input is returned
   * unchanged, and blank input becomes a pending-date label.
   */
  private String dayLabel(String iso) {
    SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    SimpleDateFormat output = new SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("ru-RU"));
    try { return output.format(input.parse(iso)); } catch (Exception ignored) { return iso.isBlank() ? "Дата уточняется" : iso; }
  }

  /**
   * Formats epoch milliseconds in the device time zone, so zero shows the epoch.
   */
  private String timestamp(long value) {
    return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.forLanguageTag("ru-RU")).format(new Date(value));
  }

  /**
   * LLLL gives the standalone month name in Russian; input that does not parse as yyyy-MM is
   * returned as is.
   */
  private String formatMonth(String iso) {
    try {
      return new SimpleDateFormat("LLLL yyyy", Locale.forLanguageTag("ru-RU")).format(
          new SimpleDateFormat("yyyy-MM", Locale.ROOT).parse(iso));
    } catch (Exception ignored) { return iso; }
  }

  /**
   * Horizontal row with its children vertically centred.
   */
  private LinearLayout row() { LinearLayout row = new LinearLayout(getContext()); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); return row; }
  private void addText(String text, int size, boolean bold) { addText(text, size, bold, 0); }
  private void addText(String text, int size, boolean bold, int topMargin) { TextView view = text(text, size, bold); body.addView(view, margins(topMargin)); }
  /**
   * Shared text style: black, sized in sp by setTextSize, bold or normal, with small padding and
   * extra line spacing.
   */
  private TextView text(String value, int size, boolean bold) { TextView view = new TextView(getContext()); view.setText(value); view.setTextSize(size); view.setTextColor(BLACK); view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL); view.setLineSpacing(dp(2), 1f); view.setPadding(0, dp(2), 0, dp(2)); return view; }
  /**
   * setMinHeight sets the TextView minimum and setMinimumHeight the View minimum; both keep each
   * button at least 48dp tall.
   */
  private Button action(String label, int background, int foreground) { Button button = new Button(getContext()); button.setText(label); button.setAllCaps(false); button.setTextSize(14); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); button.setTextColor(foreground); button.setBackgroundColor(background); button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48)); button.setPadding(dp(8), 0, dp(8), 0); button.setContentDescription(label); return button; }
  /**
   * Full width, content height, with only a top margin.
   */
  private LinearLayout.LayoutParams margins(int top) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.topMargin = top; return params; }
  /**
   * Converts dp to pixels rounded to nearest; at density 2.625, 18dp gives 47.25 plus 0.5,
   * truncated to 47.
   */
  private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
}
