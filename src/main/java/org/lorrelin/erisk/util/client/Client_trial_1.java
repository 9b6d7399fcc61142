/*
 * Extends the same challenge client so that each fetched post is also saved as its own text file,
 * and reports the highest post number in a batch. The fetch methods share the static nickname
 * list, which is filled from the first batch that parses and is needed by both submit methods.
 * submitDecisions_0 fetches a batch and then posts an all-zero decision for every known user.
 * getFirst_N_Writings keeps fetching batches to files until the highest post number reaches a
 * target. main first reads both endpoint formats, the token and the output directory from
 * ConnInfo.txt, then saves a single batch and prints its round number.
 */
package org.lorrelin.erisk.util.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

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

public class Client_trial_1 {

    /**
     * The logger is created for Client.class, so messages from this class appear under Client's
     * logger name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Client.class);

    /**
     * Not final because main overwrites both formats from ConnInfo.txt; the first format must take
     * one %s, and the second a %s followed by a %d.
     */
    private static String ENDPOINT_GET_WRITINGS = "http://erisk.lorrelin.org/challenge-service/getwritings/%s";
    private static String ENDPOINT_SUBMIT_DECISIONS = "http://erisk.lorrelin.org/challenge-service/submit/%s/%d";

    private static List<String> allUsers;

