/*
 * A sound name with a flag for whether it is selected in the list.
 */
package cn.talvizo.psychology.bean;

/**
 * One environment (background) sound in the list of the environment dialog.
 */
public class EnvironmentData {
    public String name;
    public boolean isSelected;

    public EnvironmentData() {
    }
}
