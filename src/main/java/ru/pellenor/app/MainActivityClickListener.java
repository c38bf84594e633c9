/*
 * Holds a set of form widgets plus an int captured at construction, and on each click forwards all
 * of them, with the clicked view, to the static MainActivity.onFormClick. The click handling
 * itself therefore lives in MainActivity; this class only carries the arguments.
 */
package ru.pellenor.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class MainActivityClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText baseUrl;
    public final EditText login;
    public final EditText password;
    public final EditText clientId;
    public final TextView status;
    public final Button registerPush;
    public final int message;

    public MainActivityClickListener(MainActivity activity, EditText baseUrl, EditText login, EditText password, EditText clientId, TextView status, Button registerPush, int message) {
        this.activity = activity;
        this.baseUrl = baseUrl;
        this.login = login;
        this.password = password;
        this.clientId = clientId;
        this.status = status;
        this.registerPush = registerPush;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        // The same widget references are passed on every click, so onFormClick receives the
        // widgets themselves rather than any text read here.
        MainActivity.onFormClick(this.activity, this.baseUrl, this.login, this.password, this.clientId, this.status, this.registerPush, this.message, view);
    }
}
