package unnamed;

/**
 * Delivers a folder (kinds 1 and 2): renames the stage folder held by the ref to the delivery
 * name, and fails if the provider refuses or stores another name.
 */
public final class FileSink implements StateListener {
    public final byte kind;
    public final DocumentRef stage;
    public final String name;

    public FileSink(DocumentRef stage, String name, byte kind) {
        this.kind = kind;
        this.stage = stage;
        this.name = name;
    }

    @Override
    public Object invoke() {
        DocumentNode folder = (DocumentNode) stage.value;
        if (!folder.renameTo(name)) {
            ErrorReporter.report("FILE_WRITE", "无法在所选目录中提交文件夹。");
        }
        if (!name.equals(folder.getName())) {
            ErrorReporter.report("FILE_NAME", "文件提供方改变了目录名称，交付结果待核实。");
        }
        return Unit.INSTANCE;
    }
}
