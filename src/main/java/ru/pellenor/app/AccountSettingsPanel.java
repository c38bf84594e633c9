/*
 * Builds a vertical settings screen with two cards: one connects, verifies and disconnects an
 * Intervals.icu account, the other saves personal FTP and weight values. Each action checks its
 * input on the UI thread, disables its button, sends the HTTP call through request on a new
 * background thread, and posts the reply back to the view. A generation counter, bumped on every
 * attach and detach, lets current() drop replies that arrive after the view changed attachment.
 * The shared RequestScope is cancelled on detach and replaced on the next attach, and loaded with
 * loadsPending decides whether the two startup loads run again.
 */
package ru.pellenor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import ru.pellenor.app.core.network.ApiBodyKind;
import ru.pellenor.app.core.network.ApiClient;
import ru.pellenor.app.core.network.ApiResult;
import ru.pellenor.app.core.network.ApiResults;
import ru.pellenor.app.core.network.RequestScope;

final class AccountSettingsPanel extends LinearLayout {
    private static final int ORANGE = Color.rgb(255, 74, 0);

    private final Runnable openGuide;
    private final TextView intervalsStatus;
    private final EditText athleteId;
    private final EditText apiKey;
    private final Button intervalsSave;
    private final Button intervalsDelete;
    private final TextView trainerStatus;
    private final EditText ftp;
    private final EditText weight;
    private final Button trainerSave;
    /**
     * Every request of the panel runs under this scope. Detach cancels it, and attach swaps a
     * cancelled scope for a fresh one so later requests do not start under the cancelled one.
     */
    private RequestScope requests = new RequestScope();
    /**
     * Each background job captures this as its token and applies its reply only if the value is
     * unchanged. Example: a save starts at generation 1, then a detach makes it 2 and a reattach
     * makes it 3; the reply sees 1 ≠ 3 and is dropped even though the view is attached again.
     */
    private int generation;
    private boolean loaded;
    /**
     * Set to 2 for the two startup loads and decremented by each reply that is still current,
     * failed ones included.
     */
    private int loadsPending;
    /**
     * Last connection state known to the panel: set from the status load, set true by a successful
     * save and false by a disconnect.
     */
    private boolean intervalsConnected;

    AccountSettingsPanel(Context context, Runnable openGuide) {
        super(context);
        this.openGuide = openGuide;
        setOrientation(VERTICAL);

        LinearLayout integration = card();
        integration.addView(text("INTERVALS.ICU", 18, true));
        integration.addView(text("Подключение для тренажёра PELLENOR и тренировок.", 14, false),
                spacing(6));
        intervalsStatus = text("Проверяем подключение…", 14, false);
        integration.addView(intervalsStatus, spacing(10));
        // The ID is optional; saveIntervals sends "0" in its place when the field is empty.
        athleteId = field("Athlete ID (например, i12345)", false);
        integration.addView(athleteId, spacing(12));
        integration.addView(text("Если оставить ID пустым, ключ сохранится без проверки подключения.", 13, false),
                spacing(6));
        apiKey = field("API-ключ Intervals.icu", true);
        integration.addView(apiKey, spacing(8));
        integration.addView(text("Ключ нужен только для нового подключения. Сохранённый ключ здесь не показывается.", 13, false),
                spacing(8));
        intervalsSave = button("СОХРАНИТЬ ПОДКЛЮЧЕНИЕ", ORANGE, Color.WHITE);
        integration.addView(intervalsSave, spacing(12));
        intervalsSave.setOnClickListener(v -> saveIntervals());
        intervalsDelete = button("ОТКЛЮЧИТЬ INTERVALS.ICU", Color.WHITE, Color.BLACK);
        // Hidden until a status load or a successful save reports a connection.
        intervalsDelete.setVisibility(GONE);
        integration.addView(intervalsDelete, spacing(8));
        // deleteIntervals runs only from the dialog's positive button; the negative button just
        // closes the dialog.
        intervalsDelete.setOnClickListener(v -> new AlertDialog.Builder(getContext())
                .setTitle("Отключить Intervals.icu?")
                .setMessage("Связь с аккаунтом будет удалена. Тренировки в Intervals.icu останутся.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Отключить", (dialog, which) -> deleteIntervals())
                .show());
        Button guide = button("КАК ПОЛУЧИТЬ API-КЛЮЧ", Color.BLACK, Color.WHITE);
        integration.addView(guide, spacing(8));
        guide.setOnClickListener(v -> openGuide.run());
        addView(integration, spacing(12));

        LinearLayout trainer = card();
        trainer.addView(text("ДАННЫЕ ДЛЯ ТРЕНИРОВОК", 18, true));
        trainer.addView(text("Личные значения для станка и WATAKATA. Пустое поле очищает сохранённое значение.", 14, false),
                spacing(6));
        trainerStatus = text("Загружаем…", 14, false);
        trainer.addView(trainerStatus, spacing(10));
        ftp = field("FTP, Вт (50–600)", false);
        // The numeric keyboard limits typing, but saveTrainer still checks format and range
        // itself.
        ftp.setInputType(InputType.TYPE_CLASS_NUMBER);
        trainer.addView(ftp, spacing(12));
        weight = field("Вес, кг (35–180)", false);
        weight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        trainer.addView(weight, spacing(8));
        trainerSave = button("СОХРАНИТЬ ДАННЫЕ", Color.BLACK, Color.WHITE);
        trainer.addView(trainerSave, spacing(12));
        trainerSave.setOnClickListener(v -> saveTrainer());
        addView(trainer, spacing(12));
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Bumping here as well as on detach means replies started before the last detach can never
        // match, even after reattaching.
        generation++;
        if (requests.isCancelled()) requests = new RequestScope();
        // Status and profile load once per panel instance, again only when a detach cut them off;
        // later reattaches keep whatever the fields already show.
        if (loaded) return;
        loaded = true;
        loadsPending = 2;
        loadIntervals();
        loadTrainer();
    }

