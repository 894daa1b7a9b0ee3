/*
 * Wraps each firmware command in an RxJava Observable that sends it through one shared
 * BleKitCommandManager and turns the reply into a typed result. Every method takes the same path:
 * it writes a four-letter command name or a request object, together with a per-command number, to
 * the manager. For each BleCmdResult the write emits, it releases the BleClientImpl singleton,
 * wraps the reply in a new BleResponse, and then either emits the result cast to the method's type
 * or fails with an error. Writes are subscribed on an io thread, and results and errors reach the
 * subscriber on the Android main thread.
 */
package com.velnodor.suregna.blekit;

import com.alibaba.fastjson.JSON;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.blekit.bean.BleBatteryLedRequest;
import com.velnodor.suregna.blekit.bean.BleButtonThresholdRequest;
import com.velnodor.suregna.blekit.bean.BleCmdResult;
import com.velnodor.suregna.blekit.bean.BleDeviceInfoResult;
import com.velnodor.suregna.blekit.bean.BleImageDataRequest;
import com.velnodor.suregna.blekit.bean.BleImageDataResult;
import com.velnodor.suregna.blekit.bean.BleImageLengthResult;
import com.velnodor.suregna.blekit.bean.BleNetworkAddRequest;
import com.velnodor.suregna.blekit.bean.BleNetworkInfoResult;
import com.velnodor.suregna.blekit.bean.BleResponse;
import com.velnodor.suregna.blekit.bean.BleResult;
import com.velnodor.suregna.blekit.bean.BleTaskRequest;
import com.velnodor.suregna.blekit.bean.BleUpgradeByUrlRequest;
import com.velnodor.suregna.blekit.bean.BleVoltageResult;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * 与固件交互所有Observable类
 * 1.网络命令
 * 2.信息命令
 * 3.升级命令
 * 4.影像命令
 */

public class BleKitCmdUtil {
    /**
     * Created once at class load and shared by every method, so all commands from any caller go
     * through this single manager instance.
     */
    private static BleKitCommandManager bleKitCommandManager = new BleKitCommandManager();

