package unnamed;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Verifies a delivered folder against the plan: walking the tree from its root, every item must
 * be planned, with the planned kind, size and SHA-256, and every planned item must be found.
 */
public final class TransferPlanner {
    private TransferPlanner() {
    }

    /**
     * root is the delivered folder; listChildren lists a folder; entryPath, nameOf, isFolder and
     * sizeOf read the plan and the documents; hasher hashes a file. Returns the number of items
     * checked, or fails with TRANSFER_UNKNOWN.
     */
    public static Object plan(Object root, List entries, Function listChildren, Function entryPath, Function nameOf,
            Function isFolder, Function sizeOf, ProgressHandler hasher, StateListener check) throws Exception {
        HashMap<String, FileEntry> planned = new HashMap<>();
        for (Object entry : entries) {
            planned.put((String) entryPath.apply(entry), (FileEntry) entry);
        }
        HashSet<String> found = new HashSet<>();
        ArrayDeque<Object[]> folders = new ArrayDeque<>();
        folders.add(new Object[] {root, ""});
        while (!folders.isEmpty()) {
            Object[] folder = folders.poll();
            check.invoke();
            List children = (List) listChildren.apply(folder[0]);
            for (Object child : children) {
                check.invoke();
                String name = (String) nameOf.apply(child);
                String path = ((String) folder[1]).isEmpty() ? name : folder[1] + "/" + name;
                FileEntry entry = name == null ? null : planned.get(path);
                if (entry == null || !found.add(path)) {
                    ErrorReporter.report("TRANSFER_UNKNOWN", "已提交目录含有计划外的项目。");
                }
                boolean directory = (Boolean) isFolder.apply(child);
                if (directory != entry.directory) {
                    ErrorReporter.report("TRANSFER_UNKNOWN", "已提交项目类型与来源不一致。");
                }
                if (directory) {
                    folders.add(new Object[] {child, path});
                } else if ((Long) sizeOf.apply(child) != entry.size || !entry.hash.equals(hasher.apply(child, entry))) {
                    ErrorReporter.report("TRANSFER_UNKNOWN", "已提交文件校验不一致。");
                }
            }
        }
        if (found.size() != planned.size()) {
            ErrorReporter.report("TRANSFER_UNKNOWN", "已提交目录缺少项目。");
        }
        return found.size();
    }
}