    @Override protected void onDetachedFromWindow() {
        generation++;
        requests.cancel();
        // Their replies are dropped, so what they would have ended ends here: a first load that has
        // not answered runs again on the next attach, and a save or disconnect still running gives
        // its button back with the message of a lost connection.
        if (loadsPending > 0) loaded = false;
        if (!intervalsSave.isEnabled()) {
            intervalsSave.setEnabled(true);
            intervalsStatus.setText("Нет связи. Попробуйте ещё раз.");
        }
        if (!intervalsDelete.isEnabled()) {
            intervalsDelete.setEnabled(true);
            intervalsStatus.setText("Не удалось отключить. Попробуйте ещё раз.");
        }
        if (!trainerSave.isEnabled()) {
            trainerSave.setEnabled(true);
            trainerStatus.setText("Не удалось сохранить. Проверьте соединение.");
        }
        super.onDetachedFromWindow();
    }

    private void loadIntervals() {
        // Captured before the thread starts so the reply can be matched against the generation in
        // force when the request began.
        int token = generation;
        new Thread(() -> {
            Reply reply = request("GET", "/api/account/intervals/status", null);
            post(() -> {
                if (!current(token)) return;
                // Counted before the failure check, so a failed load still counts as answered and
                // is not rerun on the next attach.
                loadsPending--;
                // invalid covers a transport failure or a 200 whose body is not JSON; then the
                // client's error description is shown, and any other non-200 gets the generic
                // message.
                if (reply.code != 200 || reply.invalid) {
                    intervalsStatus.setText(reply.invalid ? reply.error : "Не удалось проверить Intervals.icu.");
                    return;
                }
                intervalsConnected = reply.body.optBoolean("connected");
                intervalsStatus.setText(intervalsConnected ? "Подключено" : "Не подключено");
                String savedAthlete = reply.body.optString("athleteId");
                // "0" is the placeholder this panel sends for an empty ID, so it is not written
                // back into the field.
                if (intervalsConnected && !"0".equals(savedAthlete)) athleteId.setText(savedAthlete);
                intervalsDelete.setVisibility(intervalsConnected ? VISIBLE : GONE);
            });
        }).start();
    }

