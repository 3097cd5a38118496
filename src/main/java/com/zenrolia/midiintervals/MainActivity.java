/*
 * Shows the thirteen intervals from zero to twelve semitones and links the list to MIDI in both
 * directions. Tapping a row plays note 60 and the note that many semitones higher through Midi.
 * Two received notes check the row matching their distance. About a second after either event, a
 * delayed reset clears the check and the stored first note.
 */
package com.zenrolia.midiintervals;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends ListActivity implements Midi.MidiNoteListener {

    /**
     * Row index equals the distance in semitones, so these 13 entries must stay in this order.
     */
    private static final String[] intervals = new String[] { "Prime", "Kleine Sekunde", "Große Sekunde",
            "Kleine Terz", "Große Terz", "Quarte", "Tritonus", "Quinte", "Kleine Sexte", "Große Sexte",
            "Kleine Septime", "Große Septime", "Oktave" };

    private Midi midi;
    /**
     * First note of a pair awaiting its partner; 0 marks that none is pending.
     */
    private byte lastNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, intervals) {
            @SuppressLint("SetTextI18n")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView smallTextView = view.findViewById(android.R.id.text2);
                // Rows show the pair they stand for, starting at the pending note or at 60: with
                // none pending, row 7 reads C - G.
                byte startNote = (lastNote != 0) ? lastNote : 60;    // C
                byte endNote = (byte) (position + startNote);
                smallTextView.setText(Midi.nameForNote(startNote) + " - " + Midi.nameForNote(endNote));

                if (getListView().isItemChecked(position)) {
                    // Masking with 0x7fffffff clears the top alpha bit, tinting rather than
                    // covering the row; recycled rows need the else branch to drop an old tint.
                    view.setBackgroundColor(0x7fffffff & getColor(android.R.color.holo_orange_dark));
                }else{
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
                return view;
            }
        };

        setListAdapter(adapter);

        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        getListView().setItemChecked(4, true);     // Große Terz default
    }


    @Override
    protected void onResume() {
        super.onResume();
         if (Midi.isMidiSupported(this)) {
             midi = new Midi(this, this);
         }else{
             Toast.makeText(this, "No MIDI Support", Toast.LENGTH_LONG).show();
         }
    }

    @Override
    protected void onPause() {
        if (midi != null) {
            midi.close();
        }
        super.onPause();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        getListView().setItemChecked(position, true);

        if (midi != null) {
            byte[] notes = { 60, (byte)(60 + position) };
            midi.sendNotes(notes);
        }
        resetList(1000);      // deselect later
    }

    @Override
    public void onMidiNoteReceived(byte note) {
        if (lastNote == 0) {
            lastNote = note;
        }else{
            // The distance is folded down by octaves until it fits a row: notes 60 and 79 give 19,
            // then 7; 60 and 84 give 24, then 12. lastNote stays put, so later notes before the
            // reset are measured against the same first note.
            int interval = Math.abs(note - lastNote);
            while (interval >= intervals.length) {
                interval -= 12;
            }
            getListView().setItemChecked(interval, true);
            getListView().setSelection(interval);
            resetList(1000);      // deselect later
        }
    }

    private void resetList(int delay_ms) {
        // Both callers run on the main thread, to whose looper this Handler binds.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                getListView().clearChoices();
                ((ArrayAdapter<String>)getListAdapter()).notifyDataSetChanged();
                lastNote = 0;
            }
        }, delay_ms);
    }
}
