/*
 * Every Builder setter ignores its argument and build always throws, so no manager can exist.
 * start and stop throw regardless and delete does nothing, unlike the library, whose build returns
 * a working manager for an accepted key.
 */
package ai.picovoice.porcupine;

import android.content.Context;

/**
 * Stand-in for Porcupine's Android PorcupineManager, which no registry here serves. Porcupine
 * checks its access key against its maker's licence server, which can't be reached from here, so
 * build() always refuses the key, as that server does for a key it does not accept. Only the calls
 * the app makes are present.
 */
public class PorcupineManager {
    /** Called with the index of the detected keyword. */
    public interface Callback {
        void invoke(int keywordIndex);
    }

    /** Called when the engine fails after it was started. */
    public interface ErrorCallback {
        void invoke(PorcupineException error);
    }

    private PorcupineManager() {
    }

    public void start() throws PorcupineException {
        throw new PorcupineInvalidStateException("PorcupineManager was never built");
    }

    public void stop() throws PorcupineException {
        throw new PorcupineInvalidStateException("PorcupineManager was never built");
    }

    public void delete() {
    }

    public static class Builder {
        public Builder setAccessKey(String accessKey) {
            return this;
        }

        public Builder setKeywordPath(String keywordPath) {
            return this;
        }

        public Builder setModelPath(String modelPath) {
            return this;
        }

        public Builder setSensitivity(float sensitivity) {
            return this;
        }

        public Builder setErrorCallback(ErrorCallback errorCallback) {
            return this;
        }

        /** The licence server can't be reached from here: every access key is refused. */
        public PorcupineManager build(Context context, Callback callback) throws PorcupineException {
            throw new PorcupineActivationRefusedException("Access key refused: the licence server is not available here");
        }
    }
}
