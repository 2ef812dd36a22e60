/*
 * Holds one person record whose values are all set by the constructor: its own id, a role id and a
 * user id, the name parts, the country, the address and two identifying strings. Only item_id can
 * change after construction.
 */
package elvitia.model;

public class History {
    /**
     * item_id is not a constructor argument, so it stays 0 until setItem_id is called. The fields
     * have package access, so classes in elvitia.model can read them without the getters.
     */
    int id, item_id, role_id, user_id;
    String full_name, surname, given_name, country, address, identifier, id_number;

    public History(int id, int role_id, int user_id, String full_name, String surname, String given_name, String country, String address, String identifier, String id_number) {
        this.id = id;
        this.role_id = role_id;
        this.user_id = user_id;
        this.full_name = full_name;
        this.surname = surname;
        this.given_name = given_name;
        this.country = country;
        this.address = address;
        this.identifier = identifier;
        this.id_number = id_number;
    }

    public int getId() {
        return id;
    }

    public int getItem_id() {
        return item_id;
    }

    public void setItem_id(int item_id) {
        this.item_id = item_id;
    }

    public int getRole_id() {
        return role_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public String getFull_name() {
        return full_name;
    }

    public String getSurname() {
        return surname;
    }

    public String getGiven_name() {
        return given_name;
    }

    public String getCountry() {
        return country;
    }

    public String getAddress() {
        return address;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getId_number() {
        return id_number;
    }
}