    private void saveIntervals() {
        String rawAthlete = athleteId.getText().toString().trim();
        String rawApiKey = apiKey.getText().toString().trim();
        // An optional leading i in either case, followed by 1 to 12 digits. "I12345" passes, while
        // "i" alone or "id12" fails; an empty ID skips this check.
        if (!rawAthlete.isEmpty() && !rawAthlete.matches("(?i)i?[0-9]{1,12}")) {
            intervalsStatus.setText("Введите числовой Athlete ID, до 12 цифр.");
            return;
        }
        // Only the length is checked: anything shorter than 10 characters after trimming is
        // rejected before any request.
        if (rawApiKey.length() < 10) {
            intervalsStatus.setText("Введите полный API-ключ Intervals.icu.");
            return;
        }
        intervalsSave.setEnabled(false);
        intervalsStatus.setText(rawAthlete.isEmpty() ? "Сохраняем ключ…" : "Проверяем ключ и сохраняем…");
        int token = generation;
        new Thread(() -> {
            Reply reply;
            try {
                JSONObject body = new JSONObject();
                // The leading i is stripped, so "i12345" is sent as "12345"; an empty ID is sent
                // as "0".
                body.put("athleteId", rawAthlete.isEmpty() ? "0" : rawAthlete.replaceFirst("(?i)^i", ""));
                body.put("apiKey", rawApiKey);
                reply = request("POST", "/api/account/intervals", body);
            } catch (Exception e) { reply = new Reply(0, new JSONObject()); }
            Reply result = reply;
            post(() -> {
                if (!current(token)) return;
                intervalsSave.setEnabled(true);
                // Success needs all three: status 200, a JSON body, and "ok" true in it.
                if (result.code == 200 && !result.invalid && result.body.optBoolean("ok")) {
                    // The key is cleared after a save, matching the card text that a saved key is
                    // never shown.
                    apiKey.setText("");
                    intervalsConnected = true;
                    intervalsDelete.setVisibility(VISIBLE);
                    intervalsStatus.setText(rawAthlete.isEmpty()
                        ? "Ключ сохранён. Для проверки укажите Athlete ID."
                        : "Intervals.icu подключён и проверен.");
                } else {
                    // Code 0, as produced by the catch above, means no connection; any other
                    // failure is reported as rejected credentials.
                    intervalsStatus.setText(result.code == 0
                        ? "Нет связи. Попробуйте ещё раз."
                        : "Ключ или Athlete ID не принят. Проверьте данные.");
                }
            });
        }).start();
    }

    private void deleteIntervals() {
        intervalsDelete.setEnabled(false);
        intervalsStatus.setText("Отключаем…");
        int token = generation;
        new Thread(() -> {
            Reply reply = request("DELETE", "/api/account/intervals", null);
            post(() -> {
                if (!current(token)) return;
                intervalsDelete.setEnabled(true);
                // The same three-part success test as the save; anything else leaves the fields
                // and the button as they were.
                if (reply.code != 200 || reply.invalid || !reply.body.optBoolean("ok")) {
                    intervalsStatus.setText("Не удалось отключить. Попробуйте ещё раз.");
                    return;
                }
                intervalsConnected = false;
                // Both fields are cleared, so the next save has to enter the credentials again.
                athleteId.setText("");
                apiKey.setText("");
                intervalsDelete.setVisibility(GONE);
                intervalsStatus.setText("Intervals.icu отключён.");
            });
        }).start();
    }

    private void loadTrainer() {
        int token = generation;
        new Thread(() -> {
            Reply reply = request("GET", "/api/account/trainer-profile", null);
            post(() -> {
                if (!current(token)) return;
                loadsPending--;
                // Every failure path reads profile as null, so a missing profile object counts as
                // a failed load.
                JSONObject profile = reply.body.optJSONObject("profile");
                if (reply.code != 200 || reply.invalid || profile == null) {
                    trainerStatus.setText(reply.invalid ? reply.error : "Не удалось загрузить данные.");
                    return;
                }
                JSONObject saved = profile.optJSONObject("saved");
                if (saved != null) {
                    // isNull is true for both a missing key and JSON null, so such values leave
                    // the field as it is. optString turns a number into text, for example 72.5
                    // into "72.5".
                    if (!saved.isNull("ftp")) ftp.setText(saved.optString("ftp"));
                    if (!saved.isNull("weight")) weight.setText(saved.optString("weight"));
                }
                String source = profile.optJSONObject("sources") == null ? "" :
                    profile.optJSONObject("sources").optString("ftp");
                // The Intervals.icu note appears only when nothing is saved and sources.ftp equals
                // "intervals"; a missing sources object gives "" and the default text.
                trainerStatus.setText(saved == null && "intervals".equals(source)
                    ? "FTP получен из Intervals.icu. Здесь можно задать своё значение."
                    : "Сохранённые личные значения");
            });
        }).start();
    }

