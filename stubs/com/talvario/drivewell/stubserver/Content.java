/*
 * Stand-in for the app server (see AppServer): what the server gives to read: the marketing
 * materials (terms, texts, the personal-insights chart page, badge texts and icons, what each
 * event of a trip's map means, written from the server's own settings and rules), driving tips
 * picked for the user's trips, and the contents of the target views; the FAQ page, and the users'
 * messages to support (mailed to its log).
 */
package com.talvario.drivewell.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import static com.talvario.drivewell.stubserver.AppServer.*;

final class Content {

    /** Driving tips: id, type (DrivingTip.DrivingTipType), text. */
    static final String[][] TIPS = {
            {"g1", "GENERAL", "Plan your route before you set off, so you never need your phone on the way."},
            {"g2", "GENERAL", "Keep a distance of at least two seconds to the car in front."},
            {"a1", "ACCELERATION", "Press the pedal gently when you pull away; you save fuel too."},
            {"b1", "BRAKING", "Look far ahead and lift off early, so you seldom need to brake hard."},
            {"c1", "CORNERING", "Slow down before a bend, not in it."},
            {"s1", "SPEEDING", "Watch the limit where it changes: at town signs and road works."},
            {"d1", "DISTRACTION", "Put your phone away before you drive; it can wait."},
    };
    /** The events of a trip's map, for its feedback dialog: FEEDBACK_ key, title, what it means. */
    static final String[][] FEEDBACK = {
            {"ACCEL", "Hard acceleration", "The car sped up sharply here. Pull away gently: it is safer and saves fuel."},
            {"BRAKE", "Hard braking", "The car slowed down sharply here. Look far ahead and lift off early."},
            {"TURN", "Hard turn", "The car took this turn fast. Slow down before a bend, not in it."},
            {"SPEEDING", "Speeding", "The car drove faster than the limit here."},
            {"DISTRACTION", "Phone use", "The phone was moved while the car was moving."},
    };
    /** The last trips that decide which tips come first. */
    static final int TIP_TRIPS = 10;
    static final int ICON_SIZE = 96;
    /** Where support requests are mailed. */
    static final String SUPPORT_EMAIL = "support@localhost";

    private final AppServer mServer;

    Content(AppServer server) {
        mServer = server;
        server.route("get_marketing_materials", false, this::marketingMaterials);
        server.route("faq", false, this::faq);
        server.route("email_support", true, this::emailSupport);
        server.route("badge_icon", false, this::badgeIcon);
        server.route("get_tips", true, this::tips);
        server.route("get_target_view_contents", true, this::targetViewContents);
    }

    private static void put(JsonObject materials, String key, String text, String url) {
        materials.add(key, json("text", text, "url", url));
    }

    private JsonElement marketingMaterials(Call c) {
        String site = "https://" + c.headers.getFirst("Host") + "/";
        JsonObject m = new JsonObject();
        put(m, "TERMS_TRIAL", "<h3>Terms of use</h3><p>The trial lets you record and score your trips for "
                + Accounts.TRIAL_DAYS + " days from registration. After that, recording stops.</p>"
                + "<p>Your trips are scored from the events recorded on them: hard braking, hard acceleration, "
                + "hard turns, speeding, phone use and night driving.</p>", null);
        put(m, "REGISTER_EMAIL_INFO_POPUP", "You log in with your e-mail address: we mail you a "
                + Accounts.PIN_DIGITS + "-digit PIN each time.", null);
        put(m, "TRIP_LABELING_TUTORIAL_DESCRIPTION", "Tap a trip to say how you travelled: only the trips you drove "
                + "count towards your score, badges and leaderboard.", null);
        put(m, "SHARE_URL", site, null);
        put(m, "FAQ_LINK", "FAQ", "https://" + c.headers.getFirst("Host") + PATH_PREFIX + "faq");
        put(m, "SHARE_TITLE_MAP", "My trip", null);
        put(m, "SHARE_TEXT_MAP", "How I drove on this trip.", null);
        put(m, "SHARE_TITLE_BADGE", "A new badge", null);
        put(m, "SHARE_TEXT_BADGE", "I earned the %s badge.", null);
        StringBuilder contest = new StringBuilder("<h3>Drive well and win</h3><ul>");
        for (Object[] badge : Trips.BADGES) {
            String title = title((String) badge[0]);
            contest.append("<li>").append(title).append(": ").append(summary(badge)).append("</li>");
            put(m, "BADGE_TITLE_" + badge[0], title, null);
            put(m, "BADGE_SUMMARY_" + badge[0], summary(badge), null);
            put(m, "BADGE_ACHIEVED_ICON_" + badge[0], null, "https://" + c.headers.getFirst("Host") + PATH_PREFIX
                    + "badge_icon?handle=" + badge[0]);
        }
        put(m, "DRIVE_WELL_AND_WIN", contest.append("</ul>").toString(), null);
        for (String[] event : FEEDBACK) {
            m.add("FEEDBACK_" + event[0], json("text", event[1], "html", "<p>" + event[2]
                    + "</p><p>If this is wrong, tell us with Contact support.</p>"));
        }
        put(m, "PERSONAL_INSIGHTS_TITLE", "Your last " + Trips.INSIGHT_DAYS + " days", null);
        put(m, "PERSONAL_INSIGHTS_EVENTS_DICT_STRING", "{\"1\": \"Hard braking\", \"2\": \"Hard acceleration\", "
                + "\"3\": \"Hard turns\", \"4\": \"Speeding\", \"5\": \"Phone use\"}", null);
        put(m, "PERSONAL_INSIGHTS_TEXT_DICT_STRING", "{\"trips\": \"trips\", \"events\": \"events\"}", null);
        // The card sets events, drives, event_type_strings, localized_strings and use_miles, then
        // calls displayChart().
        put(m, "PERSONAL_INSIGHTS_CHART_1_HTML", "<html><body><div id=\"chart\"></div><script>"
                + "var events = [], drives = [], event_type_strings = {}, localized_strings = {}, use_miles = false;"
                + "function displayChart() {"
                + " var html = '<p>' + drives.length + ' ' + (localized_strings.trips || 'trips') + '</p>';"
                + " for (var i = 0; i < events.length; i++) {"
                + "  var e = events[i];"
                + "  html += '<div>' + (event_type_strings[e.event_type] || e.event_type) + ': ' + e.count"
                + "   + '<div style=\"background:#2f6fb0;height:8px;width:' + (e.count * 12) + 'px\"></div></div>';"
                + " }"
                + " document.getElementById('chart').innerHTML = html;"
                + "}</script></body></html>", null);
        return json("materials", m);
    }

