package kd.bos.gptas.qa.chat.pojo;

/**
 * user name and avatar shown in the chat control
 */
public class UserMetaData {
    private final String picture;
    private final String name;

    public UserMetaData(String picture, String name) {
        this.picture = picture;
        this.name = name;
    }

    public String getPicture() {
        return picture;
    }

    public String getName() {
        return name;
    }
}
