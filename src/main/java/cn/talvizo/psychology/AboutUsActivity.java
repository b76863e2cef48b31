/*
 * Fills the about screen: sets up the toolbar, whose back arrow leaves the screen, and writes
 * fixed app and hardware version texts. When the launching intent's "isBtConnect" extra is true,
 * it also reads the serial number and a two-part hardware version from the device utilities of the
 * Engine singleton. The firmware version is read from the same utilities whatever the extra says.
 * Each device read sits in its own try block, so a failure hides only that row's layout while the
 * other rows still show.
 */
package cn.talvizo.psychology;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cn.talvizo.psychology.base.BaseActivity;
import cn.talvizo.psychology.mind.engine.Engine;

import roboguice.inject.InjectView;

public class AboutUsActivity extends BaseActivity {

    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    @InjectView(R.id.version_code)
    TextView versionCode;

    @InjectView(R.id.hardware_version)
    TextView hardwareVersion;

    @InjectView(R.id.hardware_version_layout)
    RelativeLayout versionLayout;

    @InjectView(R.id.hardware_version)
    TextView hardware_version;


    @InjectView(R.id.hardware_serial_id)
    TextView serialId;

    @InjectView(R.id.hardware_serial_layout)
    RelativeLayout serialLayout;

    @InjectView(R.id.hardware_soft_version_id)
    TextView hardwareSoftVersion;

    @InjectView(R.id.hardware_soft_version_layout)
    RelativeLayout softVersionLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        // Defaults to false when the extra is missing, which skips the serial number and device-id
        // reads below.
        boolean isBtConnect = this.getIntent().getBooleanExtra("isBtConnect",false);
        toolbar.setTitle(this.getResources().getString(R.string.about_us));
        toolbar.setBackgroundResource(R.color.main_color);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.left);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutUsActivity.this.onBackPressed();
                AboutUsActivity.this.finish();
            }
        });
        //set version code
        versionCode.setText("2.3.1版");

        //set hardware version
        hardware_version.setText("ihappy_jxb2.00.161");
        if(isBtConnect){
            //set serial number and hardware version
            try{
                String serial = Engine.getInstance().getDeviceUtils().getSerialNumber();
                serialId.setText(serial);
            }catch (Exception ex){
                serialLayout.setVisibility(View.GONE);
            }

            try{
                // Any exception, including a device id shorter than 32 bytes, hides the version
                // row. The & 0xff turns each signed byte into 0..255, so byte 31 = 0x02 and byte
                // 30 = 0x05 give "2.5".
                int hh = Engine.getInstance().getDeviceUtils().getDeviceId()[31] & 0xff;
                int hl = Engine.getInstance().getDeviceUtils().getDeviceId()[30] & 0xff;
                String version = Integer.toString(hh) + "." + Integer.toString(hl);
                // hardwareVersion and hardware_version are injected from the same view id, so this
                // replaces the fixed text set above.
                hardwareVersion.setText(version);
            }catch (Exception ex){
                versionLayout.setVisibility(View.GONE);
            }
        }
        try {
            int ver = Engine.getInstance().getDeviceUtils().getVersion();
            Log.d("AboutUsActivity", "Version " + ver + " HEX: " + Integer.toHexString(ver));
            String version = "V" + " " +
                    ((ver & 0xFF000000) >> 24) + "." +
                    ((ver & 0x00FF0000) >> 16) + "." +
                    ((ver & 0x0000FF00) >> 8) + "." +
                    (ver & 0x000000FF);
            hardwareSoftVersion.setText(version);
        }catch (Exception ex){
            softVersionLayout.setVisibility(View.GONE);
        }

    }
}
