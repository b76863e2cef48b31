/*
 * Holds the outcome of one training session: numeric measurements, their text evaluations, program
 * and report details, device identifiers and raw sensor strings. Nearly every member is a plain
 * getter or setter over these fields, with no validation. The only derived values come from
 * endTime minus startTime: getDuration stores that difference into duration, and
 * getDurationFormatString turns it into a clock string. getStress and getRealStress both return
 * the same stress field. toString prints a selection of fields for logging.
 */
package cn.talvizo.psychology.mind.engine;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * 训练结果类.
 */

public class TrainingResult implements Serializable {
  private String userId;            // 用户ID
  private long startTime;           // 开始训练时间
  private long endTime;             // 结束训练时间
  /**
   * Has no setter; it is only written inside getDuration, which overwrites it with endTime -
   * startTime, so the stored value stays stale until that getter is called.
   */
  private long duration;            // 训练时长
  private int score;                // 训练得分
  private int stability;            // 稳定度
  private int stress;               // 压力水平
  private int relax;                // 放松度
  private int heartRate;            // 心率
  private int resistance;           // 阻力
  private int physicalStressIndex;  // 身体压力指数
  private int mentalStressIndex;    // 脑压力指数
  private int autonomicNervesBalance;     // 自律神经平衡度
  private int hrvValid;                   // 原数据后后压力系统给的，作用不详
  private int autonomicNervesActive;      // 自律神经活跃度
  private int gamescore;                 //游戏积分

  /**
   * 压力水平评价
   */
  private String stressResult;
  /**
   * 放松度评价
   */
  private String relaxResult;
  /**
   * 心率评价
   */
  private String hrResult;
  /**
   * 阻力评价
   */
  private String resistanceResult;
  private String stabilityResult;
  private String scoreResult;
  /**
   * 体育压力水平
   */
  private String physicalStressLevel;
  /**
   * 脑压力水平
   */
  private String mentalStressLevel;
  /**
   * 自律神经平衡程度
   */
  private String autoNervesBalanceLevel;
  /**
   * 自律神经活跃程度
   */
  private String autoNervesActiveLevel;
  /**
   * 自律神经平衡结果描述
   */
  private String autoNervesBalanceResult;
  /**
   * 自律神经活跃程度结果描述
   */
  private String autoNervesActiveResult;
  /**
   * 体育压力结果描述
   */
  private String physicalStressResult;
  /**
   * 脑压力结果描述
   */
  private String mentalStressResult;
  private float totalScore;
  /**
   * Unlike the other *Result fields this one is a float, and it does not appear in toString.
   */
  private float totalScoreResult;
  private String programType; // 训练项目类型
  private String reportType;  // 报告类型
  private String programReport;
  private String programName;
  private String progressScore;

  private String deviceId;    // 设备序列号
  private String serialId;    // 本地序列号

  private int finishFlag;

  /**
   * Public as well as having accessors, so callers may assign it directly; nothing in this class
   * derives it from startTime.
   */
  public String startTimeStr;   // 开始训练时间的字符串

  private String result;        // 训练结果
  private String stressLevel;   // 压力水平

  /**
   * Returns the stored array itself, so changes the caller makes to its elements show up in this
   * object.
   */
  public String[] getSensorData() {
    return sensorData;
  }

  public void setSensorData(String[] sensorData) {
    this.sensorData = sensorData;
  }

  /**
   * Declared after its accessors; toString prints it with Arrays.toString, which gives "null" when
   * it was never set.
   */
  private String[] sensorData;  // 传感器数据

  public String getAutoNervesActiveLevel() {
    return autoNervesActiveLevel;
  }

  public String getAutoNervesActiveResult() {
    return autoNervesActiveResult;
  }

  public String getAutoNervesBalanceLevel() {
    return autoNervesBalanceLevel;
  }

  public String getAutoNervesBalanceResult() {
    return autoNervesBalanceResult;
  }

  public int getAutonomicNervesActive() {
    return autonomicNervesActive;
  }

  public int getAutonomicNervesBalance() {
    return autonomicNervesBalance;
  }

  public String getDeviceId() {
    return deviceId;
  }

  /**
   * Getter with a side effect: it recomputes duration on every call. Example: startTime 1000 and
   * endTime 61000 give 60000, which the format method reads as one minute. If endTime was never
   * set, the result is negative.
   */
  public long getDuration() {
    return this.duration = this.endTime - this.startTime;
  }

