/*
 * OkHttp callback for an image upload. On a response it parses the JSON body and builds a server
 * path from data.imagename. It stores that path both in the TalvizoContext singleton and through
 * SPUtil, using the context field, which must be set beforehand. Network failures are only logged.
 */
package cn.talvizo.psychology.utils;

import android.content.Context;
import android.util.Log;

import cn.talvizo.psychology.TalvizoContext;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class ImageUploadCallback implements Callback{
    Context context;
    @Override
    public void onFailure(Request request, final IOException e) {
        Log.d("tag", "error");
    }

    @Override
    public void onResponse(Response response) throws IOException {
        String json = response.body().string();
        // The shared pending image Uri is cleared before parsing, so it is reset even when the
        // JSON turns out to be malformed.
        Util.Image.imageUri = null;
        String imagePath = null;
        try {
            JSONObject result = new JSONObject(json);
            JSONObject data = result.getJSONObject("data");
            String imageName = data.getString("imagename");
            //服务器返回图片路径
            imagePath = "/public/upload/users/" + imageName;
            TalvizoContext.getInstance().setPhotoUrl(imagePath);
            SPUtil.savePhoto(context,imagePath);

            Log.d("TAG", "image_name=" + imagePath);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("TAG", "json:" + e.toString());
        }
    }
}
