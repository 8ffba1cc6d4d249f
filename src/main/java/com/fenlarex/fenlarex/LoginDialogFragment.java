/*
 * Builds the login dialog from the login_dialog layout, pre-fills the username and password fields
 * with values saved in Prefs (empty when nothing is stored), and exposes the inflated view so
 * MainActivity's click handler can read what the user typed.
 */
package com.fenlarex.fenlarex;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.pixplicity.easyprefs.library.Prefs;

public class LoginDialogFragment extends DialogFragment {

    /**
     * Null until onCreateDialog runs; getContentView returns this same inflated view.
     */
    View contentView;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        contentView = getActivity().getLayoutInflater().inflate(R.layout.login_dialog, null);

        EditText usernameView = contentView.findViewById(R.id.username);
        EditText passwordView = contentView.findViewById(R.id.password);

        usernameView.setText(Prefs.getString("username", ""));
        passwordView.setText(Prefs.getString("password", ""));


        builder.setView(contentView);
        return builder.create();
    }

    public View getContentView() {
        return contentView;
    }
}
