/*
 * Carries out the individual upgrade steps and reports each outcome to an IDeviceUpgradeView. The
 * Bluetooth connection state is polled once a second on the main thread until the poll is stopped,
 * and disposableBle holds the single active poll. Each other method sends one Bluetooth command or
 * the server request and passes the result, or null on error, to the matching view callback. Only
 * the poll can be cancelled, because the other subscriptions ignore their Disposable. The view,
 * not the presenter, calls the next step from each callback.
 */
package com.velnodor.suregna.Esp32.activity;

import com.alibaba.fastjson.JSON;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.blekit.BleKitCmdUtil;
import com.velnodor.suregna.blekit.bean.BleDeviceInfoResult;
import com.velnodor.suregna.blekit.bean.BleNetworkInfoResult;
import com.velnodor.suregna.blekit.bean.BleResult;
import com.velnodor.suregna.blekit.bean.BleUpgradeByUrlRequest;
import com.velnodor.suregna.blekit.bean.BleVoltageResult;
import com.velnodor.suregna.culab.http.DeviceUpgradeInfo;
import com.velnodor.suregna.culab.http.HttpClient4Server;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xutils.common.Callback;

public class DeviceUpgradePresenter {
    private IDeviceUpgradeView iDeviceUpgradeView;
    /**
     * Handle of the current poll; null when none is running.
     */
    private Disposable disposableBle;

    public DeviceUpgradePresenter(IDeviceUpgradeView iDeviceUpgradeView) {
        this.iDeviceUpgradeView = iDeviceUpgradeView;
    }

    public void startCheckBleStatus() {
        // Disposing any existing poll first means repeated calls never leave two timers reporting
        // at once.
        stopCheckBleStatus();
        // The first tick arrives after one second and ticks continue until disposed; observeOn
        // delivers onNext, and so the view callbacks, on the main thread.
        Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .safeSubscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposableBle = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // For example, a state of 1028 reports that the device was found and is
                        // connecting, with isConnected false, while 1029 or above reports it as
                        // connected.
                        int status = BleClientImpl.getInstance().getBleState();
                        // below 1027: still searching; below 1029: found, connecting
                        if (status < 1027) {
                            iDeviceUpgradeView.onBleStatus(false, "分析仪搜索中……");
                        } else if (status < 1029) {
                            iDeviceUpgradeView.onBleStatus(false, "分析仪已搜索到，正在连接……");
                        } else {
                            iDeviceUpgradeView.onBleStatus(true, "分析仪已连接");
                        }
                    }

                    // An error ends the poll without any report to the view.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public void stopCheckBleStatus() {
        if (disposableBle != null) {
            disposableBle.dispose();
            disposableBle = null;
        }
    }

    public void getDeviceInfo() {
        // An error is reported as a null result, which the view uses to restart polling.
        BleKitCmdUtil.getDeviceInfo().safeSubscribe(new Observer<BleDeviceInfoResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BleDeviceInfoResult bleResult) {
                iDeviceUpgradeView.onDeviceInfoResult(bleResult);
            }

            @Override
            public void onError(Throwable e) {
                iDeviceUpgradeView.onDeviceInfoResult(null);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * The response string is parsed as JSON into DeviceUpgradeInfo, and a parse failure is
     * reported as null, the same as a network error; a cancelled request reports nothing.
     */
    public void getUpgradeInfo(Map<String, String> headerParams, BleDeviceInfoResult deviceInfoResult) {
        HttpClient4Server.deviceUpgrade(headerParams, deviceInfoResult, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    DeviceUpgradeInfo info = JSON.parseObject(result, DeviceUpgradeInfo.class);
                    iDeviceUpgradeView.onUpgradeInfoResult(info);
                } catch (Exception e) {
                    iDeviceUpgradeView.onUpgradeInfoResult(null);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                iDeviceUpgradeView.onUpgradeInfoResult(null);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    public void getNetworkInfo() {
        // retry(2) resubscribes after each of up to two errors, so the command is tried up to
        // three times before the view gets null.
        BleKitCmdUtil.getNetworkInfo().retry(2).safeSubscribe(new Observer<BleNetworkInfoResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BleNetworkInfoResult bleResult) {
                iDeviceUpgradeView.onDeviceNetworkInfoResult(bleResult);
            }

            @Override
            public void onError(Throwable e) {
                iDeviceUpgradeView.onDeviceNetworkInfoResult(null);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    public void getVol() {
        // retry(1) allows one further attempt, two in all, before the view gets null.
        BleKitCmdUtil.getVoltage().retry(1).safeSubscribe(new Observer<BleVoltageResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BleVoltageResult bleVoltageResult) {
                iDeviceUpgradeView.onDeviceVolInfoResult(bleVoltageResult);
            }

            @Override
            public void onError(Throwable e) {
                iDeviceUpgradeView.onDeviceVolInfoResult(null);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    public void doUpgrade(BleUpgradeByUrlRequest request) {
        // There is no retry here: a single error goes straight to the view as null, which closes
        // its progress dialog.
        BleKitCmdUtil.upgrade(request).safeSubscribe(new Observer<BleResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BleResult bleResult) {
                iDeviceUpgradeView.onDeviceUpgradeResult(bleResult);
            }

            @Override
            public void onError(Throwable e) {
                iDeviceUpgradeView.onDeviceUpgradeResult(null);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    public void restart() {
        // Sends the "REBT" command and ignores every outcome, including errors.
        BleKitCmdUtil.getBleResult("REBT").safeSubscribe(new Observer<BleResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BleResult bleResult) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }
}
