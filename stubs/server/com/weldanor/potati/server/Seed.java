/*
 * Stand-in for the app's own JSON server, which can't be had: its seed data (secret questions,
 * avatars, system domain rules), as plain constants.
 */
package com.weldanor.potati.server;

import java.util.Arrays;
import java.util.List;

final class Seed {

    /** Secret questions: id, status (0 = retired, the app offers only status > 0), English label, French label. */
    static final String[][] QUESTIONS = {
        {"1", "1", "What was the name of your first pet?", "Quel était le nom de votre premier animal ?"},
        {"2", "1", "In which city were you born?", "Dans quelle ville êtes-vous né(e) ?"},
        {"3", "1", "What is your mother's maiden name?", "Quel est le nom de jeune fille de votre mère ?"},
        {"4", "1", "What was your childhood nickname?", "Quel était votre surnom d'enfant ?"},
        {"5", "0", "What was the make of your first car?", "Quelle était la marque de votre première voiture ?"},
    };

    /**
     * Avatar codes in the alphabetical order of the app's avatar_pota* / ic_avatar_pota* drawables:
     * the avatar of index i has id i + 1, the index into avatars_heads / avatars_bodies.
     */
    static final String[] AVATARS = {
        "potacat", "potachon", "potaclown", "potadog", "potadrago", "potafootix", "potagriou",
        "potagroovy", "potalionne", "potameuh", "potamiss", "potamouse", "potamtam", "potanastasia",
        "potanours", "potapinky", "potapinou", "potapirate", "potaslash", "potatrendy"
    };

    /** The teen avatars: ageover above 6 puts them on the app's second (teen) page. */
    static final List<String> TEEN = Arrays.asList(
        "potafootix", "potagriou", "potagroovy", "potamiss", "potamtam", "potanastasia", "potapinky",
        "potapirate", "potaslash", "potatrendy");

    /** Ages (ageover, ageunder) of the kid and teen avatars. */
    static final int[] KID_AGES = {3, 6}, TEEN_AGES = {7, 14};

    /**
     * System rules: domain ("{host}" is this server's host:port), path, action (1 allow, 0 forbid). The first
     * three are the app's own seeds (res/raw/domains) with the same ids, which a sync then replaces alike.
     */
    static final String[][] RULES = {
        {"wikipedia.org", "*", "1"},
        {"youtube.com", "*", "1"},
        {"example.com", "*", "0"},
        {"{host}", "*", "1"},
        {"wikimini.org", "*", "1"},
        {"pbskids.org", "*", "1"},
        {"pokerstars.com", "*", "0"},
    };

    private Seed() {
    }
}
