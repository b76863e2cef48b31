/*
 * Asks the server over Volley whether a newer build of this app exists and reports the answer to
 * the UI through UiBus. There are two paths. checkForUpdate sends one request, and its listener
 * posts an UpdateEvent at once when the server version is higher. checkAllUpdates first calls
 * resetState, which fills pendingUpdates with null placeholders and versionCodes with matching
 * installed versions. Each response or error listener then fills its own key and calls
 * showUpdateResult. That method waits until no value is null, then posts one GameAppUpdate and
 * uses the dispatched flag so it reports only once per batch.
 */
package cn.talvizo.psychology.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import cn.talvizo.psychology.R;
import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.bean.GameAppUpdate;
import cn.talvizo.psychology.bus.UiBus;
import cn.talvizo.psychology.network.RequestManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

public class UpdateChecker {
    /**
     * Installed version read from PackageManager, or 1 when the lookup fails; every server version
     * is compared against it.
     */
    private final int versionCode;
    private final String versionName;
    private Context appContext;
    private final UiBus uiBus;
    /**
     * Installed versions matched by position to the entries of pendingUpdates in insertion order;
     * showUpdateResult compares the i-th map entry with versionCodes[i], so both must have the
     * same length and order.
     */
    private int[] versionCodes;
    private static final String TAG = "UpdateChecker";
    public static String[] gameVersionKeys = new String[] {
            "game_yoga_version", "game_bee_version", "game_hehua_version", "game_color_ball_version","game_chess_version"
    };
    /**
     * Per-key results of the batch check, where a null value means that request has not answered
     * yet; the LinkedHashMap keeps insertion order so the positional match with versionCodes
     * holds.
     */
    private LinkedHashMap<String, UpdateEvent> pendingUpdates;
    /**
     * Set once a batch has been reported, so callbacks that arrive later neither post nor toast
     * again; checkAllUpdates clears it.
     */
    boolean dispatched = false;

