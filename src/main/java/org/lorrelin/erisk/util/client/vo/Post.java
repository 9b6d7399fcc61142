package org.lorrelin.erisk.util.client.vo;

/**
 * One user's writing in a round, as the challenge service hands it out
 * (read by Jackson from nick, number, title, content).
 */
public class Post {

    /**
     * Jackson sets these private fields directly, found through their getters; an absent number
     * stays 0.
     */
    private String nick;
    private int number;
    private String title;
    private String content;

    public String getNick() {
        return nick;
    }

    public int getNumber() {
        return number;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
