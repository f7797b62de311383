/*
 * Maps the stored standard file-type codes "1" and "2" to the names xml and csv. getByValue scans
 * values() in declaration order, getName(String) builds on it, and toString returns the name.
 */
package kd.fi.fea.enums.standard;

/**
 * 标准文件类型：值存于标准（fea_standard.filetype），名称即文件扩展名
 */
public enum FileTypeEnum {

    XML("1", "xml"),

    CSV("2", "csv");

    private final String value;

    private final String name;

    FileTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static FileTypeEnum getByValue(String value) {
        for (FileTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        // Null stands for an unknown or null code, so getName(String) passes null through instead
        // of throwing.
        return null;
    }

    public static String getName(String value) {
        FileTypeEnum type = getByValue(value);
        return type == null ? null : type.name;
    }

    @Override
    public String toString() {
        return name;
    }
}
