/*
 * Holds the version descriptor of the jackson-datatype-json-org module, built once when the class
 * loads.
 */
package unnamed;

public abstract class JsonOrgModuleInfo {
    public static final ModuleVersion VERSION;

    static {
        String[] split = VersionUtils.SEPARATOR_PATTERN.split("2.15.3");
        // Missing parts default to 0, and the fourth argument stays null unless the split yields a
        // fourth part.
        VERSION = new ModuleVersion(VersionUtils.parseLeadingInt(split[0]), split.length > 1 ? VersionUtils.parseLeadingInt(split[1]) : 0, split.length > 2 ? VersionUtils.parseLeadingInt(split[2]) : 0, split.length > 3 ? split[3] : null, "com.fasterxml.jackson.datatype", "jackson-datatype-json-org");
    }
}
