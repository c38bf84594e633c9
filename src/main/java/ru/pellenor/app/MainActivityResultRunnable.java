/*
 * Captures the values describing an API outcome (flags, a status code, a message, a JSON object
 * and the ApiResult) so they can be handed over later as a Runnable. Its run method replays them
 * into the static MainActivity.applyResult.
 */
package ru.pellenor.app;

import org.json.JSONObject;

import ru.pellenor.app.core.network.ApiResult;

public final class MainActivityResultRunnable implements Runnable {
  public final MainActivity activity;
  public final boolean save;
  public final boolean token;
  public final int status;
  public final boolean connection;
  public final boolean finished;
  public final String message;
  public final JSONObject json;
  public final ApiResult result;

  public MainActivityResultRunnable(MainActivity activity, boolean save, boolean token, int status, boolean connection, boolean finished, String message, JSONObject json, ApiResult result) {
    this.activity = activity;
    this.save = save;
    this.token = token;
    this.status = status;
    this.connection = connection;
    this.finished = finished;
    this.message = message;
    this.json = json;
    this.result = result;
  }

  @Override 
  public final void run() {
    // The arguments follow the constructor's order exactly, so adding or reordering a field means
    // changing this call and applyResult's parameter list together.
    MainActivity.applyResult(this.activity, this.save, this.token, this.status, this.connection, this.finished, this.message, this.json, this.result);
  }
}
