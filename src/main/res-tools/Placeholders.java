/*
 * Generates every PNG listed in ICONS in one pass of main: each icon is drawn on a 24 by 24 ARGB
 * grid, its word is stamped pixel by pixel from the FONT bitmaps, and the grid is then doubled to
 * 48 by 48 and written to the drawable of that name. An icon's colour depends only on its position
 * in ICONS.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Draws the placeholder icons of src/main/res/drawable: each a solid shape in its own colour with its word cut out
 * (the app tints icons by their alpha), on a 24 px grid written at 48 px. Run from the project root:
 *   java src/main/res-tools/Placeholders.java
 * "|" breaks a word's lines; "^" and "v" are arrows; a name ending in "_off" is a frame with the word drawn in.
 */
public class Placeholders {
    /**
     * Each glyph is five rows separated by "/", with '#' marking a set pixel; a row's length is
     * the glyph width, 3 to 5, and a word may use only these characters, since any other makes
     * FONT.get return null and the run fail.
     */
    static final Map<Character, String> FONT = Map.ofEntries(
            Map.entry('A', ".#./#.#/###/#.#/#.#"), Map.entry('B', "##./#.#/##./#.#/##."), Map.entry('C', ".##/#../#../#../.##"),
            Map.entry('D', "##./#.#/#.#/#.#/##."), Map.entry('E', "###/#../##./#../###"), Map.entry('F', "###/#../##./#../#.."),
            Map.entry('G', ".##/#../#.#/#.#/.##"), Map.entry('H', "#.#/#.#/###/#.#/#.#"), Map.entry('I', "###/.#./.#./.#./###"),
            Map.entry('K', "#.#/#.#/##./#.#/#.#"), Map.entry('L', "#../#../#../#../###"), Map.entry('M', "#...#/##.##/#.#.#/#...#/#...#"),
            Map.entry('N', "#..#/##.#/#.##/#..#/#..#"), Map.entry('O', ".#./#.#/#.#/#.#/.#."), Map.entry('P', "##./#.#/##./#../#.."),
            Map.entry('Q', ".#./#.#/#.#/##./.##"), Map.entry('R', "##./#.#/##./#.#/#.#"), Map.entry('S', ".##/#../.#./..#/##."),
            Map.entry('T', "###/.#./.#./.#./.#."), Map.entry('U', "#.#/#.#/#.#/#.#/###"), Map.entry('V', "#.#/#.#/#.#/#.#/.#."),
            Map.entry('W', "#...#/#...#/#.#.#/##.##/#...#"), Map.entry('X', "#.#/#.#/.#./#.#/#.#"), Map.entry('Y', "#.#/#.#/.#./.#./.#."),
            Map.entry('Z', "###/..#/.#./#../###"), Map.entry('+', ".../.#./###/.#./..."));

    /**
     * Pairs of drawable file name without .png and the word to draw; inserting or reordering
     * entries changes the hue of every later icon.
     */
    static final String[][] ICONS = {
            {"abc_ic_ab_back_mtrl_am_alpha", "BACK"}, {"action_add_to_calendar", "CALEN|DAR"}, {"action_add_to_contacts", "CONT|ACT"},
            {"action_call", "CALL"}, {"action_cancel", "CAN|CEL"}, {"action_delete", "DEL|ETE"}, {"action_done", "DONE"},
            {"action_download", "DOWN|LOAD"}, {"action_edit", "EDIT"}, {"action_email", "EMAIL"}, {"action_location", "LOCA|TION"},
            {"action_lock", "LOCK"}, {"action_myplan_on", "FAVOR|ITES"}, {"action_myplan_off", "FAVOR|ITES"},
            {"action_open_in_browser", "OPEN|WEB"}, {"action_password", "PASS|WORD"}, {"action_scan", "SCAN"},
            {"action_search", "SEAR|CH"}, {"action_share", "SHARE"}, {"action_zoom", "ZOOM"}, {"analytics", "ANALY|TICS"},
            {"arrow_down", "v"}, {"arrow_up", "^"}, {"list_icon_company", "COMP|ANY"}, {"list_icon_people", "PEOP|LE"},
            {"list_icon_position", "POSI|TION"}, {"list_icon_time", "TIME"}, {"login", "LOG|IN"}, {"logout", "LOG|OUT"},
            {"map_list", "MAP"}, {"notification", "ALERT"}, {"send_message", "SEND"}, {"zoom_out", "FULL"},
            {"menu_icons_eventnews_normal", "NEWS"}, {"menu_icons_exhibitors_normal", "EXHIB|ITORS"},
            {"menu_icons_inbox_normal", "INBOX"}, {"menu_icons_meetings_normal", "MEET|INGS"}, {"menu_icons_q_and_a_normal", "Q+A"},
            {"menu_icons_sessions_normal", "SESS|IONS"}, {"menu_icons_settings_normal", "SETT|INGS"},
            {"menu_icons_update_normal", "UP|DATE"}};

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < ICONS.length; i++) {
            String name = ICONS[i][0], word = ICONS[i][1];
            // The hue advances 0.618034 per index and wraps with % 1, e.g. index 2 gives 1.236068
            // % 1 = 0.236068; saturation and brightness are fixed.
            int colour = Color.HSBtoRGB(i * 0.618034f % 1, 0.7f, 0.75f);
            BufferedImage grid = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = grid.createGraphics();
            g.setColor(new Color(colour));
            boolean frame = name.endsWith("_off");
            if (word.equals("v") || word.equals("^")) {
                int tip = word.equals("v") ? 18 : 6, base = word.equals("v") ? 6 : 18;
                // One triangle spanning x 3 to 21: for "v" the base is at y 6 and the tip at y 18,
                // so it points down, and "^" swaps them.
                g.fillPolygon(new int[] {3, 21, 12}, new int[] {base, base, tip}, 3);
            } else if (frame) {
                // Outline only; drawRoundRect covers width plus one pixel, so 23 fits the 24-pixel
                // grid exactly.
                g.drawRoundRect(0, 0, 23, 23, 8, 8);
            } else {
                g.fillRoundRect(0, 0, 24, 24, 8, 8);
            }
            // One-character words, which here are the arrows, get no text.
            String[] lines = word.length() == 1 ? new String[0] : word.split("\\|");
            // A line is 5 pixel rows plus a 2-row gap, so n lines are 7n - 2 tall and start
            // centred, e.g. 2 lines: (24 - 12) / 2 = 6.
            int y = (24 - (lines.length * 7 - 2)) / 2;
            for (String line : lines) {
                int width = -1;
                // Width is each glyph's first-row length plus one for spacing, minus the trailing
                // gap, e.g. "CAN": -1 + 4 + 4 + 5 = 12, so x starts at 6.
                for (char c : line.toCharArray()) width += FONT.get(c).indexOf('/') + 1;
                int x = (24 - width) / 2;
                for (char c : line.toCharArray()) {
                    String[] rows = FONT.get(c).split("/");
                    for (int r = 0; r < rows.length; r++)
                        for (int k = 0; k < rows[r].length(); k++)
                            if (rows[r].charAt(k) == '#') grid.setRGB(x + k, y + r, frame ? colour : 0);
                    x += rows[0].length() + 1;
                }
                y += 7;
            }
            BufferedImage out = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
            out.createGraphics().drawImage(grid, 0, 0, 48, 48, null);
            ImageIO.write(out, "png", new File("src/main/res/drawable/" + name + ".png"));
        }
    }
}
