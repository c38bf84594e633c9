/*
 * Shows an event's start list as a vertical Android panel with search, category, start-group, sort
 * and direction filters, loading participants page by page on a background thread through
 * EventDetailRepository. Any filter change bumps a generation counter, cancels the current
 * RequestScope, clears the stored pages and schedules a fresh load of offset 0, debounced by 400
 * ms when the change comes from typing. Each reply is posted back to the main thread and applied
 * only if the panel is still attached and both generation and scope are unchanged. Attaching loads
 * when needsReload is set; detaching cancels work and marks an interrupted load for reload.
 */
package ru.pellenor.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pellenor.app.core.network.RequestScope;
import ru.pellenor.app.feature.events.EventDetailRepository;

final class EventParticipantsPanel extends LinearLayout {
    private static final int PAGE_SIZE = 50;
    private static final int ORANGE = Color.rgb(255, 74, 0);
    private final long eventId;
    private final Consumer<String> openUrl;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Loaded pages keyed by request offset. TreeMap iteration yields ascending offsets, so
     * renderRows and rowCount see pages in list order whatever order the replies arrived in; a
     * null value stands for a reply without a participants array.
     */
    private final TreeMap<Integer, JSONArray> pages = new TreeMap<>();
    private final EditText search;
    private final EditText category;
    private final LinearLayout groupControl;
    private final Spinner groupSpinner;
    private final TextView status;
    private final TextView freshness;
    private final LinearLayout rows;
    private final LinearLayout actions;
    /**
     * Replaced on each filter change and after a detach left it cancelled; load captures the
     * current instance so a reply from a replaced scope can be recognised and ignored.
     */
    private RequestScope requests = new RequestScope();
    /**
     * Incremented by every filter change and every detach; load records the value at start, and a
     * reply whose recorded value differs is discarded.
     */
    private int generation;
    /**
     * Prevents overlapping loads: load returns early while this is true, so tapping "more" again
     * during a fetch does nothing.
     */
    private boolean loading;
    /**
     * Stays true until a reply carrying JSON is applied; onAttachedToWindow uses it to decide
     * whether to fetch offset 0.
     */
    private boolean needsReload = true;
    /**
     * Empty string means all start groups, matching the first spinner entry built in updateGroups.
     */
    private String group = "";
    private String sort = "default";
    private String order = "asc";
    /**
     * Joined ids and names of the last bound group list, letting updateGroups skip rebinding when
     * a later page reports the same groups.
     */
    private String groupsSignature = "";
    /**
     * The single debounced load(0) task, kept so a newer change or a detach can remove it from the
     * handler.
     */
    private Runnable pendingSearch;

