/*
 * Fixes the startup order for the human-versus-computer screens: onCreate calls the base setup
 * first, then inflates the subclass layout, then hands over to the subclass, so initAfterLayout
 * can rely on the views.
 */
package cn.talvizo.psychology.fivechess.activity;

import android.os.Bundle;

import cn.talvizo.psychology.EngineActivity;

/**
 * 人机对弈的基类: 设置 getLayoutResId 的布局后调用 initAfterLayout, 此时注入的控件已经存在.
 */
public abstract class RobotBaseActivity extends EngineActivity {

    /**
     * getClass runs on the runtime object, so each subclass logs under its own simple name, not
     * under RobotBaseActivity.
     */
    protected String TAG = getClass().getSimpleName();
    /**
     * 异常对话框的状态
     */
    protected int exceptionState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        initAfterLayout(savedInstanceState);
    }

    protected abstract int getLayoutResId();

    protected abstract void initAfterLayout(Bundle savedInstanceState);
}