    private void saveTrainer() {
        String rawFtp = ftp.getText().toString().trim();
        // The decimal comma is replaced, so "72,5" is parsed as 72.5.
        String rawWeight = weight.getText().toString().trim().replace(',', '.');
        try {
            // The digits-only match rejects "-5" and "+5" before parsing. The range is inclusive,
            // 50 to 600. A digit string too long for int throws NumberFormatException, which the
            // catch below turns into the general message.
            if (!rawFtp.isEmpty() && (!rawFtp.matches("[0-9]+") || Integer.parseInt(rawFtp) < 50 || Integer.parseInt(rawFtp) > 600)) {
                trainerStatus.setText("FTP должен быть от 50 до 600 Вт."); return;
            }
            // Text that cannot be parsed as a number throws and reaches the catch. The accepted
            // range is inclusive, 35 to 180.
            if (!rawWeight.isEmpty() && (Double.parseDouble(rawWeight) < 35 || Double.parseDouble(rawWeight) > 180)) {
                trainerStatus.setText("Вес должен быть от 35 до 180 кг."); return;
            }
        } catch (Exception e) { trainerStatus.setText("Проверьте FTP и вес."); return; }
        trainerSave.setEnabled(false);
        trainerStatus.setText("Сохраняем…");
        int token = generation;
        new Thread(() -> {
            Reply reply;
            try {
                JSONObject body = new JSONObject();
                // An empty field is sent as JSON null, which the card text presents as clearing
                // the saved value.
                body.put("ftp", rawFtp.isEmpty() ? JSONObject.NULL : Integer.parseInt(rawFtp));
                body.put("weight", rawWeight.isEmpty() ? JSONObject.NULL : Double.parseDouble(rawWeight));
                reply = request("PUT", "/api/account/trainer-profile", body);
            } catch (Exception e) { reply = new Reply(0, new JSONObject()); }
            Reply result = reply;
            post(() -> {
                if (!current(token)) return;
                trainerSave.setEnabled(true);
                // A success test like the Intervals save; invalid replies show the client's own
                // error text instead of the generic one.
                boolean saved = result.code == 200 && !result.invalid && result.body.optBoolean("ok");
                trainerStatus.setText(saved ? "Данные сохранены."
                    : (result.invalid ? result.error : "Не удалось сохранить. Проверьте соединение."));
            });
        }).start();
    }

    /**
     * Runs on the background thread and reads requests at call time, so a scope replaced by a
     * reattach applies only to requests started afterwards.
     */
    private Reply request(String method, String path, JSONObject body) {
        ApiResult result = ApiClient.request(method, path, body, requests);
        // A non-200 status without a failure is not invalid; callers handle it through the code
        // instead.
        boolean invalid = result.getFailure() != null
            || (result.getStatusCode() == 200 && result.getBodyKind() != ApiBodyKind.JSON);
        return new Reply(ApiResults.status(result), ApiResults.body(result), invalid, result.errorDescription());
    }

    /**
     * Both checks are needed: the same generation and the view still attached.
     */
    private boolean current(int token) { return token == generation && isAttachedToWindow(); }

    private LinearLayout card() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(VERTICAL);
        layout.setPadding(dp(18), dp(18), dp(18), dp(18));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.WHITE);
        shape.setCornerRadius(dp(12));
        shape.setStroke(dp(3), Color.BLACK);
        layout.setBackground(shape);
        return layout;
    }
    private TextView text(String value, int size, boolean bold) {
        TextView text = new TextView(getContext());
        text.setText(value);
        text.setTextColor(Color.BLACK);
        text.setTextSize(size);
        if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return text;
    }
    private EditText field(String hint, boolean secret) {
        EditText input = new EditText(getContext());
        input.setHint(hint);
        input.setSingleLine(true);
        input.setTextSize(16);
        input.setInputType(secret
            ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
            : InputType.TYPE_CLASS_TEXT);
        input.setPadding(dp(12), 0, dp(12), 0);
        input.setMinHeight(dp(52));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.WHITE);
        shape.setCornerRadius(dp(10));
        shape.setStroke(dp(2), Color.BLACK);
        input.setBackground(shape);
        return input;
    }
    private Button button(String label, int background, int foreground) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setTextSize(13);
        button.setAllCaps(false);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(foreground);
        button.setBackgroundColor(background);
        button.setMinHeight(dp(52));
        return button;
    }
    /**
     * Full width, height wrapped to content, with the given top margin converted from dp.
     */
    private LinearLayout.LayoutParams spacing(int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        return params;
    }
    /**
     * Rounds to the nearest pixel: 12 dp at density 2.75 gives 33 + 0.5 = 33.5, which truncates to
     * 33.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Immutable result handed from the worker thread to the UI thread. The shorter constructors
     * default invalid to false and error to "", as the catch paths use.
     */
    private static final class Reply {
        final int code; final JSONObject body; final boolean invalid; final String error;
        Reply(int code, JSONObject body) { this(code, body, false, ""); }
        Reply(int code, JSONObject body, boolean invalid) { this(code, body, invalid, ""); }
        Reply(int code, JSONObject body, boolean invalid, String error) {
            this.code = code; this.body = body; this.invalid = invalid; this.error = error;
        }
    }
}
