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

/**
 * This is a simple client which shows how to connect and retrieve information
 * (user's posts) and post decisions in eRisk.
 */
public class test {

    private static final Logger logger = LoggerFactory.getLogger(Client.class);
    /**
     * Both templates are overwritten from ConnInfo.txt in main. Replacements must keep %s for the
     * token, and the submit template must also keep %d for the run.
     */
    private static String ENDPOINT_GET_WRITINGS = "http://erisk.lorrelin.org/challenge-service/getwritings/%s";
    private static String ENDPOINT_SUBMIT_DECISIONS = "http://erisk.lorrelin.org/challenge-service/submit/%s/%d";

    /**
     * Holds the nicks from the first successful fetch. It is never refreshed by later fetches.
     */
    private static List<String> allUsers;
    

    /**
     * This calls the endpoint of eRisk for retrieving all the posts (one per
     * user) from its server. In this example scenario, the posts are
     * represented in a Java List.
     *
     * @param teamToken - user's assigned token.
     * @return - list of Post
     */
    public static List<Post> getUserWritings(String teamToken) {

        // Using Jackson to parse the posts
        ObjectMapper mapper = new ObjectMapper();

        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            // 1. Creating the HTTP method.
            HttpGet request = new HttpGet(String.format(ENDPOINT_GET_WRITINGS, teamToken));
            // The token is replaced by "***" in the logged URL.
            logger.info("Requesting: {}", request.getMethod() + " " + String.format(ENDPOINT_GET_WRITINGS, "***"));

            // 2. Adding headers: this tells the server that you'll obtain a JSON object.
            request.addHeader("content-type", "application/json");

            // 3. Making the actual call to the server
            HttpResponse response = httpClient.execute(request);

            // 4. Read json response and process as Post[] and convert to a List.
            Post[] writings = mapper.readValue(response.getEntity().getContent(), Post[].class);

            // Only the first fetch fills the user list that the submit methods iterate over.
            if (allUsers == null) {
                allUsers = new ArrayList<String>();
                for (Post p : writings) {
                    allUsers.add(p.getNick());
                }
            }

            return Arrays.asList(writings);
        } catch (IOException e) {
            // Jackson parse errors are IOExceptions as well, so a bad body also gives the empty
            // list.
            logger.info("IOError network / sever error: {}", e);
        }

