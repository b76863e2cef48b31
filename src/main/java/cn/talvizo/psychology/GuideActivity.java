/*
 * First-run screen that pages through three guide images and hands over to login. Swiping past the
 * last page, tapping the last image, or a child activity returning RESULT_OK each call
 * intoLoginActivity, which starts LoginActivity, records SPUtil.saveNotFirst and finishes.
 * onCreate jumps to SplashActivity after 200 ms when the not_first preference is set. On each
 * resume while apprunning_first is unset or true, an agreement dialog appears after 500 ms. In
 * that dialog the user must scroll to the bottom of the user agreement and then of the privacy
 * provision before agreeing. Declining closes the screen. Detecting a swipe past the last page
 * relies on reading ViewPager's private right-edge effect through reflection.
 */
package cn.talvizo.psychology;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EdgeEffect;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.EdgeEffectCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.talvizo.psychology.utils.SPUtil;

import java.lang.reflect.Field;

public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener {
    ViewPager viewPager;
    RadioGroup dotsGroup;
    Dialog agreementDialog;

    /**
     * Only one of the two is set by reflection in onCreate, depending on the runtime type of the
     * field. If the field cannot be read, both stay null and swiping past the last page never
     * leads to login.
     */
    EdgeEffectCompat edgeEffectCompat;
    EdgeEffect edgeEffect;

    /**
     * The activity finishes even if starting LoginActivity or saving the flag throws. The
     * exception is only logged.
     */
    private void intoLoginActivity(){
        try {
            startActivity(new Intent(this, LoginActivity.class));
            SPUtil.saveNotFirst(this, true);
        }catch (Exception e){
            Log.d("GuideActivity", "intoLoginActivity  Error>>" + e.getMessage());
        }
        finish();
    }

    /**
     * Agreeing stores apprunning_first false, so onResume stops showing the dialog, and stores
     * isAgreed true; apply writes asynchronously. Declining stores nothing and finishes, so the
     * dialog appears again on the next launch.
     */
    private void handleAgreement(boolean isAgreed) {

        if (isAgreed) {
            SharedPreferences setting = getSharedPreferences("setting", Activity.MODE_PRIVATE);
            SharedPreferences.Editor edit = setting.edit();
            edit.putBoolean("apprunning_first", false);
            edit.putBoolean("isAgreed", isAgreed);
            edit.apply();
        } else {
            finish();
        }
    }

    @SuppressLint("ResourceAsColor")
    private void showAgreementDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        View view = LayoutInflater.from(GuideActivity.this).inflate(R.layout.alert_positivedialog_layout, null);
        final Button agreedButton = view.findViewById(R.id.dialog_btn_agreed);
        final View unagreedButton = view.findViewById(R.id.dialog_btn_unagreed);
        final ScrollView scrollView = view.findViewById(R.id.contents_sv);
        final TextView contentView = view.findViewById(R.id.dialog_content);
        final TextView titleView = view.findViewById(R.id.dialog_title);
        // The agree button starts disabled and is enabled only by the scroll listener below once
        // the text reaches its bottom.
        agreedButton.setEnabled(false);
        agreedButton.setBackgroundResource(R.drawable.agreed_button_unenable);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                View childAt = scrollView.getChildAt(0);
                // The bottom is reached when the child's measured height equals the scroll offset
                // plus the view's height. For example, with 3000 px of content in a 1200 px view,
                // the bottom is at scrollY 1800.
                if (childAt != null && childAt.getMeasuredHeight() == scrollView.getScrollY() + scrollView.getHeight()) {
                    // 已经滚动到底部
                    agreedButton.setEnabled(true);
                    agreedButton.setBackgroundResource(R.drawable.agreed_button);
                }
            }
        });
        agreedButton.setTextColor(R.color.color_307ce2);
        try {
            // The dialog is shown first, then its window content is replaced with the custom
            // layout that the listeners below are bound to.
            final Dialog dialog = builder.create();
            dialog.show();
            dialog.getWindow().setContentView(view);
            agreedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current title decides the step. On the user agreement, a press switches
                    // to the privacy text, scrolls back to the top and disables the button until
                    // the bottom is reached again. On the privacy text, a press dismisses the
                    // dialog and records agreement.
                    if (titleView.getText().toString().equals(GuideActivity.this.getResources().getString(R.string.user_agreement_title))) {
                        // 显示隐私条款
                        titleView.setText(R.string.privacy_provision_title);
                        contentView.setText(R.string.privacy_provision_content);
                        scrollView.setScrollY(0);
                        agreedButton.setEnabled(false);
                        agreedButton.setBackgroundResource(R.drawable.agreed_button_unenable);
                    } else {
                        dialog.dismiss();
                        handleAgreement(true);
                    }
                }
            });

            unagreedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    handleAgreement(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // A right-edge effect that has not finished means the user is dragging past the last page,
        // so any scroll-state change at that moment leads to login.
        if (edgeEffect != null && !edgeEffect.isFinished()) {
            intoLoginActivity();
            return;
        }
        if (edgeEffectCompat != null && edgeEffectCompat.isFinished()) {
            intoLoginActivity();
            return;
        }
    }

    /**
     * dotsGroup needs a RadioButton child for every page index, which is three for this adapter.
     */
    @Override
    public void onPageSelected(int position) {
        ((RadioButton)dotsGroup.getChildAt(position)).setChecked(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child activity returning RESULT_OK leads to login, whatever its request code was.
        switch (resultCode) {
            case Activity.RESULT_OK: {
                intoLoginActivity();
                break;
            }
        }
    }

    /**
     * 引导应用启动的适配器
     *
     */
    class GuidePagerAdapter extends PagerAdapter {

        /**
         * Three drawables, one per page. Their count is the page count, and the last index gets
         * the click-to-login handler.
         */
        private Integer[] guideImages
                = new Integer[]{R.drawable.guide1, R.drawable.guide2, R.drawable.guide3};

        Context context;

        GuidePagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return guideImages.length;
        }

        @Override
        public boolean isViewFromObject(View v, Object object) {
            return v == object;
        }

        /**
         * Each page is a plain ImageView with the guide drawable as its background. It is added to
         * the pager group and returned as its own key, which matches isViewFromObject.
         */
        @Override
        public Object instantiateItem(ViewGroup group, int position) {
            View view = new ImageView(context);
            view.setBackgroundResource(guideImages[position]);
            if (position == guideImages.length - 1) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        intoLoginActivity();
                    }
                });
            }
            group.addView(view);
            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide);
        GuidePagerAdapter guidePagerAdapter = new GuidePagerAdapter(this);
        viewPager = findViewById(R.id.guide_pager);
        dotsGroup = findViewById(R.id.dots);
        viewPager.setAdapter(guidePagerAdapter);
        // With three pages and an offscreen limit of 3, every page stays attached once created, so
        // the adapter is never asked to destroy one.
        viewPager.setOffscreenPageLimit(3);
        try {
            // Reads ViewPager's private mRightEdge. Its value may be a platform EdgeEffect or an
            // EdgeEffectCompat, so both types are tested. A missing field or denied access is
            // printed and leaves both references null.
            Field rightEdge = viewPager.getClass().getDeclaredField("mRightEdge");
            if (rightEdge != null) {
                rightEdge.setAccessible(true);
                Object edgeEffect = rightEdge.get(viewPager);
                if (edgeEffect instanceof EdgeEffect) {
                    this.edgeEffect = (EdgeEffect) edgeEffect;
                }else if (edgeEffect instanceof EdgeEffectCompat) {
                    edgeEffectCompat = (EdgeEffectCompat) edgeEffect;
                }
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        viewPager.addOnPageChangeListener(this);

        ((RadioButton)dotsGroup.getChildAt(0)).setChecked(true);

        // A returning user skips the guide: SplashActivity is started after 200 ms and this
        // activity finishes, although the pager is already set up.
        SharedPreferences setting = getSharedPreferences("setting", MODE_PRIVATE);
        if (setting.getBoolean("not_first", false)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    Intent intent = new Intent(GuideActivity.this, SplashActivity.class);
                    startActivity(intent);
                    GuideActivity.this.finish();
                }
            }, 200);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the agreement dialog if it is held, so no dialog window outlives the activity.
        if (agreementDialog != null) {
            agreementDialog.dismiss();
            agreementDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 判断是否是第一次运行
        SharedPreferences sharedPreferences = getSharedPreferences("setting", Activity.MODE_PRIVATE);
        // A missing key defaults to true, so a fresh install shows the agreement dialog 500 ms
        // after each resume until agreement is stored.
        boolean isFirst = sharedPreferences.getBoolean("apprunning_first", true);

        if (isFirst) {
            Log.i("GuideActivity", "onCreate GuideActivity    is  first !!!");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAgreementDialog();
                }
            }, 500);
        } else {
            Log.d("GuideActivity", "onCreate GuideActivity    not first");
        }
    }
}
