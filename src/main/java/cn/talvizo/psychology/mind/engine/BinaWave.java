package cn.talvizo.psychology.mind.engine;

/**
 * BCI影像数据, 由getBinaWave填充
 */
public class BinaWave {
}
