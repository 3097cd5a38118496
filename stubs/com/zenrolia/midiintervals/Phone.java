/*
 * Runs its own run() as a JUnit test from main, so that Robolectric's runner supplies the Android
 * environment, and exits 0 only when that test passes. Each input line acts on the activity, and
 * an unknown command or bad argument prints the command list. After every line, print runs queued
 * main-looper tasks and shows the synth messages with times in ms from the first one, every row
 * and the latest toast.
 */
package com.zenrolia.midiintervals;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Start of the app on this machine, standing in for a phone: runs MainActivity under Robolectric
 * with the MIDI stand-in VirtualMidi plugged in, or with -Dmidi=off on a phone without the MIDI
 * feature, and takes commands from standard input, one a line.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    private static final String COMMANDS = "commands: tap N | play HEX... | wait MS | unplug | plug | pause | resume";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public static ActivityController<MainActivity> start(boolean midiFeature) {
        VirtualMidi.setUp(RuntimeEnvironment.getApplication(), midiFeature);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static void tap(MainActivity activity, int position) {
        ListView list = activity.getListView();
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    /** The rows as the app's adapter renders them: position, '*' where highlighted, name, label. */
    public static List<String> rows(MainActivity activity) {
        ListView list = activity.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            boolean highlighted = ((ColorDrawable) row.getBackground()).getColor() != Color.TRANSPARENT;
            rows.add(String.format("%2d %s %s  %s", i, highlighted ? "*" : " ",
                    ((TextView) row.findViewById(android.R.id.text1)).getText(),
                    ((TextView) row.findViewById(android.R.id.text2)).getText()));
        }
        return rows;
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = start(!"off".equals(System.getProperty("midi")));
        System.out.println(COMMANDS);
        print(controller.get());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 2);
            try {
                switch (words[0]) {
                    case "tap" -> tap(controller.get(), Integer.parseInt(words[1]));
                    case "play" -> VirtualMidi.play(words[1]);
                    case "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
                    case "unplug" -> VirtualMidi.plug(false);
                    case "plug" -> VirtualMidi.plug(true);
                    case "pause" -> controller.pause();
                    case "resume" -> controller.resume();
                    default -> System.out.println(COMMANDS);
                }
            } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
                System.out.println(COMMANDS);
            }
            print(controller.get());
        }
    }

    private static void print(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        for (VirtualMidi.Message message : VirtualMidi.received) {
            System.out.printf("synth %5d ms  %s%n",
                    (message.timestamp() - VirtualMidi.received.get(0).timestamp()) / 1_000_000, message.hex());
        }
        VirtualMidi.received.clear();
        rows(activity).forEach(System.out::println);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println();
    }
}