  /**
   * 获取持续时间的格式化字符串：HH:mm:ss
   */
  public String getDurationFormatString() {
    // Computed locally rather than through getDuration, so calling this method leaves the duration
    // field unchanged.
    long dur = this.endTime - this.startTime;
    // A zero or negative span, for example before endTime is set, gives the fixed "unkown" text
    // instead of a time.
    if (dur > 0) {

      // The span is formatted as if it were an epoch timestamp in milliseconds. Example: 3725000
      // ms gives "01:02:05". HH is the hour of the day, so 25 hours (90000000 ms) wraps to
      // "01:00:00".
      SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH:mm:ss");
      // 时长不受本地时区影响
      mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      // DateFormat.format(Object) accepts the boxed Long as a Number and reads it as milliseconds
      // since the epoch.
      return mSimpleDateFormat.format(dur);
    } else {
      return "unkown";
    }
  }

  public long getEndTime() {
    return endTime;
  }

  public int getFinishFlag() {
    return finishFlag;
  }

  public int getGamescore() {
    return gamescore;
  }

  public int getHeartRate() {
    return heartRate;
  }

  public String getHrResult() {
    return hrResult;
  }

  public int getHrvValid() {
    return hrvValid;
  }

  public int getMentalStressIndex() {
    return mentalStressIndex;
  }

  public String getMentalStressLevel() {
    return mentalStressLevel;
  }

  public String getMentalStressResult() {
    return mentalStressResult;
  }


  public int getPhysicalStressIndex() {
    return physicalStressIndex;
  }

  public String getPhysicalStressLevel() {
    return physicalStressLevel;
  }

  public String getPhysicalStressResult() {
    return physicalStressResult;
  }

  public String getProgramName() {
    return programName;
  }

  public String getProgramReport() {
    return programReport;
  }

  public String getProgramType() {
    return programType;
  }

  public String getProgressScore() {
    return progressScore;
  }

  /**
   * Returns exactly the same field as getStress; the two are interchangeable.
   */
  public int getRealStress() {
    return stress;
  }

  public int getRelax() {
    return relax;
  }

  public String getRelaxResult() {
    return relaxResult;
  }

  public String getReportType() {
    return reportType;
  }

  public int getResistance() {
    return resistance;
  }

  public String getResistanceResult() {
    return resistanceResult;
  }

  public String getResult() {
    return result;
  }

  public int getScore() {
    return score;
  }

  public String getScoreResult() {
    return scoreResult;
  }

  public String getSerialId() {
    return serialId;
  }

  public int getStability() {
    return stability;
  }

  public String getStabilityResult() {
    return stabilityResult;
  }

  public long getStartTime() {
    return startTime;
  }

  public String getStartTimeStr() {
    return startTimeStr;
  }

  public int getStress() {
    return stress;
  }

  public String getStressLevel() {
    return stressLevel;
  }

  public String getStressResult() {
    return stressResult;
  }

  public float getTotalScore() {
    return totalScore;
  }

  public float getTotalScoreResult() {
    return this.totalScoreResult;
  }

  public String getUserId() {
    return userId;
  }

  public void setAutoNervesActiveLevel(String autoNervesActiveLevel) {
    this.autoNervesActiveLevel = autoNervesActiveLevel;
  }

  public void setAutoNervesActiveResult(String autoNervesActiveResult) {
    this.autoNervesActiveResult = autoNervesActiveResult;
  }

  public void setAutoNervesBalanceLevel(String autoNervesBalanceLevel) {
    this.autoNervesBalanceLevel = autoNervesBalanceLevel;
  }

  public void setAutoNervesBalanceResult(String autoNervesBalanceResult) {
    this.autoNervesBalanceResult = autoNervesBalanceResult;
  }

  public void setAutonomicNervesActive(int autonomicNervesActive) {
    this.autonomicNervesActive = autonomicNervesActive;
  }

