/*
 * Backs a spinner with a list of SpinnerData objects that Jackson fills from the location JSON.
 * ArrayAdapter takes each row's text from the item's toString, so the name field alone decides
 * what a row shows, for both the closed spinner and its open list.
 */
package com.briretix.hr.worktimemobilelan.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.fasterxml.jackson.annotation.JsonAlias;

import java.util.List;

/**
 * Spinner of the locations the server sent: each row shows the location's name.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<CustomSpinnerAdapter.SpinnerData> {

    public CustomSpinnerAdapter(Context context, List<SpinnerData> data) {
        super(context, android.R.layout.simple_spinner_item, data);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * One location as stored from getLocations: {"id": 1, "name": "..."} ("label" is read as the
     * name too).
     */
    public static class SpinnerData {
        /**
         * The location's id as the server sent it; Jackson leaves it 0 when the JSON has no "id"
         * key.
         */
        public int id;
        @JsonAlias("label")
        public String name;

        /**
         * ArrayAdapter shows this text in the row.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
