/*
 * Holds one user's decision and score, fixed once built; Jackson can read it from JSON objects
 * with nick, decision and score keys and write it back through the three getters.
 */
package org.lorrelin.erisk.util.client.vo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A team's decision and score for one user, as posted to the challenge service.
 */
public class TeamDecision {

    private final String nick;
    private final int decision;
    private final double score;

    /**
     * Lets Jackson fill the final fields through this constructor, so no no-argument constructor
     * or setters are needed.
     */
    @JsonCreator
    public TeamDecision(@JsonProperty("nick") String nick, @JsonProperty("decision") int decision,
            @JsonProperty("score") double score) {
        this.nick = nick;
        this.decision = decision;
        this.score = score;
    }

    public String getNick() {
        return nick;
    }

    public int getDecision() {
        return decision;
    }

    public double getScore() {
        return score;
    }
}
