package unnamed;

import org.json.JSONObject;

/**
 * Maps one backup item for SyncUtils.mergeJsonArrays. Even kinds give the key items are matched
 * by (0 a host entry's host id; 2 a command, 4 a credential, 6 an AI profile: their id), odd kinds
 * give the label a conflict on that item is listed under.
 */
public final class EntryMapper implements Function {
    public final byte kind;

    public EntryMapper(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object input) {
        try {
            JSONObject item = (JSONObject) input;
            switch (kind) {
                case 0:
                    return item.getJSONObject("host").getString("id");
                case 1:
                    return "服务器：" + item.getJSONObject("host").optString("name");
                case 3:
                    return "自定义命令：" + item.optString("name");
                case 5:
                    return "凭据：" + item.optString("name");
                case 7:
                    return "模型配置：" + item.optString("name");
                default:
                    return item.getString("id");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows the checked JSON exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