    EventParticipantsPanel(Context context, long eventId, Consumer<String> openUrl) {
        super(context);
        this.eventId = eventId;
        this.openUrl = openUrl;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        TextView title = label("УЧАСТНИКИ", 24, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            title.setAccessibilityHeading(true);
        }
        addView(title, spacing(16));

        search = field("Поиск участников", "Имя, команда, город или номер");
        category = field("Дистанция / категория", "Например, ЦК или 100 км");
        addView(label("Поиск выполняется по всему стартовому списку.", 13, false), spacing(4));

        groupControl = new LinearLayout(context);
        groupControl.setOrientation(VERTICAL);
        groupControl.addView(label("Стартовая группа", 14, true));
        groupSpinner = new Spinner(context);
        groupSpinner.setMinimumHeight(dp(48));
        groupSpinner.setContentDescription("Стартовая группа");
        groupControl.addView(groupSpinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        groupControl.setVisibility(GONE);
        addView(groupControl, spacing(8));

        addView(label("Сортировка", 14, true), spacing(8));
        Spinner sortSpinner = new Spinner(context);
        sortSpinner.setMinimumHeight(dp(48));
        sortSpinner.setContentDescription("Сортировка участников");
        // Server sort keys, parallel by index with the display labels passed below; index 0,
        // "default", is preselected.
        List<String> sortValues = Arrays.asList("default", "name", "team", "distance", "ageCategory", "city", "position");
        bindSpinner(sortSpinner, Arrays.asList("Как на сайте", "Имя", "Команда", "Дистанция", "Возрастная категория", "Город", "Порядок в списке"), 0,
                index -> {
                    String value = sortValues.get(index);
                    // A reselection of the current value is ignored, so only a real change resets
                    // the list.
                    if (!sort.equals(value)) {
                        sort = value;
                        filtersChanged(0);
                    }
                });
        addView(sortSpinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        Button direction = button("ПО ВОЗРАСТАНИЮ", false);
        direction.setOnClickListener(view -> {
            // Flips between asc and desc; the button text follows the new value and the reload is
            // scheduled without delay.
            order = "asc".equals(order) ? "desc" : "asc";
            direction.setText("asc".equals(order) ? "ПО ВОЗРАСТАНИЮ" : "ПО УБЫВАНИЮ");
            filtersChanged(0);
        });
        addView(direction, spacing(4));

        status = label("Загружаем участников…", 15, true);
        // Polite live region so screen readers announce status changes such as counts and errors.
        status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(status, spacing(12));
        freshness = label("", 12, false);
        addView(freshness, spacing(4));
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        addView(rows, spacing(8));
        actions = new LinearLayout(context);
        actions.setOrientation(VERTICAL);
        addView(actions, spacing(8));

        // Both fields share one watcher; every keystroke restarts the 400 ms timer in
        // filtersChanged, so quickly typing several characters produces one request after the last
        // key.
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                filtersChanged(400);
            }
            @Override public void afterTextChanged(Editable value) {}
        };
        search.addTextChangedListener(watcher);
        category.addTextChangedListener(watcher);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A detach cancelled the scope; without a fresh one the next fetch would start under a
        // cancelled scope.
        if (requests.isCancelled()) requests = new RequestScope();
        // Loads only when nothing has been applied yet, the last load was interrupted, or filters
        // changed; otherwise the rows from before the detach remain.
        if (needsReload) load(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Invalidates any in-flight reply: the worker thread may still finish, but its posted
        // result is dropped.
        generation++;
        requests.cancel();
        if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
        // A load cut off by detach produced no data, so it is repeated on the next attach; loading
        // is cleared so that repeat is not blocked.
        if (loading) needsReload = true;
        loading = false;
        super.onDetachedFromWindow();
    }

    /**
     * Clears results and status at once for feedback, then schedules the first page; delayMillis
     * is 0 for spinner and direction changes and 400 for text edits.
     */
    private void filtersChanged(long delayMillis) {
        generation++;
        requests.cancel();
        requests = new RequestScope();
        // The superseded load's reply will be discarded and never reset this flag, so it is
        // cleared here or every later load would be blocked.
        loading = false;
        needsReload = true;
        pages.clear();
        rows.removeAllViews();
        actions.removeAllViews();
        status.setText("Ищем участников…");
        freshness.setText("");
        // Only one pending load exists at a time; the earlier one is removed before the new one is
        // posted.
        if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
        pendingSearch = () -> load(0);
        handler.postDelayed(pendingSearch, delayMillis);
    }

    private void load(int offset) {
        // A detached panel does not fetch; needsReload is left as it is so attaching triggers the
        // load.
        if (loading || !isAttachedToWindow()) return;
        loading = true;
        actions.removeAllViews();
        // Generation, scope and every filter value are captured on the main thread, so the worker
        // never reads views or mutable fields.
        int requestGeneration = generation;
        RequestScope scope = requests;
        String searchValue = search.getText().toString().trim();
        String categoryValue = category.getText().toString().trim();
        String groupValue = group;
        String sortValue = sort;
        String orderValue = order;
        status.setText(offset == 0 ? "Загружаем участников…" : "Загружаем следующих участников…");
        // The repository call runs on a plain thread, and post hands its result back to the UI
        // thread.
        new Thread(() -> {
            EventDetailRepository.FetchResult result = EventDetailRepository.fetchParticipants(
                    getContext().getApplicationContext(), eventId, PAGE_SIZE, offset, searchValue,
                    categoryValue, groupValue, sortValue, orderValue, scope);
            post(() -> {
                // Replies for an older search or a detached panel are dropped.
                if (!isAttachedToWindow() || requestGeneration != generation || scope != requests) return;
                // Cleared only for an accepted reply; a dropped one was already covered by the
                // reset in filtersChanged or onDetachedFromWindow.
                loading = false;
                JSONObject response = result.getJson();
                // No JSON at all: show the repository's error or a generic message and offer a
                // retry of the same offset, leaving existing rows and needsReload untouched.
                if (response == null) {
                    status.setText(result.getError() == null ? "Не удалось загрузить участников." : result.getError());
                    retry(offset);
                    return;
                }
                needsReload = false;
                // A first page replaces everything; later offsets are added beside earlier pages,
                // and re-fetching the same offset overwrites that page instead of duplicating
                // rows.
                if (offset == 0) pages.clear();
                pages.put(offset, response.optJSONArray("participants"));
                renderRows();
                updateGroups(response.optJSONArray("groups"));
                JSONObject section = response.optJSONObject("section");
                JSONObject page = response.optJSONObject("page");
                String sectionStatus = section == null ? "" : section.optString("status");
                // A missing page object counts as a total of zero, which selects the "not found"
                // text below.
                long total = page == null ? 0 : page.optLong("totalCount");
                // Unavailable section: "external" points to the organiser, "protocol_available"
                // says results are published, any other reason reads as temporarily unavailable.
                if ("unavailable".equals(sectionStatus)) {
                    String reason = section.optString("reason");
                    status.setText("external".equals(reason) ? "Стартовый список доступен у организатора."
                            : "protocol_available".equals(reason) ? "Для этой гонки опубликованы результаты."
                            : "Стартовый список временно недоступен.");
                    String sourceUrl = string(section, "url");
                    if (!sourceUrl.isEmpty()) {
                        Button source = button("ОТКРЫТЬ НА САЙТЕ ↗", true);
                        source.setOnClickListener(view -> openUrl.accept(sourceUrl));
                        actions.addView(source, spacing(8));
                    } else if (!result.isFromCache()) retry(offset);
                } else {
                    // For example, totalCount 120 after pages at offsets 0 and 50 of 50 rows each
                    // shows "Найдено: 120 · показано: 100".
                    status.setText(total == 0 ? "По этим условиям участники не найдены."
                            : "Найдено: " + total + " · показано: " + rowCount());
                }
                Long refreshedAt = result.getSavedAt();
                // The saved time is in milliseconds and formatted in Russian locale; the prefix
                // tells cached from freshly fetched data.
                freshness.setText(refreshedAt == null ? "" : (result.isFromCache() ? "Сохранено " : "Обновлено ")
                        + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.forLanguageTag("ru")).format(new Date(refreshedAt)));
                // Cached data is still shown, but flagged with the error or a staleness note and a
                // retry of the same offset.
                if (result.isFromCache()) {
                    status.append("\nПоказана сохранённая копия. " + (result.getError() == null
                            ? "Данные могут устареть." : result.getError()));
                    retry(offset);
                }
                // The next offset must be present and strictly greater than the current one;
                // optInt falls back to -1, which fails that test. Offset 0 with nextOffset 50 adds
                // a button that loads 50.
                if (page != null && page.optBoolean("hasMore") && !page.isNull("nextOffset")) {
                    int nextOffset = page.optInt("nextOffset", -1);
                    if (nextOffset > offset) {
                        Button more = button("ЕЩЁ УЧАСТНИКИ", true);
                        more.setOnClickListener(view -> load(nextOffset));
                        actions.addView(more, spacing(8));
                    }
                }
            });
        }, "event-participants").start();
    }

