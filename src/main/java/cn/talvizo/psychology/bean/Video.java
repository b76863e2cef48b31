/*
 * Serializable bean for one video entry with id, name, image URL, start and end times, type tags,
 * click and praise counts, credits and an introduction, exposed through one getter and one setter
 * per field. Every value except the type list is a String, so callers must parse the counts and
 * times themselves. Java serialization needs every field's runtime type to be serializable as
 * well, which for the type list depends on the List implementation passed in.
 */
package cn.talvizo.psychology.bean;

import java.io.Serializable;
import java.util.List;

public class Video implements Serializable {
    private String id;
    private String name;
    private String video_id;
    private String img_url;
    private String time_began;
    private String time_end;

    private List<String> type;
    private String slogan;
    private String click_cnt;
    private String praise_cnt;
    private String director;
    private String starring;
    private String introduction;

    public String getClick_cnt() {
        return click_cnt;
    }

    public String getDirector() {
        return director;
    }

    public String getId() {
        return id;
    }

    public String getImg_url() {
        return img_url;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getName() {
        return name;
    }

    public String getPraise_cnt() {
        return praise_cnt;
    }

    public String getSlogan() {
        return slogan;
    }

    public String getStarring() {
        return starring;
    }

    public String getTime_began() {
        return time_began;
    }

    public String getTime_end() {
        return time_end;
    }

    /**
     * Returns the stored list reference itself, so changes made through it show up in this object.
     */
    public List<String> getType() {
        return type;
    }

    public String getVideo_id() {
        return video_id;
    }

    public void setClick_cnt(String click_cnt) {
        this.click_cnt = click_cnt;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPraise_cnt(String praise_cnt) {
        this.praise_cnt = praise_cnt;
    }

    public void setSlogan(String slogan) {
        this.slogan = slogan;
    }

    public void setStarring(String starring) {
        this.starring = starring;
    }

    public void setTime_began(String time_began) {
        this.time_began = time_began;
    }

    public void setTime_end(String time_end) {
        this.time_end = time_end;
    }

    /**
     * Stores the caller's list reference without copying it.
     */
    public void setType(List<String> type) {
        this.type = type;
    }

    public void setVideo_id(String video_id) {
        this.video_id = video_id;
    }
}
