/*
 * Per-client checklist of five boolean checks plus the client id. Every flag starts false, and
 * `allSet` reports whether all five have been marked.
 */
package elvitia.model;

public class CheckCLient {
    boolean address;
    boolean occupation;
    boolean media;
    boolean sanction;
    boolean pep;
    int client_id;

    public boolean isAddress() {
        return address;
    }

    public void setAddress(boolean address) {
        this.address = address;
    }

    public boolean isOccupation() {
        return occupation;
    }

    public void setOccupation(boolean occupation) {
        this.occupation = occupation;
    }

    public boolean isMedia() {
        return media;
    }

    public void setMedia(boolean media) {
        this.media = media;
    }

    public boolean isSanction() {
        return sanction;
    }

    public void setSanction(boolean sanction) {
        this.sanction = sanction;
    }

    public boolean isPep() {
        return pep;
    }

    public void setPep(boolean pep) {
        this.pep = pep;
    }

    public int getClient_id() {
        return client_id;
    }

    public void setClient_id(int client_id) {
        this.client_id = client_id;
    }

    /**
     * True only when all five flags are true. For a new instance with one flag set, for example
     * only `address`, it returns false.
     */
    public boolean allSet() {
        return address && occupation && media && sanction && pep;
    }
}