    public UpdateChecker(Context context) {
        uiBus = RoboGuice.getInjector(TalvizoContext.getInstance().getContext()).getInstance(UiBus.class);

        appContext = context.getApplicationContext();
        PackageInfo packageInfo = null;
        try {
            final PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // With no package info, version 1 and an empty name are used, so any server version above
        // 1 counts as newer.
        versionCode = (packageInfo == null) ? 1 : packageInfo.versionCode;
        versionName = (packageInfo == null) ? "" : packageInfo.versionName;

        Log.d(TAG, "当前APP 版本号::" + versionCode + " ,版本名称::" + versionName);

    }
    /**
     * Returns without doing anything while any key still maps to null. For example, with installed
     * 5 and a server reply of version 7 for "psychology_jxb.apk", 7 > versionCodes[0] puts that
     * event in the list and a GameAppUpdate is posted.
     */
    private void showUpdateResult(Map<String, UpdateEvent> map, boolean showToast) {
        if(dispatched) return;

        if(map != null) {
            for (String key : map.keySet()) {
                if(map.get(key) == null) return;
            }
        } else {
            return;
        }
        // Set before the entries are checked, so a batch that ends in failure is also treated as
        // reported.
        dispatched = true;

        int index = 0;
        List<UpdateEvent> updates = null;
        for (String key : map.keySet()) {
            // A null key marks a blank UpdateEvent from an error or an unusable reply; one such
            // entry ends the whole batch with the optional failure toast.
            if(map.get(key).key == null) {
                if(showToast) {
                    Toast.makeText(appContext, appContext.getResources().getString(R.string.download_man_query_fail),
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }
            else if(map.get(key).version > versionCodes[index]) {
                if(updates == null) updates = new ArrayList<UpdateEvent>();

                updates.add(map.get(key));
            }

            index++;
            // Stops once every entry has been paired with a versionCodes slot, so the index never
            // passes the array's length when the two sizes match.
            if(index >= map.size()) break;
        }

        if(updates != null && updates.size() > 0) {
            try {
                GameAppUpdate gameAppUpdate = new GameAppUpdate();
                gameAppUpdate.mList = updates;
                // Any exception raised while posting is swallowed, so the caller gets no feedback.
                uiBus.post(gameAppUpdate);
            } catch(Exception e) {
            }
        } else {
            if(showToast) {   // 没有更新
                Toast.makeText(appContext, appContext.getString(R.string.new_version),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Keeps one installed version and one placeholder key; if either is changed, the other must
     * change to match.
     */
    private void resetState() {
        versionCodes = new int[] { versionCode };

        Log.w(TAG, "Number : " + Arrays.toString(versionCodes));

        pendingUpdates = new LinkedHashMap<String, UpdateEvent>();
        pendingUpdates.put("psychology_jxb.apk", null);
    }

    private Response.ErrorListener newErrorListener(final String key, final boolean showToast) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(pendingUpdates != null) {
                    // Stores a blank UpdateEvent whose null key makes showUpdateResult report a
                    // query failure instead of waiting. The null check covers an error that
                    // arrives before resetState has run.
                    pendingUpdates.put(key, new UpdateEvent());
                }

                showUpdateResult(pendingUpdates, showToast);
            }
        };
    }

    private Response.Listener<JSONObject> newResponseListener(final String key, final boolean showToast) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Starts blank; its fields, including key, are filled only for errorCode 200 with
                // complete data, so any other reply leaves key null and the batch counts as
                // failed.
                UpdateEvent updateEvent = new UpdateEvent();
                try {
                    int errorCode = response.getInt("errorCode");
                    if (errorCode == 200) {
                        JSONObject jsonObject = response.getJSONObject("data");
                        int serverVersion = jsonObject.getInt("version");

                        updateEvent.url = jsonObject.getString("url");
                        updateEvent.force = jsonObject.getInt("force");
                        updateEvent.info = jsonObject.getString("info");
                        updateEvent.version = serverVersion;
                        updateEvent.key = key;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Runs in finally so the slot is filled even after a JSON error; without it
                    // the batch would never stop waiting.
                    pendingUpdates.put(key, updateEvent);

                    showUpdateResult(pendingUpdates, showToast);
                }
            }
        };
    }

    /**
     * A single check that bypasses pendingUpdates and dispatched; network errors are ignored
     * without any message.
     */
    public void checkForUpdate(boolean showToast) {
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                "https://updates.example:8086/app/version/psychology_jxb",
                createUpdateListener(showToast),
                createSilentErrorListener()
        );
        RequestManager.getInstance(appContext).enqueue(request);
    }

    public void checkAllUpdates(boolean showToast) {
        resetState();
        // Cleared after resetState so the new batch can report even if an earlier one already did.
        dispatched = false;
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                "https://updates.example:8086/app/version/psychology_jxb",
                newResponseListener("psychology_jxb.apk", showToast),
                newErrorListener("psychology_jxb.apk", showToast)
        );
        RequestManager.getInstance(appContext).enqueue(request);
    }

    public Response.ErrorListener createSilentErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //doNothing
            }
        };
    }

    /**
     * Posts an UpdateEvent carrying url, force and info, but no key or version, only when the
     * server version is strictly higher. An equal or lower version gives the optional "no update"
     * toast. A non-200 code or a JSON error gives no feedback at all.
     */
    public Response.Listener<JSONObject> createUpdateListener(final boolean showToast) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d("usertrack","update:"+response.toString());

                    int errorCode = response.getInt("errorCode");
                    if (errorCode == 200) {
                        JSONObject jsonObject = response.getJSONObject("data");
                        int serverVersion = jsonObject.getInt("version");
                        if (serverVersion > versionCode) {
                            UpdateEvent updateEvent = new UpdateEvent();
                            updateEvent.url = jsonObject.getString("url");
                            updateEvent.force = jsonObject.getInt("force");
                            updateEvent.info = jsonObject.getString("info");
                            uiBus.post(updateEvent);
                        } else {
                            if(showToast) {   // 没有更新
                                Toast.makeText(appContext, appContext.getString(R.string.new_version),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
