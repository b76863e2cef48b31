/*
 * Holds one side of a game: a display name, the colour type that Game compares with its active
 * field, and a running win count.
 */
package cn.talvizo.psychology.fivechess.game;

public class Player {

    private String name;
    /**
     * 1=黑方, 2=白方
     */
    private int type;
    private int win;

    public Player(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public void addWin() {
        win++;
    }

    /**
     * The count is returned as text so it can go straight into a label.
     */
    public String getWin() {
        return String.valueOf(win);
    }
}
