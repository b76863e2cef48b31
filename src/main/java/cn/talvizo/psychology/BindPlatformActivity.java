/*
 * Lists the platforms a device can be bound to and lets the user bind or unbind each one. Queries,
 * bind and unbind requests go out through request objects. While useMockData is true they are
 * instead replaced by canned responses posted on uiBus after two seconds. The @Subscribe handlers
 * take responses of the matching types, close the loading dialog opened before each request, write
 * a successful result back into the adapter by platform id and show a toast. Toggles from the list
 * arrive through onBindToggled.
 */
package cn.talvizo.psychology;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.talvizo.psychology.adapter.UnbindAdapter;
import cn.talvizo.psychology.base.BaseActivity;
import cn.talvizo.psychology.bean.ShowPlatform;
import cn.talvizo.psychology.network.BaseResponse;
import cn.talvizo.psychology.network.request.BindingPlatformRequest;
import cn.talvizo.psychology.network.request.BindingPlatformResponse;
import cn.talvizo.psychology.network.request.BindingQueryRequest;
import cn.talvizo.psychology.network.request.BindingQueryResponse;
import cn.talvizo.psychology.network.request.UnbindDeviceRequest;
import cn.talvizo.psychology.network.request.UnbindDeviceResponse;
import cn.talvizo.psychology.utils.ToastUtils;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class BindPlatformActivity extends BaseActivity implements UnbindAdapter.OnBindListener{

	/**
	 * Not injected; initViews looks it up by id, so it is null until then.
	 */
	Toolbar toolbar;
	@InjectView(R.id.rl_bind_platform)
	RecyclerView rlPlatform;

	@InjectView(R.id.tvHint)
	TextView tvHint;

	private UnbindAdapter unbindAdapter;
	/**
	 * Chooses between real requests and the delayed mock responses; every request path checks it.
	 */
	private boolean useMockData = false;
	/**
	 * Read from the "serial_number" intent extra in initViews; only the bind request uses it, and
	 * unbinding sends just the platform id.
	 */
	private String serialNumber = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_platform);
		// Must run before the first query: it creates the adapter that the response handlers write
		// into and wires the hint and the toolbar.
		initViews();

		// The user's phone number, as stored from the user info, is set on the shared context before the first query request is sent.
		TalvizoContext.getInstance().setPhoneNumber(getSharedPreferences("setting", MODE_PRIVATE).getString("userPhone", ""));
		openLoadingDialog(false);
		if (useMockData) {
			queryPlatforms();
		} else {
			new BindingQueryRequest().requestPlatform();
		}
	}

	@Override
	protected void onDestroy() {
		// Detaches the activity from the adapter so a later toggle cannot call into a destroyed
		// screen.
		unbindAdapter.setBindListener(null);
		super.onDestroy();
	}

	private void initViews(){
		serialNumber = getIntent().getStringExtra("serial_number");
		unbindAdapter = new UnbindAdapter();
		rlPlatform.setAdapter(unbindAdapter);
		rlPlatform.setLayoutManager(new LinearLayoutManager(this));
		unbindAdapter.setBindListener(this);

		// Tapping the hint doubles as a retry: it clears the message and repeats the platform
		// query.
		tvHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openLoadingDialog(false);
				tvHint.setText("");

				if (useMockData) {
					queryPlatforms();
				} else {
					new BindingQueryRequest().requestPlatform();
				}
			}
		});

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		toolbar.setTitle(R.string.query_bind);
		toolbar.setNavigationIcon(R.drawable.left);
		toolbar.setBackgroundResource(R.color.main_color);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BindPlatformActivity.this.onBackPressed();
			}
		});
	}

	/**
	 * Chooses the hint from the list. Null means the query failed, and empty means there are no
	 * platforms; in both cases the adapter gets null. Anything else fills the adapter and clears
	 * the hint.
	 */
	private void showPlatforms(List<ShowPlatform> platforms) {
		if (platforms == null) {
			tvHint.setText(R.string.bind_hint_network_error);
			unbindAdapter.setPlatforms(null);
		} else if (platforms.size() == 0) {
			tvHint.setText(R.string.bind_hint_no_platform);
			unbindAdapter.setPlatforms(null);
		} else {
			unbindAdapter.setPlatforms(platforms);
			tvHint.setText("");
		}
	}

	/**
	 * Mock query: after 2000 ms it posts a successful response with two unbound platforms, ids 48
	 * and 49.
	 */
	private void queryPlatforms() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				BindingQueryResponse response = new BindingQueryResponse();
				ShowPlatform platform = new ShowPlatform();
				platform.name = "AAA";
				platform.id = 48;
				platform.isBind = false;

				ShowPlatform platform2 = new ShowPlatform();
				platform2.name = "BBB";
				platform2.id = 49;
				platform2.isBind = false;

				List<ShowPlatform> platforms = new ArrayList<ShowPlatform>();
				platforms.add(platform);
				platforms.add(platform2);

				response.platforms = platforms;
				response.errorCode = 200;
				response.result = BaseResponse.Result.SUCCESS;
				uiBus.post(response);
			}
		}, 2000);
	}

	private void bindPlatform(final int platformId) {
		openLoadingDialog(false);

		if (useMockData) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					BindingPlatformResponse response = new BindingPlatformResponse();
					response.result = BaseResponse.Result.SUCCESS;
					response.errorCode = 200;
					response.id = platformId;
					uiBus.post(response);
				}
			}, 2000);
		} else {
			new BindingPlatformRequest(serialNumber, platformId).requestPlatform();
		}
	}

	private void unbindPlatform(final int platformId) {
		openLoadingDialog(false);

		if (useMockData) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					UnbindDeviceResponse response = new UnbindDeviceResponse();
					response.result = BaseResponse.Result.SUCCESS;
					response.success = true;
					response.errorCode = 200;
					response.id = platformId;
					uiBus.post(response);
				}
			}, 2000);
		} else {
			new UnbindDeviceRequest(platformId).requestPlatform();
		}
	}

	@Override
	public void onBindToggled(boolean isBind, ShowPlatform platform) {
		if (isBind) {
			bindPlatform(platform.id);
		} else {
			unbindPlatform(platform.id);
		}
	}

	@Subscribe
	public void handleBindingQuery(BindingQueryResponse response) {
		dismissLoadingDialog();

		// Needs both a 200 code and a SUCCESS result; anything else is shown like a failed query,
		// with the network error hint.
		if (response.errorCode == 200 && response.result == BaseResponse.Result.SUCCESS) {
			showPlatforms(response.platforms);
		} else {
			showPlatforms(null);
		}
	}

	@Subscribe
	public void handleBindPlatformResponse(BindingPlatformResponse response) {
		dismissLoadingDialog();
		// Unlike the query, a bind also needs the response's success flag; only then is the
		// platform with response.id marked as bound. The toast shows either way.
		boolean isSuccess = response.errorCode == 200 && response.result == BaseResponse.Result.SUCCESS && response.success;
		if (isSuccess) {
			unbindAdapter.setBindState(response.id, true);
		}
		ToastUtils.showShortRes(this, isSuccess ? R.string.bind_device_result_ok : R.string.bind_device_result_fail);
	}

	@Subscribe
	public void handleUnBindDeviceResponse(UnbindDeviceResponse response) {
		dismissLoadingDialog();
		boolean isSuccess = response.errorCode == 200 && response.result == BaseResponse.Result.SUCCESS && response.success;
		if (isSuccess) {
			unbindAdapter.setBindState(response.id, false);
		}
		ToastUtils.showShortRes(this, isSuccess ? R.string.unbind_device_result_ok : R.string.unbind_device_result_fail);
	}
}
