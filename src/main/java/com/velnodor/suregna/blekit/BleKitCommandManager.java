/*
 * Sends commands to a connected Bluetooth LE device and turns the device's notified reply into one
 * BleCmdResult, with one write overload per request kind plus one for a raw command string. Each
 * overload builds the request bytes with BleRequestUtil as soon as it is called, then returns an
 * Observable whose subscription checks BleManager.isUseful() and BleClientImpl.acquire(), swaps in
 * a new notification listener, writes the bytes and waits for the reply. The reply's payload
 * starts 8 bytes into the first notification, its size comes from BleCmdResult.getLength, and
 * BleResponseUtil.crc32 on the payload picks the final code. A subscription ends with one emitted
 * result and completion, or with a timeout error after the given number of seconds.
 */
package com.velnodor.suregna.blekit;

import android.util.Log;

import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.ble.BleManager;
import com.velnodor.suregna.blekit.bean.BleBatteryLedRequest;
import com.velnodor.suregna.blekit.bean.BleButtonThresholdRequest;
import com.velnodor.suregna.blekit.bean.BleCmdResult;
import com.velnodor.suregna.blekit.bean.BleImageDataRequest;
import com.velnodor.suregna.blekit.bean.BleNetworkAddRequest;
import com.velnodor.suregna.blekit.bean.BleTaskRequest;
import com.velnodor.suregna.blekit.bean.BleUpgradeByUrlRequest;
import com.inuker.bluetooth.library.Code;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Result codes: 888 CRC ok, 800 write failed, 801 negative response length,
 * 802 zero response length, 803 CRC mismatch, 804 bad request data,
 * 805 device not connected, 806 device acquire failed.
 */
