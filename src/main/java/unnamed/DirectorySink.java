package unnamed;

/**
 * Gives the stage folder held by the ref (kinds 1 and 2): the folder that delivery turns into the
 * delivered one, kept so a failed delivery can be rolled back.
 */
public final class DirectorySink implements StateListener {
    public final byte kind;
    public final DocumentRef stage;

    public DirectorySink(DocumentRef stage, byte kind) {
        this.kind = kind;
        this.stage = stage;
    }

    @Override
    public Object invoke() {
        return stage.value;
    }
}
