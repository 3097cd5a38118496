/*
 * Connects to every MIDI device the system reports, in both directions. Each device's output ports
 * are connected to midiFramer, whose receiver picks out note-on messages and passes each note to
 * the listener on the main thread. Input ports are kept for sendNotes. Adding or removing any
 * device closes and reopens everything, and close releases it all, with the closed flag covering
 * opens that finish later.
 */
package com.zenrolia.midiintervals;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@TargetApi(Build.VERSION_CODES.M)
public class Midi {

    /**
     * Filled only by the open callbacks and emptied by closePorts and closeDevices.
     */
    private final List<MidiInputPort> inputPorts = new ArrayList<>();
    private final List<MidiOutputPort> outputPorts = new ArrayList<>();
    private final List<MidiDevice> devices = new ArrayList<>();
    private final MidiManager midiManager;
    private final MidiFramer midiFramer;
    /**
     * Set by close and never cleared, so a closed instance stays closed; MainActivity builds a new
     * one on each resume.
     */
    private boolean closed;

    public static boolean isMidiSupported(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI);
    }

    public Midi(final Context ctx, final MidiNoteListener midiNoteListener) {
        midiFramer = new MidiFramer(new MidiReceiver() {
            @Override
            public void onSend(final byte[] msg, final int offset, final int count, final long timestamp) throws IOException {
                byte[] bytes = Arrays.copyOfRange(msg, offset, offset + count);

                // Only three-byte note-on messages on the first channel pass; velocity 0 is the
                // usual MIDI way to end a note, so it is ignored. E.g. 90 3C 40 yields note 60,
                // while 90 3C 00 yields nothing.
                if (bytes.length == 3 && bytes[0] == (byte)0x90 && bytes[2] != 0) {
                    final byte note = bytes[1];
                    Log.v(getClass().getSimpleName(), "Received note " + note);

                    if (midiNoteListener != null) {
                        // The listener runs through the main looper because it updates list views.
                        new Handler(ctx.getMainLooper()).post(new Runnable() {  // in main thread
                            @Override
                            public void run() {
                                midiNoteListener.onMidiNoteReceived(note);
                            }
                        });
                    }
                }
            }
        });

        midiManager = (MidiManager)ctx.getSystemService(Context.MIDI_SERVICE);
        // Device callbacks come on the main thread, where the lists are also read. Ports are then
        // opened once for the devices already present.
        midiManager.registerDeviceCallback(deviceCallback, new Handler(ctx.getMainLooper()));
        openPorts();
    }

    /**
     * Set first so that open callbacks still queued see it and release what they open.
     */
    public void close() {
        closed = true;
        midiManager.unregisterDeviceCallback(deviceCallback);
        closePorts();
        closeDevices();
    }


    /**
     * Both events rebuild all devices, so ports on unaffected devices are closed and reopened too.
     */
    private MidiManager.DeviceCallback deviceCallback = new MidiManager.DeviceCallback() {
        @Override
        public void onDeviceAdded(MidiDeviceInfo device) {
            super.onDeviceAdded(device);
            openPorts();
        }

        @Override
        public void onDeviceRemoved(MidiDeviceInfo device) {
            super.onDeviceRemoved(device);
            openPorts();
        }
    };

    private void openPorts() {
        // Ports go before their devices, and both lists are empty before new opens start.
        closePorts();
        closeDevices();

        final MidiDeviceInfo[] deviceInfos = midiManager.getDevices();
        for (final MidiDeviceInfo deviceInfo : deviceInfos) {
            Log.v(getClass().getSimpleName(), "opening MIDI device " + deviceInfo);
            if (deviceInfo.getInputPortCount() > 0 || deviceInfo.getOutputPortCount() > 0) {
                // The open result arrives asynchronously on the main thread, so the lists fill in
                // only after openPorts has returned.
                midiManager.openDevice(deviceInfo, new MidiManager.OnDeviceOpenedListener() {
                    @Override
                    public void onDeviceOpened(MidiDevice device) {

                        String deviceName = deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
                        if (device == null) {
                            Log.e(getClass().getSimpleName(), "could not open device " + deviceInfo);
                        } else {
                            devices.add(device);
                            Log.v(getClass().getSimpleName(), "opened device " + deviceName);

                            MidiDeviceInfo.PortInfo[] ports = device.getInfo().getPorts();
                            for (MidiDeviceInfo.PortInfo portInfo : ports) {
                                // A device's output port carries messages from it, so it feeds
                                // midiFramer; its input port takes messages to the device and is
                                // kept for sendNotes.
                                if (portInfo.getType() == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {    // output from device
                                    Log.v(getClass().getSimpleName(), "MIDI output port " + portInfo.getName());
                                    MidiOutputPort outputPort = device.openOutputPort(portInfo.getPortNumber());
                                    if (outputPort != null) {
                                        outputPorts.add(outputPort);
                                        outputPort.connect(midiFramer);
                                    }
                                }
                                if (portInfo.getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                                    Log.v(getClass().getSimpleName(), "MIDI input port " + portInfo.getName());
                                    MidiInputPort inputPort = device.openInputPort(portInfo.getPortNumber());
                                    if (inputPort != null) {
                                        inputPorts.add(inputPort);
                                    }
                                }

                            }
                            // A device that opens after close() is released at once.
                            if (closed) {
                                closePorts();
                                closeDevices();
                            }
                        }
                    }
                }, new Handler(Looper.getMainLooper()));
            }
        }

    }

    private void closePorts() {
        // A failing close is logged and the loop goes on; the list is cleared either way.
        for (MidiInputPort inputPort : inputPorts) {
            try {
                inputPort.close();
            }catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Could not close port " + inputPort);
            }
        }
        inputPorts.clear();

        for (MidiOutputPort outputPort : outputPorts) {
            try {
                // Disconnecting first stops this port from feeding midiFramer; if it throws, close
                // is skipped for this port.
                outputPort.disconnect(midiFramer);
                outputPort.close();
            }catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Could not close port " + outputPort);
            }
        }
        outputPorts.clear();
    }

    private void closeDevices() {
        for (MidiDevice device : devices) {
            try {
                device.close();
            }catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Could not close device " + device);
            }
        }
        devices.clear();
    }

    public interface MidiNoteListener {
        void onMidiNoteReceived(byte note);
    }

    public static String nameForNote(byte note) {
        // Gives the pitch name without octave, counting from 60 as C and folding into 0 to 11: 64
        // gives offset 4, E; 55 gives -5, then 7, G. Notes 0 to 127 give offsets -60 to 67, which
        // fit in a byte.
        String[] NOTES = { "C", "C#", "D", "Eb", "E", "F", "F#", "G", "G#", "A", "Bb", "B" };
        byte offset = (byte)(note - 60);
        while (offset < 0) {
            offset += 12;
        }
        while (offset >= NOTES.length) {
            offset -= 12;
        }
        return NOTES[offset];
    }

    public void sendNotes(byte[] notes) {

        try {
            // Each port gets the whole sequence on its own time base; one IOException ends the
            // loop, so later ports get nothing.
            for (MidiInputPort inputPort : inputPorts) {

                long timeInNanos = System.nanoTime();

                // Notes
                for (byte note : notes) {
                    Log.i(getClass().getSimpleName(), "Sending note " + note);
                    // Note-on on the first channel at full velocity; each next note is stamped
                    // about a third of a second later.
                    byte[] buffer = {(byte)0x90, note, 127};
                    inputPort.send(buffer, 0, buffer.length, timeInNanos);   // note on
                    timeInNanos += 333333333;

                }
                // For two notes starting at t, note-ons are stamped t and t + 0.333 s, and the
                // stop about t + 2.667 s.
                timeInNanos += 2000000000;      // idle 2 sec

                // Control change 123 ends every note on the first channel, so no per-note note-off
                // is sent.
                byte[] off = {(byte)0xB0, 123, 0};   // all notes off
                inputPort.send(off, 0, off.length, timeInNanos);
            }
        }catch(IOException e) {
            Log.e(getClass().getSimpleName(), "Error sending Midi");
        }
    }

}
