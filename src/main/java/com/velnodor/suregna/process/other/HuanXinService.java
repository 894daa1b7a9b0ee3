/*
 * Holds a Context and two integer codes, one for a missing user and one for missing app
 * configuration. The constructor only stores the Context.
 */
package com.velnodor.suregna.process.other;

import android.content.Context;

/**
 *
 * 与环信交互服务 .
 *
 */
public class HuanXinService {

    private Context context;

    /**
     * 用户为空
     */
    public static final int PARAM_USER_IS_NULL = 1;
    /**
     * 程序配置属性为空 .
     */
    public static final int PARAM_APP_CONFIG_IS_NULL = 2;

    public HuanXinService(Context context) {

        this.context = context;

    }


}
