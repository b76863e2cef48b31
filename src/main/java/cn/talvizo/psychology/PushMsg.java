/*
 * A stored push message, mapped to the table PUSH_MSG by PushMsgDao.
 */
package cn.talvizo.psychology;

/**
 * A pushed system message. time is in epoch milliseconds.
 */
public class PushMsg {

    /**
     * Null until the row is inserted. PushMsgDao then sets it from the new row id.
     */
    private Long id;
    private String body;
    /**
     * Primitive, so every row has a time, matching the NOT NULL column.
     */
    private long time;

    public PushMsg() {

    }

    public PushMsg(Long id) {
        this.id = id;
    }

    public PushMsg(Long id, String body, long time) {
        this.id = id;
        this.body = body;
        this.time = time;
    }

    public Long getId() {
        return this.id;
    }

    public String getBody() {
        return this.body;
    }

    public long getTime() {
        return this.time;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return  " ; id : " + id +
                " ; body : " + body +
                " ; time : " + time;
    }
}
