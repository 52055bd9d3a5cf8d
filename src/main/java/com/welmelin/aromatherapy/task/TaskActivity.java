/*
 * Lets the user create or edit one scheduled task: start and end time, work duration, run interval
 * and the weekdays it repeats on. The launching screen passes the task's values and the whole task
 * list as extras, the list as JSON; initView and initData build the wheels and their label lists,
 * then onCreate loads an edited task into them. On save, the listener checks the times, packs the
 * weekdays into a bitmask, rejects overlaps with other enabled tasks and broadcasts the result to
 * the detail screen. A receiver that is registered only while the screen is resumed handles the
 * reply, closing the screen or returning to MainActivity.
 */
package com.welmelin.aromatherapy.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welmelin.aromatherapy.MainActivity;
import com.welmelin.aromatherapy.R;
import com.welmelin.aromatherapy.base.BaseActivity;
import com.welmelin.aromatherapy.detail.DetailViewModel;
import com.welmelin.aromatherapy.utils.StringUtils;
import com.welmelin.aromatherapy.view.LoadingDialog;
import com.welmelin.aromatherapy.view.SWheelView;

import java.util.ArrayList;
import java.util.List;

public class TaskActivity extends BaseActivity {
    public static final String TAG = "TaskActivity";
    //可选的运行间隔，Options of interval
    public static int[] intInterval = new int[]{2, 3, 5, 7, 10, 15, 20, 25};
    //每次任务内容,index=-1为添加资料，其它为修改
    private int extraIndex;
    //任务列表
    private List<TaskEntity> taskList;
    //开始小时
    private SWheelView wvStartH;
    //开始分钟
    private SWheelView wvStartM;
    //结束小时
    private SWheelView wvEndH;
    //结束分钟
    private SWheelView wvEndM;
    //工作时长
    private SWheelView wvWork;
    //运行间隔
    private SWheelView wvInterval;
    //工作周期
    private RecyclerView rvWeek;
    //确定
    private Button btnSave;
    //标题
    private TextView tvTitle;

    private WeekAdapter weekAdapter;

    /**
     * Two-digit labels whose position equals the hour or minute value. A wheel index therefore
     * doubles as the time number, and two labels joined together form a comparable HHMM integer.
     */
    private List<String> listStartH;
    private List<String> listStartM;
    private List<String> listEndH;
    private List<String> listEndM;
    private List<String> listWork;
    private List<String> listInterval;

    /**
     * Recreated in each onResume and unregistered in onPause, so replies are handled only while
     * this screen is in front.
     */
    private BroadcastReceiver receiver;
    private TaskViewModel taskViewModel;

    //设置布局id
    @Override
    public int getLayoutId() {
        return R.layout.activity_task;
    }

    //初始化View
    @Override
    public void initView() {
        wvStartH = findViewById(R.id.wvStartH);
        wvStartM = findViewById(R.id.wvStartM);

        wvEndH = findViewById(R.id.wvEndH);
        wvEndM = findViewById(R.id.wvEndM);

        wvWork = findViewById(R.id.wvWork);
        wvInterval = findViewById(R.id.wvInterval);

        rvWeek = findViewById(R.id.rvWeek);

        btnSave = findViewById(R.id.btnSave);

        tvTitle = findViewById(R.id.tvTitle);

        // Hour and minute wheels wrap around, so 23 scrolls on to 00; the duration and interval
        // wheels stop at their ends.
        wvStartH.setCyclic(true);
        wvStartM.setCyclic(true);
        wvEndH.setCyclic(true);
        wvEndM.setCyclic(true);
        wvWork.setCyclic(false);
        wvInterval.setCyclic(false);
        wvStartH.setCurrentItem(0);
        wvStartM.setCurrentItem(0);
        wvEndH.setCurrentItem(0);
        wvEndM.setCurrentItem(0);

        wvStartH.setItemsVisibleCount(5);
        wvStartM.setItemsVisibleCount(5);//设置数量
        wvEndH.setItemsVisibleCount(5);
        wvEndM.setItemsVisibleCount(5);
        wvWork.setItemsVisibleCount(3);
        wvInterval.setItemsVisibleCount(3);

        // Seven columns put all seven day cells from WeekAdapter on a single row.
        rvWeek.setLayoutManager(new GridLayoutManager(this, 7));

        //解决滑动冲突
        wvStartH.setNestedScrollingEnabled(false);
        wvStartM.setNestedScrollingEnabled(false);
        wvEndH.setNestedScrollingEnabled(false);
        wvEndM.setNestedScrollingEnabled(false);
        wvWork.setNestedScrollingEnabled(false);
        wvInterval.setNestedScrollingEnabled(false);
        rvWeek.setNestedScrollingEnabled(false);
    }

