/*
 * Converts training score text into an ordered map of int index to int score, and carries such
 * maps through a Bundle. saveData wraps the map in a Serializable MapSave stored under the key
 * score_data, and getData reads it back.
 */
package cn.talvizo.psychology.view;

import android.os.Bundle;
import android.util.Log;

import cn.talvizo.psychology.mind.engine.TrainingResult;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * 把map保存进序列化对象，再放进bundle中
 */
public class MapSave<V,X> implements Serializable {
    private LinkedHashMap<V,X> map;

    public static LinkedHashMap data2Map(TrainingResult result) {
        LinkedHashMap scoreMap = new LinkedHashMap();
        // Null sensor data, or data without a sixth entry, yields an empty map without the 0 entry.
        if (result.getSensorData()==null||result.getSensorData().length<=5){
            return scoreMap;
        }
        // Each line of the sixth sensor entry is index|score with both parts in hex, so 0A|1F
        // becomes 10 mapped to 31.
        String[] everyScore = result.getSensorData()[5].split("\n");
        Log.w("MapSave", "data2Map: ---> everyScore[] : " + Arrays.toString(everyScore));
        // Index 0 is seeded with score 0 first; a later line with index 0 replaces the value but
        // keeps that first position.
        scoreMap.put(0, 0);
        for (String score : everyScore) {
            score = score.trim();
            String[] s = score.split("\\|");
            int num = Integer.parseInt(s[0], 16);
            int sc = Integer.parseInt(s[1], 16);
            scoreMap.put(num, sc);
        }
        Log.w("MapSave", "data2Map: ---> scoreMap : " + scoreMap);
        return scoreMap;
    }

    public static LinkedHashMap string2Map(String trainingResult) {
        LinkedHashMap scoreMap = new LinkedHashMap();
        String[] everyScore = null;
        // A literal backslash followed by n is checked before real newlines, and the regex below
        // matches that two-character sequence. Text with neither separator gives an empty map
        // without the 0 entry.
        if (trainingResult.contains("\\n")) {
            everyScore = trainingResult.split("\\\\n");
        } else if (trainingResult.contains("\n")) {
            everyScore = trainingResult.split("\n");
        }
        if (everyScore != null) {
            Log.w("MapSave", "data2Map: ---> everyScore[] : " + Arrays.toString(everyScore));
            scoreMap.put(0, 0);
            for (String score : everyScore) {
                score = score.trim();
                // Lines without a pipe, blank ones included, are skipped.
                if (!score.contains("\\|")&&!score.contains("|")){
                    Log.w("MapSave", "data2Map: ---> tmpstr: "+score);
                    continue;
                }
                String[] s = score.split("\\|");
                if (s!=null){
                    int num = Integer.parseInt(s[0], 16);
                    // Unlike data2Map, the score here is decimal while the index stays hex, so
                    // 0A|25 becomes 10 mapped to 25.
                    int sc = Integer.parseInt(s[1], 10);
                    scoreMap.put(num, sc);
                }
            }

        }
        return scoreMap;
    }

    public static LinkedHashMap getData(Bundle bundle) {
        if (bundle==null){
            return null;
        }
        // Returns null when either the bundle or its score_data entry is absent.
        MapSave mapSave = (MapSave) bundle.getSerializable("score_data");
        if (mapSave==null){
            return null;
        }
        return mapSave.getMap();
    }

    public static Bundle saveData(LinkedHashMap map) {
        Bundle bundle = new Bundle();
        MapSave mapSave = new MapSave();
        mapSave.setMap(map);
        bundle.putSerializable("score_data", mapSave);
        return bundle;
    }



    public MapSave(){}

    public LinkedHashMap<V,X> getMap() {
        return map;
    }

    public void setMap(LinkedHashMap<V,X> map) {
        this.map = map;
    }
}
