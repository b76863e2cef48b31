/*
 * Data holder for one stored report: database id, start time and a text form of it, a numeric
 * type, an upload flag and the report as a JSON string. TestingActivity stores its results with
 * type 0 and isUpload false, and sets the flag once the upload succeeds. A static table pairs
 * program names with type ids.
 */
package cn.talvizo.psychology;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TestingResult {
    /**
     * Parallel to PSY_PROGRAM_TYPES_IDS by index; for example, the eighth name pairs with id 20.
     */
    public static final String[] PSY_PROGRAM_NAMES = {
            "状态检测", "心灵瑜伽", "梦幻睡眠",
            "荷花诗韵", "积极情绪", "心流学习",
            "超常发挥", "慢波催眠", "冥想放松", "大脑桑拿",
    };

    public static final int[] PSY_PROGRAM_TYPES_IDS = {
            0, 1, 2, 3,
            4, 5, 6,
            20, 21, 22,
    };
    /**
     * The static block below fills it from the first seven index pairs of the two arrays.
     */
    public static  Map<String, Integer> programs = new HashMap<String, Integer>();
    static{
        programs.put(PSY_PROGRAM_NAMES[0], PSY_PROGRAM_TYPES_IDS[0]);
        programs.put(PSY_PROGRAM_NAMES[1], PSY_PROGRAM_TYPES_IDS[1]);
        programs.put(PSY_PROGRAM_NAMES[2], PSY_PROGRAM_TYPES_IDS[2]);
        programs.put(PSY_PROGRAM_NAMES[3], PSY_PROGRAM_TYPES_IDS[3]);
        programs.put(PSY_PROGRAM_NAMES[4], PSY_PROGRAM_TYPES_IDS[4]);
        programs.put(PSY_PROGRAM_NAMES[5], PSY_PROGRAM_TYPES_IDS[5]);
        programs.put(PSY_PROGRAM_NAMES[6], PSY_PROGRAM_TYPES_IDS[6]);
    }

    private Long id;
    private Date testingTime;
    private String simpleTestingTime;
    private Integer testType;
    /**
     * Boxed, so it is null until set; a TestingResult built with the no-argument constructor has
     * no upload state until setIsUpload is called.
     */
    private Boolean isUpload;
    /**
     * Holds the serialized report JSON that TestingActivity writes.
     */
    private String data;

    public TestingResult() {

    }

    public TestingResult(Long id) {
        this.id = id;
    }

    public TestingResult(Long id, Date testingTime, String simpleTestingTime, Integer testType,
            Boolean isUpload, String data) {
        this.id = id;
        this.testingTime = testingTime;
        this.simpleTestingTime = simpleTestingTime;
        this.testType = testType;
        this.isUpload = isUpload;
        this.data = data;
    }

    public String getData() {
        return this.data;
    }

    public Long getId() {
        return this.id;
    }

    public Boolean getIsUpload() {
        return this.isUpload;
    }

    public String getSimpleTestingTime() {
        return this.simpleTestingTime;
    }

    public Integer getTestType() {
        return this.testType;
    }

    public Date getTestingTime() {
        return this.testingTime;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsUpload(Boolean isUpload) {
        this.isUpload = isUpload;
    }

    public void setSimpleTestingTime(String simpleTestingTime) {
        this.simpleTestingTime = simpleTestingTime;
    }

    public void setTestType(Integer testType) {
        this.testType = testType;
    }

    public void setTestingTime(Date testingTime) {
        this.testingTime = testingTime;
    }

    @Override
    public String toString() {
        // Includes the whole data string, which can run to thousands of characters for a stored
        // report.
        return  " ; id : " + id +
                " ; testingTime : " + testingTime +
                " ; simpleTestTime : " + simpleTestingTime +
                " ; testType : " + testType +
                " ; isUpLoad : " + isUpload +
                " ; data : " + data;
    }
}
