/*
 * Plain holder of a platform's name, id and binding state.
 */
package cn.talvizo.psychology.bean;

/**
 * An institution the device can be bound to, and whether it is bound now.
 */
public class ShowPlatform {
    public String name;
    public int id;
    public boolean isBind;
}