    /**
     * The retry reloads the same offset but with the filters current at tap time, because load
     * reads them again.
     */
    private void retry(int offset) {
        Button retry = button("ПОВТОРИТЬ", false);
        retry.setOnClickListener(view -> load(offset));
        actions.addView(retry, spacing(8));
    }

    /**
     * Counts every array entry, including entries renderRows skips because they are not objects.
     */
    private int rowCount() {
        int total = 0;
        for (JSONArray page : pages.values()) if (page != null) total += page.length();
        return total;
    }

    /**
     * Rebuilds all rows from scratch on each reply so order follows offsets. Each row shows "№ bib
     * · name" (or "Участник" without a name), a team/city line, a distance/age line and start
     * information, then a 1 dp divider.
     */
    private void renderRows() {
        rows.removeAllViews();
        for (JSONArray page : pages.values()) {
            if (page == null) continue;
            for (int index = 0; index < page.length(); index++) {
                JSONObject person = page.optJSONObject(index);
                if (person == null) continue;
                LinearLayout row = new LinearLayout(getContext());
                row.setOrientation(VERTICAL);
                row.setPadding(0, dp(12), 0, dp(12));
                String bib = string(person, "bibNumber");
                String name = string(person, "name");
                row.addView(label((bib.isEmpty() ? "" : "№ " + bib + " · ") + (name.isEmpty() ? "Участник" : name),
                        18, true));
                List<String> details = new ArrayList<>();
                for (String field : Arrays.asList("team", "city")) if (!string(person, field).isEmpty()) details.add(string(person, field));
                if (!details.isEmpty()) row.addView(label(String.join(" · ", details), 14, false), spacing(3));
                details.clear();
                for (String field : Arrays.asList("distance", "ageCategory")) if (!string(person, field).isEmpty()) details.add(string(person, field));
                if (!details.isEmpty()) row.addView(label(String.join(" · ", details), 14, false), spacing(3));
                JSONObject startGroup = person.optJSONObject("startGroup");
                // A startGroup object takes precedence, showing its title and start time; a
                // top-level startTime is used only when no startGroup is present.
                if (startGroup != null) {
                    String startTime = string(startGroup, "startTime");
                    row.addView(label(string(startGroup, "title") + (startTime.isEmpty() ? "" : " · старт " + startTime),
                            13, true), spacing(3));
                } else if (!string(person, "startTime").isEmpty()) {
                    row.addView(label("Старт " + string(person, "startTime"), 13, true), spacing(3));
                }
                rows.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                View divider = new View(getContext());
                divider.setBackgroundColor(Color.BLACK);
                rows.addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, dp(1)));
            }
        }
    }

    /**
     * Builds parallel id and name lists with "" for all groups first; the control stays hidden
     * when the server lists no groups.
     */
    private void updateGroups(JSONArray source) {
        List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        ids.add("");
        names.add("Все стартовые группы");
        if (source != null) {
            for (int index = 0; index < source.length(); index++) {
                JSONObject item = source.optJSONObject(index);
                if (item == null) continue;
                ids.add(string(item, "id"));
                String startTime = string(item, "startTime");
                names.add(string(item, "title") + (startTime.isEmpty() ? "" : " · " + startTime));
            }
        }
        String signature = ids.toString() + names.toString();
        // Rebinding replaces the adapter, so an unchanged list from a later page is skipped.
        if (signature.equals(groupsSignature)) return;
        groupsSignature = signature;
        groupControl.setVisibility(ids.size() > 1 ? VISIBLE : GONE);
        // When the selected group is not in the new list, indexOf gives -1 and the spinner shows
        // the first entry; the group field is not changed here.
        bindSpinner(groupSpinner, names, Math.max(0, ids.indexOf(group)), index -> {
            String value = ids.get(index);
            if (!group.equals(value)) {
                group = value;
                filtersChanged(0);
            }
        });
    }

    /**
     * The listener is detached during the adapter swap and selection, and setSelection(selected,
     * false) skips animation; a callback that still arrives for the current entry is ignored by
     * the callers' equality checks.
     */
    private void bindSpinner(Spinner spinner, List<String> values, int selected, Consumer<Integer> onSelected) {
        spinner.setOnItemSelectedListener(null);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, values) {
            // Applies black, multi-line text and a 48 dp minimum height to both the closed spinner
            // and its dropdown rows.
            private View readable(View view) {
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(Color.BLACK);
                    ((TextView) view).setSingleLine(false);
                }
                view.setMinimumHeight(dp(48));
                return view;
            }
            @Override public View getView(int position, View reused, ViewGroup parent) {
                return readable(super.getView(position, reused, parent));
            }
            @Override public View getDropDownView(int position, View reused, ViewGroup parent) {
                return readable(super.getDropDownView(position, reused, parent));
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onSelected.accept(position);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Adds a heading and a bordered single-line input to this panel in call order and returns the
     * input; the generated id lets setLabelFor link the heading, and input is capped at 100
     * characters.
     */
    private EditText field(String label, String hint) {
        TextView heading = label(label, 14, true);
        addView(heading, spacing(10));
        EditText edit = new EditText(getContext());
        edit.setId(View.generateViewId());
        heading.setLabelFor(edit.getId());
        edit.setSingleLine(true);
        edit.setTextSize(16);
        edit.setTextColor(Color.BLACK);
        edit.setHintTextColor(0xB3000000);
        edit.setHint(hint);
        edit.setContentDescription(label);
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        edit.setMinimumHeight(dp(48));
        edit.setPadding(dp(10), dp(8), dp(10), dp(8));
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.WHITE);
        border.setStroke(dp(1), Color.BLACK);
        border.setCornerRadius(dp(8));
        edit.setBackground(border);
        addView(edit, spacing(4));
        return edit;
    }

    /**
     * Returns "" for a null object, an absent key or a JSON null, so callers test isEmpty; the
     * isNull check keeps JSON null from becoming the text "null".
     */
    private static String string(JSONObject item, String name) {
        return item == null || item.isNull(name) ? "" : item.optString(name, "");
    }

    private TextView label(String value, int size, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.BLACK);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        // Adds 2 dp of extra spacing between lines with a multiplier of 1.
        view.setLineSpacing(dp(2), 1);
        return view;
    }

    /**
     * Primary buttons are black on orange; secondary ones white on black.
     */
    private Button button(String value, boolean primary) {
        Button button = new Button(getContext());
        button.setText(value);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setTextColor(primary ? Color.BLACK : Color.WHITE);
        button.setBackgroundColor(primary ? ORANGE : Color.BLACK);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(10), dp(8), dp(10), dp(8));
        return button;
    }

    private LayoutParams spacing(int topDp) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        return params;
    }

    /**
     * Converts dp to pixels with rounding; 48 dp at density 2.75 gives 132 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