public class BleKitCommandManager {
    /*--------------------------------------------------------*/
    /*--------------------------------------------------------*/
    /*---------------------------任务-------------------------*/
    /*--------------------------------------------------------*/
    /*--------------------------------------------------------*/
    public Observable<BleCmdResult> write(final BleTaskRequest bleRequest, int timeout){
        // The request bytes are built once, when write is called rather than on each subscription,
        // so every subscription to the returned Observable sends the same bytes; a null result is
        // reported inside subscribe as code 804.
        final byte[] data = BleRequestUtil.getBleRequest("TASK", bleRequest);
        // Nothing is sent until the Observable is subscribed; each subscription creates its own
        // BleCmdResult and its own notification listener bound to its own emitter.
        return Observable.create(new ObservableOnSubscribe<BleCmdResult>() {
            @Override
            public void subscribe(final ObservableEmitter<BleCmdResult> emitter) throws Exception {
                // This single result object gathers the command name, request, code, message and
                // payload, and it is the only value the stream emits.
                final BleCmdResult bleCmdResult = new BleCmdResult();
                bleCmdResult.setCmd("TASK");
                bleCmdResult.setRequest(bleRequest);
                // The connection check runs first, so a disconnected device yields 805 without
                // calling acquire() or touching notifications.
                if(!BleManager.isUseful()){
                    bleCmdResult.setCode(805);
                    bleCmdResult.setMsg("设备未连接");
                    emitter.onNext(bleCmdResult);
                    emitter.onComplete();
                    return;
                }
                // Reached only when the device is usable; a false return from acquire() ends the
                // stream with 806 before any listener is registered or any byte is written.
                if(!BleClientImpl.getInstance().acquire()){
                    bleCmdResult.setCode(806);
                    bleCmdResult.setMsg("申请蓝牙设备权限失败");
                    emitter.onNext(bleCmdResult);
                    emitter.onComplete();
                    return;
                }
                // A null request from BleRequestUtil skips all Bluetooth traffic and falls through
                // to the else branch with 804.
                if(data != null){
                    // The old notification is cleared and this subscription's handler is
                    // registered before the first block is written, so a reply that arrives right
                    // after the writes already has a handler.
                    BleManager.unNotify();
                    BleManager.notify(new BleNotifyResponse() {
                        @Override
                        public void onNotify(UUID service, UUID character, byte[] value) {
                            // getLength reads the payload size from the notified bytes; this
                            // handler expects the whole reply in a single notification and
                            // finishes on the first one it gets.
                            int length = bleCmdResult.getLength(value);
                            // A negative length hands back the raw notification as data with 801,
                            // so the caller can still inspect what arrived.
                            if(length < 0){
                                bleCmdResult.setData(value);
                                bleCmdResult.setCode(801);
                                emitter.onNext(bleCmdResult);
                                emitter.onComplete();
                                return;
                            }
                            // A zero length also keeps the raw bytes, with 802, because there is
                            // no payload to check.
                            if(length == 0){
                                bleCmdResult.setData(value);
                                bleCmdResult.setCode(802);
                                emitter.onNext(bleCmdResult);
                                emitter.onComplete();
                                return;
                            }
                            // This local array is separate from the outer request bytes of the
                            // same name; it holds only the reply payload.
                            byte[] data = new byte[length];


                            // The payload starts at offset 8, and the copy takes the smaller of
                            // the bytes after that offset and the announced length. A 20-byte
                            // notification announcing 30 bytes copies 12 bytes and leaves the last
                            // 18 as zeros, which the CRC check then judges.
                            System.arraycopy(value, 8, data, 0, value.length - 8 > length ? length : value.length-8);
                            bleCmdResult.setData(data);

                            // crc32 sees only the payload; true gives 888 and false gives 803, and
                            // either way the stream emits once and completes.
                            if(BleResponseUtil.crc32(data)){
                                bleCmdResult.setCode(888);
                            }else{
                                bleCmdResult.setCode(803);
                            }
                            emitter.onNext(bleCmdResult);
                            emitter.onComplete();

                        }

                        // The status of the notify registration is not used; the outcome comes
                        // only from onNotify or from the timeout.
                        @Override
                        public void onResponse(int code) {
                        }
                    });
                    // The request goes out in blocks of at most 20 bytes, each sent with its own
                    // write call, in order.
                    int MTU = 20;
                    int l = data.length;
                    // The loop runs while the block's start offset i*20 lies inside the data. So
                    // 45 bytes give blocks of 20, 20 and 5 and then stop at i = 3, and 40 bytes
                    // give exactly two blocks of 20.
                    for(int i =0;i*MTU < l;i++){
                        // A full 20-byte block is taken when it fits; otherwise the remainder l -
                        // 20*i is used. For l = 45 and i = 2 that is 45 - 40 = 5.
                        int len = i*MTU+MTU <= l ? MTU : (l-MTU*i);
                        byte[] block = new byte[len];
                        System.arraycopy(data, i*MTU, block, 0, len);
                        // Block write responses are ignored, so a failed block does not end the
                        // stream; only a notification or the timeout does.
                        BleManager.write(block, new BleWriteResponse() {
                            @Override
                            public void onResponse(int code) {
                            }
                        });
                    }
                }else{
                    // The same 804 code as the other overloads, reported without any write or
                    // listener change.
                    bleCmdResult.setCode(804);
                    bleCmdResult.setMsg("参数错误，可能不包含token");
                    emitter.onNext(bleCmdResult);
                    emitter.onComplete();
                }
            }
        }).timeout(timeout, TimeUnit.SECONDS);
    }
    /*--------------------------------------------------------*/
    /*--------------------------------------------------------*/
    /*----------------------------CMD-------------------------*/
    /*--------------------------------------------------------*/
    /*--------------------------------------------------------*/
    public Observable<BleCmdResult> write(final String cmd, int timeout){
        // The raw command string is turned into request bytes when write is called, and no request
        // object is involved.
        final byte[] data = BleRequestUtil.getBleRequest(cmd);
        return Observable.create(new ObservableOnSubscribe<BleCmdResult>() {
            @Override
            public void subscribe(final ObservableEmitter<BleCmdResult> emitter) throws Exception {
                final BleCmdResult bleCmdResult = new BleCmdResult();
                // The result carries the caller's command string and a null request.
                bleCmdResult.setCmd(cmd);
                bleCmdResult.setRequest(null);
                // As in every overload, 805 is returned when the device is unusable, before
                // acquire() is tried.
                if(!BleManager.isUseful()){
                    bleCmdResult.setCode(805);
                    bleCmdResult.setMsg("设备未连接");
                    emitter.onNext(bleCmdResult);
                    emitter.onComplete();
                    return;
                }
                // 806 ends the stream when acquire() returns false, before the listener is
                // swapped.
                if(!BleClientImpl.getInstance().acquire()){
                    bleCmdResult.setCode(806);
                    bleCmdResult.setMsg("申请蓝牙设备权限失败");
                    emitter.onNext(bleCmdResult);
                    emitter.onComplete();
                    return;
                }

                // The handler registered here puts together replies that span several
                // notifications, unlike the single-notification handlers of the task, network,
                // upgrade and threshold overloads.
                BleManager.unNotify();
                BleManager.notify(new BleNotifyResponse() {
                    // The buffer for the whole payload, allocated once the first notification
                    // announces its size.
                    private byte []data = null;
                    // -1 marks that no notification has been seen yet, so the next one is handled
                    // as the first and parsed for its length.
                    private int length = -1;
                    // The number of payload bytes copied so far; the reply is complete once this
                    // reaches length.
                    private int saveLength = 0;
                    @Override
                    public void onNotify(UUID service, UUID character, byte[] value) {
                        // Only the first notification carries the 8 leading bytes and the length;
                        // later ones are handled as plain payload continuation.
                        if(length == -1){
                            length = bleCmdResult.getLength(value);
                            // On 801 the stream completes, and length stays negative, so no later
                            // notification reaches the copy branch through a completed emitter's
                            // result.
                            if(length < 0){
                                bleCmdResult.setData(value);
                                bleCmdResult.setCode(801);
                                emitter.onNext(bleCmdResult);
                                emitter.onComplete();
                                return;
                            }
                            // On 802 the raw bytes are returned and the stream completes.
                            if(length == 0){
                                bleCmdResult.setData(value);
                                bleCmdResult.setCode(802);
                                emitter.onNext(bleCmdResult);
                                emitter.onComplete();
                                return;
                            }
                            // The buffer is sized from the first notification only; later
                            // notifications never resize it.
                            data = new byte[length];
                            // The first copy takes the smaller of the bytes after offset 8 and the
                            // bytes still missing. With length 50 and a 20-byte notification, 12
                            // bytes are copied and saveLength becomes 12.
                            int saveLen = value.length - 8 > length-saveLength ? length-saveLength : value.length-8;
                            System.arraycopy(value, 8, data,saveLength, saveLen);
                            saveLength += saveLen;
                            // A reply that fits in the first notification completes here without
                            // waiting for more notifications.
                            if(saveLength>= length){
                                bleCmdResult.setData(data);
                                // The CRC runs only once the whole payload is in place, so partial
                                // data is never judged.
                                if(BleResponseUtil.crc32(data)){
                                    bleCmdResult.setCode(888);
                                }else{
                                    bleCmdResult.setCode(803);
                                }
                                emitter.onNext(bleCmdResult);
                                emitter.onComplete();
                            }
                        }else{
                            // Continuation notifications are copied from offset 0, capped at what
                            // is still missing. Continuing the length-50 example with 20-byte
                            // notifications, the second copies 20 (saveLength 32) and the third
                            // copies min(20, 18) = 18, reaching 50.
                            int saveLen = value.length > length-saveLength ? length-saveLength : value.length;
                            System.arraycopy(value,0, data, saveLength, saveLen);
                            saveLength += saveLen;
                            // Completion is checked after every copy; the cap above keeps
                            // saveLength from passing length, so >= is met exactly at the end.
                            if(saveLength >= length){
                                bleCmdResult.setData(data);
                                // 888 or 803 is decided over the whole assembled payload.
                                if(BleResponseUtil.crc32(data)){
                                    bleCmdResult.setCode(888);
                                }else{
                                    bleCmdResult.setCode(803);
                                }
                                emitter.onNext(bleCmdResult);
                                emitter.onComplete();
                            }
                        }
                    }

                    @Override
                    public void onResponse(int code) {
                    }
                });
                // Here the full request goes out in one write call rather than in 20-byte blocks.
                BleManager.write(data, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        // Any code other than Code.REQUEST_SUCCESS ends the stream with 800. On
                        // success nothing is emitted and the notification handler decides the
                        // result; an emission made after the stream has already completed is
                        // dropped by the emitter.
                        if(code != Code.REQUEST_SUCCESS){
                            bleCmdResult.setCode(800);
                            emitter.onNext(bleCmdResult);
                            emitter.onComplete();
                        }
                    }
                });

            }
        }).timeout(timeout, TimeUnit.SECONDS);
    }
    /*--------------------------------------------------------*/
    /*--------------------------------------------------------*/
    /*-------------------------获取图片-------------------------*/
    /*--------------------------------------------------------*/
    /*--------------------------------------------------------*/
    public Observable<BleCmdResult> write(final BleImageDataRequest request, int timeout){
        // The image request is encoded under the GIMG command when write is called.
        final byte[] data = BleRequestUtil.getBleRequest("GIMG", request);
        return Observable.create(new ObservableOnSubscribe<BleCmdResult>() {
            @Override
            public void subscribe(final ObservableEmitter<BleCmdResult> emitter) throws Exception {
                final BleCmdResult bleCmdResult = new BleCmdResult();
                bleCmdResult.setCmd("GIMG");
                // Only the command name is stored on the result; the image request object is not
                // attached.
                bleCmdResult.setRequest(null);
                if(!BleManager.isUseful()){
                    bleCmdResult.setCode(805);
                    bleCmdResult.setMsg("设备未连接");
                    emitter.onNext(bleCmdResult);
                    emitter.onComplete();
                    return;
                }
                if(!BleClientImpl.getInstance().acquire()){
                    bleCmdResult.setCode(806);
                    bleCmdResult.setMsg("申请蓝牙设备权限失败");
                    emitter.onNext(bleCmdResult);
                    emitter.onComplete();
                    return;
                }
                // The null check returns early, before the listener is swapped or anything is
                // written, and reports 804.
                if(data == null){
                    bleCmdResult.setCode(804);
                    bleCmdResult.setMsg("参数错误，可能不包含token");
                    emitter.onNext(bleCmdResult);
                    emitter.onComplete();
                    return;
                }

                // The old notification is cleared before this subscription's multi-notification
                // handler is registered, and the handler is in place before the write below.
                BleManager.unNotify();
                BleManager.notify(new BleNotifyResponse() {
                    // The buffer, the -1 length sentinel and the copied-byte count are
                    // per-subscription state of this anonymous listener.
                    private byte []data = null;
                    private int length = -1;
                    private int saveLength = 0;
                    @Override
                    public void onNotify(UUID service, UUID character, byte[] value) {
                        // The first notification gives the length and skips 8 leading bytes; every
                        // later one is copied whole from offset 0.
                        if(length == -1){
                            length = bleCmdResult.getLength(value);
                            // A negative length returns the raw notification with 801.
                            if(length < 0){
                                bleCmdResult.setData(value);
                                bleCmdResult.setCode(801);
                                emitter.onNext(bleCmdResult);
                                emitter.onComplete();
                                return;
                            }
                            // A zero length returns the raw notification with 802.
                            if(length == 0){
                                bleCmdResult.setData(value);
                                bleCmdResult.setCode(802);
                                emitter.onNext(bleCmdResult);
                                emitter.onComplete();
                                return;
                            }
                            data = new byte[length];
                            // The same capped copy as the command-string handler: at most the
                            // bytes still missing, taken after offset 8.
                            int saveLen = value.length - 8 > length-saveLength ? length-saveLength : value.length-8;
                            System.arraycopy(value, 8, data,saveLength, saveLen);
                            saveLength += saveLen;
                            // A short image reply can complete on its first notification.
                            if(saveLength>= length){
                                bleCmdResult.setData(data);
                                if(BleResponseUtil.crc32(data)){
                                    bleCmdResult.setCode(888);
                                }else{
                                    bleCmdResult.setCode(803);
                                }
                                emitter.onNext(bleCmdResult);
                                emitter.onComplete();
                            }
                        }else{
                            // Continuation copies are capped at length - saveLength, so a
                            // notification longer than the remaining gap adds only what is needed.
                            int saveLen = value.length > length-saveLength ? length-saveLength : value.length;
                            System.arraycopy(value,0, data, saveLength, saveLen);
                            saveLength += saveLen;
                            // After the final copy, crc32 over the assembled payload chooses 888
                            // or 803.
                            if(saveLength >= length){
                                bleCmdResult.setData(data);
                                if(BleResponseUtil.crc32(data)){
                                    bleCmdResult.setCode(888);
                                }else{
                                    bleCmdResult.setCode(803);
                                }
                                emitter.onNext(bleCmdResult);
                                emitter.onComplete();
                            }
                        }
                    }

                    @Override
                    public void onResponse(int code) {
                    }
                });
                // One write carries the whole image request; a non-success code gives 800, while
                // success leaves the result to the notification handler.
                BleManager.write(data, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        if(code != Code.REQUEST_SUCCESS){
                            bleCmdResult.setCode(800);
                            emitter.onNext(bleCmdResult);
                            emitter.onComplete();
                        }
                    }
                });

            }
        }).timeout(timeout, TimeUnit.SECONDS);
    }
    /*--------------------------------------------------------*/
    /*--------------------------------------------------------*/
    /*-------------------------连接热点-------------------------*/
    /*--------------------------------------------------------*/
    /*--------------------------------------------------------*/
    public Observable<BleCmdResult> write(final BleNetworkAddRequest bleRequest, int timeout){
        // Network add requests are encoded under NWAD when write is called; like the task
        // overload, the reply is read from a single notification.
        final byte[] data = BleRequestUtil.getBleRequest("NWAD", bleRequest);
        return Observable.create(new ObservableOnSubscribe<BleCmdResult>() {
            @Override
            public void subscribe(final ObservableEmitter<BleCmdResult> emitter) throws Exception {
                final BleCmdResult bleCmdResult = new BleCmdResult();
                bleCmdResult.setCmd("NWAD");
                bleCmdResult.setRequest(bleRequest);
                if(!BleManager.isUseful()){
                    bleCmdResult.setCode(805);
                    bleCmdResult.setMsg("设备未连接");
                    emitter.onNext(bleCmdResult);
                    emitter.onComplete();
                    return;
                }
                if(!BleClientImpl.getInstance().acquire()){
                    bleCmdResult.setCode(806);
                    bleCmdResult.setMsg("申请蓝牙设备权限失败");
                    emitter.onNext(bleCmdResult);
                    emitter.onComplete();
                    return;
                }
                // A null request skips the listener swap and the writes and reports 804.
                if(data != null){
                    // The notification handler is replaced before the 20-byte blocks are sent, so
                    // the reply has a handler when it arrives.
                    BleManager.unNotify();
                    BleManager.notify(new BleNotifyResponse() {
                        @Override
                        public void onNotify(UUID service, UUID character, byte[] value) {
                            // The first notification received decides the outcome; this handler
                            // does not wait for further notifications.
                            int length = bleCmdResult.getLength(value);
                            if(length < 0){
                                bleCmdResult.setData(value);
                                bleCmdResult.setCode(801);
                                emitter.onNext(bleCmdResult);
                                emitter.onComplete();
                                return;
                            }
                            if(length == 0){
                                bleCmdResult.setData(value);
                                bleCmdResult.setCode(802);
                                emitter.onNext(bleCmdResult);
                                emitter.onComplete();
                                return;
                            }
                            byte[] data = new byte[length];


                            // The payload is copied from offset 8, limited to the announced length
                            // or to what the notification holds, whichever is smaller.
                            System.arraycopy(value, 8, data, 0, value.length - 8 > length ? length : value.length-8);
                            bleCmdResult.setData(data);

                            // The CRC over the copied payload maps to 888 or 803.
                            if(BleResponseUtil.crc32(data)){
                                bleCmdResult.setCode(888);
                            }else{
                                bleCmdResult.setCode(803);
                            }
                            emitter.onNext(bleCmdResult);
                            emitter.onComplete();

                        }

                        @Override
                        public void onResponse(int code) {
                        }
                    });
                    // The same 20-byte block split as the task overload: 45 bytes become blocks of
                    // 20, 20 and 5.
                    int MTU = 20;
                    int l = data.length;
                    for(int i =0;i*MTU < l;i++){
                        int len = i*MTU+MTU <= l ? MTU : (l-MTU*i);
                        byte[] block = new byte[len];
                        System.arraycopy(data, i*MTU, block, 0, len);
                        BleManager.write(block, new BleWriteResponse() {
                            @Override
                            public void onResponse(int code) {
                                // Each block's write code is logged and does not change the result
                                // or end the stream.
                                Log.e("BleKit", "onResponse: "+code );
                            }
                        });
                    }
                }else{
                    // 804 with a shorter message than the task and image overloads use.
                    bleCmdResult.setCode(804);
                    bleCmdResult.setMsg("参数错误");
                    emitter.onNext(bleCmdResult);
                    emitter.onComplete();
                }
            }
        }).timeout(timeout, TimeUnit.SECONDS);
    }
    /*--------------------------------------------------------*/
    /*--------------------------------------------------------*/
    /*-------------------------升级-------------------------*/
    /*--------------------------------------------------------*/
    /*--------------------------------------------------------*/
    public Observable<BleCmdResult> write(final BleUpgradeByUrlRequest bleRequest, int timeout){
        // Upgrade requests are encoded under UPSW when write is called; the reply is taken from
        // one notification.
        final byte[] data = BleRequestUtil.getBleRequest("UPSW", bleRequest);
        return Observable.create(new ObservableOnSubscribe<BleCmdResult>() {
            @Override
            public void subscribe(final ObservableEmitter<BleCmdResult> emitter) throws Exception {
                final BleCmdResult bleCmdResult = new BleCmdResult();
                bleCmdResult.setCmd("UPSW");
                // The upgrade request is stored on the result so the subscriber can match the
                // reply to what was sent.
                bleCmdResult.setRequest(bleRequest);
                if(!BleManager.isUseful()){
                    bleCmdResult.setCode(805);
                    bleCmdResult.setMsg("设备未连接");
                    emitter.onNext(bleCmdResult);
                    emitter.onComplete();
                    return;
                }
                if(!BleClientImpl.getInstance().acquire()){
                    bleCmdResult.setCode(806);
                    bleCmdResult.setMsg("申请蓝牙设备权限失败");
                    emitter.onNext(bleCmdResult);
                    emitter.onComplete();
                    return;
                }
                // Only non-null request bytes lead to Bluetooth traffic; otherwise 804 is emitted.
                if(data != null){
                    BleManager.unNotify();
                    BleManager.notify(new BleNotifyResponse() {
                        @Override
                        public void onNotify(UUID service, UUID character, byte[] value) {
                            // The length comes from the first notification, and this handler
                            // finishes on that notification.
                            int length = bleCmdResult.getLength(value);
                            if(length < 0){
                                bleCmdResult.setData(value);
                                bleCmdResult.setCode(801);
                                emitter.onNext(bleCmdResult);
                                emitter.onComplete();
                                return;
                            }
                            if(length == 0){
                                bleCmdResult.setData(value);
                                bleCmdResult.setCode(802);
                                emitter.onNext(bleCmdResult);
                                emitter.onComplete();
                                return;
                            }
                            byte[] data = new byte[length];


                            // Bytes after offset 8 fill the payload up to the announced length; a
                            // shorter notification leaves the tail as zeros.
                            System.arraycopy(value, 8, data, 0, value.length - 8 > length ? length : value.length-8);
                            bleCmdResult.setData(data);

                            // 888 when crc32 accepts the payload, 803 otherwise.
                            if(BleResponseUtil.crc32(data)){
                                bleCmdResult.setCode(888);
                            }else{
                                bleCmdResult.setCode(803);
                            }
                            emitter.onNext(bleCmdResult);
                            emitter.onComplete();

                        }

                        @Override
                        public void onResponse(int code) {
                        }
                    });
                    // Blocks of at most 20 bytes; the last block takes the remainder.
                    int MTU = 20;
                    int l = data.length;
                    for(int i =0;i*MTU < l;i++){
                        int len = i*MTU+MTU <= l ? MTU : (l-MTU*i);
                        byte[] block = new byte[len];
                        System.arraycopy(data, i*MTU, block, 0, len);
                        BleManager.write(block, new BleWriteResponse() {
                            @Override
                            public void onResponse(int code) {
                                // Write codes are only logged; a failed block leaves the stream
                                // waiting for a notification or the timeout.
                                Log.e("BleKit", "onResponse: "+code );
                            }
                        });
                    }
                }else{
                    bleCmdResult.setCode(804);
                    bleCmdResult.setMsg("参数错误");
                    emitter.onNext(bleCmdResult);
                    emitter.onComplete();
                }
            }
        }).timeout(timeout, TimeUnit.SECONDS);
    }
    /*--------------------------------------------------------*/
    /*--------------------------------------------------------*/
    /*-------------------------设置电池告警阈值--------------------*/
    /*--------------------------------------------------------*/
    /*--------------------------------------------------------*/
    public Observable<BleCmdResult> write(final BleBatteryLedRequest bleRequest, int timeout){
        // Battery LED requests are encoded under STBV when write is called; the reply is read from
        // one notification.
        final byte[] data = BleRequestUtil.getBleRequest("STBV", bleRequest);
        return Observable.create(new ObservableOnSubscribe<BleCmdResult>() {
            @Override
            public void subscribe(final ObservableEmitter<BleCmdResult> emitter) throws Exception {
                final BleCmdResult bleCmdResult = new BleCmdResult();
                bleCmdResult.setCmd("STBV");
                bleCmdResult.setRequest(bleRequest);
                // 805 comes before the acquire() attempt, as in the other overloads.
                if(!BleManager.isUseful()){
                    bleCmdResult.setCode(805);
                    bleCmdResult.setMsg("设备未连接");
                    emitter.onNext(bleCmdResult);
                    emitter.onComplete();
                    return;
                }
                if(!BleClientImpl.getInstance().acquire()){
                    bleCmdResult.setCode(806);
                    bleCmdResult.setMsg("申请蓝牙设备权限失败");
                    emitter.onNext(bleCmdResult);
                    emitter.onComplete();
                    return;
                }
                // A null request reports 804 with no listener swap and no writes.
                if(data != null){
                    BleManager.unNotify();
                    BleManager.notify(new BleNotifyResponse() {
                        @Override
                        public void onNotify(UUID service, UUID character, byte[] value) {
                            // The first notification gives the payload length, and this handler
                            // ends the stream on it.
                            int length = bleCmdResult.getLength(value);
                            if(length < 0){
                                bleCmdResult.setData(value);
                                bleCmdResult.setCode(801);
                                emitter.onNext(bleCmdResult);
                                emitter.onComplete();
                                return;
                            }
                            if(length == 0){
                                bleCmdResult.setData(value);
                                bleCmdResult.setCode(802);
                                emitter.onNext(bleCmdResult);
                                emitter.onComplete();
                                return;
                            }
                            byte[] data = new byte[length];


                            // The payload copy starts at offset 8, bounded by both the announced
                            // length and the notification size.
                            System.arraycopy(value, 8, data, 0, value.length - 8 > length ? length : value.length-8);
                            bleCmdResult.setData(data);

                            // The CRC over the payload selects 888 or 803.
                            if(BleResponseUtil.crc32(data)){
                                bleCmdResult.setCode(888);
                            }else{
                                bleCmdResult.setCode(803);
                            }
                            emitter.onNext(bleCmdResult);
                            emitter.onComplete();

                        }

                        @Override
                        public void onResponse(int code) {
                        }
                    });
                    // The request is sent as consecutive 20-byte blocks, with a shorter final
                    // block when the size is not a multiple of 20.
                    int MTU = 20;
                    int l = data.length;
                    for(int i =0;i*MTU < l;i++){
                        int len = i*MTU+MTU <= l ? MTU : (l-MTU*i);
                        byte[] block = new byte[len];
                        System.arraycopy(data, i*MTU, block, 0, len);
                        BleManager.write(block, new BleWriteResponse() {
                            @Override
                            public void onResponse(int code) {
                                // Block write codes are only logged.
                                Log.e("BleKit", "onResponse: "+code );
                            }
                        });
                    }
                }else{
                    bleCmdResult.setCode(804);
                    bleCmdResult.setMsg("参数错误");
                    emitter.onNext(bleCmdResult);
                    emitter.onComplete();
                }
            }
        }).timeout(timeout, TimeUnit.SECONDS);
    }

    /*--------------------------------------------------------*/
    /*--------------------------------------------------------*/
    /*-------------------------设置触摸阈值-----------------------*/
    /*--------------------------------------------------------*/
    /*--------------------------------------------------------*/
    public Observable<BleCmdResult> write(final BleButtonThresholdRequest bleRequest, int timeout){
        // Touch threshold requests are encoded under STTV when write is called; the reply is read
        // from one notification.
        final byte[] data = BleRequestUtil.getBleRequest("STTV", bleRequest);
        return Observable.create(new ObservableOnSubscribe<BleCmdResult>() {
            @Override
            public void subscribe(final ObservableEmitter<BleCmdResult> emitter) throws Exception {
                final BleCmdResult bleCmdResult = new BleCmdResult();
                bleCmdResult.setCmd("STTV");
                bleCmdResult.setRequest(bleRequest);
                if(!BleManager.isUseful()){
                    bleCmdResult.setCode(805);
                    bleCmdResult.setMsg("设备未连接");
                    emitter.onNext(bleCmdResult);
                    emitter.onComplete();
                    return;
                }
                // 806 is returned when acquire() fails, before any notification handler is
                // changed.
                if(!BleClientImpl.getInstance().acquire()){
                    bleCmdResult.setCode(806);
                    bleCmdResult.setMsg("申请蓝牙设备权限失败");
                    emitter.onNext(bleCmdResult);
                    emitter.onComplete();
                    return;
                }
                // A null request reports 804 through the else branch.
                if(data != null){
                    BleManager.unNotify();
                    BleManager.notify(new BleNotifyResponse() {
                        @Override
                        public void onNotify(UUID service, UUID character, byte[] value) {
                            // The payload size is read from the first notification, which alone
                            // decides the result.
                            int length = bleCmdResult.getLength(value);
                            if(length < 0){
                                bleCmdResult.setData(value);
                                bleCmdResult.setCode(801);
                                emitter.onNext(bleCmdResult);
                                emitter.onComplete();
                                return;
                            }
                            if(length == 0){
                                bleCmdResult.setData(value);
                                bleCmdResult.setCode(802);
                                emitter.onNext(bleCmdResult);
                                emitter.onComplete();
                                return;
                            }
                            byte[] data = new byte[length];


                            // The payload is copied from offset 8 up to the smaller of the
                            // announced length and the bytes available.
                            System.arraycopy(value, 8, data, 0, value.length - 8 > length ? length : value.length-8);
                            bleCmdResult.setData(data);

                            // crc32 over the payload chooses 888 or 803.
                            if(BleResponseUtil.crc32(data)){
                                bleCmdResult.setCode(888);
                            }else{
                                bleCmdResult.setCode(803);
                            }
                            emitter.onNext(bleCmdResult);
                            emitter.onComplete();

                        }

                        @Override
                        public void onResponse(int code) {
                        }
                    });
                    // The same block split as the other single-notification overloads: 40 bytes
                    // become exactly two blocks of 20.
                    int MTU = 20;
                    int l = data.length;
                    for(int i =0;i*MTU < l;i++){
                        int len = i*MTU+MTU <= l ? MTU : (l-MTU*i);
                        byte[] block = new byte[len];
                        System.arraycopy(data, i*MTU, block, 0, len);
                        BleManager.write(block, new BleWriteResponse() {
                            @Override
                            public void onResponse(int code) {
                                // Write responses are logged and never change the result.
                                Log.e("BleKit", "onResponse: "+code );
                            }
                        });
                    }
                }else{
                    // 804 is emitted without any Bluetooth traffic, and the stream completes.
                    bleCmdResult.setCode(804);
                    bleCmdResult.setMsg("参数错误");
                    emitter.onNext(bleCmdResult);
                    emitter.onComplete();
                }
            }
        }).timeout(timeout, TimeUnit.SECONDS);
    }
}
