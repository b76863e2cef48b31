/*
 * Holds six int HRV power values: tp, vlf, lf, hf, vhf and time. Only time has a setter, so Engine
 * passes an empty instance to native getHrvData to fill the rest. Implementing Parcelable lets it
 * pass through a Parcel. writeToParcel and the Parcel constructor use the same field order, tp
 * through time, and must stay in step or values land in the wrong fields.
 */
package cn.talvizo.psychology.mind.engine;

import android.os.Parcel;
import android.os.Parcelable;

public class HrvPower implements Parcelable {
    private int tp;
    private int vlf;
    private int lf;
    private int hf;
    private int vhf;
    private int time;

    public int getTp() {
        return tp;
    }

    public int getVlf() {
        return vlf;
    }

    public int getLf() {
        return lf;
    }

    public int getHf() {
        return hf;
    }

    public int getVhf() {
        return vhf;
    }

    public int getTime() {
        return time;
    }

    public HrvPower() {

    }

    protected HrvPower(Parcel in) {
        tp = in.readInt();
        vlf = in.readInt();
        lf = in.readInt();
        hf = in.readInt();
        vhf = in.readInt();
        time = in.readInt();
    }

    /**
     * Used by Parcel to rebuild instances; createFromParcel reads fields in the order
     * writeToParcel wrote them.
     */
    public static final Creator<HrvPower> CREATOR = new Creator<HrvPower>() {
        @Override
        public HrvPower createFromParcel(Parcel in) {
            return new HrvPower(in);
        }

        @Override
        public HrvPower[] newArray(int size) {
            return new HrvPower[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(tp);
        parcel.writeInt(vlf);
        parcel.writeInt(lf);
        parcel.writeInt(hf);
        parcel.writeInt(vhf);
        parcel.writeInt(time);
    }

    public void setTime(int time) {
        this.time = time;
    }
}