    /** The FAQ page that FAQ_LINK names: answers from the server's own rules. */
    private Object faq(Call c) {
        return "<html><body><h3>FAQ</h3><p><b>How do I log in?</b> With your e-mail address: we mail you a "
                + Accounts.PIN_DIGITS + "-digit PIN each time.</p><p><b>How long is the trial?</b> "
                + Accounts.TRIAL_DAYS + " days from registration.</p><p><b>How is a trip scored?</b> From 100, less "
                + "points for each hard brake, hard acceleration, hard turn, speeding, phone use and a start at night.</p>"
                + "</body></html>";
    }

    /** A message for the support team, mailed to it with the sender's address. */
    private JsonElement emailSupport(Call c) throws ApiError {
        String body = c.string("body");
        if (body == null || body.trim().isEmpty()) {
            throw new ApiError(BAD_REQUEST, "body is required");
        }
        mServer.mail(SUPPORT_EMAIL, "Support request from " + c.session.account.email, body);
        return new JsonObject();
    }

    /** "TEN_PHONE_FREE_TRIPS" gives "Ten phone free trips". */
    private static String title(String handle) {
        String words = handle.replace('_', ' ').toLowerCase(Locale.US);
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    private static String summary(Object[] badge) {
        return "Earned with " + badge[2] + " " + badge[1] + ".";
    }

    /** A badge's icon: a disc in a colour of its own. */
    private Object badgeIcon(Call c) throws ApiError {
        String handle = c.query.get("handle");
        if (handle == null) {
            throw new ApiError(BAD_REQUEST, "handle is required");
        }
        BufferedImage image = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((handle.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
        g.fillOval(0, 0, ICON_SIZE, ICON_SIZE);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }

    /**
     * The tips for the kinds of event on the user's last trips, the most frequent first, then the
     * general ones.
     */
    private JsonElement tips(Call c) {
        List<Trips.Trip> trips = Trips.driven(c.session.account);
        trips = trips.subList(Math.max(0, trips.size() - TIP_TRIPS), trips.size());
        List<Object[]> ranked = new ArrayList<>();
        for (Object[] category : Trips.CATEGORIES) {
            int count = 0;
            for (Trips.Trip trip : trips) {
                count += trip.events[(Integer) category[1]];
            }
            if (count > 0) {
                ranked.add(new Object[] {category[0], count});
            }
        }
        ranked.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
        ranked.add(new Object[] {"GENERAL", 0});
        JsonArray tips = new JsonArray();
        for (Object[] type : ranked) {
            for (String[] tip : TIPS) {
                if (tip[1].equals(type[0])) {
                    tips.add(json("id", tip[0], "type", tip[1], "body", tip[2]));
                }
            }
        }
        return json("tips", tips);
    }

    /** The user's last seven days, for the weekly-summary view that a push names, and the rewards programme. */
    private JsonElement targetViewContents(Call c) {
        int trips = 0;
        double km = 0;
        float score = 0;
        for (Trips.Trip trip : Trips.driven(c.session.account)) {
            if (trip.startMs >= System.currentTimeMillis() - 7 * Trips.DAY_MS) {
                trips++;
                km += trip.distanceKm;
                score += trip.score();
            }
        }
        JsonObject contents = json("TARGET_VIEW_WEEKLY_SUMMARY", String.format(Locale.US,
                "<p>Your week: %d trips, %.1f km, average score %.0f.</p>", trips, km, trips == 0 ? 0 : score / trips));
        String rewards = Rewards.settings(c.session.account);
        if (rewards != null) {
            contents.addProperty("REWARD_SETTINGS", rewards);
        }
        return contents;
    }
}
