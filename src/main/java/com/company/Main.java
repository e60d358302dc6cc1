/*
 * Finds groups of near-duplicate passages in one text file and writes them to out.txt and
 * out.json. ParseSentences must run first: it fills the shared sentence lists and reduces each
 * line to lemmatized content words. BuildSimMatrix then uses normalized Levenshtein similarity to
 * list, for each sentence, the later sentences that resemble it. main grows each similar pair into
 * two parallel ranges and stores accepted ranges as Group objects in GroupsMap, where the matrix
 * step has already put single-sentence matches. The groups are then combined, deduplicated and
 * sorted for output, and the model and word files load lazily from the working directory.
 */
package com.company;

import info.debatty.java.stringsimilarity.NormalizedLevenshtein;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import opennlp.tools.lemmatizer.DictionaryLemmatizer;
import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.util.Span;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Main {
    /**
     * Caps how far k may move from rowIndex in main, so a first range always spans fewer than this
     * many sentences.
     */
    static int MaxGroupSizeInSentences = 200;
    /**
     * Used twice: BuildSimMatrix compares only sentences whose word-count ratio is at least 1 -
     * 0.34 = 0.66, and main allows a second range at most 1.34 times as long as the first.
     */
    static double MaxGroupSizeVariation = 0.34;//if second group less than first group size less then 0.34 (34%)
    static double MinFirstLastSentencesSimilarityForGroup = 0.4;//sentences sim threshold, if two sentences less, than we not compare them
    static double MinSimilarityForGroupBody = 0.7;//if the group body(like paragraph) sim more than this value 70% ,then the whole group is similar
    /**
     * When true, lines without enough text words become null entries that act as breaks:
     * BuildSimMatrix compares only sentences past the next break, and group growth stops at one.
     */
    static boolean NeedDetermineFeatures = false;//try to find header and conclusion, irrelevant text, etc. to skip them
    static double MeaningfulWordsInSentenceLimit = 0.66; // if in sentence less than 2/3 text words, then we skip this sentence.
    static final String SettingsPath="settings.ini";

    /**
     * Filled from stop_word.txt on the first call of RemoveStopWords that finds it empty.
     */
    public static HashSet<String> StopWordsTable = new HashSet<String>();
    /**
     * Created on first use, then shared by all later calls; lemmatizer follows the same pattern.
     */
    public static POSTaggerME tagger;
    public static DictionaryLemmatizer lemmatizer;

    /**
     * Holds one entry per non-empty line of each detected sentence, and FullSentences and
     * FullSentencesIndexes keep matching positions, so one index names the same line in all three
     * lists.
     */
    public static ArrayList<ArrayList<String>> sentences;
    public static ArrayList<String> FullSentences;
    public static ArrayList<Span> FullSentencesIndexes;
    /**
     * Concurrent because the parallel tasks of BuildSimMatrix put into it; a group whose hash is
     * already a key replaces the earlier one.
     */
    static ConcurrentHashMap<String, Group> GroupsMap = new ConcurrentHashMap<>();

    static String readFile(String path, Charset encoding)
            throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, encoding);
    }

    /**
     * With feature detection on, walks back from i to the nearest null break or to 0; for example,
     * with a null at 3, i=6 gives 3.
     */
    public static int GetHeaderSentence(int i) {
        if (!NeedDetermineFeatures) return i;
        while ((i > 0) && (sentences.get(i) != null))
            i--;
        return i;
    }

    public static int GetConclusionSentence(int i) {
        if (!NeedDetermineFeatures) return i;
        while ((i < sentences.size() - 1) && (sentences.get(i) != null))
            i++;
        return i;
    }

    /**
     * An unreadable settings file only prints the trace and keeps the defaults; a missing
     * NeedDetermineFeatures key reads as false.
     */
    public static void InitProperties()
    {
        try {
            FileInputStream fis = new FileInputStream(SettingsPath);
            Properties prop = new Properties();
            prop.load(fis);
            MaxGroupSizeInSentences = Integer.valueOf(prop.getProperty("MaxGroupSizeInSentences"));
            MaxGroupSizeVariation = Double.valueOf(prop.getProperty("MaxGroupSizeVariation"));
            MinFirstLastSentencesSimilarityForGroup = Double.valueOf(prop.getProperty("MinFirstLastSentencesSimilarityForGroup"));
            MinSimilarityForGroupBody = Double.valueOf(prop.getProperty("MinSimilarityForGroupBody"));
            NeedDetermineFeatures = Boolean.valueOf(prop.getProperty("NeedDetermineFeatures"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        System.out.println("Let's the magic begins...");
        try {
            InitProperties();
            long startTime = System.currentTimeMillis();
            // args[0] must be the input path; without it the exception reaches the catch below and
            // is printed.
            ParseSentences(args[0]);
            ArrayList<ArrayList<Integer>> matrix = BuildSimMatrix();
            long endTime = System.currentTimeMillis();
            long duration = (endTime - startTime);
            System.out.println("Dup matrix calculated after " + duration / 1000 + " seconds!");
            // Rows are skipped when the sentence is a null break or has no similar later sentence.
            IntStream.range(0, sentences.size()).filter(rowIndex -> !(sentences.get(rowIndex) == null || matrix.get(rowIndex).size() <= 0)).forEach(rowIndex ->

            {
                for (int countJ = 0; countJ < matrix.get(rowIndex).size(); countJ++) {
                    int j = matrix.get(rowIndex).get(countJ);

                    // k is the candidate end of the first range starting at rowIndex, l the end of
                    // the second range starting at j; the archetype lists hold the anchor
                    // sentences matched in pairs so far.
                    int l = j;
                    int k = rowIndex + 1;
                    ArrayList<Integer> archetypesI = new ArrayList<>();
                    archetypesI.add(rowIndex);
                    ArrayList<Integer> archetypesJ = new ArrayList<>();
                    archetypesJ.add(j);
                    // k < j keeps the first range ending before the second one starts.
                    while (((k < j) && ((k - rowIndex) < MaxGroupSizeInSentences)) && (sentences.get(k) != null)) {
                        int countL; //on this step we determine if there the same sentences on the second "paragraph" as on the first
                        // Relies on each matrix row being ascending to find the first sentence
                        // similar to k that lies beyond l; for example, matrix[k] = {15, 22, 40}
                        // with l = 20 gives countL = 1, target 22.
                        for (countL = 0; (countL < matrix.get(k).size()) && (matrix.get(k).get(countL) <= l); countL++)
                            ;
                        if (countL == matrix.get(k).size()) {
                            k++;
                            continue;
                        }
                        // l is not reset when a later check rejects k, so the second range only
                        // ever grows forward.
                        while ((l < matrix.get(k).get(countL) && (sentences.get(l) != null)))
                            l++; //now we try to extend the group while the sentences are similar not just with stubs

                        if (sentences.get(l) == null) //the footer also not interesting, let's leave this loop
                            break;
                        // Example: rowIndex=10 and k=13 give length 3 and a limit of 1.34 * 3 =
                        // 4.02, so l - j = 5 is rejected.
                        if ((l - j) > ((1 + MaxGroupSizeVariation) * (k - rowIndex))) {
                            k++;
                            continue;
                        }

                        // Each ratio is the anchor sentences' word characters over all word
                        // characters in the range; for example, 40 of 50 gives 0.8, which passes
                        // 0.7. Both ranges must pass.
                        if ((((double) CalculateCombinedStringsLength(sentences, archetypesI, k) / (CalculateCombinedStringsLength(sentences, rowIndex, k)) >= MinSimilarityForGroupBody))
                        && ((double) CalculateCombinedStringsLength(sentences, archetypesJ, l) / (CalculateCombinedStringsLength(sentences, j, l)) >= MinSimilarityForGroupBody)
                        ) {
                            // Accepted sentences become anchors for later k, and every accepted
                            // step stores its own group, so shorter prefixes of a long match are
                            // stored too.
                            archetypesI.add(k);
                            archetypesJ.add(l);
                            //we put this small group into storage
                            Group gr1 = new Group();
                            gr1.AddRange(rowIndex, k);
                            gr1.AddRange(j, l);
                            if (!GroupsMap.contains(gr1.GetHashGroup())) {
                                GroupsMap.put(gr1.GetHashGroup(), gr1);
                            }
                        }
                        k++;
                    }
                }
            });

            // Taken here, so the reported time leaves out writing the output files.
            endTime = System.currentTimeMillis();
            ArrayList<Group> GroupsFound =  new ArrayList<>(GroupsMap.values());
            GroupsFound = Group.RemoveDuplicates(Group.CombineGroups(GroupsFound));
            Group.SortBySentencesCount(GroupsFound);
            StringBuilder sb = new StringBuilder();

            for (Group gr :
                    GroupsFound) {
                sb.append(gr.toStringBuilder());
            }
            sb.append("Total " + GroupsFound.size() + " groups found!");
            try (PrintWriter out = new PrintWriter("out.txt")) {
                out.println(sb);
            }
            // Produces {"groups":[{"group_id":1,"duplicates":[...]}, ...]} with 1-based ids in
            // sorted order; with no groups the key is never added and the file holds {}.
            JSONObject JG = new JSONObject();
            JSONArray JGroups = new JSONArray();
            for (int i = 0; i < GroupsFound.size(); i++) {
                JSONObject JGroup = new JSONObject();
                JGroup.put("group_id", i+1);
                JGroup.put("duplicates", GroupsFound.get(i).toJSONArray());
                JGroups.add(JGroup);
                JG.put("groups", JGroups);

            }
            // Written explicitly as UTF-8, while out.txt uses the platform default charset of
            // PrintWriter(String).
            PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream("out.json"), StandardCharsets.UTF_8));
            JG.writeJSONString(out);
            out.close();

            duration = (endTime - startTime);
            System.out.println("Found " + GroupsFound.size() + " groups.");
            System.out.println("Finished after " + duration / 1000 + " seconds!");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Covers both ends of the range, puts a space before each word and a period after each
     * sentence; [["a","b"],["c"]] over 0..1 gives " a b. c.".
     */
    static String combineStrings(ArrayList<ArrayList<String>> strs, int beg, int end)
    {
        StringBuilder res = new StringBuilder();
         for(int i=beg; i<=end; i++)
         {
             for(int j=0; j<strs.get(i).size(); j++)
                 res.append(" ").append(strs.get(i).get(j));
             res.append(".");
         }
         return res.toString();
    }

    /**
     * Sums word lengths from beg to end inclusive, without separators; [["ab","cde"],["f"]] over
     * 0..1 gives 6.
     */
    static long CalculateCombinedStringsLength(ArrayList<ArrayList<String>> strs, int beg, int end)
    {
        long res = 0;
        for(int i=beg; i<=end; i++)
            for(int j=0; j<strs.get(i).size(); j++)
                res += strs.get(i).get(j).length();
        return res;
    }

    /**
     * Sums word lengths of every listed sentence plus AdditionalSentence; an index listed twice is
     * counted twice.
     */
    static long CalculateCombinedStringsLength(ArrayList<ArrayList<String>> strs, ArrayList<Integer> indexes, int AdditionalSentence)
    {
        long res = 0;
        for(int i=0; i<indexes.size(); i++)
            for(int j=0; j<strs.get(indexes.get(i)).size(); j++)
                res += strs.get(indexes.get(i)).get(j).length();
        for(int j=0; j<strs.get(AdditionalSentence).size(); j++)
            res += strs.get(AdditionalSentence).get(j).length();
        return res;
    }


    public static ArrayList<ArrayList<Integer>> BuildSimMatrix()
    {
        // Every row exists before the parallel stream starts, so each task only appends to its own
        // inner list and the outer list is never resized.
        ArrayList<ArrayList<Integer>> matrix = new ArrayList<>(sentences.size());
        for(int i=0; i<sentences.size(); i++)
            matrix.add(i,new ArrayList<>());
        // Stops before the last sentence, which has no later partner; rows of null sentences stay
        // empty.
        IntStream.range(0, sentences.size()-1).filter(rowIndex -> sentences.get(rowIndex) != null).parallel().forEach(rowIndex ->
        {
            // gr gathers rowIndex and each match as single-sentence ranges and is offered to
            // GroupsMap under its hash.
            Group gr = new Group();
            NormalizedLevenshtein levy = new NormalizedLevenshtein();
            int j = rowIndex+1;
            if (NeedDetermineFeatures)
                while ((j < sentences.size()) && (sentences.get(j) != null)) j++;
            // With features off, the j++ makes rowIndex+2 the first partner, so adjacent sentences
            // are never paired; with features on, j first jumps past the next null, e.g.
            // rowIndex=4 with a null at 7 starts at 8.
            for (j++; (j < sentences.size()); j++)
                if ((sentences.get(j) != null))
                    if ((float) Math.min(sentences.get(rowIndex).size(), sentences.get(j).size()) / Math.max(sentences.get(rowIndex).size(), sentences.get(j).size()) >= 1 - MaxGroupSizeVariation)//if sentence sizes differ by no more than MaxGroupSizeVariation
                    {
                        // Compares the space-joined lemmas; 1 means identical strings.
                        double sim = levy.similarity(String.join(" ", sentences.get(rowIndex)), String.join(" ", sentences.get(j)));
                        if (sim > MinFirstLastSentencesSimilarityForGroup) {
                            // j only increases in this task, so each row ends up ascending, which
                            // the scan in main depends on.
                            matrix.get(rowIndex).add(j);
                            gr.AddRange(rowIndex,rowIndex);
                            gr.AddRange(j, j);
                        }
                    }

            if (gr.GetHashGroup()!="")
                GroupsMap.put(gr.GetHashGroup(), gr);
        });
        return matrix;
    }

    public static void ParseSentences(String filePath) throws IOException {
        // The sentence model is read from en-sent.bin in the working directory.
        InputStream is = new FileInputStream("en-sent.bin");
        String EOLSymb = "\r\n";
        String instring = readFile(filePath, StandardCharsets.UTF_8);
        // Stays "\r\n" unless the file has "\n" but no "\r\n", so in a file with both kinds, a
        // lone "\n" does not split lines.
        if (instring.contains("\n") && !instring.contains("\r\n"))
            EOLSymb = "\n";

        SentenceModel model = new SentenceModel(is);
        SentenceDetectorME sdetector = new SentenceDetectorME(model);
        Span sentences[] = sdetector.sentPosDetect(instring);
        Main.sentences = new ArrayList<>();
        FullSentences = new ArrayList<>();
        FullSentencesIndexes = new ArrayList<>();
        for (int i = 0; i < sentences.length; i++) {
            Span span = sentences[i];
            // Splitting drops trailing empty strings, which the end-of-span check below makes up
            // for.
            String[] ss = instring.substring(span.getStart(), span.getEnd()).split(EOLSymb);
            int offset = 0;
                    for (int j = 0; j < ss.length; j++){
                        String s = ss[j];
                        // Empty pieces come from consecutive line breaks and only move the offset
                        // on.
                        if (s.isEmpty()) { // split can be quirky, need to check for 0-length strings
                            offset += EOLSymb.length();
                            continue;
                        }

                        ArrayList<String> TextSentence = ExtractTextWords(s);
                        // Puts a line break before each U+FFFD and U+2022 in the display text,
                        // while the span below still uses the length of the unchanged line.
                        String fullSentence = s.replace("\uFFFD", EOLSymb+"\uFFFD").replace("\u2022",EOLSymb+"\u2022");

                        ArrayList<String> POSTags = new ArrayList<>();
                        // Arguments run left to right, so RemoveUnnecessaryPOSWords refills
                        // POSTags before LemmatizeWords reads it; with features off, an empty word
                        // list is kept instead of null.
                        if(TextSentence.size()<=0 && NeedDetermineFeatures)
                            Main.sentences.add(null);
                        else
                            Main.sentences.add(LemmatizeWords(RemoveUnnecessaryPOSWords(RemoveStopWords(TextSentence), POSTags), POSTags));

                        FullSentences.add(fullSentence);
                        // Example: a span starting at 100 with text "ab\r\ncd" gives 100–102, the
                        // offset then becomes 4, and the second line gives 104–106.
                        FullSentencesIndexes.add (new Span(span.getStart() + offset, span.getStart() + offset + s.length()));
                        offset += s.length();
                        if (j != ss.length-1 || instring.substring(span.getStart(), span.getEnd()).endsWith(EOLSymb))
                            offset += EOLSymb.length(); // only true if we split them
                    }
        }
    }

    static ArrayList<String> ExtractTextWords(String para)
    {
        // Keeps letter-only tokens that follow start, whitespace, ( [ " or / and precede end,
        // whitespace, ) ] , ' " / or a period, so "well-known", "x2" and "end?" yield nothing.
        Pattern textWordsPattern = Pattern.compile("(?:^|[(\\[\\s\"/])([A-Za-z]+)(?=$|[\\s)\\],'\"/\\.])", Pattern.MULTILINE);
        Matcher textWordsMatch = textWordsPattern.matcher(para);
        ArrayList<String> TextWords = new ArrayList<>();
        while (textWordsMatch.find()) {
            String tw = textWordsMatch.group(textWordsMatch.groupCount()).toLowerCase().trim();
            if (tw.length() > 0)
                TextWords.add(tw);
    }

        Pattern AllWordsPattern = Pattern.compile("\\b\\w+\\b", Pattern.MULTILINE);
        Matcher AllWordsMatch = AllWordsPattern.matcher(para);
        int AllWordsCount = 0;
        while (AllWordsMatch.find())
            AllWordsCount++;

        // Example: "Call 555 now." has 2 text words of 3 total, and 2 > 1.98 keeps them; "x2 and
        // 10" has 1 of 3 and returns an empty list.
        if (TextWords.size() > AllWordsCount*MeaningfulWordsInSentenceLimit)
        {
            return TextWords;
        }
        else
            return new ArrayList<>();
    }


    public static ArrayList<String> RemoveStopWords(ArrayList<String> words) throws IOException {

        // Splits on "\n" and matches exactly and case-sensitively against the already lowercased
        // words; an empty file is read again on every call.
        if (StopWordsTable.size() == 0) {
            String[] StopWords = readFile("stop_word.txt", StandardCharsets.UTF_8).split("\n");
            for (String sw : StopWords) {
                StopWordsTable.add(sw);
            }
        }
        ArrayList<String> res = new ArrayList<>();
        for (String word : words) {
            if (!StopWordsTable.contains(word))
                res.add(word);
        }
        return res;
    }


    public static ArrayList<String>  RemoveUnnecessaryPOSWords(ArrayList<String> words, ArrayList<String> POSTags) throws IOException {
        if(tagger == null)
            tagger = new POSTaggerME(new POSModel(new FileInputStream( "en-pos-perceptron.bin" )));
        ArrayList<String> res = new ArrayList<>();
        // POSTags is an output parameter, refilled so that it stays the same length as the
        // returned word list.
        POSTags.clear();
        String[] posTags = tagger.tag(words.toArray(new String[0]));
        for (int i = 0; i < posTags.length; i++) {
            // Drops the Penn Treebank tags CD (numbers), NNP (proper nouns), DT (determiners) and
            // SYM (symbols).
            if (!posTags[i].equals("CD") && !posTags[i].equals("NNP") && !posTags[i].equals("DT") && !posTags[i].equals("SYM"))
            {
                res.add(words.get(i));
                POSTags.add(posTags[i]);
            }
        }
        return res;
    }


    public static ArrayList<String> LemmatizeWords(ArrayList<String> words, ArrayList<String> POSTags) throws IOException {
        if (lemmatizer == null) {
            lemmatizer = new DictionaryLemmatizer(new FileInputStream("en-lemmatizer.dict"));
        }
        // Needs words and POSTags to be the same length, which RemoveUnnecessaryPOSWords ensures.
        String[] lemmas = lemmatizer.lemmatize(words.toArray(new String[0]),POSTags.toArray(new String[0]));

        ArrayList<String> res = new ArrayList<>();
        for (int i = 0; i < lemmas.length; i++) {
            // The lemmatizer returns "O" for words missing from its dictionary, so the original
            // word is kept instead.
            if (!lemmas[i].equals("O"))
                res.add(lemmas[i]);
            else
                res.add(words.get(i));
        }
        return res;
    }

}
