package unnamed;

/**
 * What a transfer does with the document the user picked: upload it to a remote folder, download a
 * remote file into it, or download a remote folder into the picked folder.
 */
public enum SyncOptions {
    UPLOAD,
    DOWNLOAD,
    FOLDER
}
