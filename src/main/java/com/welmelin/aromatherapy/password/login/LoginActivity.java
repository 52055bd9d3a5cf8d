/*
 * Asks for a four-character password for a chosen device and passes it on. initData reads the
 * device name and MAC from the launching intent. The login button applies a three-second repeat
 * guard and a length check, then starts DetailActivity with MAC, name and password as extras and
 * closes this screen. The eye icon switches the field between masked and plain text.
 */
package com.welmelin.aromatherapy.password.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.welmelin.aromatherapy.R;
import com.welmelin.aromatherapy.base.BaseActivity;
import com.welmelin.aromatherapy.detail.DetailActivity;

public class LoginActivity extends BaseActivity {

    private TextView tvName;
    private ImageView ivBack;
    private EditText etPassword;
    private ImageView ivShow;
    private Button btnLogin;
    private boolean isShow = false;
    private String name;
    private String mac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the views and intent extras read here must be set up by
        // then. An empty or missing name leaves the layout's own text.
        if (!TextUtils.isEmpty(name)) tvName.setText(name);
        // Prefills a four-character value, which passes the length check in the login click.
        etPassword.setText("1111");
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void initView() {
        tvName = findViewById(R.id.tvName);
        ivBack = findViewById(R.id.ivBack);
        etPassword = findViewById(R.id.etPassword);
        ivShow = findViewById(R.id.ivShow);
        btnLogin = findViewById(R.id.btnLogin);
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            name = intent.getStringExtra("EXTRA_NAME");
            mac = intent.getStringExtra("EXTRA_MAC");
        }
    }

    /**
     * Time of the last accepted login click; it starts at zero, so the first click always passes
     * the guard.
     */
    private long lastTime;

    @Override
    public void initListener() {
        btnLogin.setOnClickListener(v -> {
            // Ignore repeated clicks within 3 seconds
            long nowTime = System.currentTimeMillis();
            if ((nowTime - lastTime) < 3000) {
                Log.e("===cjw", "重复点击: ");
                return;
            }
            // Stored before validation, so a rejected entry also blocks the button. For example, a
            // click at 10000 ms that fails the length check causes a retry at 11500 ms to be
            // ignored, since 1500 is under 3000.
            lastTime = nowTime;
            Log.e("===cjw", "正常点击: ");
            Editable text = etPassword.getText();
            if (text == null) return;
            if (text.length() != 4) {
                Toast.makeText(this, R.string.hint_password, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, DetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_MAC", mac);
            bundle.putString("EXTRA_NAME", name);
            bundle.putString("EXTRA_PASSWORD", text.toString());
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        });
        ivBack.setOnClickListener(v -> finish());
        ivShow.setOnClickListener(v -> {
            isShow = !isShow;
            if (isShow) {
                etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            Glide.with(this).load(isShow ? R.drawable.ic_eyes1 : R.drawable.ic_eyes2).into(ivShow);
        });
    }

}
