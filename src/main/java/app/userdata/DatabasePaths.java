package app.userdata;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Where the app's records live in the database.
 */
public final class DatabasePaths {
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** category, user id */
    public static final Path attendeePath = new Path("attendees/%s/%s");
    /** shortcode, winner user id */
    public static final Path giveawayWinnersPath = new Path("giveaways/%s/winners/%s");
    /** shortcode, winner user id */
    public static final Path giveawayResultPath = new Path("giveaways/%s/results/%s");
    /** username */
    public static final Path promotionPath = new Path("promotions/%s");

    private DatabasePaths() {
    }

    public static final class Path {
        private final String template;

        private Path(String template) {
            this.template = template;
        }

        public String build(Object... keys) {
            return String.format(Locale.US, template, keys);
        }
    }
}
