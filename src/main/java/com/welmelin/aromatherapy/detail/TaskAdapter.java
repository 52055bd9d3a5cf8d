/*
 * Shows a list of TaskEntity rows, each with a time range, a frequency text, a list of weekdays
 * and an enable switch, and passes row clicks, long presses and switch requests to an
 * OnTaskCallback. The host sets the callback and fills the list with setEntities, addTask or
 * clearList. It then changes single rows with updateSwitch, updateTask or deleteItem, which find
 * the row by the entity's index rather than by its position. The switch's touches are intercepted:
 * a request to turn a task off is passed on at once, while a request to turn one on is first
 * checked against the other enabled tasks that share a day. The entities list and the context
 * taken from the parent are shared by binding and by every handler.
 */
package com.welmelin.aromatherapy.detail;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.suke.widget.SwitchButton;
import com.welmelin.aromatherapy.R;
import com.welmelin.aromatherapy.task.TaskEntity;
import com.welmelin.aromatherapy.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.TaskViewHolder> {

    /**
     * Backing list read by every bind and every click handler; clearList replaces it with a new
     * sorted list, so a reference taken earlier through getEntities no longer follows the adapter
     * after that call.
     */
    private List<TaskEntity> entities = new ArrayList<>();

    private OnTaskCallback onTaskCallback;

    /**
     * Taken from the parent in onCreateViewHolder and reused for string resources and toasts, so
     * it stays null until a holder has been created.
     */
    private Context context;

    TaskAdapter() {
    }

    /**
     * Must be set before any row can be touched or a delete can empty the list, since every
     * handler calls it without a null check.
     */
    void setOnTaskCallback(OnTaskCallback onTaskCallback) {
        this.onTaskCallback = onTaskCallback;
    }

    List<TaskEntity> getEntities() {
        return entities;
    }

    /**
     * Stores the caller's list object itself and posts no change notification, so the rows refresh
     * only after a later notify, for example through clearList.
     */
    public void setEntities(List<TaskEntity> entities) {
        this.entities = entities;
    }

    @NonNull
    @Override
    public TaskViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        context = parent.getContext();

        View view = LayoutInflater.from(context).inflate(R.layout.item_task, parent, false);

        return new TaskViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TaskViewHolder holder, int position) {

        TaskEntity entity = entities.get(position);

        Log.e("aaa", entity.toString() + "===");

        int startH = entity.getStartH();
        int startM = entity.getStartM();
        int endH = entity.getEndH();
        int endM = entity.getEndM();

        // Hours and minutes under 10 get a leading zero, so a task from 9:05 to 17:30 shows as
        // 09:05~17:30.
        String timeRange = (startH < 10 ? "0" + startH : startH) + ":" + (startM < 10 ? "0" + startM : startM) + "~" +
                (endH < 10 ? "0" + endH : endH) + ":" + (endM < 10 ? "0" + endM : endM);

        holder.tvTimeRange.setText(timeRange);

        int work = entity.getWork();
        int interval = entity.getInterval();

        String frequency = context.getString(R.string.string_task1) + work + context.getString(R.string.string_task2) + context.getString(R.string.string_task3) + interval + context.getString(R.string.min);

        holder.tvFrequency.setText(frequency);


        String cycle = StringUtils.int2Binary(entity.getWorkCycle());

        StringBuilder builder = new StringBuilder();

        // Walks the cycle string from its last character to its first and maps index i to day 7 -
        // i, so index 7 gives Monday and index 1 gives Sunday, and the days come out Monday first.
        // Index 0 gives 7 and matches no case. For example, '1' at indexes 6 and 7 yields Mon and
        // Tue, in that order, each followed by a space.
        for (int i = cycle.length() - 1; i >= 0; i--) {

            if ('1' == cycle.charAt(i)) {

                switch (7 - i) {
                    case 0:
                        builder.append(context.getString(R.string.mon));
                        builder.append(" ");
                        break;
                    case 1:
                        builder.append(context.getString(R.string.tue));
                        builder.append(" ");
                        break;
                    case 2:
                        builder.append(context.getString(R.string.wed));
                        builder.append(" ");
                        break;
                    case 3:
                        builder.append(context.getString(R.string.thu));
                        builder.append(" ");
                        break;
                    case 4:
                        builder.append(context.getString(R.string.fri));
                        builder.append(" ");
                        break;
                    case 5:
                        builder.append(context.getString(R.string.sat));
                        builder.append(" ");
                        break;
                    case 6:
                        builder.append(context.getString(R.string.sun));
                        builder.append(" ");
                        break;
                }

            }
        }

        holder.tvCycle.setText(builder.toString());

        // The switch only mirrors the stored flag here, because the touch listener never toggles
        // it directly.
        holder.mSwitch.setChecked(entities.get(position).getIsEnable());

    }

    @Override
    public int getItemCount() {
        return entities.size();
    }


    /**
     * Appends without sorting and redraws every row; order by start time comes back only when
     * clearList runs.
     */
    void addTask(TaskEntity taskEntity) {

        entities.add(taskEntity);

        notifyDataSetChanged();
    }

    /**
     * Changes only the first entity with this index, then rebinds that row so the switch shows the
     * new flag; an index that matches nothing changes nothing.
     */
    void updateSwitch(boolean isChecked, byte index) {

        for (int i = 0; i < entities.size(); i++) {

            if (entities.get(i).getIndex() == index) {

                entities.get(i).setIsEnable(isChecked);

                notifyItemChanged(i);

                break;
            }
        }
    }

    void deleteItem(byte index) {

        // Rows are sorted by start time, so the row is found by the entity's own index.
        int position = positionOf(index);
        if (position < 0) return;

        // The entry is removed before notifyItemRemoved so the item count the RecyclerView reads
        // agrees with the notification.
        entities.remove(position);

        notifyItemRemoved(position);

        // Removing the last row tells the host through onEmpty.
        if (entities.size() == 0) {
            onTaskCallback.onEmpty();
        }
    }

    /**
     * Overwrites the matching entity's times, work count, interval and cycle in place and rebinds
     * only that row. An unknown index is ignored. The list is not re-sorted, so a changed start
     * time can leave rows out of order until clearList runs.
     */
    void updateTask(byte index, byte startH, byte startM, byte endH, byte endM, int work, byte interval, byte workCycle) {

        // Rows are sorted by start time, so the row is found by the entity's own index.
        int position = positionOf(index);
        if (position < 0) return;
        TaskEntity entity = entities.get(position);

        entity.setStartH(startH);

        entity.setIndex(index);

        entity.setStartM(startM);

        entity.setEndH(endH);

        entity.setEndM(endM);

        entity.setWork(work);

        entity.setInterval(interval);

        entity.setWorkCycle(workCycle);

        notifyItemChanged(position);
    }

    /**
     * The list position of the task with this device index, or -1 when none has it.
     */
    private int positionOf(byte index) {
        for (int i = 0; i < entities.size(); i++) {
            if (entities.get(i).getIndex() == index) return i;
        }
        return -1;
    }

    void clearList(int flag) {

        // Flags below 2 empty the list before it is re-sorted by start time
        if (flag < 2) {
            System.out.println("hehe" + flag);

            entities.clear();
        }

        // Sorts by getBeginT, smallest first, into a new list and assigns it. With flag 2 or more
        // the rows are kept and only reordered; with flag 0 or 1 the list is already empty.
        entities = entities.stream().sorted((o1, o2) -> Integer.compare(o1.getBeginT(), o2.getBeginT())).
                collect(Collectors.toList());

        // A full redraw is needed because both clearing and reordering move rows.
        notifyDataSetChanged();
    }


    class TaskViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvTimeRange;
        private final TextView tvFrequency;
        private final TextView tvCycle;
        private final SwitchButton mSwitch;


        TaskViewHolder(View view) {
            super(view);

            tvTimeRange = view.findViewById(R.id.tvTimeRange);
            tvFrequency = view.findViewById(R.id.tvFrequency);
            tvCycle = view.findViewById(R.id.tvCycle);
            mSwitch = view.findViewById(R.id.mSwitch);

            // Acts only on ACTION_DOWN when the row has a position, and returns true for every
            // event so the switch never handles the touch itself; its checked state changes only
            // when the host updates the entity and the row is rebound.
            mSwitch.setOnTouchListener((view1, motionEvent) -> {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && getAdapterPosition() != RecyclerView.NO_POSITION) {

                    // A checked switch means a request to disable, which is passed on at once
                    // without any check.
                    if (mSwitch.isChecked()) {
                        onTaskCallback.onSwitch(entities.get(getAdapterPosition()).getIndex(), false);
                    } else {

                        TaskEntity currentTask = entities.get(getAdapterPosition());
                        Log.e("currentTask", currentTask.toString() + "===" + getAdapterPosition());
                        Log.e("currentTask2", entities.toString());
                        int startH = currentTask.getStartH();
                        int startM = currentTask.getStartM();
                        int endH = currentTask.getEndH();
                        int endM = currentTask.getEndM();
                        int begin = StringUtils.intAddString(startH, startM);
                        int end = StringUtils.intAddString(endH, endM);
                        String cycle = StringUtils.int2Binary(currentTask.getWorkCycle());

                        // Refuse to enable a task that overlaps an enabled task on a shared day
                        for (int i = 0; i < cycle.length(); i++) {

                            if ('1' == cycle.charAt(i)) {
                                Log.e("lala2", getAdapterPosition() + "===");
                                for (int j = 0; j < entities.size(); j++) {

                                    if (getAdapterPosition() != j) {

                                        TaskEntity item = entities.get(j);

                                        if (item.getIsEnable()) {
                                            Log.e("lala", getAdapterPosition() + "===" + item.toString());
                                            String itemCycle = StringUtils.int2Binary(item.getWorkCycle());

                                            if ('1' == itemCycle.charAt(i)) {

                                                int itemStartH = item.getStartH();

                                                int itemStartM = item.getStartM();

                                                int itemEndH = item.getEndH();

                                                int itemEndM = item.getEndM();

                                                int itemBegin = StringUtils.intAddString(itemStartH, itemStartM);
                                                int itemEnd = StringUtils.intAddString(itemEndH, itemEndM);

                                                // Three cases are rejected: this start falls inside
                                                // the other range, this end falls inside it, or this
                                                // range encloses it. The comparisons are inclusive.
                                                // Take another task spanning 100 to 200 on the
                                                // intAddString scale: a begin of 200 clashes on the
                                                // first test, and begin 50 with end 250 clashes on
                                                // the third.
                                                if (begin >= itemBegin && begin <= itemEnd) {

                                                    String message = "已有该时间段任务" + (item.getStartH() < 10 ? "0" + item.getStartH() : item.getStartH()) + ":" + (item.getStartM() < 10 ? "0" + item.getStartM() : item.getStartM()) +
                                                            "~" + (item.getEndH() < 10 ? "0" + item.getEndH() : item.getEndH()) + ":" + (item.getEndM() < 10 ? "0" + item.getEndM() : item.getEndM()) + "," + "请修改后重试";

                                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                                                    // Returning false sends no callback and leaves the
                                                    // switch off, while the toast shows the time range
                                                    // of the clashing task.
                                                    return false;
                                                } else if (end >= itemBegin && end <= itemEnd) {

                                                    String message = "已有该时间段任务" + (item.getStartH() < 10 ? "0" + item.getStartH() : item.getStartH()) + ":" + (item.getStartM() < 10 ? "0" + item.getStartM() : item.getStartM()) +
                                                            "~" + (item.getEndH() < 10 ? "0" + item.getEndH() : item.getEndH()) + ":" + (item.getEndM() < 10 ? "0" + item.getEndM() : item.getEndM()) + "," + "请修改后重试";

                                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                                                    return false;
                                                } else if (begin < itemBegin && end > itemEnd) {

                                                    String message = "已有该时间段任务" + (item.getStartH() < 10 ? "0" + item.getStartH() : item.getStartH()) + ":" + (item.getStartM() < 10 ? "0" + item.getStartM() : item.getStartM()) +
                                                            "~" + (item.getEndH() < 10 ? "0" + item.getEndH() : item.getEndH()) + ":" + (item.getEndM() < 10 ? "0" + item.getEndM() : item.getEndM()) + "," + "请修改后重试";

                                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                                                    return false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Reached only when no enabled task clashed on any shared day.
                        onTaskCallback.onSwitch(entities.get(getAdapterPosition()).getIndex(), true);
                    }
                }
                return true;
            });

            // A row being removed or refreshed has no position, and a tap on it does nothing.
            view.setOnClickListener(view1 -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                onTaskCallback.onItemClick(getAdapterPosition(), entities.get(getAdapterPosition()));
            });

            // Passes the entity index, not the position, and returns false so the long press is
            // not marked as handled.
            view.setOnLongClickListener(view1 -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return false;
                onTaskCallback.onItemLongClick(entities.get(getAdapterPosition()).getIndex());
                return false;
            });

        }
    }

    /**
     * Host hooks: a click passes the adapter position together with the entity, while long presses
     * and switch requests pass the entity index that updateSwitch, updateTask and deleteItem take.
     */
    interface OnTaskCallback {

        void onItemClick(int position, TaskEntity taskEntity);

        void onItemLongClick(int index);

        void onSwitch(int index, boolean isChecked);

        void onEmpty();
    }
}