    /**
     * 获得网络信息
     *
     * @return Observable
     */
    public static Observable<BleNetworkInfoResult> getNetworkInfo() {
        // Sends the bare NWIF command with 5 as the second write argument. flatMap turns each
        // BleCmdResult the write emits into its own inner Observable, so how many results arrive
        // depends on how many the write emits.
        return bleKitCommandManager.write("NWIF", 5).flatMap(new Function<BleCmdResult, ObservableSource<BleNetworkInfoResult>>() {
            @Override
            public ObservableSource<BleNetworkInfoResult> apply(final BleCmdResult bleCmdResult) throws Exception {
                // Observable.create defers the work until flatMap subscribes to it, which happens
                // on the thread that delivered the write result, before observeOn switches to the
                // main thread.
                return Observable.create(new ObservableOnSubscribe<BleNetworkInfoResult>() {
                    @Override
                    public void subscribe(ObservableEmitter<BleNetworkInfoResult> e) throws Exception {
                        // The client is released before the reply is examined, so it is freed on
                        // the error path as well as on success.
                        BleClientImpl.getInstance().release();
                        // A fresh BleResponse for each reply means no parsed state carries over
                        // from an earlier command.
                        BleResponse bleResponse = new BleResponse();
                        bleResponse.setBleCmdResult(bleCmdResult);
                        // A null result is the only case routed to onError here, and every command
                        // in this class handles it the same way.
                        if (null != bleResponse.getBleResult()) {
                            // If the reply holds another result type, this cast throws
                            // ClassCastException. Observable.create catches a throw from subscribe
                            // and passes it on as onError, so the subscriber sees an error rather
                            // than a crash.
                            e.onNext(((BleNetworkInfoResult) bleResponse.getBleResult()));
                            e.onComplete();
                        } else {
                            // A plain Throwable with a fixed message and no cause, so an empty
                            // reply shows the same error message for every command.
                            e.onError(new Throwable("未获取到返回结果"));
                            // The emitter is already terminated after onError, so this onComplete
                            // has no effect, and subscribers see only the error.
                            e.onComplete();
                        }
                    }
                });
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获得设备固件信息
     *
     * @return Observable
     */
    public static Observable<BleDeviceInfoResult> getDeviceInfo() {
        // Same path as getNetworkInfo, using DVIF. Of the two subscribeOn calls in the chain
        // below, the one nearer the source wins, so the write is subscribed on an io thread; the
        // main-thread one only affects where that subscription starts. unsubscribeOn(io) moves
        // disposal to io, and observeOn delivers the result or error on the main thread.
        return bleKitCommandManager.write("DVIF", 5).flatMap(new Function<BleCmdResult, ObservableSource<BleDeviceInfoResult>>() {
            @Override
            public ObservableSource<BleDeviceInfoResult> apply(final BleCmdResult bleCmdResult) throws Exception {
                return Observable.create(new ObservableOnSubscribe<BleDeviceInfoResult>() {
                    @Override
                    public void subscribe(ObservableEmitter<BleDeviceInfoResult> e) throws Exception {
                        BleClientImpl.getInstance().release();
                        BleResponse bleResponse = new BleResponse();
                        bleResponse.setBleCmdResult(bleCmdResult);
                        // The DVIF reply has to resolve to a BleDeviceInfoResult for the cast
                        // below to succeed.
                        if (null != bleResponse.getBleResult()) {
                            e.onNext(((BleDeviceInfoResult) bleResponse.getBleResult()));
                            e.onComplete();
                        } else {
                            e.onError(new Throwable("未获取到返回结果"));
                            e.onComplete();
                        }
                    }
                });
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 通用获取固件返回消息
     *
     * @return Observable
     */
    public static Observable<BleResult> getBleResult(String cmdStr) {
        // Generic form for any command name given by the caller. It uses 5 as the write argument,
        // like the other short commands.
        return bleKitCommandManager.write(cmdStr, 5).flatMap(new Function<BleCmdResult, ObservableSource<BleResult>>() {
            @Override
            public ObservableSource<BleResult> apply(final BleCmdResult bleCmdResult) throws Exception {
                return Observable.create(new ObservableOnSubscribe<BleResult>() {
                    @Override
                    public void subscribe(ObservableEmitter<BleResult> e) throws Exception {
                        BleClientImpl.getInstance().release();
                        BleResponse bleResponse = new BleResponse();
                        bleResponse.setBleCmdResult(bleCmdResult);
                        if (null != bleResponse.getBleResult()) {
                            // Casting to the base BleResult accepts any result subtype, so this
                            // cast fails only for an object that is not a BleResult at all.
                            e.onNext(((BleResult) bleResponse.getBleResult()));
                            e.onComplete();
                        } else {
                            e.onError(new Throwable("未获取到返回结果"));
                            e.onComplete();
                        }
                    }
                });
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 通用添加设置网络返回消息
     *
     * @return Observable
     */
    public static Observable<BleResult> addNetwork(BleNetworkAddRequest networkAddRequest) {
        // Passes the request object itself to write instead of a command name. The reply handling
        // is identical to getBleResult.
        return bleKitCommandManager.write(networkAddRequest, 5).flatMap(new Function<BleCmdResult, ObservableSource<BleResult>>() {
            @Override
            public ObservableSource<BleResult> apply(final BleCmdResult bleCmdResult) throws Exception {
                return Observable.create(new ObservableOnSubscribe<BleResult>() {
                    @Override
                    public void subscribe(ObservableEmitter<BleResult> e) throws Exception {
                        BleClientImpl.getInstance().release();
                        BleResponse bleResponse = new BleResponse();
                        bleResponse.setBleCmdResult(bleCmdResult);
                        if (null != bleResponse.getBleResult()) {
                            e.onNext(((BleResult) bleResponse.getBleResult()));
                            e.onComplete();
                        } else {
                            e.onError(new Throwable("未获取到返回结果"));
                            e.onComplete();
                        }
                    }
                });
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * 通用创建任务返回消息
     *
     * @return Observable
     */
    public static Observable<BleResult> addTask(BleTaskRequest taskRequest) {
        // Writes the task request with 5 as the write argument, then handles the reply like the
        // other generic BleResult commands.
        return bleKitCommandManager.write(taskRequest, 5).flatMap(new Function<BleCmdResult, ObservableSource<BleResult>>() {
            @Override
            public ObservableSource<BleResult> apply(final BleCmdResult bleCmdResult) throws Exception {
                return Observable.create(new ObservableOnSubscribe<BleResult>() {
                    @Override
                    public void subscribe(ObservableEmitter<BleResult> e) throws Exception {
                        BleClientImpl.getInstance().release();
                        BleResponse bleResponse = new BleResponse();
                        bleResponse.setBleCmdResult(bleCmdResult);
                        // Logs the whole response as JSON through fastjson before the null check,
                        // so both successful and empty replies are recorded under the addTask tag.
                        LogUtil.i("addTask", JSON.toJSONString(bleResponse));
                        if (null != bleResponse.getBleResult()) {
                            e.onNext(((BleResult) bleResponse.getBleResult()));
                            e.onComplete();
                        } else {
                            e.onError(new Throwable("未获取到返回结果"));
                            e.onComplete();
                        }
                    }
                });
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取image大小
     *
     * @return Observable
     */
    public static Observable<BleImageLengthResult> getImageLength() {
        // IMGL asks for the image size. Its reply must resolve to a BleImageLengthResult or the
        // cast below errors.
        return bleKitCommandManager.write("IMGL", 5).flatMap(new Function<BleCmdResult, ObservableSource<BleImageLengthResult>>() {
            @Override
            public ObservableSource<BleImageLengthResult> apply(final BleCmdResult bleCmdResult) throws Exception {
                return Observable.create(new ObservableOnSubscribe<BleImageLengthResult>() {
                    @Override
                    public void subscribe(ObservableEmitter<BleImageLengthResult> e) throws Exception {
                        BleClientImpl.getInstance().release();
                        BleResponse bleResponse = new BleResponse();
                        bleResponse.setBleCmdResult(bleCmdResult);
                        if (null != bleResponse.getBleResult()) {
                            // The length from this result is separate from the image data calls;
                            // this method itself never calls getImageData.
                            e.onNext(((BleImageLengthResult) bleResponse.getBleResult()));
                            e.onComplete();
                        } else {
                            e.onError(new Throwable("未获取到返回结果"));
                            e.onComplete();
                        }
                    }
                });
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取image一段数据
     *
     * @return Observable
     */
    public static Observable<BleImageDataResult> getImageData(BleImageDataRequest imageDataRequest) {
        // Image data uses 10 as the write argument, twice the 5 used by the short commands. Each
        // call sends one imageDataRequest and maps its reply.
        return bleKitCommandManager.write(imageDataRequest, 10).flatMap(new Function<BleCmdResult, ObservableSource<BleImageDataResult>>() {
            @Override
            public ObservableSource<BleImageDataResult> apply(final BleCmdResult bleCmdResult) throws Exception {
                return Observable.create(new ObservableOnSubscribe<BleImageDataResult>() {
                    @Override
                    public void subscribe(ObservableEmitter<BleImageDataResult> e) throws Exception {
                        BleClientImpl.getInstance().release();
                        BleResponse bleResponse = new BleResponse();
                        bleResponse.setBleCmdResult(bleCmdResult);
                        if (null != bleResponse.getBleResult()) {
                            // Emits one BleImageDataResult for each write result. Combining
                            // several chunks is left to the caller.
                            e.onNext(((BleImageDataResult) bleResponse.getBleResult()));
                            e.onComplete();
                        } else {
                            e.onError(new Throwable("未获取到返回结果"));
                            e.onComplete();
                        }
                    }
                });
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /***
     * 升级
     * @param upgradeByUrlRequest 升级请求
     * @return Observable
     */
    public static Observable<BleResult> upgrade(BleUpgradeByUrlRequest upgradeByUrlRequest) {
        // The upgrade uses 180, the largest write argument in this class. The scheduler chain is
        // written on one line but is the same as in the other methods: io subscription and
        // disposal, main-thread delivery.
        return bleKitCommandManager.write(upgradeByUrlRequest, 180).flatMap(new Function<BleCmdResult, ObservableSource<BleResult>>() {
            @Override
            public ObservableSource<BleResult> apply(final BleCmdResult bleCmdResult) throws Exception {
                return Observable.create(new ObservableOnSubscribe<BleResult>() {
                    @Override
                    public void subscribe(ObservableEmitter<BleResult> e) throws Exception {
                        BleClientImpl.getInstance().release();
                        BleResponse bleResponse = new BleResponse();
                        bleResponse.setBleCmdResult(bleCmdResult);
                        if (null != bleResponse.getBleResult()) {
                            e.onNext(((BleResult) bleResponse.getBleResult()));
                            e.onComplete();
                        } else {
                            e.onError(new Throwable("未获取到返回结果"));
                            e.onComplete();
                        }
                    }
                });
            }
        }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取电池电压返回消息
     *
     * @return Observable
     */
    public static Observable<BleVoltageResult> getVoltage() {
        // GVOL reads the battery voltage with 20 as the write argument. Its reply must resolve to
        // a BleVoltageResult.
        return bleKitCommandManager.write("GVOL", 20).flatMap(new Function<BleCmdResult, ObservableSource<BleVoltageResult>>() {
            @Override
            public ObservableSource<BleVoltageResult> apply(final BleCmdResult bleCmdResult) throws Exception {
                return Observable.create(new ObservableOnSubscribe<BleVoltageResult>() {
                    @Override
                    public void subscribe(ObservableEmitter<BleVoltageResult> e) throws Exception {
                        BleClientImpl.getInstance().release();
                        BleResponse bleResponse = new BleResponse();
                        bleResponse.setBleCmdResult(bleCmdResult);
                        if (null != bleResponse.getBleResult()) {
                            // A reply of another type surfaces as an error through
                            // Observable.create, not as a wrong value.
                            e.onNext(((BleVoltageResult) bleResponse.getBleResult()));
                            e.onComplete();
                        } else {
                            e.onError(new Throwable("未获取到返回结果"));
                            e.onComplete();
                        }
                    }
                });
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 设置电池指示灯返回消息
     *
     * @return Observable
     */
    public static Observable<BleResult> setBattery(BleBatteryLedRequest batteryRequest) {
        // Sends the LED request object with 5 as the write argument. The subscriber gets back only
        // the generic BleResult.
        return bleKitCommandManager.write(batteryRequest, 5).flatMap(new Function<BleCmdResult, ObservableSource<BleResult>>() {
            @Override
            public ObservableSource<BleResult> apply(final BleCmdResult bleCmdResult) throws Exception {
                return Observable.create(new ObservableOnSubscribe<BleResult>() {
                    @Override
                    public void subscribe(ObservableEmitter<BleResult> e) throws Exception {
                        BleClientImpl.getInstance().release();
                        BleResponse bleResponse = new BleResponse();
                        bleResponse.setBleCmdResult(bleCmdResult);
                        if (null != bleResponse.getBleResult()) {
                            e.onNext(((BleResult) bleResponse.getBleResult()));
                            e.onComplete();
                        } else {
                            e.onError(new Throwable("未获取到返回结果"));
                            e.onComplete();
                        }
                    }
                });
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 设置按键阈值返回消息
     *
     * @return Observable
     */
    public static Observable<BleResult> setButtonThreshold(BleButtonThresholdRequest buttonThresholdRequest) {
        // The button threshold request uses 120 as the write argument, the second largest here
        // after the upgrade.
        return bleKitCommandManager.write(buttonThresholdRequest, 120).flatMap(new Function<BleCmdResult, ObservableSource<BleResult>>() {
            @Override
            public ObservableSource<BleResult> apply(final BleCmdResult bleCmdResult) throws Exception {
                return Observable.create(new ObservableOnSubscribe<BleResult>() {
                    @Override
                    public void subscribe(ObservableEmitter<BleResult> e) throws Exception {
                        BleClientImpl.getInstance().release();
                        BleResponse bleResponse = new BleResponse();
                        bleResponse.setBleCmdResult(bleCmdResult);
                        if (null != bleResponse.getBleResult()) {
                            e.onNext(((BleResult) bleResponse.getBleResult()));
                            e.onComplete();
                        } else {
                            e.onError(new Throwable("未获取到返回结果"));
                            // As in every method, this completion call after onError is ignored by
                            // the terminated emitter.
                            e.onComplete();
                        }
                    }
                });
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

}
