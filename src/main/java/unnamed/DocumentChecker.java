package unnamed;

/**
 * The last check before a folder is delivered (kinds 2 and 3): the picked folder must still have
 * no item under the delivery name.
 */
public final class DocumentChecker implements StateListener {
    public final byte kind;
    public final DocumentNode tree;
    public final String name;

    public DocumentChecker(DocumentNode tree, String name, byte kind) {
        this.kind = kind;
        this.tree = tree;
        this.name = name;
    }

    @Override
    public Object invoke() {
        if (tree.findChild(name) != null) {
            ErrorReporter.report("LOCAL_EXISTS", "目标已存在同名目录，请选择其他目录；原资料未改动。");
        }
        return Unit.INSTANCE;
    }
}
