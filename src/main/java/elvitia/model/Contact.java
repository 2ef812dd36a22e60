/*
 * Describes another connected user: role and officer ids, name, local IP and the SocketIO used to
 * reach them. Only the avatar is built later, on first request.
 */
package elvitia.model;

import elvitia.io.SocketIO;
import elvitia.statics.Resolution;

import javafx.scene.image.Image;

public class Contact {
    final int user_id, role_id, officer_id;
    final String name, localIP;
    final SocketIO socketIO;
    Image image;

    public Contact(int user_id, int role_id, int officer_id, String name, String localIP, SocketIO socketIO) {
        this.user_id = user_id;
        this.role_id = role_id;
        this.officer_id = officer_id;
        this.name = name;
        this.localIP = localIP;
        this.socketIO = socketIO;
    }

    public int getUser_id() {
        return user_id;
    }

    public int getRole_id() {
        return role_id;
    }

    public int getOfficer_id() {
        return officer_id;
    }

    public String getName() {
        return name;
    }

    public String getRoleSTR() {
        // same labels as EmployeesCr
        return switch (role_id) {
            case 1 -> "Manager";
            case 2 -> "Officer";
            case 3 -> "Counter";
            default -> "";
        };
    }

    // built on first use (FX thread), same size as ProfileHelper.getPicture(1)
    public Image getImage() {
        if (image == null) {
            // The size scales with Resolution.scaleX, so a scale of 1.5 gives 60 by 60 pixels. The
            // image keeps its aspect ratio, is smoothed, and is cached per contact.
            double px = 40 * Resolution.scaleX;
            image = new Image("elvitia/resource/user.png", px, px, true, true);
        }
        return image;
    }

    public String getLocalIP() {
        return localIP;
    }

    public SocketIO getSocketIO() {
        return socketIO;
    }
}
