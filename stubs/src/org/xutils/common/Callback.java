// Stand-in for xUtils3's org.xutils.common.Callback: the request callbacks and the handle to cancel a request.
package org.xutils.common;

public interface Callback {

    interface CommonCallback<ResultType> extends Callback {
        void onSuccess(ResultType result);

        /**
         * @param isOnCallback true when the error was thrown by onSuccess itself
         */
        void onError(Throwable ex, boolean isOnCallback);

        void onCancelled(CancelledException cex);

        void onFinished();
    }

    /**
     * A CommonCallback for a download (RequestParams.setSaveFilePath); gets the File.
     */
    interface ProgressCallback<ResultType> extends CommonCallback<ResultType> {
    }

    interface Cancelable {
        void cancel();

        boolean isCancelled();
    }

    class CancelledException extends RuntimeException {
        public CancelledException(String detailMessage) {
            super(detailMessage);
        }
    }
}
