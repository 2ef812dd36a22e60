/*
 * Brings the database schema up to version 10 by running numbered SQL script files in sequence.
 * isLast must run first: it reads the current version into DBVersion, falling back to the value
 * held by ProfileHelper. startUpgrade then walks the fall-through switch from that version. Each
 * updateDB call runs one script, records the new version and increments DBVersion, so the next
 * step gets the right target; a step whose file cannot be read stops all later steps.
 */
package elvitia.utility;

import elvitia.lang.LangLoader;
import elvitia.model.WhereSQL;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javafx.application.Platform;
import javafx.util.Pair;

public class DBUpdater {
    /**
     * Stays 0 until isLast sets it; at 0, startUpgrade matches no case and does nothing.
     */
    int DBVersion;
    private boolean upgradeFailed;


    /**
     * Reads db_version from one row with id below 100. A stored 0, or a database without that
     * column, means the version is taken from ProfileHelper instead. Example: a row holding 7
     * makes this return false and leaves DBVersion at 7 for startUpgrade.
     */
    public boolean isLast(){
        ResultSet rs;
        try {
            rs = DBHandler.select("userinformations",List.of("db_version"),List.of(new WhereSQL("id<",100)),null,1,null,0,true);
            if (rs.next()){
                DBVersion=rs.getInt("db_version");
                if (DBVersion==0){
                    DBVersion= ProfileHelper.getDBVersion();
                }
            }
            rs.close();
        }catch (SQLException e){
            if (e.getMessage().endsWith("Unknown column 'db_version' in 'field list'"))
                DBVersion= ProfileHelper.getDBVersion();
            else
                Logger.log(true,e);
        }
        return DBVersion==10;
    }

    public void startUpgrade() {
        // cases fall through so every later upgrade step runs in order until one fails
        upgradeFailed = false;
        // DBVersion+1 is read again at each case, so after a successful step the next call targets
        // the following version. Starting at 7, version8.sql is recorded as 8, then version9.sql
        // as 9, then version10.sql as 10.
        switch (DBVersion) {
            case 1:
                updateDB(DBVersion + 1, "version1_2.sql");
            case 2:
                updateDB(DBVersion+1, "version2_3.sql");
            case 3:
                updateDB(DBVersion+1, "version4.sql");
            case 4:
                updateDB(DBVersion+1, "version5.sql");
            case 5:
                updateDB(DBVersion+1, "version6.sql");
            case 6:
                updateDB(DBVersion+1, "version7.sql");
            case 7:
                updateDB(DBVersion+1, "version8.sql");
            case 8:
                updateDB(DBVersion+1, "version9.sql");
            case 9:
                updateDB(DBVersion+1, "version10.sql");
                break;
            default:
                break;
        }
    }

    /**
     * Splits the file into statements at lines whose trimmed text ends in ';'. A failing statement
     * is only logged, and the script goes on. The step counts as failed, and later steps are
     * skipped, only when the file cannot be read or the Statement cannot be created.
     */
    private void  updateDB(int version, String file_name) {
        if (upgradeFailed) return;
        String filePath = Container.run_path + File.separator + file_name;
        Statement statement=null;
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            statement = DBHandler.dbc.createStatement();
            StringBuilder sqlCommand = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                sqlCommand.append(line).append("\n");
                if (line.trim().endsWith(";")) {
                    try {
                        statement.execute(sqlCommand.toString());
                    } catch (Exception e) {
                        Logger.log(true,e);
                        System.out.println("ERROR IS ON "+sqlCommand);
                    }
                    sqlCommand.setLength(0);
                }
            }

            try {
                // Text left after the last semicolon is run as one final statement.
                if (sqlCommand.length() > 0) {
                    statement.execute(sqlCommand.toString());
                }
            } catch (Exception e) {
                Logger.log(true,e);
            }

            // The version is recorded even if some statements failed.
            insertDBVersion(version);
            DBVersion++;
        } catch (IOException | SQLException e) {
            upgradeFailed = true;
            Platform.runLater(()-> Container.showSnack(LangLoader.texts[597] + " Error message:\n" + e.getMessage()));
            Logger.log(true,e);
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
                Logger.log(true,e);
            }
        }
    }

    /**
     * Writes the version to the database. If the db_version column does not exist yet, it stores
     * the version through ProfileHelper instead, the same fallback that isLast reads.
     */
    private void insertDBVersion(int version) {
        try {
            DBHandler.update("userinformations", List.of(new Pair<>("db_version", version)), List.of(new Pair<>("id<",100)), 1, null);
        }catch (SQLException e){
            if (e.getMessage().endsWith("Unknown column 'db_version' in 'field list'"))
                ProfileHelper.setDBVersion(version);
            else
                Logger.log(true,e);
        }
    }
}
