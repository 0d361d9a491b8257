package com.rallerex.cyphr.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rallerex.cyphr.R;

/**
 * Landing screen: create an account or log in to an existing one.
 */
public class LoginCreateActivity extends GFActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logincreate);
        findViewById(R.id.logincreate_activity_create_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginCreateActivity.this, CreateAccountActivity.class));
            }
        });
        findViewById(R.id.logincreate_activity_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginCreateActivity.this, LoginScreenActivity.class));
            }
        });
    }
}
