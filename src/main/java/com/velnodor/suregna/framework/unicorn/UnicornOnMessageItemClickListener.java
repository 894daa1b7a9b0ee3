/*
 * Handles links tapped in customer-service chat messages. Two command URLs start background work:
 * a full data sync on the shared thread pool, and an upload of zipped device logs. Any other URL
 * is opened with an ACTION_VIEW intent. Each command has a busy flag, held by this listener
 * instance, that blocks a second start until the running work ends.
 */
package com.velnodor.suregna.framework.unicorn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.framework.utils.FileUtil;
import com.velnodor.suregna.framework.utils.GlobalThreadPoolUtil;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.qiyukf.unicorn.api.OnMessageItemClickListener;

import java.util.Map;

public class UnicornOnMessageItemClickListener implements OnMessageItemClickListener {

    private final String CMD_SYNC = "suregna://appcmd/sync";
    private final String CMD_LOG = "suregna://appcmd/log";
    private boolean isSync = false;
    private boolean isUploadLog = false;

    @Override
    public void onURLClicked(Context context, String url) {

        // Commands match in any letter case. A null url throws NullPointerException here.
        if(url.equalsIgnoreCase(CMD_SYNC) && !isSync)
        {
            // While a sync runs, a repeated sync tap skips this branch and reaches the final else,
            // which tries to open the command URL as a link.
            isSync = true;
            GlobalThreadPoolUtil.execute(new SyncRunnable(context));
        }else if(url.equalsIgnoreCase(CMD_LOG)&& !isUploadLog)
        {
            // The flag is cleared in each of the four callbacks below, so a new upload is allowed
            // once the request ends with any outcome.
            isUploadLog = true;
            ApiRest apiRest = new ApiRest(context.getApplicationContext());
            // getUser_2 must return a user here. Its token is sent with the upload.
            String token = BaseApplication.getUser_2().getToken();
            // The log zip is built on the calling thread before the upload request is made.
            apiRest.buildUploadDeviceLog(token, FileUtil.zipLog(), new ApiRestCallBack<Map<String, String>>(context){
                @Override
                public void onFailure(BaseResBean<Map<String, String>> baseResBean) {
                    super.onFailure(baseResBean);
                    UnicornOnMessageItemClickListener.this.isUploadLog = false;
                }

                @Override
                public void onSucceed(BaseResBean<Map<String, String>> baseResBean) {
                    super.onSucceed(baseResBean);
                    UnicornOnMessageItemClickListener.this.isUploadLog = false;
                }

                @Override
                public void onNetWorkException() {
                    super.onNetWorkException();
                    UnicornOnMessageItemClickListener.this.isUploadLog = false;
                }

                @Override
                public void onSuccess(BaseResBean<Map<String, String>> baseResBean) {
                    super.onSuccess(baseResBean);
                    UnicornOnMessageItemClickListener.this.isUploadLog = false;
                }
            });
        }else
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no app can open this link
            }
        }
    }

    /**
     * Runs the full sync off the calling thread and then clears isSync so that a later sync
     * command can start again.
     */
    class SyncRunnable implements Runnable {

        Context context;
        public SyncRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            SynchronizeService synchronizeService = new SynchronizeService(context.getApplicationContext());
            // The token is read when the task runs, not when the link was tapped.
            synchronizeService.executeSyncAll(BaseApplication.getUser_2().getToken());
            UnicornOnMessageItemClickListener.this.isSync = false;
        }
    }
}
