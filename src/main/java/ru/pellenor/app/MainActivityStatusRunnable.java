/*
 * Captures status texts, an int alert value and two widgets, so that a status update can be run
 * later as a Runnable. Its run method simply forwards them to the static MainActivity.applyStatus.
 */
package ru.pellenor.app;

import android.widget.Button;
import android.widget.TextView;

public final class MainActivityStatusRunnable implements Runnable {
  public final MainActivity activity;
  public final String status;
  public final String title;
  public final String subtitle;
  public final String details;
  public final int alert;
  public final Button button;
  public final TextView textView;

  public MainActivityStatusRunnable(MainActivity activity, String status, String title, String subtitle, String details, int alert, Button button, TextView textView) {
    this.activity = activity;
    this.status = status;
    this.title = title;
    this.subtitle = subtitle;
    this.details = details;
    this.alert = alert;
    this.button = button;
    this.textView = textView;
  }

  @Override 
  public final void run() {
    // The order mirrors the constructor, and applyStatus's signature must match it one for one.
    MainActivity.applyStatus(this.activity, this.status, this.title, this.subtitle, this.details, this.alert, this.button, this.textView);
  }
}
