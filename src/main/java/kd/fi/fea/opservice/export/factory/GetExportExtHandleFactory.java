/*
 * Reads extension class names from a classpath properties file and instantiates them per business
 * entity. getExtPluginHandleConfig keeps only keys that start with the file-type name and a dot.
 * getExtPluginHandle turns that result into handle instances, in the order each entity's inner map
 * holds the classes.
 */
package kd.fi.fea.opservice.export.factory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.fea.opservice.export.builder.ext.IExportExtHandle;

/**
 * 导出扩展：按文件类型预置（kd/fi/fea/exporthandle.properties，键为 文件类型.业务实体）各业务实体的导出扩展
 */
public class GetExportExtHandleFactory {

    private static final String CONFIG = "kd/fi/fea/exporthandle.properties";

    /**
     * 业务实体 -> (导出扩展类 -> 文件类型)，扩展按配置顺序
     */
    public static Map<String, Map<String, String>> getExtPluginHandleConfig(String fileTypeName) {
        Properties config = new Properties();
        // The resource is read again and parsed as UTF-8 on every call. An IO failure is rethrown
        // as KDBizException carrying only the message.
        try (Reader reader = new InputStreamReader(GetExportExtHandleFactory.class.getClassLoader().getResourceAsStream(CONFIG),
                StandardCharsets.UTF_8)) {
            config.load(reader);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        Map<String, Map<String, String>> handleConfig = new LinkedHashMap<>();
        String prefix = fileTypeName + ".";
        // stringPropertyNames returns a set with no defined order, so the order of entities in the
        // result follows it. Handles within one key keep their comma-separated order.
        for (String key : config.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                // With prefix "xml.", the key "xml.abc" maps to entity "abc". A class listed twice
                // keeps one entry at its first position, and every value is the file-type name.
                Map<String, String> handles = handleConfig.computeIfAbsent(key.substring(prefix.length()), k -> new LinkedHashMap<>());
                for (String handle : config.getProperty(key).split(",")) {
                    handles.put(handle.trim(), fileTypeName);
                }
            }
        }
        return handleConfig;
    }

    public static Map<String, List<IExportExtHandle>> getExtPluginHandle(Map<String, Map<String, String>> config) {
        Map<String, List<IExportExtHandle>> handles = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> entry : config.entrySet()) {
            List<IExportExtHandle> entityHandles = new ArrayList<>(entry.getValue().size());
            for (String className : entry.getValue().keySet()) {
                try {
                    // Each class needs an accessible no-argument constructor. A reflection failure
                    // aborts with a localized message naming the class; a class that does not
                    // implement IExportExtHandle fails the cast with ClassCastException instead.
                    entityHandles.add((IExportExtHandle) Class.forName(className).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new KDBizException(ResManager.loadKDString("导出扩展%s创建失败。", "GetExportExtHandleFactory_0",
                            "fi-fea-business", className));
                }
            }
            handles.put(entry.getKey(), entityHandles);
        }
        return handles;
    }
}
