/*
 * Runs each client program in its own JVM and fresh temporary folder against one local
 * ChallengeServer process shared by the class, then checks what that server printed about the
 * requests it got. startStandIn must run first: it learns the server's port from its first output
 * line and leaves a daemon thread copying every later line into STAND_IN_OUTPUT, which received()
 * scans. Each test writes a ConnInfo file with a token of its own, so the server's per-token round
 * counter starts at zero for it and its requests can be picked out; the Client test reads the
 * requests under YOUR_TEAM_TOKEN. Expected rounds, nicks and saved files all come from the same
 * round JSON files the server serves.
 */
package org.lorrelin.erisk.util.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorrelin.erisk.util.client.vo.Post;
import org.lorrelin.erisk.util.client.vo.TeamDecision;

/**
 * One test a job of shared/JOBS.md. Each program runs as a user runs it: its own JVM, its own working
 * folder with its ConnInfo file, against the challenge-service stand-in in stubs/, started here once.
 * Each test uses a token of its own, since the stand-in keeps the progress per token.
 */
class JobsTest {

    private static final String PKG = "org.lorrelin.erisk.util.client.";
    /**
     * Absolute, so the test JVM and the server process it starts name the same folder.
     */
    private static final Path ROUNDS = Path.of("stubs", "rounds").toAbsolutePath();
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Filled by the reader thread and read by the test thread, hence a copy-on-write list.
     */
    private static final List<String> STAND_IN_OUTPUT = new CopyOnWriteArrayList<>();
    private static Process standIn;
    private static int port;
    /**
     * Counter that gives each sync request a token never used before.
     */
    private static int syncs;

