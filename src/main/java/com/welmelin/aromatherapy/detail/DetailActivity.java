/*
 * Runs the screen for one connected device: its name, an address from a one-shot location fix,
 * four status tiles (power, oil, scent, test), a banner and the list of scheduled tasks. The data
 * all flows through a DetailViewModel taken from MainActivity.mainActivity, so the same instance
 * outlives this screen. initData opens notifications after a 200 ms delay. onNotifySuccess sends
 * the password, and a successful onValidation queues the device queries. Replies return through
 * the callback methods, which update the two adapters, mostly via runOnUiThread. Task and settings
 * requests from other screens arrive as local broadcasts, and confirmations are broadcast back.
 */
package com.welmelin.aromatherapy.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.clj.fastble.BleManager;
import com.example.zhouwei.library.CustomPopWindow;
import com.google.gson.Gson;
import com.welmelin.aromatherapy.MainActivity;
import com.welmelin.aromatherapy.R;
import com.welmelin.aromatherapy.base.BaseActivity;
import com.welmelin.aromatherapy.password.modify.ModifyPasswordActivity;
import com.welmelin.aromatherapy.reset.ResetActivity;
import com.welmelin.aromatherapy.task.TaskActivity;
import com.welmelin.aromatherapy.task.TaskEntity;
import com.welmelin.aromatherapy.view.CustomFragment;
import com.welmelin.aromatherapy.view.InputDialog;
import com.welmelin.aromatherapy.view.LoadingDialog;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.indicator.RoundLinesIndicator;
import com.youth.banner.util.LogUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The ViewModel calls back into this class through the two ViewModel interfaces. TaskAdapter calls
 * onSwitch, onItemClick and onItemLongClick when the user acts on a task row.
 */
public class DetailActivity extends BaseActivity implements DetailViewModel.OnViewModelCallback, TaskAdapter.OnTaskCallback, DetailViewModel.OnViewModelTestCallback {
    private RecyclerView rvTask;
    private RecyclerView recyclerView;
    TextView tvEmpty;
    private ImageView ivModify;
    private TextView tvName;
    private TextView tvAddress;
    private LinearLayout llAddTask;
    private ImageView ivMenu;
    TaskAdapter taskAdapter;
    private MyItemAdapter myItemAdapter;
    private Banner bannerView;
    private LoadingDialog loading;
    /**
     * Shown by onSwitch while an enable or disable command is pending. onTaskEnable or
     * onTaskDisable dismisses it.
     */
    private LoadingDialog switchDialog;
    private String name;
    private String mac;
    /**
     * Shown after a delete is confirmed in onItemLongClick. onDeleteTask dismisses it on success.
     */
    private LoadingDialog deleteDialog;
    private static final String TAG = "DetailActivity";
    DetailViewModel detailViewModel;
    /**
     * Holds the delayed openNotify timer. Both initData and onConnectSuccess assign it, and
     * onDestroy disposes whatever it holds at that point.
     */
    private Disposable sNotify;
    /**
     * Starts as the EXTRA_PASSWORD intent extra and is replaced only by a non-empty result from
     * ModifyPasswordActivity. It is sent to connectPassword and handed to ModifyPasswordActivity.
     */
    private String password;
    /**
     * These request codes tell the two startActivityForResult launches apart in onActivityResult.
     */
    private static final int REQUEST_RESET = 0x101;
    private static final int REQUEST_PASSWORD = 0x102;
    private TextView tvTaskTitle;
    private TextView tvTestTime;
    private TextView tvTaskTip;

    @Override
    public int getLayoutId() {
        return R.layout.activity_detail;
    }

