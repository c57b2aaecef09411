/*
 * Keeps a live list of Android Bluetooth devices for one Context, stored in a map keyed by MAC
 * address. The constructor registers a broadcast receiver and seeds the map with the adapter's
 * bonded devices. Found, name-changed and ACL-connected events then insert or replace entries,
 * ACL-disconnected removes them, and each event is forwarded to the remote-device listener.
 * Discovery start and finish broadcasts reach the local listener, gated by the _discovering flag
 * that startDiscovery sets and the finish event clears. The list getters filter the map by bond
 * state and sort it, static helpers query the default adapter directly, and cleanup undoes the
 * receiver registration.
 */
package aca.libs.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings("unused")
public class AfvBluetoothMgr {
    /**
     * Held for the object's lifetime because the receiver registered on it in the constructor is
     * unregistered on the same Context in cleanup.
     */
    private Context _context;
    /**
     * True from a successful startDiscovery call until the next discovery-finished broadcast; it
     * suppresses repeat adapter calls and gates the started notification.
     */
    private boolean _discovering;

    /**
     * Keyed by address, so a device reported again replaces its older entry instead of appearing
     * twice; the device-event listener below is the only writer after construction.
     */
    private final HashMap<String, BluetoothDevice> _mapDevices = new HashMap<>();

    /**
     * One listener of each kind; a setter replaces the previous one, and null makes the matching
     * events go nowhere.
     */
    private OnRemoteBtDevStateChangedListener _remoteBtDevStateChangedListener;
    private OnLocalBtDevStateChangedListener _localBtDevStateChangedListener;

    public AfvBluetoothMgr(Context context) {
        _context = context;

        BluetoothAdapter btAdapter = getDefaultAdapter();

        // Registration happens even when there is no adapter, so the map simply starts empty and
        // cleanup still has a receiver to unregister.
        registerIntentReceiver();

        if (btAdapter != null) {
            Set<BluetoothDevice> setDevices = btAdapter.getBondedDevices();

            // getBondedDevices can return null when the adapter is unavailable, so the seed loop
            // is skipped in that case.
            if (setDevices != null) {
                for (BluetoothDevice dev : setDevices) {
                    _mapDevices.put(dev.getAddress(), dev);
                }
            }
        }
    }

    /**
     * Returns false with no adapter or when Bluetooth is off. The first call stores the adapter's
     * result in _discovering; a second call before the finish broadcast returns true without
     * asking the adapter again.
     */
    public boolean startDiscovery() {
        BluetoothAdapter btAdapter = getDefaultAdapter();

        if (btAdapter == null || !btAdapter.isEnabled())
            return false;

        if (!_discovering)
            return _discovering = btAdapter.startDiscovery();

        return true;
    }

    /**
     * Leaves _discovering untouched; the flag is cleared only when the discovery-finished
     * broadcast arrives.
     */
    public boolean cancelDiscovery() {
        BluetoothAdapter btAdapter = getDefaultAdapter();
        if (btAdapter != null)
            return btAdapter.cancelDiscovery();

        return false;
    }

    public ArrayList<BluetoothDevice> getVisibleDevices() {
        // -1 is the no-filter value understood by getFilteredDevices, so every device in the map
        // is returned.
        return getFilteredDevices(-1);
    }

    public ArrayList<BluetoothDevice> getConnectedDevices() {
        // Selected by bond state, not by an open link, so any tracked bonded device is included.
        return getFilteredDevices(BluetoothDevice.BOND_BONDED);
    }

    public ArrayList<BluetoothDevice> getDisconnectedDevices() {
        // Devices still in BOND_BONDING appear in neither this list nor the bonded one, only in
        // getVisibleDevices.
        return getFilteredDevices(BluetoothDevice.BOND_NONE);
    }

    public void setOnRemoteBtDevStateChangedListener(OnRemoteBtDevStateChangedListener listener) {
        _remoteBtDevStateChangedListener = listener;
    }