    public static List<Post> getUserWritings(String teamToken) {

        ObjectMapper mapper = new ObjectMapper();
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpGet request = new HttpGet(String.format(ENDPOINT_GET_WRITINGS, teamToken));
            // The team token is part of the URI, so it is masked in the log
            LOGGER.info("Requesting: {}", request.getMethod() + " " + String.format(ENDPOINT_GET_WRITINGS, "***"));
            request.addHeader("content-type", "application/json");
            HttpResponse response = httpClient.execute(request);

            Post[] writings = mapper.readValue(response.getEntity().getContent(), Post[].class);

            if (allUsers == null) {
                allUsers = new ArrayList<>();
                for (Post p : writings) {
                    allUsers.add(p.getNick());
                }
            }
            return Arrays.asList(writings);
        } catch (IOException e) {
            LOGGER.info("IOError network / sever error: {}", e);
            return new ArrayList<>();
        }
    }

    public static int getUserWritings_ToFiles(String teamToken, String dirPath) {

        ObjectMapper mapper = new ObjectMapper();
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpGet request = new HttpGet(String.format(ENDPOINT_GET_WRITINGS, teamToken));
            // The team token is part of the URI, so it is masked in the log
            LOGGER.info("Requesting: {}", request.getMethod() + " " + String.format(ENDPOINT_GET_WRITINGS, "***"));
            request.addHeader("content-type", "application/json");
            HttpResponse response = httpClient.execute(request);

            Post[] writings = mapper.readValue(response.getEntity().getContent(), Post[].class);            
            // Starting at -1 makes an empty batch return -1, the same value the catch returns.
            int round_num = -1;
            if (allUsers == null) {
                allUsers = new ArrayList<>();
                for (Post p : writings) {
                    allUsers.add(p.getNick());
                }
            }
            for (Post p : writings) {
                // For nick "u7" and post number 3 the name is "u7_1_3.txt", so each user gets one
                // file per post number.
                String fileName = p.getNick() + "_1_" + p.getNumber()+".txt";
                // Keeps the largest post number in the batch, which becomes the returned round.
                round_num = Math.max(round_num, p.getNumber() );
                // create collection file if it does not exist
                File f = new File(dirPath, fileName );
                // An existing file is left untouched, so fetching the same batch again writes
                // nothing new.
                if (!f.exists()) {
                    System.out.println("Creating new File..." + fileName);
                    FileWriter writer = new FileWriter(f);
                    // Title and content are joined by a tab and written in the platform default
                    // encoding.
                    writer.write(p.getTitle() + "\t" + p.getContent());
                    writer.close();
                }
            }
            System.out.println("Returning ..... getUserWritings_ToFiles(..)");
            return round_num;
        } catch (IOException e) {
            LOGGER.info("IOError network / sever error: {}", e);
            // Callers cannot tell a failed request apart from an empty batch, since both yield -1.
            return -1 ;
        }
    }

    public static void submitDecisions(List<Post> posts, String teamToken, int run) {
        LOGGER.info("Processing {} posts", posts.size());

        // Random decisions for every known user
        TeamDecision[] decisions = new TeamDecision[allUsers.size()];
        for (int i = 0; i < allUsers.size(); i++) {
            // Same draw as in submitDecisions: a label of 0 or 1 and a score in [0, 10) for each
            // known user.
            decisions[i] = new TeamDecision(allUsers.get(i), ThreadLocalRandom.current().nextInt(0, 2),
                    ThreadLocalRandom.current().nextDouble(0, 10));            
        }

        // Map decisions to JSON
        String body = "";
        ObjectMapper mapper = new ObjectMapper();

        try {
            body = mapper.writeValueAsString(decisions);
        } catch (IOException e) {
            LOGGER.info("JSON mapper fail: {}", e);
        }

        // Request server
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpPost request = new HttpPost(String.format(ENDPOINT_SUBMIT_DECISIONS, teamToken, run));
            StringEntity params = new StringEntity(body);
            request.addHeader("content-type", "application/json");
            request.setEntity(params);

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String response = httpClient.execute(request, responseHandler);
            // Parsing only checks that the reply is a decision array; the result is dropped, and a
            // mismatch is caught below.
            mapper.readValue(response, TeamDecision[].class);
            LOGGER.debug("Accepted decisions: {}", response);
        } catch (IOException e) {
            LOGGER.info("IOError network / sever error: {} ", e);
        }
    }

    public static void submitDecisions_0(String teamToken, int run) {
        
        // retrieve posts 
        List<Post> posts = getUserWritings(teamToken);                
        LOGGER.info("Processing {} posts", posts.size());
        // allUsers is still null only if no fetch has ever parsed, so nothing is submitted then;
        // after a failed fetch with an existing list, zeros are still sent for every known user.
        if (allUsers == null) return;
               
        // create zero decisions
        TeamDecision[] decisions = new TeamDecision[allUsers.size()];
        for (int i = 0; i < allUsers.size(); i++) {
            // Every user gets label 0 and score 0.0.
            decisions[i] = new TeamDecision(allUsers.get(i), 0, 0.0);            
        }

        // Map decisions to JSON
        String body = "";        
        ObjectMapper mapper = new ObjectMapper();
        try {
            body = mapper.writeValueAsString(decisions);
        } catch (IOException e) {
            LOGGER.info("JSON mapper fail: {}", e);
        }

        // Request server
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpPost request = new HttpPost(String.format(ENDPOINT_SUBMIT_DECISIONS, teamToken, run));
            StringEntity params = new StringEntity(body);
            request.addHeader("content-type", "application/json");
            request.setEntity(params);

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String response = httpClient.execute(request, responseHandler);
            TeamDecision[] accepted = mapper.readValue(response, TeamDecision[].class);            
            // Unlike submitDecisions, this logs the count of accepted decisions at info level.
            LOGGER.info("Accepted decisions: {}", accepted.length);
        } catch (IOException e) {
            LOGGER.info("IOError network / sever error: {} ", e);
        }
    }

    /**
     * Example with n = 3: calls returning 1, 2 and 3 end the loop and 3 is returned; a -1 stops it
     * at once and the last good value, or -1, is returned.
     */
    public static int getFirst_N_Writings(String teamToken, String dir, int n) {        
        int current = -1; 
        while ( current < n ) {
            int next = getUserWritings_ToFiles(teamToken, dir);
            if (next < 0) break;
            current = next;
        }
        return current;
    }
    public static void main(String[] args) {

        String teamToken = "YOUR_TEAM_TOKEN";
        String dir = "Data\\writings\\";
        try ( BufferedReader br = new BufferedReader( new FileReader("ConnInfo.txt"))) {
            ENDPOINT_GET_WRITINGS = br.readLine();
            ENDPOINT_SUBMIT_DECISIONS = br.readLine();
            teamToken = br.readLine();
            dir = br.readLine();            
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(Client_trial_1.class.getName()).log(Level.SEVERE, null, ex);                        
        }
        
        // Only one batch is fetched and written here; getFirst_N_Writings is not called.
        int round = getUserWritings_ToFiles(teamToken, dir);
        System.out.println("Round: " + round);

    }

}