    /**
     * Binds all views and applies the English-locale text and margin tweak. It also builds the
     * three LoadingDialog instances that later callbacks show and dismiss.
     */
    @Override
    public void initView() {
        rvTask = findViewById(R.id.rvTask);
        recyclerView = findViewById(R.id.recyclerView);
        tvEmpty = findViewById(R.id.tvEmpty);
        ivModify = findViewById(R.id.ivModify);
        tvName = findViewById(R.id.tvName);
        tvAddress = findViewById(R.id.tvAddress);
        tvTestTime = findViewById(R.id.tvTestTime);
        tvTaskTip = findViewById(R.id.tv_task_tishi);
        tvTaskTitle = findViewById(R.id.appCompatTextView4);
        // getLanguage gives the language code, e.g. "en", and getDisplayLanguage its name in the
        // current locale, e.g. "English". When either is English, the two hints get smaller text
        // and move down.
        String language = Locale.getDefault().getDisplayLanguage();
        if (Locale.getDefault().getLanguage().equals("en") || language.equals("English")) {
            tvTaskTip.setTextSize(10);
            tvTaskTitle.setTextSize(12);
            // setTopMargin takes raw pixels, so these are 45 px and 40 px, not dp.
            setTopMargin(tvTaskTip, 45);
            setTopMargin(tvTaskTitle, 40);
        }
        llAddTask = findViewById(R.id.llAddTask);
        bannerView = findViewById(R.id.bannerView);
        ivMenu = findViewById(R.id.ivMenu);
        // Tasks use a vertical list. The status tiles use a 4-column grid, so the four tiles of
        // MyItemAdapter fill one row.
        rvTask.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));

        // initData and onStartConnect show this dialog. onNotifySuccess, onNotifyFail and
        // onConnectFail dismiss it.
        loading = LoadingDialog.newInstance(LoadingDialog.TYPE_LOADING, getString(R.string.loading), 5000);
        switchDialog = LoadingDialog.newInstance(LoadingDialog.TYPE_LOADING, "Loading", 5000);
        // The callback runs only if deleteDialog is not dismissed first by onDeleteTask. It then
        // shows a 1000 ms delete-failed dialog.
        deleteDialog = LoadingDialog.newInstance(LoadingDialog.TYPE_LOADING, "Loading", 5000)
                .setLoadingCallback(() -> {
                    LoadingDialog.newInstance(LoadingDialog.TYPE_FAIL, getString(R.string.delete_fail), 1000)
                            .show(getSupportFragmentManager(), "删除失败");
                });
    }

    /**
     * The cast needs the view's layout params to be MarginLayoutParams, or it throws
     * ClassCastException. Only the top margin changes. For example, 45 sets top to 45 px and keeps
     * the left, right and bottom margins.
     */
    public void setTopMargin(View view, int topMargin) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        marginLayoutParams.setMargins(marginLayoutParams.leftMargin, topMargin, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
        view.setLayoutParams(marginLayoutParams);
    }

    /**
     * mac and name are the intent extras read in initData. When either is empty, a connect-failure
     * toast is shown and the method returns before the adapters, banner, receivers and location
     * client are set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TextUtils.isEmpty(mac)) {
            Toast.makeText(this, R.string.connect_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.connect_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        // The animators are switched off after the adapter is set, so switch flips and list
        // refreshes redraw rows in place.
        rvTask.setAdapter(taskAdapter);
        closeDefaultAnimator(rvTask);
        recyclerView.setAdapter(myItemAdapter);
        tvName.setText(name);
        initBanner();
        // The action string must match what the sending screens use. The receiver dispatches on
        // the MESSAGE_TYPE extra.
        IntentFilter intentFilter = new IntentFilter("BROADCAST_TO_DETAIL");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        //初始化定位
        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        // With a single fix, mLocationListener fires once and fills tvAddress.
        mLocationOption.setOnceLocation(true);//设置是否单次定位
        mLocationOption.setOnceLocationLatest(true);//设置是否等待wifi刷新
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();

        // Any broadcast with this action resets the oil tile to 100%.
        IntentFilter capacityIntentFilter = new IntentFilter("BROADCAST_TO_CAPACITY");
        LocalBroadcastManager.getInstance(this).registerReceiver(capacityReceiver, capacityIntentFilter);
    }

    //关闭默认刷新动画
    private void closeDefaultAnimator(RecyclerView recyclerView) {
        // Zero durations, plus turning off change animations, make notifyItemChanged rebind
        // without a crossfade. The cast works on the default animator, which is a
        // SimpleItemAnimator.
        if (recyclerView == null) return;
        recyclerView.getItemAnimator().setAddDuration(0);
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.getItemAnimator().setMoveDuration(0);
        recyclerView.getItemAnimator().setRemoveDuration(0);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    /**
     * Recomputes the empty-state text each time the screen returns, for example after TaskActivity
     * closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (taskAdapter.getItemCount() > 0) {
            tvEmpty.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending timers so openNotify and the test tile do not run after the screen is
        // gone.
        if (sQueryTimeTest != null) {
            sQueryTimeTest.dispose();
        }
        if (sNotify != null) {
            sNotify.dispose();
        }
        if (sTestRun != null) {
            sTestRun.dispose();
        }
        // Both receivers are registered in onCreate and removed here, as is the location client.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(capacityReceiver);
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        // The shared ViewModel outlives this screen, so it lets go of this screen's callbacks.
        detailViewModel.setOnViewModelCallback(null);
        detailViewModel.setOnViewModelTestCallback(null);
    }

    /**
     * Only REQUEST_PASSWORD results are used. The new password is kept only on RESULT_OK with a
     * non-empty extra, so a cancelled or blank result keeps the old one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_RESET:
                break;
            case REQUEST_PASSWORD:
                if (resultCode == RESULT_OK && data != null) {
                    String password = data.getStringExtra("EXTRA_PASSWORD");
                    if (!TextUtils.isEmpty(password)) {
                        // The local variable shadows the field, hence the this. qualifier.
                        this.password = password;
                    }
                }
                break;
        }

    }

    /**
     * Reads the connection extras, binds this screen to the shared ViewModel and creates both
     * adapters. It then starts the first notification attempt.
     */
    @Override
    public void initData() {
        //获取数据
        Intent intent = getIntent();
        // Any extra missing from the intent leaves its field null.
        if (intent != null) {
            mac = intent.getStringExtra("EXTRA_MAC");
            name = intent.getStringExtra("EXTRA_NAME");
            password = intent.getStringExtra("EXTRA_PASSWORD");
        }

        // Scoped to MainActivity.mainActivity rather than this screen, so the same ViewModel
        // instance is shared with that owner and outlives this activity. Both callbacks point at
        // this instance from now on, until onDestroy clears them.
        detailViewModel = new ViewModelProvider(MainActivity.mainActivity).get(DetailViewModel.class);
        detailViewModel.setOnViewModelCallback(this);
        detailViewModel.setOnViewModelTestCallback(this);
        taskAdapter = new TaskAdapter();
        taskAdapter.setOnTaskCallback(this);

        myItemAdapter = new MyItemAdapter();

        // loading stays up until onNotifySuccess or onNotifyFail dismisses it.
        loading.show(getSupportFragmentManager(), "Loading");
        // The timer emits once after 200 ms on the io scheduler. observeOn moves the openNotify
        // call onto the main thread.
        sNotify = Observable
                .timer(200, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    detailViewModel.openNotify();
                });
    }

    /**
     * Wires the rename, add-task, menu and back buttons.
     */
    @Override
    public void initListener() {
        ivModify.setOnClickListener(v -> {
            // The rename dialog allows at most 10 characters, limited to ASCII letters and digits,
            // and starts with the name now shown.
            InputDialog.newInstance(getString(R.string.modify_device_name), getString(R.string.please_input_name), getString(R.string.string_cancel), getString(R.string.string_enter)).setMaxLength(10)
                    .setText(tvName.getText().toString())
                    .setDigits("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ")
                    .setInputCallback(new InputDialog.InputCallback() {
                        @Override
                        public void onCancel(InputDialog inputDialog) {
                            inputDialog.dismiss();
                            // onClickShowKeyBoard hid the empty-state text while typing. Cancel
                            // shows it again only when there are no tasks.
                            if (taskAdapter.getEntities().size() < 1) {
                                tvEmpty.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onOk(InputDialog inputDialog, String name) {
                            if (TextUtils.isEmpty(name)) {
                                Toast.makeText(DetailActivity.this, R.string.please_input_name, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // btName is stored before the request so onModifyName can show it once
                            // the device accepts it.
                            btName = name;
                            detailViewModel.modifyName(name);
                            inputDialog.dismiss();
                        }

                        @Override
                        public void onClickShowKeyBoard() {
                            tvEmpty.setVisibility(View.INVISIBLE);
                        }
                    }).show(getSupportFragmentManager(), "modify");
        });

        llAddTask.setOnClickListener(v -> {
            // At 10 tasks, a limit toast is shown and TaskActivity does not open. With 9 tasks it
            // opens.
            if (taskAdapter.getItemCount() >= 10) {
                Toast.makeText(this, R.string.task_limit, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, TaskActivity.class);
            // The current list goes over as JSON, so TaskActivity sees the existing tasks.
            intent.putExtra("EXTRA_TASK_LIST", new Gson().toJson(taskAdapter.getEntities()));
            startActivity(intent);
        });

        // The drop-down menu has a single entry, which opens ModifyPasswordActivity. Its result
        // returns under REQUEST_PASSWORD.
        ivMenu.setOnClickListener(v -> {
            //处理popWindow 显示内容
            View contentView = LayoutInflater.from(this).inflate(R.layout.my_pop, null);
            //创建并显示popWindow
            CustomPopWindow pop = new CustomPopWindow.PopupWindowBuilder(this)
                    .setView(contentView)
                    .enableBackgroundDark(true)//弹出popWindow时，背景是否变暗
                    .setBgDarkAlpha(0.7f)//背景暗的程度
                    .create()
                    .showAsDropDown(v, 0, 0);
            contentView.findViewById(R.id.linearLayout).setOnClickListener(v1 -> {
                // The popup is dismissed before the next screen starts.
                if (pop != null) {
                    pop.dissmiss();
                }
                Intent intent = new Intent(DetailActivity.this, ModifyPasswordActivity.class);
                intent.putExtra("EXTRA_PASSWORD", password);
                startActivityForResult(intent, REQUEST_PASSWORD);
            });
        });


        // Back disconnects the ViewModel's bleDevice before finishing. The ViewModel itself stays
        // alive with its owner.
        findViewById(R.id.ivBack).setOnClickListener(v -> {
            Log.e("hahah", detailViewModel.bleDevice + "");
            BleManager.getInstance().disconnect(detailViewModel.bleDevice);
            finish();
        });

    }

    /**
     * Banner images come from DataBean.getBannerData and are loaded by Glide with 20 px rounded
     * corners. addBannerLifecycleObserver ties the banner to this activity's lifecycle.
     */
    private void initBanner() {
        bannerView.setAdapter(new BannerImageAdapter<DataBean>(DataBean.getBannerData()) {
            @Override
            public void onBindView(BannerImageHolder holder, DataBean data, int position, int size) {
                //图片加载自己实现
                Glide.with(holder.itemView)
                        .load(data.imageRes)
                        .apply(RequestOptions.bitmapTransform(new RoundedCorners(20)))
                        .into(holder.imageView);
            }
        });


        bannerView.setIndicator(new RoundLinesIndicator(this));
        bannerView.setBannerRound(20f);
        //添加生命周期观察者
        bannerView.addBannerLifecycleObserver(this)
                .setIndicator(new CircleIndicator(this))
                .setOnBannerListener((data, position) -> LogUtils.d("position：" + position));
    }

    /**
     * Called when the ViewModel starts connecting again. It reshows the same loading dialog.
     */
    @Override
    public void onStartConnect() {
        loading.show(getSupportFragmentManager(), "Loading");
    }

    /**
     * dismissAllowingStateLoss avoids the IllegalStateException that a normal dismiss throws after
     * state is saved. The fail dialog's callback finishes the activity.
     */
    @Override
    public void onConnectFail() {
        if (loading != null) {
            loading.dismissAllowingStateLoss();
        }

        LoadingDialog.newInstance(LoadingDialog.TYPE_FAIL, getString(R.string.hint_disconnect), 2000)
                .setLoadingCallback(() -> finish())
                .show(getSupportFragmentManager(), "Fail");
    }

    /**
     * Reached from the ViewModel or from MESSAGE_TYPE 5. On the main thread, runOnUiThread runs
     * the block at once, so the catch also covers a failing show. From another thread it only
     * posts.
     */
    @Override
    public void onDisconnect() {
        try {
            runOnUiThread(() -> {
                LoadingDialog.newInstance(LoadingDialog.TYPE_INFO, getString(R.string.disconnect), 2000)
                        .setLoadingCallback(this::finish)
                        .show(getSupportFragmentManager(), "Fail");
            });
        } catch (Exception e) {
            Log.e(TAG, "onDisconnect: " + e.getMessage());
        }


    }

    /**
     * After a reconnect, notifications are reopened with the same 200 ms delay as in initData.
     */
    @Override
    public void onConnectSuccess() {
        sNotify = Observable
                .timer(200, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> detailViewModel.openNotify());
    }

    private Disposable sQueryTimeTest;
    /**
     * Holds the timer that re-enables the test tile. onDestroy disposes it.
     */
    private Disposable sTestRun;

    /**
     * Notifications are ready, so the stored password is sent. The ViewModel answers through
     * onValidation.
     */
    @Override
    public void onNotifySuccess() {
        if (loading != null) {
            loading.dismissAllowingStateLoss();
        }
        detailViewModel.connectPassword(password);

    }

    @Override
    public void onNotifyFail() {
        if (loading != null) {
            loading.dismissAllowingStateLoss();
        }
        LoadingDialog.newInstance(LoadingDialog.TYPE_FAIL, getString(R.string.hint_disconnect), 2000)
                .setLoadingCallback(() -> finish())
                .show(getSupportFragmentManager(), "Fail");
    }

    /**
     * On success, it queues the device queries. On failure, it shows a 1000 ms wrong-password
     * dialog that finishes the screen.
     */
    @Override
    public void onValidation(boolean isValidationSuccess) {
        if (isValidationSuccess) {
            // With no scheduler, subscribe runs this block on the calling thread. It makes six
            // calls separated by five 200 ms sleeps, about 1000 ms in all, in the order
            // electricity, power, capacity, time, scent, tasks.
            Observable.create(emitter -> {
                detailViewModel.queryElectricity();
                Thread.sleep(200);
                detailViewModel.queryPower();
                Thread.sleep(200);
                detailViewModel.queryCapacity();
                Thread.sleep(200);
                detailViewModel.setTime();
                Thread.sleep(200);
                detailViewModel.queryScent();
                Thread.sleep(200);
                detailViewModel.queryTask();
            }).subscribe();

        } else {
            Log.e(TAG, "密码错误: ");
            runOnUiThread(() -> {
                LoadingDialog.newInstance(LoadingDialog.TYPE_FAIL, getString(R.string.password_err), 1000)
                        .setLoadingCallback(new LoadingDialog.LoadingCallback() {
                            @Override
                            public void onTimeOut() {
                                finish();
                            }
                        })
                        .show(getSupportFragmentManager(), "密码错误");
            });

        }
    }

    /**
     * The value may be a DC flag or a level; see updateElectricity.
     */
    @Override
    public void onElectricityGet(int electricity) {
        runOnUiThread(() -> myItemAdapter.updateElectricity(electricity));
    }

    @Override
    public void onCapacityGet(byte capacity) {
        runOnUiThread(() -> myItemAdapter.updateCapacity(capacity));
    }

    /**
     * Set to 0 after an add, 1 after a modify and 2 after a delete. It is passed to
     * TaskAdapter.clearList.
     */
    int operateStatus = 0;

    /**
     * Tells the task screen (MESSAGE_TYPE 1) that the add succeeded. It then empties the list and
     * queries again, and the tasks return one by one through onTaskGet.
     */
    @Override
    public void onAddTaskSuccess() {
        Intent intent = new Intent("BROADCAST_TO_TASK");
        intent.putExtra("MESSAGE_TYPE", 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        operateStatus = 0;
        taskAdapter.clearList(operateStatus);
        detailViewModel.queryTask();
    }

    /**
     * The try guards the dismiss so a failure there is logged and the switch still updates.
     */
    @Override
    public void onTaskEnable(byte index) {
        runOnUiThread(() -> {
            try {
                switchDialog.dismissAllowingStateLoss();
            } catch (Exception e) {
                Log.e(TAG, "onTaskEnable: " + e.getMessage());
            }
            taskAdapter.updateSwitch(true, index);
        });
    }

    /**
     * Same as onTaskEnable but turns the row's switch off, without the try around the dismiss.
     */
    @Override
    public void onTaskDisable(byte index) {
        runOnUiThread(() -> {
            switchDialog.dismissAllowingStateLoss();
            taskAdapter.updateSwitch(false, index);
        });

    }

    /**
     * Shows a 1000 ms success dialog. The list changes only in that dialog's callback.
     */
    @Override
    public void onDeleteTask(byte index) {
        runOnUiThread(() -> {
            deleteDialog.dismissAllowingStateLoss();
            LoadingDialog.newInstance(LoadingDialog.TYPE_SUCCESS, getString(R.string.delete_task), 1000)
                    .setLoadingCallback(new LoadingDialog.LoadingCallback() {
                        @Override
                        public void onTimeOut() {
                            // The entry leaves the list only when the result dialog's callback
                            // runs, after the delete was confirmed. Every entry with that index
                            // is removed.
                            taskAdapter.getEntities().removeAll(taskAdapter.getEntities().stream().filter(entity -> entity.getIndex() == index).collect(Collectors.toList()));
                            operateStatus = 2;
                            taskAdapter.clearList(operateStatus);
                            //如果任务为空,显示无任务
                            if (taskAdapter.getEntities().size() < 1) {
                                tvEmpty.setVisibility(View.VISIBLE);
                            }
                        }
                    })
                    .show(getSupportFragmentManager(), "删除任务");
        });
    }

    /**
     * Same refresh path as onAddTaskSuccess, with MESSAGE_TYPE 2 and operateStatus 1.
     */
    @Override
    public void onModifyTask() {
        Intent intent = new Intent("BROADCAST_TO_TASK");
        intent.putExtra("MESSAGE_TYPE", 2);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        operateStatus = 1;
        taskAdapter.clearList(operateStatus);
        detailViewModel.queryTask();
    }

    @Override
    public void noTask() {
        runOnUiThread(() -> tvEmpty.setVisibility(View.VISIBLE));
    }

    /**
     * Called once per task in a query reply. Each call adds the task and then re-sorts the whole
     * list.
     */
    @Override
    public void onTaskGet(byte index, byte startH, byte startM, byte endH, byte endM, byte work, byte interval, byte workCycle, byte enable) {
        TaskEntity task = new TaskEntity();
        task.setIndex(index);
        task.setStartH(startH);
        task.setStartM(startM);
        task.setEndH(endH);
        task.setEndM(endM);
        task.setWork(work);
        task.setInterval(interval);
        task.setWorkCycle(workCycle);
        // Any non-zero byte counts as enabled.
        task.setIsEnable(enable != 0);
        // beginT packs the start time as a sortable number. For example, 7:05 gives 705 and 13:30
        // gives 1330, so 705 sorts first.
        task.setBeginT(startH * 100 + startM);
        taskAdapter.addTask(task);

        // sorted on an ordered stream is stable, so tasks with the same start time keep the order
        // they arrived in.
        List<TaskEntity> collect = taskAdapter.getEntities().stream().sorted((o1, o2) -> {
            return Integer.compare(o1.getBeginT(), o2.getBeginT());
        }).collect(Collectors.toList());
        taskAdapter.setEntities(collect);

        tvEmpty.setVisibility(View.GONE);
        Log.e("onTaskGet", task.toString());
    }

    @Override
    public void onTimeGet(String time) {

    }

    /**
     * On success, it broadcasts MESSAGE_TYPE 3 to the reset screen. A false value does nothing.
     */
    @Override
    public void onParaGet(boolean para) {
        if (para) {
            Intent intent = new Intent("BROADCAST_TO_RESET");
            intent.putExtra("MESSAGE_TYPE", 3);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * The name last submitted in the rename dialog. onModifyName shows it on success.
     */
    String btName;

    /**
     * On success, it broadcasts MESSAGE_TYPE 4 to the password screen. A false value does nothing.
     */
    @Override
    public void onModifyPassword(boolean success) {
        if (success) {
            Intent intent = new Intent("BROADCAST_TO_MODIFY");
            intent.putExtra("MESSAGE_TYPE", 4);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * tvName changes only after the device confirms. On failure, the old name stays and a 1000 ms
     * fail dialog appears.
     */
    @Override
    public void onModifyName(boolean success) {
        runOnUiThread(() -> {
            if (success) {
                tvName.setText(btName);
            } else {
                LoadingDialog.newInstance(LoadingDialog.TYPE_FAIL, getString(R.string.modify_fail), 1000)
                        .show(getSupportFragmentManager(), "修改名字失败");
            }
        });

    }

    /**
     * The scent tile was already set in the input dialog's onOk. Success sets it again from the
     * scent field, and failure shows a dialog but leaves the tile as is.
     */
    @Override
    public void onSetScent(boolean success) {
        runOnUiThread(() -> {
            if (success) {
                myItemAdapter.updateScent(scent);
            } else {
                LoadingDialog.newInstance(LoadingDialog.TYPE_FAIL, "设置香型失败", 1000)
                        .show(getSupportFragmentManager(), "设置香型失败");
            }
        });


    }

    /**
     * The value last entered in the scent dialog. onSetScent reads it.
     */
    private String scent;

    /**
     * Shows the device's value. The scent field is left unchanged.
     */
    @Override
    public void onScentGet(String scent) {
        runOnUiThread(() -> myItemAdapter.updateScent(scent));
    }

    /**
     * Sets the oil tile to 100% and sends the same MESSAGE_TYPE 3 broadcast as onParaGet(true).
     */
    @Override
    public void onResetGet() {
        //重置油量
        runOnUiThread(() -> {
            myItemAdapter.updateCapacity((byte) 100);
        });
        Intent intent = new Intent("BROADCAST_TO_RESET");
        intent.putExtra("MESSAGE_TYPE", 3);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Switches tile 0 between the DC and battery display; see updateElectricityIcon.
     */
    @Override
    public void onPowerSupplyGet(byte power) {
        runOnUiThread(() -> myItemAdapter.updateElectricityIcon(power));
    }

    /**
     * Shows switchDialog and sends the command. The reply callback dismisses the dialog and sets
     * the switch. The int index is cast to byte.
     */
    @Override
    public void onSwitch(int index, boolean enable) {

        switchDialog.show(getSupportFragmentManager(), "启动/禁用");
        if (enable) {
            detailViewModel.enableTask((byte) index);
        } else {
            detailViewModel.disableTask((byte) index);
        }

    }

    /**
     * Opens TaskActivity for editing. It passes each field of the tapped task plus the full list
     * as JSON.
     */
    @Override
    public void onItemClick(int index, TaskEntity task) {
        Log.e(TAG, "onItemClick: " + index + "===" + task.toString());
        Intent intent = new Intent(this, TaskActivity.class);
        intent.putExtra("TASK_INDEX", index);
        intent.putExtra("TASK_START_H", task.getStartH());
        intent.putExtra("TASK_START_M", task.getStartM());
        intent.putExtra("TASK_END_H", task.getEndH());
        intent.putExtra("TASK_END_M", task.getEndM());
        intent.putExtra("TASK_WORK", task.getWork());
        intent.putExtra("TASK_INTERVAL", task.getInterval());
        intent.putExtra("TASK_CYCLE", task.getWorkCycle());
        intent.putExtra("EXTRA_TASK_LIST", new Gson().toJson(taskAdapter.getEntities()));
        startActivity(intent);
    }

    /**
     * Asks for confirmation before deleting. Cancel only closes the dialog.
     */
    @Override
    public void onItemLongClick(int index) {
        CustomFragment.newInstance(getString(R.string.is_delete_task), getString(R.string.string_cancel), getString(R.string.string_enter)).setCustomCallback(new CustomFragment.CustomCallback() {
            @Override
            public void onCancel(CustomFragment customFragment) {
                customFragment.dismiss();
            }

            @Override
            public void onOk(CustomFragment customFragment) {
                customFragment.dismiss();
                detailViewModel.deleteTask((byte) index);
                // The entry stays in the local list until onDeleteTask confirms the delete.
                // deleteDialog was built in initView with a callback that shows the delete-failed
                // hint. onDeleteTask dismisses it on success.
                deleteDialog.show(getSupportFragmentManager(), "Delete");
            }
        }).show(getSupportFragmentManager(), "Delete");
    }

    /**
     * Called by TaskAdapter when its list is empty.
     */
    @Override
    public void onEmpty() {
        tvEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * One status tile: a drawable resource id, a value text and a label.
     */
    private class MyItemBean {
        private Integer image;
        private String text;
        private String label;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public Integer getImage() {
            return image;
        }

        public void setImage(Integer image) {
            this.image = image;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        MyItemBean(Integer image, String text, String label) {
            this.image = image;
            this.text = text;
            this.label = label;
        }
    }

    /**
     * Holds four fixed tiles: 0 power, 1 oil, 2 scent and 3 test. The update methods and click
     * handler address them by these positions. isDc records whether the device runs on DC and
     * picks the power display and the test delay.
     */
    class MyItemAdapter extends RecyclerView.Adapter<MyItemAdapter.MyItemViewHolder> {
        private List<MyItemBean> data;
        private Context context;
        private boolean isDc;


        /**
         * Initial values: power is blank, oil shows 100%, scent shows the not-set string and test
         * shows the 5 s text.
         */
        MyItemAdapter() {
            data = new ArrayList<>();
            data.add(new MyItemBean(R.drawable.ic_item1, "", getString(R.string.power)));
            data.add(new MyItemBean(R.drawable.ic_item2, "100%", getString(R.string.e_oil)));
            data.add(new MyItemBean(R.drawable.ic_item3, getString(R.string.no_set), getString(R.string.scent)));
            data.add(new MyItemBean(R.drawable.ic_item4, getString(R.string.work_5s), getString(R.string.test_s)));
        }

        @NonNull
        @Override
        public MyItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // context is captured here because onBindViewHolder passes it to Glide.
            context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.item_my_item, parent, false);
            return new MyItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyItemViewHolder holder, int position) {
            holder.textView.setText(data.get(position).getText());
            holder.tv_label.setText(data.get(position).getLabel());
            // SIZE_ORIGINAL loads the drawable at its own size instead of the view's size.
            Glide.with(context).load(data.get(position).getImage()).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(holder.imageView);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Value 1 switches to DC mode. Value 0 leaves DC mode, queries again and returns without
         * redrawing. Any other value is read as a level under the current isDc: 110 gives power1,
         * 130 gives power2 and 140 gives power3, while in DC mode it just shows DC.
         */
        void updateElectricity(int electricity) {
            String label;
            if (electricity == 1) {
                isDc = true;
            } else if (electricity == 0) {
                isDc = false;
                detailViewModel.queryElectricity();
                return;
            }
            if (isDc) {
                data.get(0).setImage(R.drawable.ic_dc);
                // The task hint is hidden in DC mode and shown otherwise.
                tvTaskTip.setVisibility(View.INVISIBLE);
                data.get(0).setText(getString(R.string.power2));
                label = "DC";
            } else {
                Log.e("updateElectricity", electricity + "%");
                label = getString(R.string.power);
                if (electricity < 120) {
                    data.get(0).setImage(R.drawable.power1);
                } else if (electricity >= 120 && electricity <= 135) {
                    data.get(0).setImage(R.drawable.power2);
                } else {
                    data.get(0).setImage(R.drawable.power3);
                }
                tvTaskTip.setVisibility(View.VISIBLE);
                data.get(0).setText("");
            }
            data.get(0).setLabel(label);
            notifyItemChanged(0);
        }


        void updateCapacity(byte capacity) {
            // The byte is concatenated directly, so 85 shows as "85%".
            data.get(1).setText(capacity + "%");
            notifyItemChanged(1);
        }

        void updateScent(String scent) {
            data.get(2).setText(scent);
            notifyItemChanged(2);
        }

        /**
         * Value 0 sets the battery label but keeps the current image and text until
         * updateElectricity sets them. Any non-zero value switches to the full DC display.
         */
        public void updateElectricityIcon(byte power) {
            if (power == 0) {
                isDc = false;
                data.get(0).setLabel(getString(R.string.power));
                tvTaskTip.setVisibility(View.VISIBLE);

            } else {
                isDc = true;
                data.get(0).setLabel("DC");
                data.get(0).setText(getString(R.string.power2));
                data.get(0).setImage(R.drawable.ic_dc);
                tvTaskTip.setVisibility(View.INVISIBLE);
            }
            notifyItemChanged(0);
        }

        class MyItemViewHolder extends RecyclerView.ViewHolder {
            private final ImageView imageView;
            private final TextView textView;
            private final TextView tv_label;

            MyItemViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.textView);
                tv_label = itemView.findViewById(R.id.tv_label);
                imageView = itemView.findViewById(R.id.imageView);
                // The click uses the adapter position at tap time. Position 0 has no action.
                itemView.setOnClickListener(v -> {
                    int pos = getAdapterPosition();
                    switch (pos) {
                        case 1:
                            // ResetActivity gets the oil text as shown, for example "100%". Its
                            // result returns under REQUEST_RESET.
                            Intent intent = new Intent(DetailActivity.this, ResetActivity.class);
                            intent.putExtra("EXTRA_CAPACITY", data.get(1).getText());
                            startActivityForResult(intent, REQUEST_RESET);
                            break;
                        case 2:
                            // The scent dialog allows at most 5 characters. It starts empty while
                            // the tile still shows the not-set string.
                            InputDialog.newInstance(getString(R.string.modify_scent), getString(R.string.please_input_name), getString(R.string.string_cancel), getString(R.string.string_enter)).setMaxLength(5)
                                    .setText(getString(R.string.no_set).equals(data.get(2).getText()) ? "" : data.get(2).getText())
                                    .setInputCallback(new InputDialog.InputCallback() {
                                        @Override
                                        public void onCancel(InputDialog inputDialog) {
                                            inputDialog.dismiss();
                                            if (taskAdapter.getEntities().size() < 1) {
                                                tvEmpty.setVisibility(View.VISIBLE);
                                            }
                                        }

                                        @Override
                                        public void onOk(InputDialog inputDialog, String name) {
                                            if (TextUtils.isEmpty(name)) {
                                                Toast.makeText(DetailActivity.this, R.string.please_input_name, Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            // The tile updates before the device replies.
                                            // onSetScent then confirms or reports failure.
                                            scent = name;
                                            detailViewModel.setScent(name);
                                            myItemAdapter.updateScent(scent);
                                            inputDialog.dismiss();
                                        }

                                        @Override
                                        public void onClickShowKeyBoard() {
                                            tvEmpty.setVisibility(View.INVISIBLE);
                                        }
                                    }).show(getSupportFragmentManager(), "修改香型");
                            break;
                        case 3:
                            // The tile is dimmed and disabled right after the command. It comes
                            // back after 5 s on DC or after 60 s otherwise. The timer emits off
                            // the main thread, hence observeOn before touching the view; onDestroy
                            // cancels it.
                            detailViewModel.setPara("00000010");
                            v.setAlpha(0.5f);
                            v.setEnabled(false);
                            // isDc at the moment of the tap picks the delay.
                            if (isDc) {
                                sTestRun = Observable.timer(5000L, TimeUnit.MILLISECONDS)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(aLong -> {
                                            v.setEnabled(true);
                                            v.setAlpha(1f);
                                        });
                            } else {
                                sTestRun = Observable.timer(60000L, TimeUnit.MILLISECONDS)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(aLong -> {
                                            v.setEnabled(true);
                                            v.setAlpha(1f);
                                        });
                            }
                            break;
                    }
                });
            }

        }
    }

    /**
     * Created and started in onCreate, and released in onDestroy.
     */
    private AMapLocationClient mLocationClient = null;
    private AMapLocationClientOption mLocationOption = null;

    //声明AMapLocationListener回调定位监听器
    private AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            tvAddress.setText(getString(R.string.address) + aMapLocation.getAddress());
        }
    };

    /**
     * Dispatches on MESSAGE_TYPE: 1 add, 2 modify, 3 setPara, 4 password change, 5 disconnect, 6
     * re-enable tempIndex. Missing int extras default to 0.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int messageType = intent.getIntExtra("MESSAGE_TYPE", 0);
                switch (messageType) {
                    case 1:
                        // The int extras are truncated to byte; for example, 300 becomes 44.
                        byte index = (byte) intent.getIntExtra("TASK_INDEX", 0);
                        byte startH = (byte) intent.getIntExtra("TASK_START_H", 0);
                        byte startM = (byte) intent.getIntExtra("TASK_START_M", 0);
                        byte endH = (byte) intent.getIntExtra("TASK_END_H", 0);
                        byte endM = (byte) intent.getIntExtra("TASK_END_M", 0);
                        byte work = (byte) intent.getIntExtra("TASK_WORK", 0);
                        byte interval = (byte) intent.getIntExtra("TASK_INTERVAL", 0);
                        byte day = (byte) intent.getIntExtra("TASK_CYCLE", 0);
                        // Add and modify pass the same field layout. The replies arrive as
                        // onAddTaskSuccess and onModifyTask.
                        detailViewModel.addWorkTask(index, startH, startM, endH, endM, work, (byte) 0, interval, (byte) 0x1, day);
                        break;
                    case 2:
                        byte index1 = (byte) intent.getIntExtra("TASK_INDEX", 0);
                        byte startH1 = (byte) intent.getIntExtra("TASK_START_H", 0);
                        byte startM1 = (byte) intent.getIntExtra("TASK_START_M", 0);
                        byte endH1 = (byte) intent.getIntExtra("TASK_END_H", 0);
                        byte endM1 = (byte) intent.getIntExtra("TASK_END_M", 0);
                        byte work1 = (byte) intent.getIntExtra("TASK_WORK", 0);
                        byte interval2 = (byte) intent.getIntExtra("TASK_INTERVAL", 0);
                        byte cycle = (byte) intent.getIntExtra("TASK_CYCLE", 0);
                        detailViewModel.modifyWorkTask(index1, startH1, startM1, endH1, endM1, work1, (byte) 0, interval2, (byte) 0x1, cycle);
                        break;
                    case 3:
                        detailViewModel.setPara("00000001");
                        break;
                    case 5:
                        onDisconnect();
                        break;
                    case 4:
                        // The local variable shadows the field, so the stored password changes
                        // only in onActivityResult.
                        String password = intent.getStringExtra("EXTRA_PASSWORD");
                        if (password != null) {
                            detailViewModel.modifyPassword(password);
                        }
                        break;
                    case 6:
                        // tempIndex is read from the ViewModel at the time the broadcast arrives.
                        detailViewModel.enableTask(detailViewModel.tempIndex);
                        break;
                }
            }
        }
    };
    /**
     * The intent's content is ignored. Any broadcast with this action sets the oil tile to 100%.
     */
    private BroadcastReceiver capacityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            myItemAdapter.updateCapacity((byte) 100);
        }
    };
}
