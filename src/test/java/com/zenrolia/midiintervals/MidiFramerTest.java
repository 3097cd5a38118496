/*
 * Feeds hex chunks through a MidiFramer into a receiver that logs each framed message as hex with
 * its timestamp, then checks how the bytes were framed.
 */
package com.zenrolia.midiintervals;

import static org.junit.Assert.assertEquals;

import android.media.midi.MidiReceiver;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MidiFramerTest {

    private final List<String> sent = new ArrayList<>();
    private final MidiFramer framer = new MidiFramer(new MidiReceiver() {
        @Override
        public void onSend(byte[] msg, int offset, int count, long timestamp) {
            sent.add(VirtualMidi.HEX.formatHex(msg, offset, offset + count) + " @" + timestamp);
        }
    });

    private List<String> frame(String... chunks) throws IOException {
        for (int i = 0; i < chunks.length; i++) {
            byte[] bytes = VirtualMidi.HEX.parseHex(chunks[i]);
            // The chunk index serves as the timestamp, so each logged message shows which send
            // delivered its last byte.
            framer.send(bytes, 0, bytes.length, i);
        }
        return sent;
    }

    @Test
    public void chunksAreCutIntoWholeMessages() throws IOException {
        assertEquals(List.of("90 3C 64 @0", "80 3C 00 @1"), frame("90 3C 64 80 3C", "00"));
    }

    @Test
    public void runningStatusRepeatsTheChannelStatusUntilSystemCommon() throws IOException {
        // The trailing 20 is dropped because F1 clears running status, and its single data byte
        // already completed F1 10.
        assertEquals(List.of("90 3C 64 @0", "90 3C 00 @0", "C0 05 @0", "C0 06 @0", "F1 10 @0"),
                frame("90 3C 64 3C 00 C0 05 06 F1 10 20"));
    }

    @Test
    public void realTimeByteComesAloneAndLeavesTheMessageWhole() throws IOException {
        assertEquals(List.of("F8 @0", "90 3C 64 @0"), frame("90 F8 3C 64"));
    }

    @Test
    public void strayDataAndSystemExclusiveAreDropped() throws IOException {
        // 3C 64 at the start and 3E 00 after F7 have no status to belong to, and F7 also clears
        // running status.
        assertEquals(List.of("90 3C 64 @0"), frame("3C 64 90 3C 64 F0 7E 7F F7 3E 00"));
    }
}
