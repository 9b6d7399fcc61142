/*
 * Pulls batches of user posts from the challenge service with HTTP GET and sends back a JSON array
 * of per-user decisions with HTTP POST. The first batch that parses fills a static list of user
 * nicknames, and submitDecisions sizes its reply from that list, so getUserWritings must succeed
 * before any submission. main fetches a batch, submits it once for each of five run numbers, then
 * fetches again. The loop stops once a fetch returns an empty list, which is also what a network
 * or parse error produces.
 */
package org.lorrelin.erisk.util.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.lorrelin.erisk.util.client.vo.Post;
import org.lorrelin.erisk.util.client.vo.TeamDecision;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Client {
    private static final Logger logger = LoggerFactory.getLogger(Client.class);

    // Host (and port) of the challenge service; -Derisk.host=HOST:PORT points Client elsewhere
    private static final String HOST = System.getProperty("erisk.host", "erisk.lorrelin.org");
    private static final String ENDPOINT_GET_WRITINGS = "http://" + HOST + "/challenge-service/getwritings/%s";
    private static final String ENDPOINT_SUBMIT_DECISIONS = "http://" + HOST + "/challenge-service/submit/%s/%d";
    /**
     * Filled once, in the order of the first parsed batch, and later batches never change it; a
     * nick that appears twice in that batch is kept twice.
     */
    private static List<String> allUsers;

    public static List<Post> getUserWritings(String teamToken) {

        ObjectMapper mapper = new ObjectMapper();
        // Try-with-resources builds a fresh client per call and closes it on exit, so no
        // connection outlives the method.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpGet request = new HttpGet(String.format(ENDPOINT_GET_WRITINGS, teamToken));
            // The team token is part of the URI, so it is masked in the log
            logger.info("Requesting: {}", request.getMethod() + " " + String.format(ENDPOINT_GET_WRITINGS, "***"));
            request.addHeader("content-type", "application/json");
            HttpResponse response = httpClient.execute(request);

            // The body is parsed whatever the status code; a body that is not a Post array throws
            // a Jackson exception, which is an IOException and lands in the catch below.
            Post[] writings = mapper.readValue(response.getEntity().getContent(), Post[].class);

            if (allUsers == null) {
                allUsers = new ArrayList<>();
                for (Post p : writings) {
                    allUsers.add(p.getNick());
                }
            }
            // The returned list is a fixed-size view backed by the parsed array.
            return Arrays.asList(writings);
        } catch (IOException e) {
            logger.info("IOError network / sever error: {}", e);
            // An empty list here ends the loop in main just as a real end of data would.
            return new ArrayList<>();
        }
    }

    public static void submitDecisions(List<Post> posts, String teamToken, int run) {
        logger.info("Processing {} posts", posts.size());

        // Random decisions for every known user
        TeamDecision[] decisions = new TeamDecision[allUsers.size()];
        for (int i = 0; i < allUsers.size(); i++) {
            // nextInt(0, 2) yields 0 or 1, and nextDouble(0, 10) yields a value in [0, 10); one
            // decision is built per known user, whatever the size of posts, which only feeds the
            // log line.
            decisions[i] = new TeamDecision(allUsers.get(i), ThreadLocalRandom.current().nextInt(0, 2),
                    ThreadLocalRandom.current().nextDouble(0, 10));            
        }

        // Map decisions to JSON
        String body = "";
        ObjectMapper mapper = new ObjectMapper();

        try {
            // If serialization fails, body stays the empty string and that empty body is still
            // posted.
            body = mapper.writeValueAsString(decisions);
        } catch (IOException e) {
            logger.info("JSON mapper fail: {}", e);
        }

        // Request server
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpPost request = new HttpPost(String.format(ENDPOINT_SUBMIT_DECISIONS, teamToken, run));
            StringEntity params = new StringEntity(body);
            request.addHeader("content-type", "application/json");
            request.setEntity(params);

            // BasicResponseHandler returns the body as a string for statuses below 300 and throws
            // an HttpResponseException, an IOException, otherwise.
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String response = httpClient.execute(request, responseHandler);
            // The parsed array is discarded; parsing only checks that the reply is a decision
            // array, and a mismatch goes to the catch.
            mapper.readValue(response, TeamDecision[].class);
            logger.debug("Accepted decisions: {}", response);
        } catch (IOException e) {
            logger.info("IOError network / sever error: {} ", e);
        }
    }

    public static void main(String[] args) {
        String teamToken = "YOUR_TEAM_TOKEN";
        int runs = 5;

        List<Post> posts = getUserWritings(teamToken);
        int sequence = 0;
        while (!posts.isEmpty()) {
            logger.info("Sequence {} with  {} posts", sequence, posts.size());
            // Each run number becomes the last path segment, so runs 0 to 4 each receive their own
            // freshly drawn random decisions.
            for (int run = 0; run < runs; run++) {
                submitDecisions(posts, teamToken, run);
            }
            posts = getUserWritings(teamToken);
            sequence++;
        }

    }

}
