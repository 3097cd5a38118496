package com.zenrolia.midiintervals;

import android.media.midi.MidiReceiver;

import java.io.IOException;

/**
 * Cuts the raw bytes of a device's output port, which arrive in chunks of any size, into complete
 * MIDI messages and sends each one, status byte first, to the wrapped receiver.
 */
public class MidiFramer extends MidiReceiver {

    private final MidiReceiver receiver;
    /**
     * Three bytes hold the longest message kept here; system exclusive is never stored.
     */
    private final byte[] message = new byte[3];
    private int length;         // bytes in message so far, 0 when none is open
    private int runningStatus;  // last channel status, reused by data bytes without a status

    public MidiFramer(MidiReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
        for (int i = offset; i < offset + count; i++) {
            int b = msg[i] & 0xFF;
            // 0xF8 to 0xFF are system real-time bytes, which may fall between any two bytes of
            // another message.
            if (b >= 0xF8) {
                // System real-time goes on at once and leaves an open message intact.
                receiver.send(msg, i, 1, timestamp);
                continue;
            }
            if (b >= 0x80) {
                // A system common status (0xF0 to 0xF7) clears running status, so data bytes after
                // it are dropped until a new channel status comes.
                runningStatus = b < 0xF0 ? b : 0;
                length = 0;
                if (b == 0xF0 || b == 0xF7) {
                    continue;       // system exclusive is dropped whole
                }
            } else if (length == 0) {
                if (runningStatus == 0) {
                    continue;       // a data byte of no message
                }
                message[length++] = (byte) runningStatus;
            }
            message[length++] = (byte) b;
            // A message goes out once it reaches the length its status needs, e.g. 0xC0 needs 2
            // bytes and 0xF6 needs 1, so it goes out at once.
            if (length == messageLength(message[0] & 0xFF)) {
                receiver.send(message, 0, length, timestamp);
                length = 0;
            }
        }
    }

    private static int messageLength(int status) {
        if (status < 0xF0) {
            return (status & 0xE0) == 0xC0 ? 2 : 3;     // program change and channel pressure: one data byte
        }
        // 0xF2 takes two data bytes, 0xF1 and 0xF3 one, and every other system status none.
        return status == 0xF2 ? 3 : (status == 0xF1 || status == 0xF3) ? 2 : 1;
    }
}
