/*
 * Mutable bean for one device task: start and end hour and minute, the work, interval and
 * workCycle values, an index, the beginT sort key and an enabled flag. Setters store values
 * unchecked, so any range rule has to be kept by whoever fills the bean. toString lists every
 * field for logging.
 */
package com.welmelin.aromatherapy.task;

/**
 * One timed task of the device. Also travels as JSON in EXTRA_TASK_LIST.
 */
public class TaskEntity {
    private int index;
    private int startH;
    private int startM;
    private int endH;
    private int endM;
    private int work;
    private int interval;
    private int workCycle;
    //开始时间 hhmm，排序用
    private int beginT;
    private boolean isEnable;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getStartH() {
        return startH;
    }

    public void setStartH(int startH) {
        this.startH = startH;
    }

    public int getStartM() {
        return startM;
    }

    public void setStartM(int startM) {
        this.startM = startM;
    }

    public int getEndH() {
        return endH;
    }

    public void setEndH(int endH) {
        this.endH = endH;
    }

    public int getEndM() {
        return endM;
    }

    public void setEndM(int endM) {
        this.endM = endM;
    }

    public int getWork() {
        return work;
    }

    public void setWork(int work) {
        this.work = work;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getWorkCycle() {
        return workCycle;
    }

    public void setWorkCycle(int workCycle) {
        this.workCycle = workCycle;
    }

    /**
     * Holds start time as hhmm, per the field comment: 8:05 is 805 and 20:00 is 2000, so plain
     * numeric order matches time of day within one day.
     */
    public int getBeginT() {
        return beginT;
    }

    public void setBeginT(int beginT) {
        this.beginT = beginT;
    }

    public boolean getIsEnable() {
        return isEnable;
    }

    public void setIsEnable(boolean isEnable) {
        this.isEnable = isEnable;
    }

    @Override
    public String toString() {
        // Prints every field, including beginT and isEnable, so a logged task can be compared in
        // full.
        return "TaskEntity{" +
                "index=" + index +
                ", startH=" + startH +
                ", startM=" + startM +
                ", endH=" + endH +
                ", endM=" + endM +
                ", work=" + work +
                ", interval=" + interval +
                ", workCycle=" + workCycle +
                ", beginT=" + beginT +
                ", isEnable=" + isEnable +
                '}';
    }
}
