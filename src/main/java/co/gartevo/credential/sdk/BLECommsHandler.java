/*
 * Keeps one GATT connection to a peripheral and runs GATT operations one at a time from a queue.
 * connect posts connectGatt to the main thread. On STATE_CONNECTED, connected() starts service
 * discovery, and a successful discovery queues a command that turns on notifications for the RX
 * characteristic. Each notification is handed to commsDelegate, and the first one also looks up
 * the TX characteristic that write-without-response commands use. bleProcessing lets only one
 * command be in flight; the write and descriptor callbacks call commandCompleted to start the next
 * one. Connection progress and errors go to delegate.
 */
package co.gartevo.credential.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BLECommsHandler {

    private static final String TAG = BLECommsHandler.class.getCanonicalName();

    private static final int MTU_SIZE = 256;

    /**
     * The peripheral's service. RX is subscribed for notifications and TX is written to.
     */
    private static final String SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String RX_CHARACTERISTIC = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String TX_CHARACTERISTIC = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * The standard Client Characteristic Configuration descriptor; REGISTER_NOTIFY writes it to
     * turn notifications on at the peripheral.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = UUIDHelper.uuidFromString("2902");

    // Interface references
    private Context context;
    /**
     * Receives onConnect, onConnected, onDisconnected and onError(SessionFailed).
     */
    private OnAuthenticatorEventListener delegate;
    /**
     * Receives the raw bytes of each notification, unchanged.
     */
    private BLECommsHandlerEventListener commsDelegate;

    // BLE references
    private BluetoothGatt gatt;
    private BluetoothGattService service;
    /**
     * Filled from service when the first notification arrives; write-without-response commands
     * depend on it being set.
     */
    private BluetoothGattCharacteristic txCharacteristics;

    /**
     * Pending commands in FIFO order; one is polled each time processing starts.
     */
    private ConcurrentLinkedQueue<BLECommand> commandQueue = new ConcurrentLinkedQueue<>();

    /**
     * True from when a command starts until commandCompleted or reset clears it. While it is true,
     * newly queued commands only wait.
     */
    private boolean bleProcessing;
    /**
     * All connectGatt, discoverServices, write, close and refresh calls are posted here, so they
     * run on the main thread in the order they were posted.
     */
    private Handler bleHandler = new Handler(Looper.getMainLooper());
    private boolean connected = false;
    /**
     * Set by connect and cleared only by reset, so a second connect does nothing until reset runs.
     */
    private boolean connecting = false;

    /**
     * Interface registration
     * @param context Context
     * @param delegate authenticator event listener
     * @param commsDelegate listener for received data
     */
    BLECommsHandler(Context context, OnAuthenticatorEventListener delegate, BLECommsHandlerEventListener commsDelegate) {
        this.context = context;
        this.delegate = delegate;
        this.commsDelegate = commsDelegate;
    }

    /**
     * The gatt and service references are kept. Queued commands are dropped, and a new connect is
     * allowed again.
     */
    void reset() { //No BLE teardown, only state variables
        bleProcessing = false;
        connected = false;
        connecting = false;
        txCharacteristics = null;
        commandQueue.clear();
    }

    /**
     * Sends command to BLECommandQueue
     * @param command to send
     */
    public synchronized void queueCommand(BLECommand command) {
        Log.d(TAG, "BLE: Queuing Command " + command);

        commandQueue.add(command);
        // If idle, the command starts at once; otherwise it waits for commandCompleted to pick it
        // up.
        if (!bleProcessing) {
            processCommands();
        }
    }

    //Process commands from Queue ("Command Pattern")
    private void processCommands() {
        Log.d(TAG, "BLE: Processing Commands");
        BLECommand command;

        // Checked again here because commandCompleted also calls this method.
        if (bleProcessing) {
            return ;
        }

        // Removes at most one command; an empty queue leaves bleProcessing unchanged.
        command = commandQueue.poll();
        if (command != null) {
            if (command.getType() == BLECommand.READ) {
                Log.d(TAG, "Read " + command.getCharacteristicUUID());
                bleProcessing = true;
            } else if (command.getType() == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) { // write
                Log.d(TAG, "Write " + command.getCharacteristicUUID());
                bleProcessing = true;
            } else if (command.getType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) { // write without response
                Log.d(TAG, "BLE: Write No Response " + ICTHelper.bytesToHex(command.getData()));
                bleProcessing = true;
                // The value and write type are set on the calling thread and the write itself runs
                // on the main thread. Completion comes back through onCharacteristicWrite.
                txCharacteristics.setValue(command.getData());
                txCharacteristics.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                // Run on the main thread
                bleHandler.post(() -> {
                    if (gatt != null) {
                        gatt.writeCharacteristic(txCharacteristics);
                    }
                });
            } else if (command.getType() == BLECommand.REGISTER_NOTIFY) {
                Log.w(TAG, "BLE: Register Notify " + command.getCharacteristicUUID());
                bleProcessing = true;

                // Cached in the field because onCharacteristicChanged later looks up TX from it.
                service = gatt.getService(UUIDHelper.uuidFromString(SERVICE_UUID));
                if (service == null) {
                    delegate.onError(AuthenticatorError.SessionFailed); //Can't find service.
                    return;
                }

                BluetoothGattCharacteristic characteristic = service.getCharacteristic(command.getCharacteristicUUID());

                // This only enables delivery on the phone side. The descriptor write below is what
                // asks the peripheral to send notifications.
                Log.w(TAG, "BLE: SET CHAR NOTIFICATION: " + gatt.setCharacteristicNotification(characteristic, true));

                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);


                // Completion comes back through onDescriptorWrite, which starts the next queued
                // command.
                bleHandler.post(() -> {
                    gatt.writeDescriptor(descriptor);
                });
            } else if (command.getType() == BLECommand.REMOVE_NOTIFY) {
                Log.d(TAG, "Remove Notify " + command.getCharacteristicUUID());
                bleProcessing = true;
            } else if (command.getType() == BLECommand.READ_RSSI) {
                Log.d(TAG, "Read RSSI");
                bleProcessing = true;
            } else {
                // An unknown type throws out of queueCommand or commandCompleted, whichever
                // started processing.
                throw new RuntimeException("Unexpected BLE Command type " + command.getType());
            }
        } else {
            Log.d(TAG, "Command Queue is empty.");
        }
    }

    /**
     * Synchronized like queueCommand, so clearing the flag and starting the next command do not
     * interleave with queuing.
     */
    private synchronized void commandCompleted() {
        Log.d(TAG, "BLE: Processing Complete");
        bleProcessing = false;
        processCommands();
    }

    //*BLE SPECIFIC*
    public void connect(BluetoothDevice device) {
        if (connecting) {
            return;
        }
        connecting = true;

        if (device != null) {
            Log.d(TAG, "Connecting to device: " + device.getName());
        }

        // autoConnect is false. On Android O and later the overload that forces the LE transport
        // is used.
        bleHandler.post(() -> {
            if (device != null) {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    gatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    gatt = device.connectGatt(context, false, mGattCallback);
                }
            }
        });

        // Reported as soon as the connect is posted, before the link is up; onConnected follows
        // later from connected().
        delegate.onConnect();
    }

    private void connectRetry(BluetoothDevice device) {
        // close posts a refresh and disconnect for the old client, and reset clears connecting so
        // the connect below is not ignored. Both posts run in order on the main thread, so the old
        // client is handled before gatt is replaced.
        close();
        reset();
        connect(device);
    }

    public void disconnect() {
        // Only starts the disconnect. Closing the client happens in disconnected() once
        // STATE_DISCONNECTED arrives.
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Starts service discovery on the connected peripheral.
     */
    public void connected() {
        // Once this is set, a later status 133 is no longer treated as a retry case and goes to
        // the disconnect branch.
        connected = true;

        bleHandler.post(() -> {
            try {
                Log.d(TAG, "START DISCOVER SERVICES");
                gatt.discoverServices();
                // Reported when discovery starts, not when it finishes. If discoverServices
                // throws, onConnected is not reported.
                delegate.onConnected();
            } catch (Exception e) {
                Log.e(TAG, "Failed to discover services");
            }
        });
    }

    /**
     * Closes the GATT client after a disconnect.
     */
    private void disconnected() {
        Log.d(TAG, "disconnected");
        // The client is closed and cleared on the main thread, while onDisconnected is reported
        // right away on the calling thread.
        bleHandler.post(() -> {
            if (gatt != null) {
                gatt.close();
                gatt = null;
            }
        });
        delegate.onDisconnected();
    }

    /**
     * Refreshes the GATT cache and disconnects.
     */
    public void close() {
        bleHandler.post(() -> {
            if (gatt == null) {
                return;
            }
            refresh(gatt);
            gatt.disconnect();
        });
    }

    /**
     * Refresh GATT cache
     */
    private boolean refresh(BluetoothGatt gatt){
        try {
            // Calls a method that the public API does not expose. Any failure is logged and gives
            // false.
            Method refreshMethod = gatt.getClass().getMethod("refresh",
                    new Class[0]);
            if (refreshMethod != null) {
                return (Boolean) refreshMethod.invoke(gatt);
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    //GATT callbacks
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "BLE: onConnectionStateChange " + status + "/" + newState);
            // The connected case is checked first. Status 133 causes a retry only before the first
            // connection; otherwise a disconnect runs the normal cleanup.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected();
            } else if ((status == 133) && !connected) { //Status 133 before being connected: close this client and retry the connection.
                gatt.close();
                connectRetry(gatt.getDevice());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                disconnected();
            }
        }

        //Data received from the peripheral
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "BLE: onCharcacteristicChanged");
            byte[] data = characteristic.getValue();

            if (txCharacteristics == null) {
                // Looked up from the service cached by REGISTER_NOTIFY, once, on the first
                // notification.
                txCharacteristics = service.getCharacteristic(UUIDHelper.uuidFromString(TX_CHARACTERISTIC));
            }

            commsDelegate.onReceived(data);
        }

        //When GATT services are registered
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "BLE: onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Enabling notifications goes through the queue like other commands, so it is
                // serialized with them.
                queueCommand(new BLECommand(UUIDHelper.uuidFromString(SERVICE_UUID), UUIDHelper.uuidFromString(RX_CHARACTERISTIC), BLECommand.REGISTER_NOTIFY));
            } else {
                Log.e(TAG, "Service discovery failed. status = " + status);
                delegate.onError(AuthenticatorError.SessionFailed);
            }
        }

        //After a characteristic write
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "BLE: onCharacteristicWrite");
            // Any status moves the queue on; the write result is not checked.
            commandCompleted();
        }

        //After the notification descriptor is written
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "BLE: onDescriptorWrite, " + status);
            // Finishes the REGISTER_NOTIFY command and starts the next one in the queue.
            commandCompleted();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d("SERVICE", "BLE: onMtuChanged: " + mtu);
            // Runs connected() again, which sets connected and starts another service discovery.
            connected();
        }
    };
}
