package team;

/**
 * A team member row; image holds a file name under the images folder, such as member-1.png.
 */
public record TeamData(int id, String name, String role, String description, String image) {
    /**
     * Id 0 and empty strings for the other fields; the real id is assigned by the database on
     * insert.
     */
    public static TeamData defaultWithName(String name) {
        return new TeamData(0, name, "", "", "");
    }
}
