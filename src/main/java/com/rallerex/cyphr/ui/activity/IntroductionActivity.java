package com.rallerex.cyphr.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rallerex.cyphr.R;

/**
 * First-open screen. Next goes on to the login/create choice.
 */
public class IntroductionActivity extends GFActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
        findViewById(R.id.introduction_activity_next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IntroductionActivity.this, LoginCreateActivity.class));
                finish();
            }
        });
    }
}
