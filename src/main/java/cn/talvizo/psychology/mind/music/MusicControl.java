/*
 * Caches lists of music files fetched from native code, grouped first by an integer type and then
 * by each file's string sub-type. getMusicOfType calls the native getMusicOfType0 only when a
 * type's table is missing or empty, drops files whose name repeats, groups the rest with
 * classifyMusics and stores the result in musics. getMusicList and getMusicSubTypes read through
 * that cache, and clearMusics empties it so the next read fetches again. Playback calls (set
 * music, set list, mode, pause) and the play list are native.
 */
package cn.talvizo.psychology.mind.music;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class MusicControl {
    private static final String TAG = "MusicControl";
    private long mindHandle;
    /**
     * Outer key is the type argument passed to getMusicOfType; inner key is MusicFile.getType();
     * each list keeps the order in which native code returned the files.
     */
    private Hashtable<Integer, Hashtable<String, ArrayList<MusicFile>>>
            musics = new Hashtable<Integer, Hashtable<String, ArrayList<MusicFile>>>();

    private static MusicFile[] musicList;

    public final static int MUSIC_PLAY_INDEX_SEQUENCY = 0;
    public final static int MUSIC_PLAY_INDEX_SHUFFLE = 1;
    public final static int MUSIC_PLAY_INDEX_LOOP = 2;

    public final static int MUSIC_TYPE_MUSIC = 0;
    public final static int MUSIC_TYPE_BACKGROUND = 1;
    public final static int MUSIC_TYPE_OPENING = 2;

    public MusicControl(long mindHandle)
    {
        this.mindHandle = mindHandle;
    }

    /**
     * Groups files by getType(), keeping input order within each group; an empty array gives an
     * empty table. Each type must be non-null because Hashtable rejects null keys.
     */
    private Hashtable<String, ArrayList<MusicFile>> classifyMusics(MusicFile[] musics)
    {
        Hashtable<String, ArrayList<MusicFile>> ret
                = new Hashtable<String, ArrayList<MusicFile>>();

        for (int i=0; i<musics.length; i++) {
            MusicFile m = musics[i];
            ArrayList<MusicFile> ml = ret.get(m.getType());
            if (ml==null) {
                ml = new ArrayList<MusicFile>();
                ret.put(m.getType(), ml);
            }
            ml.add(m);
            Log.w("LEON", "classifyMusics: --->  add File  : " + m);
        }
        return ret;
    }

    /**
     * Keeps the first file for each name and drops later ones with the same name, e.g. names A, B,
     * A, C give A, B, C. Each file is compared against every file kept so far.
     */
    private MusicFile[] filterSame(MusicFile[] models){
        Log.e(TAG, "getMusicOfType: ---> before files.length : " + models.length + " ; files : " + models.toString());
        ArrayList<MusicFile> list = new ArrayList<MusicFile>();
        for (MusicFile model : models) {
            if (list.size() != 0) {
                boolean isSame = false;
                for (int j = 0, len = list.size(); j < len; j++) {
                    if (list.get(j).getName().equals(model.getName())) {
                        isSame = true;
                        break;
                    }
                }
                if (!isSame) {
                    list.add(model);
                }
            } else {
                list.add(model);
            }
        }
        models = list.toArray(new MusicFile[list.size()]);
        Log.e(TAG, "getMusicOfType: ---> after files.length : " + models.length + " ; files : " + models.toString());
        return models;
    }

    private Hashtable<String, ArrayList<MusicFile>> getMusicOfType(int type)
    {
        Hashtable<String, ArrayList<MusicFile>> classifiedMusics = musics.get(type);
        // An empty cached table also triggers a refetch, so a type for which native code returns
        // nothing is queried again on every call.
        if (classifiedMusics==null || classifiedMusics.size() == 0) {
            Log.d(TAG, "initMind:[D]:getMusicOfType mindHandle:"+mindHandle);
            MusicFile[] m = getMusicOfType0(type);
            Log.d(TAG, "initMind:[D]:getMusicOfType MusicFile[]:"+ Arrays.toString(m));
            if(m == null || m.length == 0){
                Log.w("XADAX.MusicControl","Warning getMusicOfType:type "+type);
                // Replacing null with an empty array lets classifyMusics run and an empty table be
                // cached.
                m = new MusicFile[0];
            }else{
                m = filterSame(m);
            }
            classifiedMusics = classifyMusics(m);
            Log.d(TAG, "initMind:[D]:getMusicOfType musicOfType:" + classifiedMusics.size());
            musics.put(type, classifiedMusics);
        }
        return classifiedMusics;
    }

    private native MusicFile[] getMusicOfType0(int type);

    public void clearMusics()
    {
        musics.clear();
        // musicList is static, so clearing it affects every instance.
        musicList = null;
    }

    public String[] getMusicList(int type, String subType) {
        Hashtable<String, ArrayList<MusicFile>> classifiedMusics =
                musics.get(type);
        // Only a missing table is fetched here; a cached empty table is used as it is, and the
        // lookup below then yields null.
        if (classifiedMusics == null) {
            classifiedMusics = getMusicOfType(type);
        }

        // This local list hides the musics field for the rest of the method.
        ArrayList<MusicFile> musics = classifiedMusics.get(subType);
        // An unknown sub-type gives null, not an empty array.
        if (musics==null)
            return null;
        String[] ret = new String[musics.size()];
        for (int i=0; i<musics.size(); i++)
            ret[i] = musics.get(i).getName();
        return ret;
    }

    public String[] getMusicSubTypes(int type) {
        Hashtable<String, ArrayList<MusicFile>> classifiedMusics =
                getMusicOfType(type);
        return classifiedMusics.keySet().toArray(new String[0]);
    }

    public Hashtable<Integer, Hashtable<String, ArrayList<MusicFile>>> getMusics()
    {
        // Returns the live cache, so changes made by the caller alter what later lookups see.
        return musics;
    }

    private native String getPlayList0(int type);
    public String[] getPlayList(int type) {
        // The native result is newline-separated: "a\nb" gives {"a","b"}. Trailing empty entries
        // are dropped, and an empty string gives {""}.
        return getPlayList0(type).split("\n");
    }

    public native int setMusic(String name, int type);
    public native int setMusicList(int list, String names, int mode);
    public native int getMode(int type);
    public native int pauseMusic();
}