    /**
     * JUnit gives each test a new folder, so working folders and saved writings never mix between
     * tests.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startStandIn() throws IOException {
        // Port 0 lets the operating system pick a free port; the merged stderr also reaches the
        // reader below.
        standIn = new ProcessBuilder(java(), "stubs/ChallengeServer.java", "0", ROUNDS.toString())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream(), UTF_8));
        String first = out.readLine();
        assertNotNull(first, "the stand-in did not start");
        port = Integer.parseInt(first.replaceAll(".*127\\.0\\.0\\.1:(\\d+)/.*", "$1"));
        // Draining the rest keeps the server from blocking on a full pipe; as a daemon the thread
        // does not hold the JVM open.
        Thread reader = new Thread(() -> out.lines().forEach(STAND_IN_OUTPUT::add));
        reader.setDaemon(true);
        reader.start();
    }

    @AfterAll
    static void stopStandIn() {
        standIn.destroy();
    }

    @Test
    void clientSubmitsRunsZeroToFourForEachRoundUntilNoWritingsAreLeft() throws Exception {
        // Passes the server host as a system property; unlike the other tests, no ConnInfo file is
        // written.
        run("-Derisk.host=localhost:" + port, PKG + "Client");

        List<String> expected = new ArrayList<>();
        // Per round: one "round=N" fetch, then runs 0 to 4, each naming that round's users in file
        // order; a last fetch gets "round=none" past the final round.
        for (int round = 0; round < rounds(); round++) {
            expected.add("round=" + round);
            for (int run = 0; run < 5; run++) {
                expected.add("run=" + run + " " + nicks(round));
            }
        }
        expected.add("round=none");
        List<String> got = new ArrayList<>();
        for (String request : received("YOUR_TEAM_TOKEN")) {
            if (request.startsWith("round=")) {
                got.add(request);
                continue;
            }
            List<String> nicks = new ArrayList<>();
            for (TeamDecision d : decisions(request)) {
                nicks.add(d.getNick());
                // Every decision must be 0 or 1 and every score in [0, 10).
                assertTrue(d.getDecision() == 0 || d.getDecision() == 1, request);
                assertTrue(d.getScore() >= 0 && d.getScore() < 10, request);
            }
            // Turns "run=2 decisions=[...]" into "run=2 [alder, birch]", matching the
            // List.toString form of nicks(round).
            got.add(request.substring(0, request.indexOf(' ')) + " " + nicks);
        }
        assertEquals(expected, got);
    }

    @Test
    void trialOneSavesTheCurrentRoundOneFilePerUser() throws Exception {
        connInfo("ConnInfo.txt", "job2");
        assertTrue(run(PKG + "Client_trial_1").contains("Round: 0"));
        assertSavedRounds(0);
    }

    @Test
    void trialTwoCommandOneSavesTheCurrentRound() throws Exception {
        connInfo("ConnInfo_testT2.txt", "job3");
        String out = run(PKG + "Client_trial_2", "1");
        // The program's last printed line must be the round number it got, 0 here.
        assertTrue(out.endsWith("\n0"), out);
        assertFalse(out.contains("job3"), "the token is logged: " + out);
        assertSavedRounds(0);
    }

    @Test
    void trialTwoCommandTwoSavesEveryRoundUpToN() throws Exception {
        connInfo("ConnInfo_testT2.txt", "job4");
        // Command 2 with argument 2 fetches rounds 0, 1 and 2, so it prints 2 last.
        assertTrue(run(PKG + "Client_trial_2", "2", "2").endsWith("\n2"));
        assertSavedRounds(2);
        // Asked for a round past the last one, it stops when the service has no more and prints the last it got
        assertTrue(run(PKG + "Client_trial_2", "2", "9").endsWith("\n" + (rounds() - 1)));
        // Up to rounds() - 1, because the fetch after the last round returns an empty list.
        assertSavedRounds(rounds() - 1);
    }

    @Test
    void trialTwoCommandThreeSubmitsZeroForEveryUserAsTheRun() throws Exception {
        connInfo("ConnInfo_testT2.txt", "job5");
        String out = run(PKG + "Client_trial_2", "3", "1");

        StringBuilder expected = new StringBuilder("run=1");
        for (String nick : nicks(0)) {
            // A zero score is appended as the double 0.0, so each line reads "nick\t0\t0.0".
            expected.append('\n').append(nick).append("\t0\t0.0");
        }
        assertEquals(List.of(expected.toString()), receivedDecisions("job5"));
        assertTrue(out.contains("Accepted decisions: " + nicks(0).size()), out);
    }

    @Test
    void trialTwoCommandFourSubmitsEachDecisionsFileAsItsRun() throws Exception {
        connInfo("ConnInfo_testT2.txt", "job6");
        List<String> expected = new ArrayList<>();
        for (int file = 1; file <= 5; file++) {
            // file % 2 gives alder decisions 1, 0, 1, 0, 1 and scores 1.5 to 5.5, so the five runs
            // differ.
            String lines = "alder\t" + file % 2 + "\t" + file + ".5\nbirch\t1\t0.25\ncedar\t0\t9.0";
            Files.writeString(dir.resolve("decisions/" + file + ".txt"), lines + "\n");
            // File 1.txt is expected as run 0, so file N goes out as run N - 1.
            expected.add("run=" + (file - 1) + "\n" + lines);
        }
        run(PKG + "Client_trial_2", "4");
        assertEquals(expected, receivedDecisions("job6"));
    }

    @Test
    void trialTwoLogsPoorArgumentsAndMissingOrMalformedDecisionsFilesWithoutCrashing() throws Exception {
        connInfo("ConnInfo_testT2.txt", "job7");
        // An unknown command "X" must be reported with "poor [args]" while the program still exits
        // with 0.
        assertTrue(run(PKG + "Client_trial_2", "X").contains("poor [args]"));

        // The second line has "yes" where a number belongs; the expected list shows run 0 keeps
        // only alder, the line before it.
        Files.writeString(dir.resolve("decisions/1.txt"), "alder\t1\t0.5\nbirch\tyes\t0.5\ncedar\t0\t1.0\n");
        String out = run(PKG + "Client_trial_2", "4");
        assertTrue(out.contains("SEVERE") && out.contains("NumberFormatException"), out);
        assertTrue(out.contains("FileNotFoundException"), out);
        // Files 2.txt to 5.txt do not exist, so runs 1 to 4 are expected to be submitted empty.
        assertEquals(List.of("run=0\nalder\t1\t0.5", "run=1", "run=2", "run=3", "run=4"),
                receivedDecisions("job7"));
    }

    @Test
    void testSubmitsTheDecisionsInOneTxtAsRunFive() throws Exception {
        connInfo("ConnInfo.txt", "job8");
        // This program reads 1.txt from its working folder, not from the decisions folder.
        Files.writeString(dir.resolve("1.txt"), "alder\t0\t2.5\nbirch\t1\t7.75\n");
        run(PKG + "test");
        assertEquals(List.of("run=5\nalder\t0\t2.5\nbirch\t1\t7.75"), receivedDecisions("job8"));
    }

    /** Writes a ConnInfo file naming the stand-in, the token and two folders that exist. */
    private void connInfo(String name, String token) throws IOException {
        // Five lines: the getwritings URL template, the submit URL template, the token, then the
        // writings and decisions folders, both created first.
        String base = "http://localhost:" + port + "/challenge-service/";
        Files.createDirectories(dir.resolve("writings"));
        Files.createDirectories(dir.resolve("decisions"));
        Files.writeString(dir.resolve(name), base + "getwritings/%s\n" + base + "submit/%s/%d\n" + token
                + "\nwritings\ndecisions\n");
    }