        return new ArrayList<Post>();
    }
    
    /**
     * Saves each fetched post to its own file and returns the highest post number, or -1 on an
     * empty response or a failed fetch.
     */
    public static int getUserWritings_ToFiles(String teamToken, String dirPath) {

        // Using Jackson to parse the posts
        ObjectMapper mapper = new ObjectMapper();

        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            // 1. Creating the HTTP method.
            HttpGet request = new HttpGet(String.format(ENDPOINT_GET_WRITINGS, teamToken));
            logger.info("Requesting: {}", request.getMethod() + " " + String.format(ENDPOINT_GET_WRITINGS, "***"));

            // 2. Adding headers: this tells the server that you'll obtain a JSON object.
            request.addHeader("content-type", "application/json");

            // 3. Making the actual call to the server
            HttpResponse response = httpClient.execute(request);

            // 4. Read json response and process as Post[] and convert to a List.
            Post[] writings = mapper.readValue(response.getEntity().getContent(), Post[].class);
            
            int round_num = -1;
            
            if (allUsers == null) {                
                allUsers = new ArrayList<String>();                
                for (Post p : writings) {                    
                    allUsers.add(p.getNick());
                }
            }

            for (Post p : writings) {
                // For example, nick u7 with post number 3 is saved as u7_1_3.txt.
                String fileName = p.getNick() + "_1_" + p.getNumber() + ".txt";
                round_num = Math.max(round_num, p.getNumber());
                File f = new File(dirPath, fileName);
                // Files already present are skipped, so refetching a round writes nothing new.
                if (!f.exists()){
                    System.out.println("Creating new File..." + fileName);
                    FileWriter writer = new FileWriter(f);
                    writer.write(p.getTitle() + "\t" + p.getContent());
                    writer.close();
                }
            }
            
            System.out.println("Returning ..... getUserWritings_ToFiles(..)");
            return round_num;
            
        } catch (IOException e) {
            logger.info("IOError network / sever error: {}", e);
        }

        return -1;
    }
    

    /**
     * Posting decisions for earch user posts.
     */
    public static void submitDecisions(List<Post> posts, String teamToken, int run) {
        // Lets process the posts. Deciding randomly.
        logger.info("Processing {} posts", posts.size());

        // Builds one decision per known user, and needs allUsers filled by an earlier fetch. The
        // posts argument only feeds the log.
        TeamDecision[] decisions = new TeamDecision[allUsers.size()];

        for (int i = 0; i < allUsers.size(); i++) {
            // The decision is 0 or 1, because the bound 2 is exclusive, and the score lies in [0,
            // 10).
            decisions[i] = new TeamDecision(allUsers.get(i),
                    ThreadLocalRandom.current().nextInt(0, 2),
                    ThreadLocalRandom.current().nextDouble(0, 10));
        }

        String body = "";
        ObjectMapper mapper = new ObjectMapper();

        // Using Jackson to stringify the TeamDecision object.
        try {
            body = mapper.writeValueAsString(decisions);
        } catch (IOException e1) {
            logger.info("JSON mapper fail: {}", e1);
        }

        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            // 1. Creating the HTTP method.
            HttpPost request = new HttpPost(String.format(ENDPOINT_SUBMIT_DECISIONS, teamToken, run));
            StringEntity params = new StringEntity(body);

            // 2. Adding headers: this tells the server that you'll send a JSON object.
            request.addHeader("content-type", "application/json");
            request.setEntity(params);

            // 3. Making the actual call to the server
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            // Any status of 300 or above makes BasicResponseHandler throw, which is caught below.
            String response = httpClient.execute(request, responseHandler);

            // 4. Read json response and convert to a nice TeamDecision array
            mapper.readValue(response, TeamDecision[].class);

            logger.debug("Accepted decisions: {}", response);
        } catch (IOException e) {
            logger.info("IOError network / sever error: {} ", e);
        }
    }
    
    public static void submitDecisions_4rmFile(String decFileName, String teamToken, int run) {
        // Reads tab-separated decisions (nick, decision, score), one per line.
        ArrayList<TeamDecision> decisions_AL = new ArrayList<> ();
        
        String line;
        try (BufferedReader br = new BufferedReader(new FileReader(decFileName))) {
            while ((line = br.readLine()) != null) {
                // Each line needs at least nick, decision and score, separated by tabs.
                String[]values = line.split("\t");
                decisions_AL.add( new TeamDecision(values[0],
                    Integer.parseInt(values[1]),
                    Double.parseDouble(values[2])));
                
            }
        } catch (Exception ex) {
            // Reading stops at the first bad line, but earlier lines are still submitted. A
            // missing file posts an empty array.
            java.util.logging.Logger.getLogger(Client_trial_2.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        TeamDecision[] decisions = new TeamDecision[decisions_AL.size()];
        decisions = decisions_AL.toArray(decisions);
        
        String body = "";
        ObjectMapper mapper = new ObjectMapper();

        // Using Jackson to stringify the TeamDecision object.
        try {
            body = mapper.writeValueAsString(decisions);
        } catch (IOException e1) {
            logger.info("JSON mapper fail: {}", e1);
        }

        // Submits under run - 1; run 6 is posted as run 5.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            // 1. Creating the HTTP method.
            HttpPost request = new HttpPost(String.format(ENDPOINT_SUBMIT_DECISIONS, teamToken, run-1));
            StringEntity params = new StringEntity(body);

            // 2. Adding headers: this tells the server that you'll send a JSON object.
            request.addHeader("content-type", "application/json");
            request.setEntity(params);

            // 3. Making the actual call to the server
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String response = httpClient.execute(request, responseHandler);

            // 4. Read json response and convert to a nice TeamDecision array
            mapper.readValue(response, TeamDecision[].class);

            logger.debug("Accepted decisions: {}", response);
        } catch (IOException e) {
            logger.info("IOError network / sever error: {} ", e);
        }
    }

    
    /**
     * Sends decision 0 with score 0.0 for every known user.
     */
    public static void submitDecisions_0(String teamToken, int run) {
        // Lets process the posts. Deciding 0 for every user.
        List<Post> posts = getUserWritings(teamToken);
        
        logger.info("Processing {} posts", posts.size());
        // Nothing is sent unless some fetch, including the one above, has filled allUsers.
        if (allUsers == null) return;

        TeamDecision[] decisions = new TeamDecision[allUsers.size()];

        for (int i = 0; i < allUsers.size(); i++) {
            decisions[i] = new TeamDecision(allUsers.get(i),
                    0,
                    0.0);            
        }

        String body = "";
        ObjectMapper mapper = new ObjectMapper();

        // Using Jackson to stringify the TeamDecision object.
        try {
            body = mapper.writeValueAsString(decisions);
        } catch (IOException e1) {
            logger.info("JSON mapper fail: {}", e1);
        }

        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            // 1. Creating the HTTP method.
            HttpPost request = new HttpPost(String.format(ENDPOINT_SUBMIT_DECISIONS, teamToken, run));
            StringEntity params = new StringEntity(body);

            // 2. Adding headers: this tells the server that you'll send a JSON object.
            request.addHeader("content-type", "application/json");
            request.setEntity(params);

            // 3. Making the actual call to the server
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String response = httpClient.execute(request, responseHandler);

            // 4. Read json response and convert to a nice TeamDecision array
            TeamDecision[] accepted = mapper.readValue(response, TeamDecision[].class);

            logger.info("Accepted decisions: {}", accepted.length);
        } catch (IOException e) {
            logger.info("IOError network / sever error: {} ", e);
        }
    }
    
    
    /**
     * Fetches repeatedly until the highest post number is at least n; for n = 3 it stops after a
     * fetch returning 3 or more. Returns -1 only if the first fetch fails.
     */
    public static int getFirst_N_Writings(String teamToken, String dir, int n){        
        int current = -1; 
        while (current < n) {
            int next = getUserWritings_ToFiles(teamToken, dir);
            // An empty or failed fetch ends the loop and keeps the last good number.
            if (next < 0) break;
            current = next;
        }
        
        return current;
    }
    
    
    public static void main(String[] args) {
        
        String teamToken = "YOUR_TEAM_TOKEN";    
        String wrDir = "Data\\writings\\";
        String decDir = "";
        
        try {
            // Lines are read in this order: writings endpoint, submit endpoint, token, writings
            // dir, decisions dir. The defaults stay if the file cannot be opened.
            BufferedReader br = new BufferedReader(new FileReader("ConnInfo.txt"));
            try {
                ENDPOINT_GET_WRITINGS = br.readLine();
                ENDPOINT_SUBMIT_DECISIONS = br.readLine();
                teamToken = br.readLine();
                wrDir = br.readLine();
                decDir = br.readLine();                
            } finally {
                br.close();
            }
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(Client_trial_1.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // Reads 1.txt from the working directory and submits it with run 6, which is posted as run
        // 5 because one is subtracted.
        String fileName = "1.txt";
        submitDecisions_4rmFile(fileName, teamToken, 6);
    }

}
