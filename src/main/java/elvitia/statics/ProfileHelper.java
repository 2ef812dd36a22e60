/*
 * Keeps the user's settings in profile.properties under FileHelper.rootFolder() and exposes them
 * as static getters and setters. initial must run first: it detects the OS, reloads the file, and
 * pushes the theme, language and database settings into static fields here, in LangLoader and in
 * DBHandler. Setters go through put, which rewrites the whole file, while getters read only the
 * in-memory copy.
 */
package elvitia.statics;

import elvitia.lang.LangLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Properties;

import javafx.scene.image.Image;

public class ProfileHelper {
    public static int OS; // 0 Linux, 1 Windows, 2 Mac
    public static int myRole, myID, myOfficer;
    public static boolean isDark;
    public static Locale locale = Locale.ENGLISH;

    static final int BACKUP_CYCLE_DAYS = 7;
    static final Properties profile = new Properties();

    static File profileFile() {
        return new File(FileHelper.rootFolder() + "profile.properties");
    }

    public static void initial() {
        String os_name = System.getProperty("os.name").toLowerCase();
        OS = os_name.contains("win") ? 1 : os_name.contains("mac") ? 2 : 0;
        // Clearing first means keys removed from the file since the last call do not survive a
        // second call.
        profile.clear();
        File file = profileFile();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                profile.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        isDark = Boolean.parseBoolean(profile.getProperty("dark", "false"));
        String lang = getLang();
        // Any language other than fr, including the default en, maps to Locale.CANADA.
        locale = lang.equals("fr") ? Locale.CANADA_FRENCH : Locale.CANADA;
        LangLoader.lang = lang;
        LangLoader.load();
        // A stored db_port that is not a whole number makes parseInt throw NumberFormatException
        // out of initial.
        DBHandler.db_port = Integer.parseInt(profile.getProperty("db_port", "3306"));
        DBHandler.forms = "forms";
        DBHandler.subj_forms = "subj_forms";
        // The column name is backquoted so it can be placed into SQL text as a quoted identifier.
        DBHandler.name_field = lang.equals("fr") ? "`name_fr`" : "`name`";
    }

    static void put(String key, Object value) {
        // Values are stored as String.valueOf text, so booleans read back through parseBoolean and
        // a LocalDate as ISO text for LocalDate.parse.
        profile.setProperty(key, String.valueOf(value));
        File file = profileFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            profile.store(out, "Elvitia profile");
        } catch (IOException e) {
            // If the write fails, the in-memory value has still changed, so memory and file differ
            // until the next successful put. The error is printed but not kept in logger.txt.
            Logger.log(false, e);
        }
    }

    public static String getStyle() {
        return ProfileHelper.class.getResource(isDark ? "/elvitia/resource/dark.css" : "/elvitia/resource/light.css").toExternalForm();
    }

    public static boolean getIntro() {
        return Boolean.parseBoolean(profile.getProperty("intro", "false"));
    }

    public static void setIntro(boolean intro) {
        put("intro", intro);
    }

    public static String getLang() {
        return profile.getProperty("lang", "en");
    }

    public static void setLang(String lang) {
        // This only saves the choice. locale, LangLoader and DBHandler.name_field follow it only
        // when initial runs again.
        put("lang", lang);
    }

    public static void setDark(boolean dark) {
        isDark = dark;
        put("dark", dark);
    }

    public static boolean isResponsive() {
        return Boolean.parseBoolean(profile.getProperty("responsive", "false"));
    }

    public static void setResponsive(boolean responsive) {
        put("responsive", responsive);
    }

    public static String getUserNameDB() {
        return profile.getProperty("db_user", "");
    }

    public static void setUserNameDB(String user) {
        put("db_user", user);
    }

    public static String getPasswordDB() {
        return profile.getProperty("db_pass", "");
    }

    public static void setPasswordDB(String pass) {
        put("db_pass", pass);
    }

    public static int getDBVersion() {
        return Integer.parseInt(profile.getProperty("db_version", "10"));
    }

    public static void setDBVersion(int version) {
        put("db_version", version);
    }

    public static String getORG() {
        return profile.getProperty("org", "");
    }

    public static void setORG(String org) {
        put("org", org);
    }

    public static String getIp() {
        return profile.getProperty("ip", "");
    }

    public static void setIp(String ip) {
        put("ip", ip);
    }

    // where a staff machine looks for the manager on the office LAN
    public static String getBroadcast() {
        // The default is the limited broadcast address, which stays on the local network segment.
        return profile.getProperty("lan_broadcast", "255.255.255.255");
    }

    public static String getTimeZone() {
        return profile.getProperty("time_zone", "");
    }

    public static void setTimeZone(String timeZone) {
        put("time_zone", timeZone);
    }

    public static String getPeriodStart() {
        return profile.getProperty("period_start", "00:00:00");
    }

    public static void setPeriodStart(String periodStart) {
        put("period_start", periodStart);
    }

    public static boolean isCopyPrev() {
        return Boolean.parseBoolean(profile.getProperty("copy_prev", "false"));
    }

    public static void setCopyPrev(boolean copyPrev) {
        put("copy_prev", copyPrev);
    }

    public static String getBackupPath() {
        return profile.getProperty("backup_path", "");
    }

    public static void setBackupPath(String path) {
        put("backup_path", path);
    }

    // days left before the next backup is due
    public static int getBackupDays() {
        String last = profile.getProperty("last_backup");
        // No recorded backup gives 0, meaning a backup is due now.
        if (last == null)
            return 0;
        // Whole days since last_backup are taken from the 7-day cycle and clamped at 0: a backup 3
        // days ago gives 4, and one 9 days ago gives 0. A date in the future makes passed
        // negative, so the result can exceed 7.
        long passed = ChronoUnit.DAYS.between(LocalDate.parse(last), LocalDate.now());
        return (int) Math.max(0, BACKUP_CYCLE_DAYS - passed);
    }

    public static void setBackupDays() {
        put("last_backup", LocalDate.now());
    }

    // size: 1 small, 2 home, 3 settings
    public static Image getPicture(int size) {
        // Any size other than 1 or 2 gets 150, and the result is scaled by Resolution.scaleX. At
        // scale 1.5, size 2 gives a 120-pixel square, inside which the image keeps its ratio and
        // is smoothed.
        double px = (size == 1 ? 40 : size == 2 ? 80 : 150) * Resolution.scaleX;
        File file = new File(FileHelper.rootFolder() + "profile.png");
        // A picture in the root folder wins. Otherwise the bundled image is found on the class
        // path, since the string has no URL scheme.
        String url = file.exists() ? file.toURI().toString() : "elvitia/resource/user.png";
        return new Image(url, px, px, true, true);
    }

    public static Image getBanner() {
        File file = new File(FileHelper.rootFolder() + "banner.jpg");
        return new Image(file.exists() ? file.toURI().toString() : "elvitia/resource/banner.jpg");
    }
}