    //初始化数据
    @Override
    public void initData() {
        listStartH = new ArrayList<>();
        listStartM = new ArrayList<>();
        listEndH = new ArrayList<>();
        listEndM = new ArrayList<>();
        listWork = new ArrayList<>();
        listInterval = new ArrayList<>();

        // Zero-padding keeps every label two characters long, e.g. 7 becomes "07".
        for (int i = 0; i < 24; i++) {
            String str = String.valueOf(i);
            if (i < 10) {
                str = "0".concat(str);
            }
            listStartH.add(str);
            listEndH.add(str);
        }

        for (int i = 0; i < 60; i++) {
            String str = String.valueOf(i);
            if (i < 10) {
                str = "0".concat(str);
            }
            listStartM.add(str);
            listEndM.add(str);
        }
        // Work durations start at 3 seconds: mode 0 offers 3 to 5 and any other mode 3 to 20.
        // Position p therefore means p + 3 seconds, which both the save path and onCreate rely on.
        if (DetailViewModel.mode == 0) {
            for (int i = 3; i <= 5; i++) {//3-5s
                listWork.add(i + getString(R.string.string_s));
            }
        } else {
            for (int i = 3; i <= 20; i++) {//3-20s
                listWork.add(i + getString(R.string.string_s));
            }
        }

        // Interval labels follow the order of intInterval, whose values are minutes; the saved
        // TASK_INTERVAL is the value itself, not its position.
        for (int i : intInterval) {
            listInterval.add(i + getString(R.string.min));
        }

        wvStartH.setAdapter(new ArrayWheelAdapter<>(listStartH));
        wvStartM.setAdapter(new ArrayWheelAdapter<>(listStartM));
        wvEndH.setAdapter(new ArrayWheelAdapter<>(listEndH));
        wvEndM.setAdapter(new ArrayWheelAdapter<>(listEndM));
        wvWork.setAdapter(new ArrayWheelAdapter<>(listWork));
        wvInterval.setAdapter(new ArrayWheelAdapter<>(listInterval));


        // Defaults for a new task are 08:00 to 20:00 with the second interval, 3 minutes; onCreate
        // overrides them when editing.
        wvStartH.setCurrentItem(8);
        wvStartM.setCurrentItem(0);
        wvEndH.setCurrentItem(20);
        wvEndM.setCurrentItem(0);
        wvInterval.setCurrentItem(1);
        weekAdapter = new WeekAdapter();

        taskViewModel = new ViewModelProvider(this).get(TaskViewModel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rvWeek and weekAdapter are used right after super.onCreate, so they must already be
        // assigned by then.
        rvWeek.setAdapter(weekAdapter);
        Intent intent = getIntent();

        if (intent != null) {
            // -1, which is also the result when the extra is absent, means adding; any other value
            // is the task's position in taskList, not its stored index.
            extraIndex = intent.getIntExtra("TASK_INDEX", -1);
            int startH = intent.getIntExtra("TASK_START_H", 0);
            int startM = intent.getIntExtra("TASK_START_M", 0);
            int endH = intent.getIntExtra("TASK_END_H", 0);
            int endM = intent.getIntExtra("TASK_END_M", 0);
            int work = intent.getIntExtra("TASK_WORK", 0);
            int interval = intent.getIntExtra("TASK_INTERVAL", 0);
            // 0x7F sets the low seven bits, so a new task starts with every day selected.
            int cycle = intent.getIntExtra("TASK_CYCLE", 0x7F);
            String taskListJson = intent.getStringExtra("EXTRA_TASK_LIST");
            // The parsed list is used later for the overlap check and for picking a free index on
            // save.
            taskList = new Gson().fromJson(taskListJson, new TypeToken<List<TaskEntity>>() {
            }.getType());

            if (extraIndex != -1) {//修改任务
                wvStartH.setCurrentItem(startH);
                wvStartM.setCurrentItem(startM);

                wvEndH.setCurrentItem(endH);
                wvEndM.setCurrentItem(endM);
                if (DetailViewModel.mode == 0) {
                    // Maps seconds back to a wheel position, e.g. 4 s gives position 1; a value
                    // outside the offered range leaves the wheel at its default.
                    for (int i = 3; i <= 5; i++) {
                        if (work == i) {
                            wvWork.setCurrentItem(i - 3);
                            break;
                        }
                    }
                } else {
                    for (int i = 3; i <= 20; i++) {
                        if (work == i) {
                            wvWork.setCurrentItem(i - 3);
                            break;
                        }
                    }
                }
                // Looks up the interval's position in intInterval, e.g. 10 gives 4; a value not in
                // the array keeps the default position 1.
                for (int i = 0; i < intInterval.length; i++) {
                    if (intInterval[i] == interval) {
                        wvInterval.setCurrentItem(i);
                        break;
                    }
                }
                // The save listener later reads this button text to decide between add and modify.
                tvTitle.setText(R.string.modify_task);
                btnSave.setText(R.string.string_modify);
            }

            // Runs for both add and edit, so a new task shows the default all-days selection.
            weekAdapter.update(cycle);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // Type 1 confirms an add and type 2 a modify sent from the save button; type 5
                    // reports a lost connection, and any other type is ignored.
                    switch (intent.getIntExtra("MESSAGE_TYPE", 0)) {
                        case 1://添加成功
                            // The success dialog lasts 1000 ms, and its callback then closes this
                            // screen.
                            LoadingDialog.newInstance(LoadingDialog.TYPE_SUCCESS, getString(R.string.add_task_success), 1000).
                                    setLoadingCallback(() -> {
                                        finish();
                                    }).show(getSupportFragmentManager(), "添加任务");
                            break;
                        case 2://修改成功
                            LoadingDialog.newInstance(LoadingDialog.TYPE_SUCCESS, getString(R.string.modify_task_success), 1000).
                                    setLoadingCallback(() -> {
                                        finish();
                                    }).show(getSupportFragmentManager(), "修改任务");
                            break;
                        case 5://断开连接
                            LoadingDialog.newInstance(LoadingDialog.TYPE_INFO, getString(R.string.disconnect), 2000).
                                    setLoadingCallback(() -> {
                                        // NEW_TASK together with CLEAR_TASK drops this and every
                                        // other activity in the task, then starts MainActivity
                                        // fresh.
                                        Intent intent1 = new Intent(TaskActivity.this, MainActivity.class);
                                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent1);
                                    }).show(getSupportFragmentManager(), "断开连接");
                            break;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter("BROADCAST_TO_TASK");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);//取消注册
    }

    //设置监听
    @Override
    public void initListener() {
        btnSave.setOnClickListener(view -> {
            // Disabled to block repeated taps. Each failed check below turns it back on, while a
            // sent broadcast leaves it off until a reply closes the screen.
            btnSave.setEnabled(false);
            int startH = wvStartH.getCurrentItem();
            int startM = wvStartM.getCurrentItem();
            int endH = wvEndH.getCurrentItem();
            int endM = wvEndM.getCurrentItem();
            //如果选择的任务结束时间不晚于开始时间
            int starts = Integer.valueOf(listStartH.get(startH) + listStartM.get(startM));
            // Joining padded labels gives HHMM numbers, e.g. 08:05 becomes 805 and 20:00 becomes
            // 2000, so integer comparison follows clock order. Equal times are also rejected, so a
            // range can never cross midnight.
            int ends = Integer.valueOf(listStartH.get(endH) + listStartM.get(endM));
            if (starts >= ends) {
                btnSave.setEnabled(true);
                Toast.makeText(this, R.string.hint_task_rule, Toast.LENGTH_SHORT).show();
                return;
            }

            boolean[] selects = weekAdapter.selects;
            // Monday, at position 0, goes to the rightmost character, which is bit 0, and Sunday
            // to bit 6; the leftmost character stays 0. Example: Monday and Wednesday give
            // "00000101", which parses to 5.
            StringBuilder stringBuilder = new StringBuilder().append("00000000");
            int weekInt = 0;
            for (int i = 0; i < selects.length; i++) {
                if (selects[i]) {
                    stringBuilder.setCharAt(7 - i, '1');
                } else {
                    stringBuilder.setCharAt(7 - i, '0');
                }
            }
            String str = stringBuilder.toString();
            weekInt = Integer.parseInt(str, 2);

            // At least one day must be selected.
            if (weekInt == 0) {
                btnSave.setEnabled(true);
                Toast.makeText(this, R.string.hint_please_select_work_cycle, Toast.LENGTH_SHORT).show();
                return;
            }
            // For each selected day, the new range is compared with every other enabled task that
            // also runs that day. Position i of str is checked against the same position of the
            // other task's string, so StringUtils.int2Binary must give the same eight-character,
            // most-significant-first layout.
            for (int i = 0; i < str.length(); i++) {
                if ('1' == str.charAt(i)) {
                    for (int j = 0; j < taskList.size(); j++) {
                        // When editing, the task at extraIndex is the one being replaced, so it is
                        // skipped.
                        if ((extraIndex == -1) || (extraIndex != j)) {//添加任务或者修改不是同一条
                            TaskEntity taskEntity = taskList.get(j);
                            if (taskEntity.getIsEnable() && ('1' == StringUtils.int2Binary(taskEntity.getWorkCycle()).charAt(i))) {//同一个星期内有匹配到
                                int start = Integer.valueOf(listStartH.get(taskEntity.getStartH()) + listStartM.get(taskEntity.getStartM()));
                                int end = Integer.valueOf(listEndH.get(taskEntity.getEndH()) + listEndM.get(taskEntity.getEndM()));
                                // Touching bounds count as overlap: a new 08:00–09:00 against an
                                // existing 09:00–10:00 is rejected, because ends 900 equals start
                                // 900 in the second test.
                                if (starts >= start && starts <= end) {//选择的时间段有交集
                                    Toast.makeText(this, "已有该时间段任务" + (taskEntity.getStartH() < 10 ? ("0" + taskEntity.getStartH()) : taskEntity.getStartH()) + ":" + (taskEntity.getStartM() < 10 ? ("0" + taskEntity.getStartM()) : taskEntity.getStartM()) + "~" + (taskEntity.getEndH() < 10 ? ("0" + taskEntity.getEndH()) : taskEntity.getEndH()) + ":" + (taskEntity.getEndM() < 10 ? ("0" + taskEntity.getEndM()) : taskEntity.getEndM()) + ",请修改后重试", Toast.LENGTH_SHORT).show();
                                    btnSave.setEnabled(true);
                                    return;
                                }

                                if (ends >= start && ends <= end) {//选择的时间段有交集
                                    Toast.makeText(this, "已有该时间段任务" + (taskEntity.getStartH() < 10 ? ("0" + taskEntity.getStartH()) : taskEntity.getStartH()) + ":" + (taskEntity.getStartM() < 10 ? ("0" + taskEntity.getStartM()) : taskEntity.getStartM()) + "~" + (taskEntity.getEndH() < 10 ? ("0" + taskEntity.getEndH()) : taskEntity.getEndH()) + ":" + (taskEntity.getEndM() < 10 ? ("0" + taskEntity.getEndM()) : taskEntity.getEndM()) + ",请修改后重试", Toast.LENGTH_SHORT).show();
                                    btnSave.setEnabled(true);
                                    return;
                                }

                                // Catches a new range that encloses the existing one with neither
                                // endpoint inside it, e.g. 07:00–21:00 around 08:00–20:00.
                                if ((starts < start) && (ends > end)) {//选择的时间段有交集
                                    Toast.makeText(this, "已有该时间段任务" + (taskEntity.getStartH() < 10 ? ("0" + taskEntity.getStartH()) : taskEntity.getStartH()) + ":" + (taskEntity.getStartM() < 10 ? ("0" + taskEntity.getStartM()) : taskEntity.getStartM()) + "~" + (taskEntity.getEndH() < 10 ? ("0" + taskEntity.getEndH()) : taskEntity.getEndH()) + ":" + (taskEntity.getEndM() < 10 ? ("0" + taskEntity.getEndM()) : taskEntity.getEndM()) + ",请修改后重试", Toast.LENGTH_SHORT).show();
                                    btnSave.setEnabled(true);
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            Log.e(TAG, "开始小时: " + wvStartH.getCurrentItem());
            Log.e(TAG, "开始分钟: " + wvStartM.getCurrentItem());
            Log.e(TAG, "结束小时: " + wvEndH.getCurrentItem());
            Log.e(TAG, "结束分钟: " + wvEndM.getCurrentItem());
            Log.e(TAG, "工作时长: " + (wvWork.getCurrentItem() + 3));
            Log.e(TAG, "间隔索引: " + intInterval[wvInterval.getCurrentItem()]);
            Log.e(TAG, "工作周期: " + str + "转int->" + weekInt);

            // Add or modify is chosen by the button label set in onCreate, not by extraIndex
            // directly.
            if (!getString(R.string.string_modify).equals(btnSave.getText().toString())) {//添加任务
                Intent intent = new Intent("BROADCAST_TO_DETAIL");
                intent.putExtra("MESSAGE_TYPE", 1);
                int index = 0;
                // Picks the lowest index from 0 to 9 that no task uses, e.g. with 0, 1 and 3 taken
                // it picks 2; if all ten are taken, index stays 0.
                check:
                for (int i = 0; i < 10; i++) {
                    boolean has = false;
                    for (TaskEntity taskEntity : taskList) {
                        if (taskEntity.getIndex() == i) {
                            has = true;
                            break;
                        }
                    }
                    if (!has) {
                        index = i;
                        break check;
                    }
                }

                intent.putExtra("TASK_INDEX", index);
                intent.putExtra("TASK_START_H", wvStartH.getCurrentItem());
                intent.putExtra("TASK_START_M", wvStartM.getCurrentItem());
                intent.putExtra("TASK_END_H", wvEndH.getCurrentItem());
                intent.putExtra("TASK_END_M", wvEndM.getCurrentItem());
                // Wheel position plus 3 gives the duration in seconds. The interval goes out in
                // minutes and the cycle as the weekday bitmask built above.
                intent.putExtra("TASK_WORK", wvWork.getCurrentItem() + 3);
                intent.putExtra("TASK_INTERVAL", intInterval[wvInterval.getCurrentItem()]);
                intent.putExtra("TASK_CYCLE", weekInt);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                Intent intent = new Intent("BROADCAST_TO_DETAIL");
                Log.e("updates", taskList.get(extraIndex).getIndex() + "===" + extraIndex);
                // The edited task's stored index is sent, not its position in the list.
                intent.putExtra("MESSAGE_TYPE", 2);
                //extra为在任务广播的index
                intent.putExtra("TASK_INDEX", taskList.get(extraIndex).getIndex());
                intent.putExtra("TASK_START_H", wvStartH.getCurrentItem());
                intent.putExtra("TASK_START_M", wvStartM.getCurrentItem());
                intent.putExtra("TASK_END_H", wvEndH.getCurrentItem());
                intent.putExtra("TASK_END_M", wvEndM.getCurrentItem());
                intent.putExtra("TASK_WORK", wvWork.getCurrentItem() + 3);
                intent.putExtra("TASK_INTERVAL", intInterval[wvInterval.getCurrentItem()]);
                intent.putExtra("TASK_CYCLE", weekInt);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        });

        findViewById(R.id.ivBack).setOnClickListener(view -> {
            finish();
        });
    }

    /**
     * Holds the selection for seven days, Monday first; the save listener reads selects directly
     * to build the bitmask.
     */
    class WeekAdapter extends RecyclerView.Adapter<WeekAdapter.WeekHolder> {
        private Context context;
        boolean[] selects = new boolean[]{false, false, false, false, false, false, false};

        class WeekHolder extends RecyclerView.ViewHolder {
            private final TextView textView;

            WeekHolder(View convertView) {
                super(convertView);
                textView = convertView.findViewById(R.id.textView);
                convertView.setOnClickListener((view) -> {
                    // A click flips that day's flag and rebinds only that cell.
                    boolean select = selects[getAdapterPosition()];
                    selects[getAdapterPosition()] = !select;
                    WeekAdapter.this.notifyItemChanged(getAdapterPosition());
                });
            }
        }

        @Override
        public int getItemCount() {
            return selects.length;
        }

        @Override
        public WeekHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.item_week, parent, false);
            return new WeekHolder(view);
        }

        @Override
        public void onBindViewHolder(WeekHolder holder, int position) {
            switch (position) {
                case 0:
                    holder.textView.setText(R.string.mon);
                    break;
                case 1:
                    holder.textView.setText(R.string.tue);
                    break;
                case 2:
                    holder.textView.setText(R.string.wed);
                    break;
                case 3:
                    holder.textView.setText(R.string.thu);
                    break;
                case 4:
                    holder.textView.setText(R.string.fri);
                    break;
                case 5:
                    holder.textView.setText(R.string.sat);
                    break;
                case 6:
                    holder.textView.setText(R.string.sun);
                    break;
            }
            // Selected days use the view's selected state and white text; the others use gray.
            if (selects[position]) {
                holder.textView.setSelected(true);
                holder.textView.setTextColor(Color.WHITE);
            } else {
                holder.textView.setSelected(false);
                holder.textView.setTextColor(Color.GRAY);
            }
        }

        //初始化状态
        void update(int cycle) {
            // Reverses the save encoding: character 1, bit 6, becomes Sunday at position 6, and
            // character 7, bit 0, becomes Monday at position 0. Character 0 is ignored, and the
            // string needs at least eight characters; e.g. "00000101" selects Monday and
            // Wednesday.
            String str = StringUtils.int2Binary(cycle);
            for (int i = 1; i < 8; i++) {
                if ('1' == str.charAt(i)) {
                    selects[7 - i] = true;
                } else {
                    selects[7 - i] = false;
                }
            }
            notifyDataSetChanged();
        }
    }
}
