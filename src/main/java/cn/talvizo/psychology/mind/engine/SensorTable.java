/*
 * Carries a sensor range array, a sensor table array and a function code to and from Engine's
 * native getSensorTable and setSensorTable, and can be written to a Parcel. writeToParcel writes
 * both arrays before function, and readFromParcel reads them in that order. createIntArray
 * replaces the default 4- and 16-element arrays with whatever lengths were written.
 */
package cn.talvizo.psychology.mind.engine;

import android.os.Parcel;
import android.os.Parcelable;

public class SensorTable implements Parcelable {
    public int [] sensorRange = new int[4];
    public int [] sensorTable = new int[16];
    public int function; //0 将传感器的保密信息清除到到软件界面，便于更换传感器 1 将传感器的保密信息写入到传感器，使传感器唯一绑定1个智能手机 2 根据保存的数据库文件是更换传感器卡

    public SensorTable() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(sensorRange);
        dest.writeIntArray(sensorTable);
        dest.writeInt(function);
    }

    public void readFromParcel(Parcel source){
        // The Parcel constructor calls this, so restored arrays take the written lengths, not the
        // defaults.
        sensorRange=source.createIntArray();
        sensorTable=source.createIntArray();
        function=source.readInt();
    }

    protected SensorTable(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<SensorTable> CREATOR = new Creator<SensorTable>() {
        @Override
        public SensorTable createFromParcel(Parcel in) {
            return new SensorTable(in);
        }

        @Override
        public SensorTable[] newArray(int size) {
            return new SensorTable[size];
        }
    };
}
