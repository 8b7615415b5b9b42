package com.dalmeria.inevent.helper;

import java.util.UUID;

/**
 * The GATT service and characteristic of the BLE badge printer.
 */
public class BLE {
    /**
     * Fixed by the printer's GATT table. The characteristic sits under this service.
     */
    public static final UUID PRINTER_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID PRINTER_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
}
