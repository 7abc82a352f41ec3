package util;

import data.Payloads.UpdateTeamPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import team.TeamRepo;

/**
 * Reads IMAGES the same way Main does, so written files are served under /images.
 */
public class FileManager {
    private final Path images = Path.of(System.getenv().getOrDefault("IMAGES", "images"));

    public FileManager(TeamRepo teamRepo) {}

    /**
     * The payload's value is a data URL such as "data:image/png;base64,...". The image is written
     * as member-{id}.png, its extension taken from the URL's type.
     */
    public String writeImage(int memberId, UpdateTeamPayload payload) throws IOException {
        String dataUrl = payload.newVal();
        // The type runs from the first '/' to the first ';', so image/png gives png. A value
        // without ';' makes substring throw.
        String type = dataUrl.substring(dataUrl.indexOf('/') + 1, dataUrl.indexOf(';'));
        String fileName = "member-" + memberId + "." + type;
        // Replaces any file already under this name. Text that is not valid Base64 throws
        // IllegalArgumentException.
        Files.write(images.resolve(fileName), Base64.getDecoder().decode(dataUrl.substring(dataUrl.indexOf(',') + 1)));
        return fileName;
    }
}
