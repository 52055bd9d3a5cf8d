/*
 * Drives a Bluetooth LE device through the FastBle BleManager singleton and reports its replies to
 * a screen through two callback interfaces. The caller registers OnViewModelCallback and calls
 * connectDevice with a MAC address. Once onConnectSuccess stores the device, openNotify subscribes
 * to replies and each command method builds a small byte frame and passes it to writeData. Frames
 * lead with a byte that usually counts the bytes after it, then a command code, then the payload.
 * Replies arrive in onCharacteristicChanged, which switches on the second byte written as hex and
 * forwards decoded values; the static mode and the tempIndex field keep values taken from some
 * replies.
 */
package com.welmelin.aromatherapy.detail;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.welmelin.aromatherapy.utils.StringUtils;

import java.util.Arrays;
import java.util.Calendar;

public class DetailViewModel extends AndroidViewModel {
    private static final String TAG = "DetailViewModel";

    /**
     * Null until onConnectSuccess fills it; writeData and openNotify pass it to BleManager, so
     * they are meant to run only after a successful connect.
     */
    public BleDevice bleDevice;
    public BluetoothGatt gatt;
    private OnViewModelCallback onViewModelCallback;
    private OnViewModelTestCallback onViewModelTestCallback;

    public DetailViewModel(Application application) {
        super(application);

    }

    @Override
    protected void onCleared() {
        Log.e("onCleared", "onCleared===");
        super.onCleared();
    }

    /**
     * Static, so it is shared by every instance and outlives any one view model; it is written by
     * the "12" and "93" replies in onCharacteristicChanged.
     */
    public static int mode;

    /**
     * Frame of 12 bytes: 11 (the bytes that follow), code 1, then task index, start hour and
     * minute, end hour and minute, work, three interval bytes and the cycle. The device answers
     * with "81", which stores the returned index in tempIndex.
     */
    void addWorkTask(byte index, byte startH, byte startM, byte endH, byte endM, byte work, byte beforeInterval, byte interval, byte afterInterval, byte workCycle) {
        byte[] data = new byte[12];
        data[0] = 11;
        data[1] = 1;
        data[2] = index;
        data[3] = startH;
        data[4] = startM;
        data[5] = endH;
        data[6] = endM;
        data[7] = work;
        data[8] = beforeInterval;
        data[9] = interval;
        data[10] = afterInterval;
        data[11] = workCycle;
        writeData(data);
    }

    /**
     * Same layout as addWorkTask with code 2 instead of 1, so a change to one payload layout has
     * to be made in both; the reply is "82".
     */
    void modifyWorkTask(byte index, byte startH, byte startM, byte endH, byte endM, byte work, byte beforeInterval, byte interval, byte afterInterval, byte workCycle) {
        byte[] data = new byte[12];
        data[0] = 11;
        data[1] = 2;
        data[2] = index;
        data[3] = startH;
        data[4] = startM;
        data[5] = endH;
        data[6] = endM;
        data[7] = work;
        data[8] = beforeInterval;
        data[9] = interval;
        data[10] = afterInterval;
        data[11] = workCycle;
        writeData(data);
    }

    /**
     * Delete, enable and disable share one 3-byte shape and differ only in code (3, 4, 5); their
     * replies "83", "84", "85" hand data[2] back to the callback.
     */
    void deleteTask(byte index) {
        byte[] data = new byte[3];
        data[0] = 2;
        data[1] = 3;
        data[2] = index;
        writeData(data);
    }

    void enableTask(byte index) {
        byte[] data = new byte[3];
        data[0] = 2;
        data[1] = 4;
        data[2] = index;
        writeData(data);
    }

    void disableTask(byte index) {
        byte[] data = new byte[3];
        data[0] = 2;
        data[1] = 5;
        data[2] = index;
        writeData(data);
    }

    /**
     * Each query is a two-byte frame, count 1 and a code; code 6 is answered by the "86" reply, 7
     * by "87", 8 by "88".
     */
    void queryElectricity() {
        byte[] data = new byte[]{1, 6};
        writeData(data);
    }

