// Small stand-in for BluetoothKit's BleGattService, written for this project.
package com.inuker.bluetooth.library.model;

import java.util.List;
import java.util.UUID;

/**
 * A GATT service with its characteristic UUIDs (the app only calls getCharacters and drops the
 * result).
 */
public class BleGattService {
    private UUID uuid;
    private List<UUID> characters;

    public BleGattService(UUID uuid, List<UUID> characters) {
        this.uuid = uuid;
        this.characters = characters;
    }

    public UUID getUUID() {
        return uuid;
    }

    public List<UUID> getCharacters() {
        return characters;
    }
}
