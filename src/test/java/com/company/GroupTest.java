/*
 * Tests Group's hashing, merging, pruning and sorting on groups built from inline index pairs.
 */
package com.company;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class GroupTest {
    static Group Of(int... bounds) {
        Group gr = new Group();
        // Bounds are read as start/end pairs, so an odd count would overrun the array.
        for (int i = 0; i < bounds.length; i += 2)
            gr.AddRange(bounds[i], bounds[i + 1]);
        return gr;
    }

    static List<String> Hashes(ArrayList<Group> groups) {
        return groups.stream().map(Group::GetHashGroup).toList();
    }

    @Test
    void HashIgnoresOrderAndRepeatedRanges() {
        assertEquals(Of(1, 2, 5, 6).GetHashGroup(), Of(5, 6, 1, 2, 1, 2).GetHashGroup());
        // assertSame holds because the empty case returns the literal rather than a built string.
        assertSame("", new Group().GetHashGroup());
    }

    @Test
    void CombineGroupsJoinsGroupsWithASharedDuplicate() {
        ArrayList<Group> combined = Group.CombineGroups(new ArrayList<>(List.of(
                Of(0, 1, 10, 11), Of(30, 31, 40, 41), Of(10, 11, 20, 21), Of(0, 1, 20, 21), Of(0, 0, 10, 10))));
        assertEquals(List.of("30-31;40-41;", "0-1;10-11;20-21;", "0-0;10-10;"), Hashes(combined));
    }

    @Test
    void RemoveDuplicatesDropsGroupsInsideAKeptOne() {
        ArrayList<Group> kept = Group.RemoveDuplicates(new ArrayList<>(List.of(
                Of(1, 2, 11, 12), Of(0, 3, 10, 13), Of(0, 3, 10, 13), Of(0, 0, 10, 10, 20, 20))));
        assertEquals(List.of("0-3;10-13;", "0-0;10-10;20-20;"), Hashes(kept));
    }

    @Test
    void SortBySentencesCountPutsTheLargestFirst() {
        ArrayList<Group> groups = new ArrayList<>(List.of(Of(0, 0, 5, 5), Of(0, 4, 10, 14), Of(0, 1, 10, 11, 20, 21)));
        Group.SortBySentencesCount(groups);
        assertEquals(List.of("0-4;10-14;", "0-1;10-11;20-21;", "0-0;5-5;"), Hashes(groups));
    }
}
