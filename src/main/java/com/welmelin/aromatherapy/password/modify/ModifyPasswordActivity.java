/*
 * Changes the device password in two steps across activities. The button checks the first field
 * against the current password from the launch intent and the second field for four characters. It
 * then broadcasts a type 4 request carrying the new password on BROADCAST_TO_DETAIL. The activity
 * finishes only when a type 4 message arrives on BROADCAST_TO_MODIFY, and it returns the new
 * password as its result. A type 5 message restarts MainActivity, and the receiver is live only
 * between onResume and onPause.
 */
package com.welmelin.aromatherapy.password.modify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.welmelin.aromatherapy.MainActivity;
import com.welmelin.aromatherapy.R;
import com.welmelin.aromatherapy.base.BaseActivity;
import com.welmelin.aromatherapy.view.LoadingDialog;

public class ModifyPasswordActivity extends BaseActivity {

    private ImageView ivBack;
    private EditText etPassword1;
    private EditText etPassword2;
    private ImageView ivShow1;
    private ImageView ivShow2;
    private Button btnModify;
    private boolean isShow1 = false;
    private boolean isShow2 = false;
    /**
     * Current password from the launching intent; the first field must match it exactly.
     */
    private String password;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("BROADCAST_TO_MODIFY");
        // A fresh receiver is built on every resume, so the field always holds the one registered
        // last, which is the one onPause unregisters.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                // Missing or unknown message types, including the default 0, fall through the
                // switch with no effect.
                int message = intent.getIntExtra("MESSAGE_TYPE", 0);
                switch (message) {
                    case 4:
                        LoadingDialog.newInstance(LoadingDialog.TYPE_SUCCESS, getString(R.string.modify_passwo_success), 1000).setLoadingCallback(() -> {
                            Intent i = new Intent();
                            // The second field is read when the dialog closes, not when the
                            // request was sent, so the result carries whatever the field holds at
                            // that moment.
                            i.putExtra("EXTRA_PASSWORD", etPassword2.getText().toString());
                            ModifyPasswordActivity.this.setResult(RESULT_OK, i);
                            finish();
                        }).show(getSupportFragmentManager(), "修改密码");
                        break;
                    case 5:
                        LoadingDialog.newInstance(LoadingDialog.TYPE_INFO, getString(R.string.disconnect), 2000).setLoadingCallback(() -> {
                            Intent i = new Intent(ModifyPasswordActivity.this, MainActivity.class);
                            // With CLEAR_TASK the existing task is emptied, so MainActivity starts
                            // as the only activity in its task.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        }).show(getSupportFragmentManager(), "断开连接");
                        break;
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume; broadcasts sent while this screen is paused
        // are not delivered to it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_modify_password;
    }

    @Override
    public void initView() {
        ivBack = findViewById(R.id.ivBack);
        etPassword1 = findViewById(R.id.etPassword1);
        etPassword2 = findViewById(R.id.etPassword2);
        ivShow1 = findViewById(R.id.ivShow1);
        ivShow2 = findViewById(R.id.ivShow2);
        btnModify = findViewById(R.id.btnModify);
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            password = intent.getStringExtra("EXTRA_PASSWORD");
        }
    }

    @Override
    public void initListener() {
        ivShow1.setOnClickListener(v -> {
            isShow1 = !isShow1;
            if (isShow1) {
                etPassword1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                etPassword1.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            Glide.with(this).load(isShow1 ? R.drawable.ic_eyes1 : R.drawable.ic_eyes2).into(ivShow1);
        });
        ivShow2.setOnClickListener(v -> {
            isShow2 = !isShow2;
            if (isShow2) {
                etPassword2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                etPassword2.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            Glide.with(this).load(isShow2 ? R.drawable.ic_eyes1 : R.drawable.ic_eyes2).into(ivShow2);
        });
        btnModify.setOnClickListener(v -> {
            // A null current password never equals the field's text, so without the extra every
            // attempt is rejected here.
            if (!TextUtils.equals(password, etPassword1.getText().toString())) {
                Toast.makeText(this, R.string.original_password_err, Toast.LENGTH_SHORT).show();
                return;
            }
            // Only the length is checked, so the new value may equal the old one.
            if (etPassword2.getText().toString().length() != 4) {
                Toast.makeText(this, R.string.hint_password, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent("BROADCAST_TO_DETAIL");
            intent.putExtra("MESSAGE_TYPE", 4);
            intent.putExtra("EXTRA_PASSWORD", etPassword2.getText().toString());
            // Nothing is shown or disabled after sending, so another tap sends the request again.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        });
        ivBack.setOnClickListener(v -> finish());
    }
}
