/*
 * User account data. The two-argument constructor sets only id and name, leaving username,
 * password and updated_at null and role_id 0. The six-argument form sets all of them. Only role_id
 * can change afterwards.
 */
package elvitia.model;

public class User {
    int id, role_id;
    String name, username, password, updated_at;

    public User(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public User(int id, String name, String username, String password, String updated_at, int role_id) {
        this.id = id;
        this.name = name;
        this.username = username;
        this.password = password;
        this.updated_at = updated_at;
        this.role_id = role_id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public int getRole_id() {
        return role_id;
    }

    public void setRole_id(int role_id) {
        this.role_id = role_id;
    }
}
