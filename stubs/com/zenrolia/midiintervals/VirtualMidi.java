/*
 * Keeps the device's state in static fields shared by its shadows: the plugged flag, the
 * registered device callbacks and the open port shadows, which the resetter clears between tests.
 * Opening a port adds its shadow to the open lists, and the synth side records only while its
 * shadow is listed. plug(false) empties these lists without closing anything.
 */
package com.zenrolia.midiintervals;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import dalvik.system.CloseGuard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Stand-in for the phone's MIDI service and one MIDI device, which Robolectric does not have. The
 * device, "Virtual MIDI keyboard", has one input port, its synth side, which keeps every message
 * sent to it, and one output port, its keyboard side, which sends given bytes to every receiver
 * connected to it. Its shadows are listed in robolectric.properties.
 */
public final class VirtualMidi {

    public static final HexFormat HEX = HexFormat.ofDelimiter(" ").withUpperCase();

    /** A message that the synth side received: its bytes in hex and its timestamp in ns. */
    public record Message(String hex, long timestamp) {}

    /** What the synth side received, in order. */
    public static final List<Message> received = new ArrayList<>();

    private static final Bundle properties = new Bundle();
    private static final MidiDeviceInfo info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_VIRTUAL, 1, 1, 1,
            new String[] { "synth" }, new String[] { "keyboard" }, properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
    private static final List<MidiManager.DeviceCallback> callbacks = new ArrayList<>();
    private static final List<ShadowMidiInputPort> inputPorts = new ArrayList<>();
    private static final List<ShadowMidiOutputPort> outputPorts = new ArrayList<>();
    private static boolean plugged;

    static {
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, "Virtual MIDI keyboard");
    }

    /** Sets the phone up with or without the MIDI feature, and plugs the device in. */
    public static void setUp(Context context, boolean midiFeature) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, midiFeature);
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, nullProxy(IMidiManager.class));
        plug(true);
    }

    public static void plug(boolean in) {
        plugged = in;
        if (!in) {
            inputPorts.clear();
            outputPorts.clear();
        }
        for (MidiManager.DeviceCallback callback : new ArrayList<>(callbacks)) {
            if (in) {
                callback.onDeviceAdded(info);
            } else {
                callback.onDeviceRemoved(info);
            }
        }
    }

    /** The keyboard side sends these bytes, given in hex, to every receiver connected to it. */
    public static void play(String hex) throws IOException {
        byte[] bytes = HEX.parseHex(hex.trim());
        for (ShadowMidiOutputPort port : new ArrayList<>(outputPorts)) {
            for (MidiReceiver receiver : new ArrayList<>(port.receivers)) {
                receiver.send(bytes, 0, bytes.length, System.nanoTime());
            }
        }
    }

    private static <T> T nullProxy(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> null));
    }

    /** Ends the framework's leak guard of a device or port whose close() is shadowed. */
    private static void closeGuard(Object closeable) {
        ReflectionHelpers.<CloseGuard>getField(closeable, "mGuard").close();
    }

    @Implements(MidiManager.class)
    public static class ShadowMidiManager {
        @Implementation
        protected MidiDeviceInfo[] getDevices() {
            return plugged ? new MidiDeviceInfo[] { info } : new MidiDeviceInfo[0];
        }

        /**
         * The Handler is ignored, and plug calls each callback at once on the caller's thread.
         */
        @Implementation
        protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
            callbacks.add(callback);
        }

        @Implementation
        protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
            callbacks.remove(callback);
        }

        /** The device comes later on the main thread, or null once it is unplugged. */
        @Implementation
        protected void openDevice(MidiDeviceInfo deviceInfo, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
            MidiDevice device = !plugged ? null : ReflectionHelpers.callConstructor(MidiDevice.class,
                    from(MidiDeviceInfo.class, deviceInfo), from(IMidiDeviceServer.class, nullProxy(IMidiDeviceServer.class)),
                    from(IMidiManager.class, null), from(IBinder.class, null), from(IBinder.class, null));
            // The given handler is ignored: the listener always runs on the main looper, so a test
            // must idle that looper before the device can be used.
            new Handler(Looper.getMainLooper()).post(() -> listener.onDeviceOpened(device));
        }

        @Resetter
        public static void reset() {
            received.clear();
            callbacks.clear();
            inputPorts.clear();
            outputPorts.clear();
            plugged = false;
        }
    }

    @Implements(MidiDevice.class)
    public static class ShadowMidiDevice {
        @RealObject private MidiDevice device;
        private final List<Object> ports = new ArrayList<>();

        @Implementation
        protected MidiInputPort openInputPort(int portNumber) {
            MidiInputPort port = ReflectionHelpers.callConstructor(MidiInputPort.class,
                    from(FileDescriptor.class, new FileDescriptor()), from(int.class, portNumber));
            return open(port, inputPorts, Shadow.extract(port));
        }

        @Implementation
        protected MidiOutputPort openOutputPort(int portNumber) {
            MidiOutputPort port = ReflectionHelpers.callConstructor(MidiOutputPort.class,
                    from(FileDescriptor.class, null), from(int.class, portNumber));
            return open(port, outputPorts, Shadow.extract(port));
        }

        private <P, S> P open(P port, List<S> openPorts, S shadow) {
            openPorts.add(shadow);
            ports.add(shadow);
            return port;
        }

        @Implementation
        protected void close() {
            closeGuard(device);
            inputPorts.removeAll(ports);
            outputPorts.removeAll(ports);
        }
    }

    @Implements(MidiInputPort.class)
    public static class ShadowMidiInputPort {
        @RealObject private MidiInputPort port;

        @Implementation
        protected void onSend(byte[] msg, int offset, int count, long timestamp) {
            // Unlike the framework's port, which writes to the device's socket, this stub only
            // logs the bytes, and it drops them silently once the port is closed or unplugged.
            if (inputPorts.contains(this)) {
                received.add(new Message(HEX.formatHex(msg, offset, offset + count), timestamp));
            }
        }

        @Implementation
        protected void close() {
            closeGuard(port);
            inputPorts.remove(this);
        }
    }

    @Implements(MidiOutputPort.class)
    public static class ShadowMidiOutputPort {
        private final List<MidiReceiver> receivers = new ArrayList<>();

        /** The framework's constructor reads a file descriptor. */
        @Implementation
        protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int portNumber) {
        }

        @Implementation
        protected void onConnect(MidiReceiver receiver) {
            receivers.add(receiver);
        }

        @Implementation
        protected void onDisconnect(MidiReceiver receiver) {
            receivers.remove(receiver);
        }

        @Implementation
        protected void close() {
            outputPorts.remove(this);
        }
    }
}
