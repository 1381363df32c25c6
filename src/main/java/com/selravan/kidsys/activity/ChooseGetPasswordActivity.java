/*
 * Offers two ways to recover a password. The email button opens GetMessageActivity and passes on
 * the phoneNumber extra this screen was started with; the phone button opens
 * PhoneNumberGetPasswordActivity with no extras; tapping the title closes the screen.
 */
package com.selravan.kidsys.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selravan.kidsys.R;

public class ChooseGetPasswordActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_get_password);

        TextView tvTitle = (TextView) findViewById(R.id.title_bar_title_tv);
        tvTitle.setText(getString(R.string.get_password));
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        View emailButton = findViewById(R.id.email_button);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ChooseGetPasswordActivity.this, GetMessageActivity.class);
                // If the launching intent has no phoneNumber extra, getStringExtra returns null,
                // and that null is what gets forwarded.
                intent.putExtra("phoneNumber", getIntent().getStringExtra("phoneNumber"));
                startActivity(intent);
            }
        });
        View phoneButton = findViewById(R.id.phone_button);
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ChooseGetPasswordActivity.this, PhoneNumberGetPasswordActivity.class);
                startActivity(intent);
            }
        });
    }
}
