/*
 * Represents one repeated text as a sorted set of sentence-index ranges and reduces lists of such
 * groups to a report. CombineGroups merges groups that share an identical range. RemoveDuplicates
 * then drops groups that lie inside larger kept ones. Both output methods read offsets and
 * sentences from Main's static lists.
 */
package com.company;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import opennlp.tools.util.Span;

import org.json.simple.JSONArray;

public class Group {
    ArrayList<Span> Ranges = new ArrayList<>(); //each duplicate is a range of sentence indexes, end inclusive, kept sorted

    public void AddRange(int beg, int end)
    {
        Span range = new Span(beg, end);
        // Span equality makes an exact repeat a no-op, and re-sorting after each add means
        // GetHashGroup gives one string per set of ranges.
        if (!Ranges.contains(range)) {
            Ranges.add(range);
            Collections.sort(Ranges);
        }
    }

    public String GetHashGroup()
    {
        if (Ranges.isEmpty())
            return "";
        StringBuilder res = new StringBuilder();
        for (Span range : Ranges)
            res.append(range.getStart()).append("-").append(range.getEnd()).append(";");
        return res.toString();
    }

    int GetSentencesCount()
    {
        int res = 0;
        for (Span range : Ranges)
            res += range.length() + 1;
        return res;
    }

    boolean LiesInside(Group other)
    {
        // True when every range sits within some range of other, so an empty group lies inside
        // anything.
        return Ranges.stream().allMatch(range -> other.Ranges.stream().anyMatch(o -> o.contains(range)));
    }

    //groups which hold the same duplicate are one text repeated more times
    public static ArrayList<Group> CombineGroups(ArrayList<Group> groups)
    {
        ArrayList<Group> res = new ArrayList<>();
        for (Group gr : groups) {
            Group combined = new Group();
            combined.Ranges.addAll(gr.Ranges);
            // Walking backwards lets res.remove(i) skip nothing. As combined grows, earlier groups
            // in res that match the newly added ranges are merged too. A match needs an identical
            // range, so 0-0 never joins 0-1.
            for (int i = res.size() - 1; i >= 0; i--) {
                if (res.get(i).Ranges.stream().anyMatch(combined.Ranges::contains)) {
                    for (Span range : res.get(i).Ranges)
                        combined.AddRange(range.getStart(), range.getEnd());
                    res.remove(i);
                }
            }
            res.add(combined);
        }
        return res;
    }

    //bigger groups first, so a group is dropped when it lies inside one already kept
    public static ArrayList<Group> RemoveDuplicates(ArrayList<Group> groups)
    {
        // Sorts the caller's list in place. The sort is stable, so of two identical groups the
        // first is kept.
        SortBySentencesCount(groups);
        ArrayList<Group> res = new ArrayList<>();
        for (Group gr : groups)
            if (res.stream().noneMatch(gr::LiesInside))
                res.add(gr);
        return res;
    }

    public static void SortBySentencesCount(ArrayList<Group> groups)
    {
        groups.sort(Comparator.comparingInt(Group::GetSentencesCount).reversed());
    }

    public StringBuilder toStringBuilder()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Group of ").append(Ranges.size()).append(" duplicates, ").append(GetSentencesCount()).append(" sentences:").append(System.lineSeparator());
        for (Span range : Ranges) {
            // Needs Main's lists filled for every index in the ranges. Each line gives where the
            // first sentence starts and the last ends, then the sentences.
            sb.append("[").append(Main.FullSentencesIndexes.get(range.getStart()).getStart()).append(", ")
                    .append(Main.FullSentencesIndexes.get(range.getEnd()).getEnd()).append("]");
            for (int i = range.getStart(); i <= range.getEnd(); i++)
                sb.append(" ").append(Main.FullSentences.get(i));
            sb.append(System.lineSeparator());
        }
        sb.append("----------").append(System.lineSeparator());
        return sb;
    }

    public JSONArray toJSONArray()
    {
        JSONArray res = new JSONArray();
        for (Span range : Ranges) {
            JSONArray duplicate = new JSONArray();
            duplicate.add(Main.FullSentencesIndexes.get(range.getStart()).getStart());
            duplicate.add(Main.FullSentencesIndexes.get(range.getEnd()).getEnd());
            res.add(duplicate);
        }
        return res;
    }
}
