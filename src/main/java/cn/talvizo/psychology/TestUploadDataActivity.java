/*
 * Sends a sample upload: the button builds a request filled with test data for the first program
 * name, starts it and shows a loading dialog. The reply comes back as an Otto event to the
 * subscribed handler, which closes the dialog and shows the server's message when the code is not
 * 200.
 */
package cn.talvizo.psychology;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.talvizo.psychology.base.BaseActivity;
import cn.talvizo.psychology.network.request.UploadTestingDataRequest2;
import cn.talvizo.psychology.network.request.UploadTestingDataResponse;
import cn.talvizo.psychology.utils.ToastUtils;

import com.squareup.otto.Subscribe;

import roboguice.inject.InjectView;

public class TestUploadDataActivity extends BaseActivity {

    @InjectView(R.id.upload)
    Button upload;

    @Subscribe
    public void handleUploadTestingDataResponse(UploadTestingDataResponse response) {
        dismissLoadingDialog();
        // Only failures give the user feedback; a 200 reply just closes the loading dialog.
        if (response.errorCode != 200) {
            ToastUtils.showShortText(TestUploadDataActivity.this, response.errorMessage);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_upload_data);

        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadTestingDataRequest2 request = new UploadTestingDataRequest2();
                request.fillTestData(TestingResult.PSY_PROGRAM_NAMES[0]);
                request.request();
                showLoadingDialog();
            }
        });

    }
}
