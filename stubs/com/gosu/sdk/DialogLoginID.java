package com.gosu.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the Gosu SDK's login dialog; the sign-in service is not rebuilt.
 * One account-name field: Login with a name signs in as that name, with a uid
 * derived from it and a fresh token; an empty name or Cancel fails.
 */
public class DialogLoginID {

    public interface OnLoginListener {
        void onLoginSuccessful(String uid, String userName, String oauthToken);

        void onLoginFailed();
    }

    public interface OnLogoutListener {
        void onLogoutSuccessful();

        void onLogoutFailed();
    }

    private final AlertDialog dialog;

    public DialogLoginID(Activity activity, final OnLoginListener listener) {
        final EditText account = new EditText(activity);
        account.setId(android.R.id.edit);
        account.setHint("Account name");
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Login")
                .setView(account)
                .setCancelable(false)
                .setPositiveButton("Login", (d, which) -> {
                    String name = account.getText().toString().trim();
                    if (name.isEmpty()) {
                        listener.onLoginFailed();
                        return;
                    }
                    String uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
                    listener.onLoginSuccessful(uid, name, UUID.randomUUID().toString());
                })
                .setNegativeButton("Cancel", (d, which) -> listener.onLoginFailed())
                .create();
    }

    public void show() {
        dialog.show();
    }
}