    /** Runs a program in its own JVM in this test's folder; returns what it printed. */
    private String run(String... command) throws Exception {
        // Reuses this JVM's launcher and class path so the program classes are found.
        List<String> line = new ArrayList<>(List.of(java(), "-cp", System.getProperty("java.class.path")));
        line.addAll(List.of(command));
        Path log = dir.resolve("program.log");
        // Output goes to a file rather than a pipe, so nothing has to drain it; stderr is merged
        // so logged errors show up in the text returned.
        Process p = new ProcessBuilder(line).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(log.toFile()).start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        // Kills a program still running after the timeout; an ended one is untouched.
        p.destroyForcibly();
        // Read before the asserts so a failure message carries the program's output; ended is
        // checked before exitValue, which a still-running process could not give.
        String out = Files.readString(log).trim();
        assertTrue(ended, "still running after 60 s: " + out);
        assertEquals(0, p.exitValue(), out);
        return out;
    }

    /** Asserts that the writings folder holds one title<TAB>content file per user for rounds 0..last. */
    private void assertSavedRounds(int last) throws IOException {
        List<String> expected = new ArrayList<>();
        for (int round = 0; round <= last; round++) {
            for (Post p : posts(round)) {
                // User alder in round 2 is expected as file alder_1_2.txt holding title, tab,
                // content.
                expected.add(p.getNick() + "_1_" + round + ".txt=" + p.getTitle() + "\t" + p.getContent());
            }
        }
        List<String> saved = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir.resolve("writings"))) {
            for (Path f : files.sorted().collect(Collectors.toList())) {
                saved.add(f.getFileName() + "=" + Files.readString(f));
            }
        }
        // Both lists are sorted, so the order of the directory listing does not matter.
        Collections.sort(expected);
        assertEquals(expected, saved);
    }

    /** Each request the stand-in had from the token, without its verb and token: "round=N" or "run=R decisions=[...]". */
    private static List<String> received(String token) throws Exception {
        // The stand-in prints a request before it answers; its answer to this one means all before it are read too
        String sync = "sync" + ++syncs;
        // Asks for a round under a new token; the server prints the request before answering, so
        // once that line shows up every earlier request line has been printed.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + port + "/challenge-service/getwritings/" + sync)).build(),
                HttpResponse.BodyHandlers.discarding());
        long deadline = System.currentTimeMillis() + 10_000;
        // The trailing space stops "sync1" from matching a "sync10" line; gives up after 10 s.
        while (STAND_IN_OUTPUT.stream().noneMatch(l -> l.startsWith("GET token=" + sync + " "))) {
            assertTrue(System.currentTimeMillis() < deadline, "the stand-in printed nothing");
            Thread.sleep(20);
        }
        // The surrounding spaces keep token "job5" from matching a "job50" line; the substring
        // drops the verb and token, leaving "round=0" or "run=1 decisions=[...]".
        String mark = " token=" + token + " ";
        return STAND_IN_OUTPUT.stream().filter(l -> l.contains(mark))
                .map(l -> l.substring(l.indexOf(mark) + mark.length())).collect(Collectors.toList());
    }

    /** The decisions the token submitted: "run=R" then nick<TAB>decision<TAB>score a line. */
    private static List<String> receivedDecisions(String token) throws Exception {
        List<String> runs = new ArrayList<>();
        for (String request : received(token)) {
            if (request.startsWith("run=")) {
                // Keeps "run=R", the text before the first space.
                StringBuilder run = new StringBuilder(request.substring(0, request.indexOf(' ')));
                for (TeamDecision d : decisions(request)) {
                    run.append('\n').append(d.getNick()).append('\t').append(d.getDecision()).append('\t').append(d.getScore());
                }
                runs.add(run.toString());
            }
        }
        return runs;
    }

    private static TeamDecision[] decisions(String request) throws IOException {
        // Skips the 10 characters of "decisions=" and parses the JSON array after them.
        return MAPPER.readValue(request.substring(request.indexOf("decisions=") + 10), TeamDecision[].class);
    }

    private static Post[] posts(int round) throws IOException {
        return MAPPER.readValue(ROUNDS.resolve(round + ".json").toFile(), Post[].class);
    }

    private static List<String> nicks(int round) throws IOException {
        return Stream.of(posts(round)).map(Post::getNick).collect(Collectors.toList());
    }

    private static int rounds() {
        int n = 0;
        // Counts files 0.json, 1.json, ... up to the first gap; with 0 to 2 present it returns 3.
        while (Files.exists(ROUNDS.resolve(n + ".json"))) {
            n++;
        }
        return n;
    }

    private static String java() {
        // The java launcher of the running JVM, so child processes use the same Java.
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }
}
