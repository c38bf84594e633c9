/*
 * Uploads one user-picked image or video to the server as media of the ride with the given id, and
 * returns the server's JSON description of the stored file. The single static method checks the
 * content type, reads a display name, streams the file bytes in a PUT request, then reads the
 * reply and turns error statuses into user-facing messages. The base URL and session cookie come
 * from ApiClient.
 */
package ru.pellenor.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pellenor.app.core.network.ApiClient;

final class ActivityMediaUpload {

  private ActivityMediaUpload() {}

  static JSONObject upload(Context context, String activityId, Uri uri) throws Exception {
    ContentResolver resolver = context.getContentResolver();
    String type = resolver.getType(uri);
    // The resolver may report no type; anything that is not image/ or video/ is rejected before
    // any network work.
    if (type == null || (!type.startsWith("image/") && !type.startsWith("video/"))) {
      throw new IllegalArgumentException("Выберите фото или видео");
    }
    // Fallback name, kept when the provider returns no row or a null display name.
    String name = "activity-media";
    Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
    if (cursor != null) {
      try {
        if (cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0);
      } finally {
        cursor.close();
      }
    }
    // Base64url without padding keeps non-ASCII names, such as Cyrillic ones, usable inside an
    // HTTP header value.
    String encodedName = Base64.getUrlEncoder()
      .withoutPadding()
      .encodeToString(name.getBytes(StandardCharsets.UTF_8));
    HttpURLConnection connection = (HttpURLConnection) new URL(
      ApiClient.baseUrl() + "/api/app/feed/rides/" + activityId + "/media"
    ).openConnection();
    try {
      connection.setRequestMethod("PUT");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(120000);
      connection.setDoOutput(true);
      // Chunked mode sends the body without a Content-Length, so the file is never held whole in
      // memory, only 65536 bytes at a time.
      connection.setChunkedStreamingMode(64 * 1024);
      connection.setRequestProperty("Content-Type", type);
      connection.setRequestProperty("X-File-Name", encodedName);
      String cookie = ApiClient.sessionCookie();
      // Without a cookie the request still goes out; a resulting 401 maps to the sign-in message
      // below.
      if (cookie != null && !cookie.isBlank()) connection.setRequestProperty("Cookie", cookie);
      try (InputStream input = resolver.openInputStream(uri); OutputStream output = connection.getOutputStream()) {
        if (input == null) throw new IllegalArgumentException("Не удалось прочитать файл");
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
      }
      // The upload body is already closed by the try-with-resources above, so this call completes
      // the request.
      int code = connection.getResponseCode();
      // Statuses of 400 and above are read from the error stream, which may be null and then
      // leaves the body empty.
      try (InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
           ByteArrayOutputStream body = new ByteArrayOutputStream()) {
        if (stream != null) {
          byte[] buffer = new byte[4096];
          int read;
          while ((read = stream.read(buffer)) >= 0) body.write(buffer, 0, read);
        }
        JSONObject response;
        try {
          response = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
        } catch (JSONException notJson) {
          // A server or proxy may answer an error status with an empty or non-JSON body; only a
          // success needs the JSON, so an error still ends in the messages below.
          if (code >= 200 && code < 300) throw notJson;
          response = new JSONObject();
        }
        if (code < 200 || code >= 300) {
          String error = response.optString("error");
          // The server's limit code is checked before any status number, so it wins over 413 or
          // 401.
          if ("media_limit_reached".equals(error)) throw new IllegalStateException("К заезду можно добавить не больше 10 файлов");
          if (code == 413) throw new IllegalStateException("Файл слишком большой");
          if (code == 401) throw new IllegalStateException("Войдите в аккаунт");
          throw new IllegalStateException("Не удалось загрузить файл (" + code + ")");
        }
        // Throws JSONException if a successful reply has no "media" object.
        return response.getJSONObject("media");
      }
    } finally {
      // Runs on every path, including the thrown messages above.
      connection.disconnect();
    }
  }
}
