/*
 * Drives MainActivity through the Phone helpers with VirtualMidi as the attached device. It checks
 * the interval rows, the highlight, the bytes that reach the synth side, and port handling across
 * unplug, replug, pause and resume. Reads of the screen first run queued main-looper tasks, since
 * opening the device and clearing the highlight happen as posted work.
 */
package com.zenrolia.midiintervals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Index 3 holds the mark that Phone.rows writes: two position digits, a space, then '*' or a
     * space.
     */
    private static List<String> highlighted(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return Phone.rows(activity).stream().filter(row -> row.charAt(3) == '*').toList();
    }

    /**
     * Empties the shared list, so each call sees only the messages sent since the previous call.
     */
    private static List<String> received() {
        List<String> hex = VirtualMidi.received.stream().map(VirtualMidi.Message::hex).toList();
        VirtualMidi.received.clear();
        return hex;
    }

    /**
     * Advances the main-looper clock and runs every task due by then, such as clearing a highlight
     * after one second.
     */
    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startListsIntervalsFromMiddleCWithGrosseTerzHighlighted() {
        MainActivity activity = Phone.start(true).get();
        List<String> rows = Phone.rows(activity);
        assertEquals("MIDI Intervals", activity.getTitle().toString());
        assertEquals(13, rows.size());
        assertEquals(List.of(" 0   Prime  C - C", " 1   Kleine Sekunde  C - C#"), rows.subList(0, 2));
        assertEquals("12   Oktave  C - C", rows.get(12));
        assertEquals(List.of(" 4 * Große Terz  C - E"), highlighted(activity));
    }

    @Test
    public void withoutMidiFeatureToastsNoMidiSupport() {
        Phone.start(false);
        assertEquals("No MIDI Support", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapPlaysIntervalOnDeviceAndHighlightClearsASecondLater() {
        MainActivity activity = Phone.start(true).get();
        Phone.tap(activity, 7);
        // 0x3C is note 60 and 0x43 is 60 + 7, both at velocity 0x7F, followed by controller 0x7B,
        // the MIDI all-notes-off message.
        assertEquals(List.of("90 3C 7F", "90 43 7F", "B0 7B 00"), received());
        assertEquals(List.of(" 7 * Quinte  C - G"), highlighted(activity));
        wait(1000);
        assertEquals(List.of(), highlighted(activity));
    }

    @Test
    public void twoKeyboardNotesHighlightTheirIntervalFoldedIntoAnOctave() throws Exception {
        MainActivity activity = Phone.start(true).get();
        VirtualMidi.play("90 3E 64 3E 00 45 64");   // D, its note-off under running status, A
        assertEquals(List.of(" 7 * Quinte  D - A"), highlighted(activity));
        assertEquals(" 0   Prime  D - D", Phone.rows(activity).get(0));
        wait(1000);
        assertEquals(List.of(), highlighted(activity));
        // 0x28 is 40 and 0x3B is 59, which is 19 semitones apart, and 19 mod 12 = 7 gives Quinte.
        VirtualMidi.play("90 28 64 90 3B 64");      // 19 semitones
        assertEquals(List.of(" 7 * Quinte  E - B"), highlighted(activity));
    }

    @Test
    public void portsReopenAfterReplugAndResumeAndCloseOnPause() throws Exception {
        ActivityController<MainActivity> controller = Phone.start(true);
        VirtualMidi.plug(false);
        VirtualMidi.plug(true);
        // Runs the posted onDeviceOpened so that the reopened ports exist before the tap.
        wait(0);
        Phone.tap(controller.get(), 12);
        assertEquals(List.of("90 3C 7F", "90 48 7F", "B0 7B 00"), received());
        wait(1000);
        controller.pause().resume();
        wait(0);
        VirtualMidi.play("90 3C 64 90 40 64");
        assertEquals(List.of(" 4 * Große Terz  C - E"), highlighted(controller.get()));
        wait(1000);
        controller.pause();
        Phone.tap(controller.get(), 7);
        VirtualMidi.play("90 3C 64 90 40 64");
        // While paused, nothing reaches the synth side and the played third is not shown, yet the
        // tap still moves the highlight.
        assertEquals(List.of(), received());
        assertEquals(List.of(" 7 * Quinte  C - G"), highlighted(controller.get()));
    }
}
