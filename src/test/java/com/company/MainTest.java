/*
 * Runs the whole program on a sample text and checks both of its reports.
 */
package com.company;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {
    @Test
    void FindsTheParagraphThatStandsThreeTimes() throws Exception {
        String input = "src/test/resources/repeated.txt";
        // Deleting a stale out.json keeps an earlier run from passing the test. Both reports are
        // read from the working directory.
        Files.deleteIfExists(Paths.get("out.json"));
        Main.main(new String[]{input});

        String text = Files.readString(Paths.get(input));
        JSONArray groups = (JSONArray) ((JSONObject) new JSONParser().parse(Files.readString(Paths.get("out.json")))).get("groups");
        assertEquals(1, groups.size());
        JSONArray duplicates = (JSONArray) ((JSONObject) groups.get(0)).get("duplicates");
        assertEquals(3, duplicates.size());
        for (Object duplicate : duplicates) {
            JSONArray span = (JSONArray) duplicate;
            // Offsets parse back as Long and are used as substring bounds, so the end offset is
            // treated as exclusive.
            String copy = text.substring(((Long) span.get(0)).intValue(), ((Long) span.get(1)).intValue());
            assertTrue(copy.startsWith("Regular watering") && copy.endsWith("flowering plants."), copy);
        }
        // The text report must finish with the summary line.
        assertTrue(Files.readString(Paths.get("out.txt")).trim().endsWith("Total 1 groups found!"));
    }
}
