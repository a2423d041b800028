/*
 * Login form for the app. It fills in the account saved in ConfigFile unless that account is
 * "guest", checks that both fields hold text, and passes the account and password to
 * JlhsApp.loginServer.
 */
package com.example.thinkpad.jlhsapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvitec.common.ConfigFile;
import com.ralvitec.common.JlhsApp;

/**
 * Login form. MyHandler finishes it once the login succeeds and starts it again when the server
 * drops the connection.
 */
public class MainActivity extends AppCompatActivity {

    MainActivity selfActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Kept so the anonymous click listeners below can reach the activity, since inside them
        // "this" is the listener.
        selfActivity = this;
        JlhsApp.addActivity(this);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView textViewTitle = (TextView) findViewById(R.id.toolbar_title);
        textViewTitle.setText(R.string.app_name);
        TextView textViewBack = (TextView)findViewById(R.id.toolbar_back);
        textViewBack.setText("<返回");
        textViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selfActivity.finish();
            }
        });

        final EditText editAccount = (EditText)findViewById(R.id.editAccount);
        final EditText editPassword = (EditText)findViewById(R.id.editPassword);
        // A null or "guest" saved account leaves the field empty, so the user types the account
        // in.
        if (ConfigFile.userAccount != null && !ConfigFile.userAccount.equals("guest"))
            editAccount.setText(ConfigFile.userAccount);

        Button btnLogin = (Button)findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account is trimmed and the password is not, so spaces inside a password are
                // kept and an account of only spaces counts as empty.
                String account = editAccount.getText().toString().trim();
                String password = editPassword.getText().toString();
                // If either field is empty, a toast is shown and no login request is made.
                if (account.length() == 0 || password.length() == 0) {
                    Toast.makeText(selfActivity, "请输入帐号和密码！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Nothing here disables the button, so each tap with both fields filled calls
                // loginServer again.
                JlhsApp.loginServer(1, account, password);
            }
        });
    }
}
