/*
 * Jackson deserializer that turns a JSON boolean, integer or string into a Boolean, for flags
 * whose sender encodes them loosely.
 */
package com.briretix.hr.worktimemobilelan.utils.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Reads a boolean sent as true/false or as a number (0 is false, anything else true); as text,
 * "1" and "true" are true.
 */
public class NumericBooleanDeserializer extends JsonDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        switch (parser.getCurrentToken()) {
            case VALUE_TRUE:
                return true;
            case VALUE_FALSE:
                return false;
            case VALUE_NUMBER_INT:
                // Any nonzero value counts, so -1 and 2 are both true.
                return parser.getLongValue() != 0;
            default:
                // Strings, floats and all other tokens land here; the text is trimmed before
                // comparing, so " TRUE " gives true, while "yes", "0" or a float such as 1.0 give
                // false.
                String text = parser.getText().trim();
                return text.equals("1") || text.equalsIgnoreCase("true");
        }
    }
}
