/*
 * Mutable holder with three int slots and one string slot; what each slot means depends on the
 * event being reported.
 */
package cn.talvizo.psychology.mind.event;

/**
 * 引擎事件, 由getNativeEvent填充
 */
public class SensorEvent {
    public int intParam0;
    public int intParam1;
    public int intParam2;
    public String strParam0;
}
