// Small stand-in for BluetoothKit's BleConnectOptions, written for this project.
package com.inuker.bluetooth.library.connect.options;

/**
 * Connect options. The stand-in connects at once, so the values are accepted and have no effect.
 */
public class BleConnectOptions {

    public static class Builder {

        public Builder setConnectRetry(int retry) {
            return this;
        }

        public Builder setConnectTimeout(int timeout) {
            return this;
        }

        public Builder setServiceDiscoverRetry(int retry) {
            return this;
        }

        public Builder setServiceDiscoverTimeout(int timeout) {
            return this;
        }

        public BleConnectOptions build() {
            return new BleConnectOptions();
        }
    }
}