    void queryCapacity() {
        byte[] data = new byte[]{1, 7};
        writeData(data);
    }

    void queryTime() {
        byte[] data = new byte[]{1, 8};
        writeData(data);
    }

    void setTime() {
        Calendar c=Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday, so this yields 0 to 6 with Sunday as 0.
        int dayw=c.get(Calendar.DAY_OF_WEEK)-1;
        int y=c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1 to send 1 to 12.
        int m=c.get(Calendar.MONTH)+1;
        int d=c.get(Calendar.DATE);
        int h=c.get(Calendar.HOUR_OF_DAY);
        int n=c.get(Calendar.MINUTE);
        int s=c.get(Calendar.SECOND);
        byte[] data = new byte[9];
        data[0] = 8;
        data[1] = 9;
        // Fields go seconds first, up to year and weekday; the year is sent as its offset from
        // 2000 so that it fits in one byte.
        data[2] = (byte) s;
        data[3] = (byte) n;
        data[4] = (byte) h;
        data[5] = (byte) d;
        data[6] = (byte) m;
        data[7] = (byte) (y % 2000);
        data[8] = (byte) dayw;
        writeData(data);
    }

    void connectPassword(String  password) {
        byte[] data = new byte[6];
        data[0] = 5;
        data[1] = 10;
        // The frame has room for four characters after the two header bytes, so a longer password
        // throws ArrayIndexOutOfBoundsException, and a shorter one leaves trailing zero bytes.
        // Each char keeps only its low 8 bits; "1234" becomes {5, 10, 49, 50, 51, 52}.
        for (int i = 0; i < password.length(); i++) {
            data[i+2] = (byte) password.charAt(i);
        }
        writeData(data);
    }

    void queryTask() {
        byte[] data = new byte[]{1, 11};
        writeData(data);
    }

    void modifyPassword(String pswd) {
        byte[] data = new byte[6];
        data[0] = 2;
        data[1] = 12;
        // Needs at least four characters or charAt throws StringIndexOutOfBoundsException;
        // characters past the fourth are not sent.
        data[2] = (byte) pswd.charAt(0);
        data[3] = (byte) pswd.charAt(1);
        data[4] = (byte) pswd.charAt(2);
        data[5] = (byte) pswd.charAt(3);
        writeData(data);
    }

    void setPara(String mode) {
        byte[] data = new byte[3];
        data[0] = 2;
        data[1] = 13;
        // The string is read as base 2, so "101" sends 5; "11111111" is 255 and is stored as byte
        // -1, and a string that is not binary throws NumberFormatException.
        data[2] =(byte) Integer.parseInt(mode,2);
        writeData(data);
    }
    void modifyName(String name){
        // Length comes from the encoded bytes, not the character count, using the platform default
        // charset; "Lab" gives {4, 14, 76, 97, 98}. The count byte keeps only the low 8 bits of
        // the length.
        byte[] data = new byte[name.getBytes().length+2];
        data[0] = (byte) (name.getBytes().length+1);
        data[1] = 14;
        for (int i = 0; i < name.getBytes().length; i++) {
            data[i+2] = name.getBytes()[i];
        }
        writeData(data);
    }
    /**
     * Same framing as modifyName with code 15; the device answers with "8F".
     */
    void setScent(String name){
        byte[] data = new byte[name.getBytes().length+2];
        data[0] = (byte) (name.getBytes().length+1);
        data[1] = 15;
        for (int i = 0; i < name.getBytes().length; i++) {
            data[i+2] = name.getBytes()[i];
        }
        writeData(data);
    }
    void queryScent(){
        byte[] data = new byte[]{1, 16};
        writeData(data);
    }
    void queryPower(){
        byte[] data = new byte[]{1, 19};
        writeData(data);
    }