    public void setOnLocalBtDevStateChangedListener(OnLocalBtDevStateChangedListener listener) {
        _localBtDevStateChangedListener = listener;
    }

    public void cleanup() {
        cancelDiscovery();

        try {
            // Unregistering a receiver that was never registered, or calling cleanup twice, makes
            // Android throw IllegalArgumentException, which is caught here.
            _context.unregisterReceiver(_bluetoothActionsReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Context getContext() { return _context; }

    // common
    public static BluetoothDevice getRemoteDevice(String macAddress) {
        BluetoothAdapter btAdapter = getDefaultAdapter();
        if (btAdapter != null) {
            // The platform throws IllegalArgumentException for a malformed address, so
            // checkAddress can be used first.
            return btAdapter.getRemoteDevice(macAddress);
        }

        return null;
    }

    // common
    public static BluetoothSocket createSocket(String remoteDevAddr, UUID sockUUID, boolean secure) throws IOException {
        BluetoothDevice dev = getRemoteDevice(remoteDevAddr);

        // The returned socket is not yet connected; the caller must connect and close it. A
        // NoSuchMethodError from the insecure factory is only logged.
        try {
            if (dev != null) {
                return secure ? dev.createRfcommSocketToServiceRecord(sockUUID) :
                        dev.createInsecureRfcommSocketToServiceRecord(sockUUID);
            }
        } catch (NoSuchMethodError ex) {
            ex.printStackTrace();
        }

        // This is reached when the device lookup returned null (no adapter) or when the insecure
        // method was missing.
        if (dev == null) throw new IOException("Bluetooth adapter not available");
        return dev.createRfcommSocketToServiceRecord(sockUUID);
    }

    // common
    public static boolean checkAddress(String address) {
        // The platform check accepts only upper-case hex, so "00:11:22:AA:BB:CC" passes while
        // "00:11:22:aa:bb:cc" fails.
        return BluetoothAdapter.checkBluetoothAddress(address);
    }

    // common
    public static boolean isEnabled() {
        BluetoothAdapter btAdapter = getDefaultAdapter();
        if (btAdapter != null)
            return btAdapter.isEnabled();

        return false;
    }

    // common
    public static boolean isTurningOn() {
        BluetoothAdapter btAdapter = getDefaultAdapter();
        if (btAdapter != null)
            return btAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON;

        return false;
    }

    // common
    public static boolean isTurningOff() {
        BluetoothAdapter btAdapter = getDefaultAdapter();
        if (btAdapter != null)
            return btAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF;

        return false;
    }

    public static boolean isDiscovering() {
        BluetoothAdapter btAdapter = getDefaultAdapter();
        if (btAdapter != null) {
            // Reflects the adapter itself, so a scan started by another app also counts, unlike
            // the _discovering flag.
            return btAdapter.isDiscovering();
        }

        return false;
    }

    public static boolean isDicoverable() {
        BluetoothAdapter btAdapter = getDefaultAdapter();
        if (btAdapter != null) {
            // Requires the combined mode; an adapter that is connectable but not discoverable
            // returns false.
            return btAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
        }

        return false;
    }

    ///////////////////////////////////////////////////////////////////////////

    private void callOnRemoteDeviceDiscoveredListener(BluetoothDevice dev) {
        // Each of these four helpers forwards the device with one fixed code and drops the event
        // when no listener is set.
        if (_remoteBtDevStateChangedListener != null) {
            _remoteBtDevStateChangedListener.onRemoteBtDevStateChanged(dev, OnRemoteBtDevStateChangedListener.NC_DISCOVERED);
        }
    }

    private void callOnRemoteDeviceNameChangedListener(BluetoothDevice dev) {
        if (_remoteBtDevStateChangedListener != null) {
            _remoteBtDevStateChangedListener.onRemoteBtDevStateChanged(dev, OnRemoteBtDevStateChangedListener.NC_NAME_CHANGED);
        }
    }

    private void callOnRemoteDeviceConnectedListener(BluetoothDevice dev) {
        if (_remoteBtDevStateChangedListener != null) {
            _remoteBtDevStateChangedListener.onRemoteBtDevStateChanged(dev, OnRemoteBtDevStateChangedListener.NC_CONNECTED);
        }
    }

    private void callOnRemoteDeviceDisconnectedListener(BluetoothDevice dev) {
        if (_remoteBtDevStateChangedListener != null) {
            _remoteBtDevStateChangedListener.onRemoteBtDevStateChanged(dev, OnRemoteBtDevStateChangedListener.NC_DISCONNECTED);
        }
    }

    /**
     * filter is -1 for all devices or a BluetoothDevice bond-state constant. A new list is built
     * on each call, so callers may change it without touching the map.
     */
    private ArrayList<BluetoothDevice> getFilteredDevices(int filter) {
        ArrayList<BluetoothDevice> arrDevices = new ArrayList<>();

        for (BluetoothDevice dev : _mapDevices.values()) {
            if (filter == -1 || dev.getBondState() == filter)
                arrDevices.add(dev);
        }

        Collections.sort(arrDevices, new Comparator<BluetoothDevice>() {
            @Override
            public int compare(BluetoothDevice lhs, BluetoothDevice rhs) {
                // Names are compared case-insensitively only when both devices have one; "alpha"
                // sorts before "Beta". If either name is null, both are ordered by address
                // instead.
                return (lhs.getName() != null && rhs.getName() != null) ?
                        lhs.getName().compareToIgnoreCase(rhs.getName()) :
                        lhs.getAddress().compareToIgnoreCase(rhs.getAddress());
            }
        });

        return arrDevices;
    }
    
    private final BluetoothActionsReceiver.OnDeviceActionReceiveListener _deviceActionReceiveListener = new BluetoothActionsReceiver.OnDeviceActionReceiveListener() {
        @Override
        public void onNameChanged(BluetoothDevice dev, String name, Intent extra) {
            // A broadcast without a device extra yields null and is ignored. Otherwise put
            // replaces the stored object with the fresh one carrying the new name.
            if (dev != null) {
                _mapDevices.put(dev.getAddress(), dev);
                callOnRemoteDeviceNameChangedListener(dev);
            }
        }

        @Override
        public void onFound(BluetoothDevice dev, Intent extra) {
            if (dev != null) {
                _mapDevices.put(dev.getAddress(), dev);
                callOnRemoteDeviceDiscoveredListener(dev);
            }
        }

        @Override
        public void onConnected(BluetoothDevice dev, Intent extra) {
            if (dev != null) {
                _mapDevices.put(dev.getAddress(), dev);
                callOnRemoteDeviceConnectedListener(dev);
            }
        }

        @Override
        public void onDisconnected(BluetoothDevice dev, Intent extra) {
            if (dev != null) {
                // Removal happens regardless of bond state, so a bonded device drops out of
                // getConnectedDevices after an ACL disconnect until a later event adds it back.
                _mapDevices.remove(dev.getAddress());
                callOnRemoteDeviceDisconnectedListener(dev);
            }
        }
    };


    private void registerIntentReceiver() {
        IntentFilter ief = new IntentFilter();

        ief.addAction(BluetoothDevice.ACTION_FOUND);
        ief.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        ief.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        ief.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        ief.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        ief.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // Both listener fields are already initialised here because field initialisers run before
        // the constructor body that calls this method. The field is assigned before registering so
        // cleanup can unregister it.
        _bluetoothActionsReceiver = new BluetoothActionsReceiver(_deviceActionReceiveListener, _adapterActionReceiveListener);

        try {
            // If registration fails, the error is only logged and the map keeps just the bonded
            // devices seeded in the constructor.
            _context.registerReceiver(_bluetoothActionsReceiver, ief);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final BluetoothActionsReceiver.OnAdapaterStatusReceiveListener _adapterActionReceiveListener
            = new BluetoothActionsReceiver.OnAdapaterStatusReceiveListener() {
        @Override
        public void onDiscoveryStarted() {
            // The started event is forwarded only for a discovery this manager began through
            // startDiscovery.
            if (_discovering && _localBtDevStateChangedListener != null)
                _localBtDevStateChangedListener.onLocalBtDevStateChanged(OnLocalBtDevStateChangedListener.NC_DISCOVERY_STARTED);
        }

        @Override
        public void onDiscoveryFinished() {
            // The finished event is forwarded whoever started the scan; the flag is cleared
            // afterwards so the next startDiscovery asks the adapter again.
            if (_localBtDevStateChangedListener != null)
                _localBtDevStateChangedListener.onLocalBtDevStateChanged(OnLocalBtDevStateChangedListener.NC_DISCOVERY_FINISHED);

            _discovering = false;
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    private static BluetoothAdapter getDefaultAdapter() {
        // Returns null on hardware without Bluetooth, which is why every caller checks for null
        // before using the adapter.
        return BluetoothAdapter.getDefaultAdapter();
    }

    ///////////////////////////////////////////////////////////////////////////

    private BluetoothActionsReceiver _bluetoothActionsReceiver;

    /**
     * Codes passed as nc. The values 16 and 21 are reused by the local interface, so a code means
     * something only together with the listener that received it.
     */
    public interface OnRemoteBtDevStateChangedListener {
        int NC_DISCOVERED = 16;
        int NC_NAME_CHANGED = 21;

        int NC_CONNECTED = 26;
        int NC_DISCONNECTED = 31;

        void onRemoteBtDevStateChanged(BluetoothDevice dev, int nc);
    }

    public interface OnLocalBtDevStateChangedListener {
        int NC_DISCOVERY_STARTED = 16;
        int NC_DISCOVERY_FINISHED = 21;

        void onLocalBtDevStateChanged(int nc);
    }

    ///////////////////////////////////////////////////////////////////////////

    private static class BluetoothActionsReceiver extends BroadcastReceiver {
        /**
         * Both listeners are called without a null check in onReceive, so the constructor must be
         * given non-null ones.
         */
        private final OnDeviceActionReceiveListener _deviceActionReceiveListener;
        private final OnAdapaterStatusReceiveListener _adapterStatusReceiveListener;

        public interface OnDeviceActionReceiveListener {
            void onFound(BluetoothDevice dev, Intent extra);

            void onNameChanged(BluetoothDevice dev, String name, Intent extra);

            void onConnected(BluetoothDevice dev, Intent extra);

            void onDisconnected(BluetoothDevice dev, Intent extra);
        }

        public interface OnAdapaterStatusReceiveListener {
            void onDiscoveryStarted();

            void onDiscoveryFinished();
        }

        public BluetoothActionsReceiver(OnDeviceActionReceiveListener listener, OnAdapaterStatusReceiveListener adapterStatusListener) {
            _deviceActionReceiveListener = listener;
            _adapterStatusReceiveListener = adapterStatusListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();

            // Only the six actions registered in registerIntentReceiver are dispatched; any other
            // action is ignored.
            if (BluetoothDevice.ACTION_FOUND.equals(strAction)) {
                _deviceActionReceiveListener.onFound(intent.<BluetoothDevice>getParcelableExtra(BluetoothDevice.EXTRA_DEVICE), intent);
            } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(strAction)) {
                _deviceActionReceiveListener.onNameChanged(intent.<BluetoothDevice>getParcelableExtra(BluetoothDevice.EXTRA_DEVICE),
                        intent.getStringExtra(BluetoothDevice.EXTRA_NAME), intent);
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(strAction)) {
                _deviceActionReceiveListener.onConnected(intent.<BluetoothDevice>getParcelableExtra(BluetoothDevice.EXTRA_DEVICE), intent);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(strAction)) {
                _deviceActionReceiveListener.onDisconnected(intent.<BluetoothDevice>getParcelableExtra(BluetoothDevice.EXTRA_DEVICE), intent);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(strAction)) {
                _adapterStatusReceiveListener.onDiscoveryStarted();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(strAction)) {
                _adapterStatusReceiveListener.onDiscoveryFinished();
            }
        }
    }
}