  public void setAutonomicNervesBalance(int autonomicNervesBalance) {
    this.autonomicNervesBalance = autonomicNervesBalance;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public void setFinishFlag(int finishFlag) {
    this.finishFlag = finishFlag;
  }

  public void setGamescore(int gamescore) {
    this.gamescore = gamescore;
  }

  public void setHeartRate(int heartRate) {
    this.heartRate = heartRate;
  }

  public void setHrResult(String hrResult) {
    this.hrResult = hrResult;
  }

  public void setHrvValid(int hrvValid) {
    this.hrvValid = hrvValid;
  }

  public void setMentalStressIndex(int mentalStressIndex) {
    this.mentalStressIndex = mentalStressIndex;
  }

  public void setMentalStressLevel(String mentalStressLevel) {
    this.mentalStressLevel = mentalStressLevel;
  }

  public void setMentalStressResult(String mentalStressResult) {
    this.mentalStressResult = mentalStressResult;
  }

  public void setPhysicalStressIndex(int physicalStressIndex) {
    this.physicalStressIndex = physicalStressIndex;
  }

  public void setPhysicalStressLevel(String physicalStressLevel) {
    this.physicalStressLevel = physicalStressLevel;
  }

  public void setPhysicalStressResult(String physicalStressResult) {
    this.physicalStressResult = physicalStressResult;
  }

  public void setProgramName(String programName) {
    this.programName = programName;
  }

  public void setProgramReport(String programReport) {
    this.programReport = programReport;
  }

  public void setProgramType(String programType) {
    this.programType = programType;
  }

  public void setProgressScore(String progressScore) {
    this.progressScore = progressScore;
  }

  public void setRelax(int relax) {
    this.relax = relax;
  }

  public void setRelaxResult(String relaxResult) {
    this.relaxResult = relaxResult;
  }

  public void setReportType(String reportType) {
    this.reportType = reportType;
  }

  public void setResistance(int resistance) {
    this.resistance = resistance;
  }

  public void setResistanceResult(String resistanceResult) {
    this.resistanceResult = resistanceResult;
  }

  public void setResult(String result) {
    this.result = result;
  }

  public void setScore(int score) {
    this.score = score;
  }

  public void setScoreResult(String scoreResult) {
    this.scoreResult = scoreResult;
  }

  public void setSerialId(String serialId) {
    this.serialId = serialId;
  }

  public void setStability(int stability) {
    this.stability = stability;
  }

  public void setStabilityResult(String stabilityResult) {
    this.stabilityResult = stabilityResult;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public void setStartTimeStr(String startTimeStr) {
    this.startTimeStr = startTimeStr;
  }

  public void setStress(int stress) {
    this.stress = stress;
  }

  public void setStressLevel(String stressLevel) {
    this.stressLevel = stressLevel;
  }

  public void setStressResult(String stressResult) {
    this.stressResult = stressResult;
  }

  public void setTotalScore(float totalScore) {
    this.totalScore = totalScore;
  }

  public void setTotalScoreResult(float totalScoreResult) {
    this.totalScoreResult = totalScoreResult;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  /**
   * Prints only some fields. The evaluation strings such as stressResult and hrResult are left
   * out, and so are deviceId, serialId, finishFlag, gamescore, duration and startTimeStr.
   */
  @Override
  public String toString() {
    return "TrainingResult{"
            + "userId='" + userId + '\''
            + ", totalScore=" + totalScore
            + ", stressLevel='" + stressLevel + '\''
            + ", relaxResult='" + relaxResult + '\''
            + ", result='" + result + '\''
            + ", physicalStressLevel=" + physicalStressLevel + '\''
            + ", mentalStressLevel=" + mentalStressLevel + '\''
            + ", autoNervesBalanceLevel=" + autoNervesBalanceLevel + '\''
            + ", autoNervesActiveLevel=" + autoNervesActiveLevel + '\''
            + ", startTime=" + startTime
            + ", endTime=" + endTime
            + ", score=" + score
            + ", stability=" + stability
            + ", stress=" + stress
            + ", relax=" + relax
            + ", heartRate=" + heartRate
            + ", resistance=" + resistance
            + ", physicalStressIndex=" + physicalStressIndex
            + ", mentalStressIndex=" + mentalStressIndex
            + ", autonomicNervesBalance=" + autonomicNervesBalance
            + ", hrvValid=" + hrvValid
            + ", autonomicNervesActive=" + autonomicNervesActive
            + ", resistanceResult='" + resistanceResult + '\''
            + ", programType= '" + programType + '\''
            + ", reportType= '" + reportType + '\''
            + ", programReport= '" + programReport + '\''
            + ", programName= '" + programName + '\''
            + ", progressScore= '" + progressScore + '\''
            + ", sensorData= " + Arrays.toString(sensorData)
            + '}';
  }
}