    /**
     * The result of a write reaches the screen only through the device's reply in
     * onCharacteristicChanged, not through this write callback.
     */
    void writeData(byte[] bytes) {
        Log.e(TAG, "writeData: " + Arrays.toString(bytes));

        BleManager.getInstance().write(
                bleDevice,
                "",
                "",
                bytes,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }
                });
    }

    void setOnViewModelCallback(OnViewModelCallback onViewModelCallback) {
        this.onViewModelCallback = onViewModelCallback;
    }

    void setOnViewModelTestCallback(OnViewModelTestCallback onViewModelTestCallback) {
        this.onViewModelTestCallback = onViewModelTestCallback;
    }

    /**
     * onViewModelCallback is called here without a null check, so setOnViewModelCallback must be
     * called before connecting.
     */
    public void connectDevice(String mac) {
        BleManager.getInstance().connect(mac, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                onViewModelCallback.onStartConnect();
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                onViewModelCallback.onConnectFail();
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Kept so that later writes and openNotify address the connected device.
                DetailViewModel.this.bleDevice = bleDevice;
                DetailViewModel.this.gatt = gatt;
                onViewModelCallback.onConnectSuccess();
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.e("backhaha7", "close===" + bleDevice);

                onViewModelCallback.onDisconnect();
            }
        });
    }

    /**
     * Holds data[2] of the latest "81" reply to addWorkTask.
     */
    public byte tempIndex;

    /**
     * Replies are decoded only once this subscription exists, so it has to follow onConnectSuccess
     * and precede commands whose answers matter.
     */
    void openNotify() {
        BleManager.getInstance().notify(
                bleDevice,
                "",
                "",
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        if (onViewModelCallback != null) onViewModelCallback.onNotifySuccess();
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        if (onViewModelCallback != null) onViewModelCallback.onNotifyFail();
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // The detail screen clears its callbacks when it closes; later replies go
                        // nowhere.
                        if (onViewModelCallback == null) return;
                        String safeHex = StringUtils.byte2HexStr(data, data.length);
                        Log.e(TAG, "onCharacteristicChanged: " + Arrays.toString(data) + "\n" + safeHex);

                        // Token i is byte i, so hexs[1] is the reply code in hex; the cases
                        // compare upper-case two-digit tokens such as "8A", so the switch relies
                        // on byte2HexStr producing that form.
                        String[] hexs = safeHex.split(" ");

                        // Guarantees data[2] exists for every case; frames of two bytes or fewer
                        // are dropped.
                        if (data.length > 2) {
                            switch (hexs[1]) {
                                case "11": {
                                    onViewModelCallback.onResetGet();
                                    break;
                                }
                                case "12": {
                                    // Passes the signed byte, so 0xC8 arrives as -56, unlike the
                                    // "86" case.
                                    onViewModelCallback.onElectricityGet(data[2]);
                                    mode= data[2];
                                    break;
                                }
                                case "81": {
                                    tempIndex = data[2];
                                    onViewModelCallback.onAddTaskSuccess();
                                    break;
                                }
                                case "82": {
                                    onViewModelCallback.onModifyTask();
                                    break;
                                }
                                case "83": {
                                    onViewModelCallback.onDeleteTask(data[2]);
                                    break;
                                }
                                case "84": {
                                    onViewModelCallback.onTaskEnable(data[2]);
                                    break;
                                }
                                case "85": {
                                    onViewModelCallback.onTaskDisable(data[2]);
                                    break;
                                }
                                case "86": {
                                    // Parsing the hex token gives the unsigned value 0 to 255:
                                    // "C8" becomes 200.
                                    int electricity = Integer.parseInt(hexs[2], 16);
                                    onViewModelCallback.onElectricityGet(electricity);
                                    break;
                                }
                                case "87": {
                                    byte capacity = data[2];
                                    onViewModelCallback.onCapacityGet(capacity);
                                    break;
                                }
                                case "88": {
                                    // Needs bytes up to data[7]. The bytes are joined as signed
                                    // decimals with no separator before the hour, so bytes 2 to 7
                                    // of {5, 30, 10, 3, 7, 25} give "257310:30:5".
                                    // onViewModelTestCallback is called without a null check, so
                                    // it must be set before a time query.
                                    if (data.length > 7) {
                                        String time = "" + data[7] + "" + data[6] + "" + data[5] + "" + data[4] + ":" + data[3] + ":" + data[2];
                                        Log.e(TAG, time);
                                        onViewModelTestCallback.onTimeGet(time);
                                    }
                                    break;
                                }
                                case "8A": {
                                    if (data[2] == 0) {
                                        onViewModelCallback.onValidation(true);
                                    } else {
                                        onViewModelCallback.onValidation(false);
                                    }
                                    break;
                                }
                                case "8B": {
                                    // -1 is the byte 0xFF, reported as noTask; otherwise 13 bytes
                                    // are needed. Offsets 9 and 11 match the interval and cycle
                                    // slots of the addWorkTask frame, offsets 8 and 10 are not
                                    // passed on, and data[12] goes out as the enable flag.
                                    if (data[2] == -1)
                                        onViewModelCallback.noTask();
                                    else if (data.length > 12)
                                        onViewModelCallback.onTaskGet(data[2], data[3], data[4], data[5], data[6], data[7], data[9], data[11], data[12]);
                                    break;
                                }
                                case "8C": {
                                    if (data[2] == 0) {
                                        onViewModelCallback.onModifyPassword(true);
                                    } else {
                                        onViewModelCallback.onModifyPassword(false);
                                    }
                                    break;
                                }
                                case "8D": {
                                    if (data[2] == 0) {
                                        onViewModelCallback.onParaGet(true);
                                    } else {
                                        onViewModelCallback.onParaGet(false);
                                    }
                                    break;
                                }
                                case "8E": {
                                    if (data[2] == 0) {
                                        onViewModelCallback.onModifyName(true);
                                    } else {
                                        onViewModelCallback.onModifyName(false);
                                    }
                                    break;
                                }
                                case "8F": {
                                    if (data[2] == 0) {
                                        onViewModelCallback.onSetScent(true);
                                    } else {
                                        onViewModelCallback.onSetScent(false);
                                    }
                                    break;
                                }
                                case "90": {
                                    // Everything after the code byte, to the end of the frame, is
                                    // decoded with the platform default charset.
                                    byte[] newBytes = new byte[data.length - 2];
                                    for (int i = 2; i < data.length; i++) {
                                        newBytes[i-2] = data[i];
                                    }
                                    onViewModelCallback.onScentGet(new String(newBytes));
                                    break;
                                }
                                case "91": {
                                    onViewModelCallback.onResetGet();
                                    break;
                                }
                                case "93": {
                                    // Last case in the switch, so the missing break falls through
                                    // to nothing.
                                    DetailViewModel.mode=data[2];
                                    onViewModelCallback.onPowerSupplyGet(data[2]);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Its methods are invoked from the BleManager connect and notify callbacks; the connect ones
     * call it without a null check.
     */
    interface OnViewModelCallback {
        void onStartConnect();

        void onConnectFail();

        void onDisconnect();

        void onConnectSuccess();

        void onNotifySuccess();

        void onNotifyFail();

        void onAddTaskSuccess();

        void onModifyTask();

        void onDeleteTask(byte index);

        void onTaskEnable(byte index);

        void onTaskDisable(byte index);

        void onElectricityGet(int electricity);

        void onCapacityGet(byte capacity);

        void onValidation(boolean isValidation);

        void onTaskGet(byte index, byte startH, byte startM, byte endH, byte endM, byte work, byte interval, byte workCycle, byte enable);

        void noTask();

        void onModifyPassword(boolean isPassword);

        void onParaGet(boolean isPara);
        void onModifyName(boolean isName);
        void onSetScent(boolean isScent);
        void onScentGet(String scent);
        void onResetGet();
        void onPowerSupplyGet(byte powerSupply);

    }

    /**
     * Kept apart from OnViewModelCallback; only the "88" time reply uses it.
     */
    interface OnViewModelTestCallback {
        void onTimeGet(String time);
    }
}
