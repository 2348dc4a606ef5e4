/*
 * Manages a private on-disk area, folder-resume-v1 under a local root, holding one directory per
 * task id with numbered part files inside it. Each lookup goes from the root to the resume
 * directory, then the task directory, then the part file. Each step rechecks, without following
 * symlinks, that the entry has the right kind, exactly owner-only permissions and the same owner
 * as its parent. Task ids and part indexes are validated before any path is built, and
 * clearResumeParts uses the same checks to delete a task's parts and then its directory.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public abstract class ResumeFolders {
    /**
     * Exact sets, not minimums: any extra bit, such as group read, makes a comparison fail.
     */
    public static final Set dirPermissions = PosixFilePermissions.fromString("rwx------");

    public static final Set filePermissions = PosixFilePermissions.fromString("rw-------");

    /**
     * Passed to every check, so a symbolic link is judged as itself rather than through its
     * target.
     */
    public static final LinkOption noFollowLinks = LinkOption.NOFOLLOW_LINKS;

    // The directory must be a real directory, private to its owner and owned by the expected user.
    public static final void verifyDirectory(File dir, UserPrincipal owner) throws IOException {
        Path path = dir.toPath();
        // For example, a symlink pointing at a valid directory fails the first test, because links
        // are not followed.
        if (Files.isDirectory(path, noFollowLinks)
                && Check.areEqual(Files.getPosixFilePermissions(dir.toPath(), noFollowLinks), dirPermissions)
                && Check.areEqual(Files.getOwner(dir.toPath(), noFollowLinks), owner)) {
            return;
        }
        ErrorReporter.report("RESUME_PERMISSIONS",
                "\u6587\u4ef6\u5939\u6682\u5b58\u76ee\u5f55\u4e0d\u53ef\u7528\u6216\u6743\u9650\u4e0d\u5b89\u5168\u3002");
    }

    // Deletes every part file of the task and then the task directory itself.
    public static final void clearResumeParts(File localRoot, String taskId) throws IOException {
        // Validated first so a malformed id never becomes a path component.
        validateTaskId(taskId);
        Path resumePath = new File(localRoot, "folder-resume-v1").toPath();
        // A missing resume folder or task directory means there is nothing to clear, so it returns
        // quietly; the false arguments keep anything from being created.
        if (!Files.exists(resumePath, noFollowLinks)) {
            return;
        }
        File resumeDir = getResumeDir(localRoot, false);
        if (!Files.exists(new File(resumeDir, taskId).toPath(), noFollowLinks)) {
            return;
        }
        File taskDir = getTaskDir(localRoot, taskId, false);
        List entries;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(taskDir.toPath())) {
            entries = IterableConversions.toList(stream);
        }
        // Caps the listing at 10000 entries, the number of valid part indexes 0 through 9999.
        if (entries.size() > 10000) {
            ErrorReporter.report("RESUME_RECORD",
                    "\u6587\u4ef6\u5939\u6682\u5b58\u9879\u76ee\u8fc7\u591a\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
            return;
        }
        // Every name is checked and collected before the first delete, so an unknown entry returns
        // with nothing removed.
        ArrayList partFiles = new ArrayList<>(CollectionSizing.sizeOf(entries));
        for (Object entry : entries) {
            String fileName = ((Path) entry).getFileName().toString();
            // Accepts 0 to 9999 without leading zeros: "12.part" passes, but "012.part" and
            // "10000.part" do not, matching getPartFile's index range.
            Pattern pattern = Pattern.compile("^(0|[1-9][0-9]{0,3})\\.part$");
            if (!pattern.matcher(fileName).matches()) {
                ErrorReporter.report("RESUME_RECORD",
                        "\u6587\u4ef6\u5939\u6682\u5b58\u5b58\u5728\u672a\u77e5\u9879\u76ee\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
                return;
            }
            int index = Integer.parseInt(PathUtils.removeSuffix(fileName, ".part"));
            // 4294967296 is the largest maxSize getPartFile accepts, so size never rejects a part
            // here, while kind, link count, permissions and owner still can.
            partFiles.add(getPartFile(localRoot, taskId, index, 4294967296L, false));
        }
        for (Object partFile : partFiles) {
            Files.delete(((File) partFile).toPath());
        }
        // Runs last because Files.delete only removes an empty directory.
        Files.delete(taskDir.toPath());
    }

    // Returns the part file only if it is a private, single-linked regular file no larger than maxSize.
    public static final File getPartFile(File localRoot, String taskId, int index, long maxSize, boolean createMissing) throws IOException {
        // index must lie in 0..9999 and maxSize in 0..4294967296; anything else reports
        // RESUME_RECORD.
        if (index >= 0 && index < 10000 && 0L <= maxSize && maxSize < 4294967297L) {
            File taskDir = getTaskDir(localRoot, taskId, false);
            File partFile = new File(taskDir, index + ".part");
            // Files.createFile fails if the file already exists, so createMissing suits only new
            // parts; the owner-only permissions are requested at creation.
            if (createMissing) {
                Files.createFile(partFile.toPath(), PosixFilePermissions.asFileAttribute(filePermissions));
            }
            BasicFileAttributes attributes = Files.readAttributes(partFile.toPath(), BasicFileAttributes.class, noFollowLinks);
            // unix:nlink needs the unix attribute view; a missing or non-numeric value leaves
            // linkCount null, which fails the check below.
            Object linkAttribute = Files.getAttribute(partFile.toPath(), "unix:nlink", noFollowLinks);
            Number linkNumber;
            if (linkAttribute instanceof Number) {
                linkNumber = (Number) linkAttribute;
            } else {
                linkNumber = null;
            }
            Long linkCount;
            if (linkNumber != null) {
                linkCount = linkNumber.longValue();
            } else {
                linkCount = null;
            }
            // A link count of exactly 1 rejects a part that is also hard-linked elsewhere, and the
            // part's owner must match the task directory's.
            if (attributes.isRegularFile() && attributes.size() <= maxSize && linkCount != null
                    && linkCount.longValue() == 1L
                    && Check.areEqual(Files.getPosixFilePermissions(partFile.toPath(), noFollowLinks), filePermissions)
                    && Check.areEqual(Files.getOwner(partFile.toPath(), noFollowLinks),
                            Files.getOwner(taskDir.toPath(), noFollowLinks))) {
                return partFile;
            }
            ErrorReporter.report("RESUME_PERMISSIONS",
                    "\u6587\u4ef6\u5939\u6682\u5b58\u6587\u4ef6\u4e0d\u53ef\u7528\u6216\u6743\u9650\u4e0d\u5b89\u5168\u3002");
            return null;
        }
        ErrorReporter.report("RESUME_RECORD", "\u6587\u4ef6\u5939\u6682\u5b58\u9879\u76ee\u65e0\u6548\u3002");
        return null;
    }

    public static final File getTaskDir(File localRoot, String taskId, boolean createMissing) throws IOException {
        validateTaskId(taskId);
        File resumeDir = getResumeDir(localRoot, createMissing);
        File taskDir = new File(resumeDir, taskId);
        // Files.createDirectory fails if the task directory exists, so true suits only a new task.
        if (createMissing) {
            Files.createDirectory(taskDir.toPath(), PosixFilePermissions.asFileAttribute(dirPermissions));
        }
        // The task directory must belong to whoever owns the resume directory.
        UserPrincipal owner = Files.getOwner(resumeDir.toPath(), noFollowLinks);
        verifyDirectory(taskDir, owner);
        return taskDir;
    }

    // A task id must be a UUID in its canonical string form.
    public static final void validateTaskId(String taskId) {
        Object result;
        try {
            // UUID.fromString accepts non-canonical text, so the round trip is compared: an
            // uppercase id parses but toString prints lowercase, so the strings differ and the id
            // is rejected.
            result = Check.areEqual(UUID.fromString(taskId).toString(), taskId);
        } catch (Throwable e) {
            result = new FailureResult(e);
        }
        Boolean invalid = Boolean.FALSE;
        // A parse failure maps to FALSE and is handled the same way as a mismatch.
        if ((Boolean) (result instanceof FailureResult ? invalid : result)) {
            return;
        }
        ErrorReporter.report("RESUME_RECORD", "\u6587\u4ef6\u5939\u4efb\u52a1\u7f16\u53f7\u65e0\u6548\u3002");
    }

    public static final File getResumeDir(File localRoot, boolean createMissing) throws IOException {
        Path path = localRoot.toPath();
        // The root must be a real directory; its owner becomes the required owner of the resume
        // folder.
        if (Files.isDirectory(path, noFollowLinks)) {
            UserPrincipal owner = Files.getOwner(localRoot.toPath(), noFollowLinks);
            File resumeDir = new File(localRoot, "folder-resume-v1");
            // Creation is tried only when the folder is absent, and a folder made concurrently by
            // another caller is still verified below.
            if (createMissing && !Files.exists(resumeDir.toPath(), noFollowLinks)) {
                try {
                    Files.createDirectory(resumeDir.toPath(), PosixFilePermissions.asFileAttribute(dirPermissions));
                } catch (FileAlreadyExistsException e) {
                    // Created concurrently; it is verified below.
                }
            }
            verifyDirectory(resumeDir, owner);
            return resumeDir;
        }
        ErrorReporter.report("RESUME_MISSING", "\u672c\u673a\u79c1\u6709\u76ee\u5f55\u4e0d\u53ef\u7528\u3002");
        return null;
    }
}
