/*
 * Handles the customer-service SDK's permission-request events by showing Chinese explanation
 * dialogs. The constructor fills a map from Android permission names to Chinese labels.
 * transToPermissionStr uses that map to turn an event's permission list into one deduplicated
 * label string, and both dialogs embed it. onEvent picks an operation label from the event's scene
 * type and reports the user's choice through the callback. onDenyEvent shows a follow-up dialog
 * whose buttons only show toasts, and it returns true.
 */
package com.velnodor.suregna.qiyu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.qiyukf.unicorn.api.event.EventCallback;
import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.entry.RequestPermissionEventEntry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DemoRequestPermissionEvent implements UnicornEventBase<RequestPermissionEventEntry> {

    /**
     * Used only for the scene-10 toast, while the dialogs are built on the context passed with
     * each event, since an AlertDialog needs a window-bearing context.
     */
    private Context mApplicationContext;

    public DemoRequestPermissionEvent(Context applicationContext) {
        mApplicationContext = applicationContext;
        // The map field is declared below, but Java runs field initializers before the constructor
        // body, so it already exists here. Several permissions share one label: two storage
        // permissions map to one label, and three media permissions map to another.
        h5MessageHandlerMap.put("android.permission.RECORD_AUDIO", "麦克风");
        h5MessageHandlerMap.put("android.permission.CAMERA", "相机");
        h5MessageHandlerMap.put("android.permission.READ_EXTERNAL_STORAGE", "存储");
        h5MessageHandlerMap.put("android.permission.WRITE_EXTERNAL_STORAGE", "存储");
        h5MessageHandlerMap.put("android.permission.READ_MEDIA_AUDIO", "多媒体文件");
        h5MessageHandlerMap.put("android.permission.READ_MEDIA_IMAGES", "多媒体文件");
        h5MessageHandlerMap.put("android.permission.READ_MEDIA_VIDEO", "多媒体文件");
        h5MessageHandlerMap.put("android.permission.POST_NOTIFICATIONS", "通知栏权限");
    }
    private Map<String, String> h5MessageHandlerMap = new HashMap<>();

    /**
     * Returns "" for a null or empty list or when no permission has a label. Otherwise it joins
     * the distinct labels with the Chinese enumeration comma in HashSet iteration order, which is
     * unspecified. For example, [CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE] yields two
     * labels, "相机、存储" or "存储、相机".
     */
    private String transToPermissionStr(List<String> permissionList) {
        if (permissionList == null || permissionList.size() == 0) {
            return "";
        }
        HashSet<String> permissionsStr = new HashSet<>();
        for (int i = 0; i < permissionList.size(); i++) {
            // Permissions missing from the map look up as null and are skipped, so unknown
            // permissions add nothing to the text.
            if(!TextUtils.isEmpty(h5MessageHandlerMap.get(permissionList.get(i))))
                permissionsStr.add(h5MessageHandlerMap.get(permissionList.get(i)));
        }
        if (permissionsStr.isEmpty()) {
            return "";
        }
        StringBuilder permissionStr = new StringBuilder();
        for (String s : permissionsStr) {
            permissionStr.append(s).append("、");
        }
        // Drops the trailing separator; it is one char, so deleteCharAt removes it whole.
        if (permissionStr.length() > 0) {
            permissionStr.deleteCharAt(permissionStr.length() - 1);
        }
        return permissionStr.toString();
    }

    @Override
    public void onEvent(final RequestPermissionEventEntry event, Context context, final EventCallback<RequestPermissionEventEntry> callback) {
        // Scene type 10 only shows a toast and returns, so no dialog appears and the callback is
        // not invoked on this path.
        int type = event.getScenesType();
        if(type == 10) {
            Toast.makeText(mApplicationContext, "适配Android13,没有通知栏权限,需要给通知栏权限", Toast.LENGTH_SHORT).show();
            return;
        }
        String permissionStr = transToPermissionStr(event.getPermissionList());
        String operation;
        // Scene types 1 to 9 get specific operation labels; any other value falls through to the
        // default label.
        switch (type) {
            case 1:
                operation = "拍摄视频";
                break;
            case 2:
                operation = "保存图片到本地";
                break;
            case 3:
                operation = "保存视频到本地";
                break;
            case 4:
                operation = "选择本地视频";
                break;
            case 5:
                operation = "选择本地文件";
                break;
            case 6:
                operation = "选择本地图片";
                break;
            case 7:
                operation = "拍照";
                break;
            case 8:
                operation = "录音";
                break;
            case 9:
                operation = "视频客服";
                break;
            case 10:
                operation = "通知";
                break;
            default:operation="人工指导";
        }
        // The message falls back to a generic word when transToPermissionStr returns "", so the
        // sentence still reads correctly.
        new AlertDialog.Builder(context)
                .setMessage(
                        "为保证您" + operation + "功能的正常使用，需要使用您的：" + (!TextUtils.isEmpty(permissionStr) ? permissionStr : "相关") + "权限，\n拒绝或取消不影响使用其他服务")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming hands the event back as processed so the SDK can carry on
                        // with its request.
                        callback.onProcessEventSuccess(event);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling tells the SDK the event was intercepted rather than
                        // processed.
                        callback.onInterceptEvent();
                    }
                }).create().show();
    }

    /**
     * The dialog is only shown here; its buttons act through toasts and never touch the event, and
     * true is returned before the user chooses.
     */
    @Override
    public boolean onDenyEvent(final Context context, RequestPermissionEventEntry event) {
        String permissionStr = transToPermissionStr(event.getPermissionList());
        new AlertDialog.Builder(context)
                .setMessage(
                        "您没有：" + (!TextUtils.isEmpty(permissionStr) ? permissionStr : "相关") + "权限，\n是否进行其他设置")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(context, "我自己处理没有的权限情况", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(context, "我什么也没有做", Toast.LENGTH_SHORT).show();
                    }
                }).create().show();
        return true;
    }
}
