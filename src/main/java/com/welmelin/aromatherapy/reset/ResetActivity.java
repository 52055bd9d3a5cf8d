/*
 * Shows the remaining essential oil and lets the user reset it to full. The reset button asks for
 * confirmation and then broadcasts a type 3 request on BROADCAST_TO_DETAIL. When a type 3 message
 * comes back on BROADCAST_TO_RESET, the display changes to 100%, and after a one-second success
 * dialog the screen closes and BROADCAST_TO_CAPACITY is sent. A type 5 message restarts
 * MainActivity in a fresh task.
 */
package com.welmelin.aromatherapy.reset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welmelin.aromatherapy.MainActivity;
import com.welmelin.aromatherapy.R;
import com.welmelin.aromatherapy.base.BaseActivity;
import com.welmelin.aromatherapy.view.CustomFragment;
import com.welmelin.aromatherapy.view.LoadingDialog;

public class ResetActivity extends BaseActivity {

    private TextView textView;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // textView must already be bound by super.onCreate, and the capacity string from the extra
        // is appended to the label as given.
        Intent intent = getIntent();
        if (intent != null) {
            String capacity = intent.getStringExtra("EXTRA_CAPACITY");
            textView.setText(getString(R.string.essential_oil_remaining) + capacity);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("BROADCAST_TO_RESET");
        // The receiver is registered on every resume and unregistered on pause, so replies that
        // arrive while another screen is in front never reach this activity.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                int message = intent.getIntExtra("MESSAGE_TYPE", 0);
                switch (message) {
                    case 3:
                        // Set before the dialog appears, so the user sees 100% while it shows.
                        textView.setText(getString(R.string.essential_oil_remaining) + "100%");
                        LoadingDialog.newInstance(LoadingDialog.TYPE_SUCCESS, "重置成功", 1000).setLoadingCallback(() -> {
                            // finish only schedules the close, so the broadcast below still goes
                            // out from this callback.
                            finish();
                            Intent i = new Intent("BROADCAST_TO_CAPACITY");
                            LocalBroadcastManager.getInstance(ResetActivity.this).sendBroadcast(i);
                        }).show(getSupportFragmentManager(), "reset");
                        break;
                    case 5:
                        LoadingDialog.newInstance(LoadingDialog.TYPE_INFO, "断开连接", 2000).setLoadingCallback(() -> {
                            Intent i = new Intent(ResetActivity.this, MainActivity.class);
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
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_reset;
    }

    @Override
    public void initView() {
        textView = findViewById(R.id.textView);
    }

    /**
     * Nothing to load here; the capacity extra is read in onCreate instead.
     */
    @Override
    public void initData() {

    }

    @Override
    public void initListener() {
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        // OK dismisses the dialog before sending, and Cancel only dismisses it. The display
        // changes only when the reply arrives.
        findViewById(R.id.btnReset).setOnClickListener(v -> CustomFragment.newInstance(getString(R.string.hint_reset), getString(R.string.string_cancel), getString(R.string.string_enter)).setCustomCallback(new CustomFragment.CustomCallback() {
            @Override
            public void onCancel(CustomFragment fragment) {
                fragment.dismiss();
            }

            @Override
            public void onOk(CustomFragment fragment) {
                fragment.dismiss();
                Intent intent = new Intent("BROADCAST_TO_DETAIL");
                intent.putExtra("MESSAGE_TYPE", 3);
                LocalBroadcastManager.getInstance(ResetActivity.this).sendBroadcast(intent);
            }
        }).show(getSupportFragmentManager(), "Reset"));
    }

}
