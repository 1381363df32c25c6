/*
 * Form screen that takes a nickname and a phone number, checks them, and hands them back to the
 * caller. onCreate reads the "imei" extra and then wires the title, the back arrow and the commit
 * button to onClick. A valid commit returns name, phone and the unchanged imei with RESULT_OK and
 * closes the screen. Invalid input only shows a toast and leaves the screen open.
 */
package com.selravan.kidsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.dialog.ByteLengthInputFilter;

/**
 * 添加手表--baseinfo页面
 */
public class SetBaseInfoActivity extends AutoLoginActivity implements View.OnClickListener {
    /**
     * Read from the launching intent's "imei" extra and passed back unchanged in the result.
     */
    private String imei;
    private EditText nameEditText;
    private EditText phoneEditText;

    private void initViews() {
        TextView titleTextView = (TextView) findViewById(R.id.title_bar_title_tv);
        titleTextView.setText("添加手表");
        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
        findViewById(R.id.commit_btn).setOnClickListener(this);

        nameEditText = (EditText) findViewById(R.id.base_info_name);
        nameEditText.requestFocus();
        phoneEditText = (EditText) findViewById(R.id.base_info_phone);

        // Only the nickname field gets the ByteLengthInputFilter; the phone field is checked only
        // on commit.
        nameEditText.setFilters(new InputFilter[]{new ByteLengthInputFilter()});
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_bar_left_iv:
                this.finish();
                break;
            case R.id.commit_btn:
                String name = nameEditText.getText().toString().trim();
                String phone = phoneEditText.getText().toString().trim();

                // The trimmed values are checked in order: an empty nickname is reported first,
                // then the phone must be 3 to 16 digits and nothing else, so "12" or "+8612" is
                // rejected while "123" passes.
                if ("".equals(name)) {
                    ToastUtil.showShort(getApplicationContext(), "昵称不能为空");
                } else if (!phone.matches("\\d{3,16}")) {
                    ToastUtil.showShort(getApplicationContext(), "手机号码格式不正确");
                } else {
                    // A result is set only for a valid form; the caller reads the values from the
                    // extras under these keys.
                    Intent intent = new Intent();
                    intent.putExtra("name", name);
                    intent.putExtra("phone", phone);
                    intent.putExtra("imei", imei);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setbaseinfo);
        imei = getIntent().getStringExtra("imei");
        initViews();
    }

}
